package studio.zaldelio.vconnect.config;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import studio.zaldelio.vconnect.libs.configurate.ConfigurationNode;
import studio.zaldelio.vconnect.libs.configurate.objectmapping.ObjectMapper;
import studio.zaldelio.vconnect.libs.configurate.util.NamingSchemes;
import studio.zaldelio.vconnect.libs.configurate.yaml.YamlConfigurationLoader;

/**
 * The whole config.yml. Keys are the component names in lower-case-dashed form, e.g. joinRouting is
 * join-routing.
 */
public record VConnectConfig(
        Settings settings,
        RoutingPool joinRouting,
        RoutingPool fallbackRouting,
        PermissionRoutes permissionRoutes,
        SilentLobbies silentLobbies,
        KickHandlingSettings kickHandling,
        AntiLoopSettings antiLoop,
        HealthCacheSettings healthCache,
        Map<String, ServerOptions> serverOptions,
        IntegrationSettings integrations,
        ReloadCommand reloadCommand,
        FeatureToggle routeLogging,
        UpdateCheckerSettings updateChecker,
        MetricsSettings metrics,
        Map<String, String> messages
) {
    private static final String BUNDLED = "/config.yml";
    private static final ObjectMapper.Factory MAPPER = ObjectMapper.factoryBuilder()
            .defaultNamingScheme(NamingSchemes.LOWER_CASE_DASHED)
            .build();

    /**
     * Writes the bundled default when the file is missing. Keys missing from the file are taken
     * from the bundled default, so an older file keeps working after an update adds settings.
     */
    public static VConnectConfig load(Path path) throws IOException {
        if (Files.notExists(path)) {
            try (InputStream bundled = VConnectConfig.class.getResourceAsStream(BUNDLED)) {
                Files.copy(bundled, path);
            }
        }
        ConfigurationNode defaults = YamlConfigurationLoader.builder()
                .url(VConnectConfig.class.getResource(BUNDLED))
                .build()
                .load();
        // The sections are records too, so the same mapper reads every nested record.
        ConfigurationNode node = YamlConfigurationLoader.builder()
                .path(path)
                .defaultOptions(options -> options.serializers(serializers -> serializers.register(
                        type -> type instanceof Class<?> recordType && recordType.isRecord(), MAPPER.asTypeSerializer())))
                .build()
                .load();
        node.mergeFrom(defaults);
        return MAPPER.get(VConnectConfig.class).load(node);
    }
}
