// Stand-in for the Velocity proxy, which no reachable registry serves: it does the host's part for
// plug-ins (loading, events, commands, scheduling, connections) and nothing more. Backends are the
// addresses in servers.txt; one is up when it accepts TCP connections.
package standin.velocity;

import com.google.inject.Guice;
import com.velocitypowered.api.command.Command;
import com.velocitypowered.api.command.CommandManager;
import com.velocitypowered.api.command.CommandMeta;
import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.command.SimpleCommand;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.connection.DisconnectEvent;
import com.velocitypowered.api.event.player.KickedFromServerEvent;
import com.velocitypowered.api.event.player.PlayerChooseInitialServerEvent;
import com.velocitypowered.api.event.player.ServerConnectedEvent;
import com.velocitypowered.api.event.player.ServerPreConnectEvent;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.event.proxy.ProxyShutdownEvent;
import com.velocitypowered.api.plugin.Plugin;
import com.velocitypowered.api.plugin.PluginContainer;
import com.velocitypowered.api.plugin.PluginDescription;
import com.velocitypowered.api.plugin.PluginManager;
import com.velocitypowered.api.plugin.annotation.DataDirectory;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;
import com.velocitypowered.api.proxy.config.ProxyConfig;
import com.velocitypowered.api.proxy.server.RegisteredServer;
import com.velocitypowered.api.proxy.server.ServerInfo;
import com.velocitypowered.api.scheduler.ScheduledTask;
import com.velocitypowered.api.scheduler.Scheduler;
import com.velocitypowered.api.util.ProxyVersion;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import standin.simplelimbo.SimpleLimboStandIn;

public final class StandInProxy implements ProxyServer, PluginManager, CommandManager, Scheduler, ProxyConfig {
    private static final Pattern MAIN_CLASS = Pattern.compile("\"main\"\\s*:\\s*\"([^\"]+)\"");

    private final Path folder;
    private final PrintStream out;
    private final Logger logger = LoggerFactory.getLogger("proxy");
    // Keyed by lower-case name: Velocity compares server, player and command names case-insensitively.
    private final Map<String, StandInServer> servers = new LinkedHashMap<>();
    private final Map<String, StandInPlayer> players = new ConcurrentHashMap<>();
    private final Map<String, SimpleCommand> commands = new ConcurrentHashMap<>();
    private final Map<String, Container> plugins = new LinkedHashMap<>();
    private final List<Listener> listeners = new ArrayList<>();
    private final ScheduledExecutorService executor = Executors.newScheduledThreadPool(4, runnable -> {
        Thread thread = new Thread(runnable, "proxy-scheduler");
        thread.setDaemon(true);
        return thread;
    });
    private final CommandSource console = new CommandSource() {
        @Override
        public boolean hasPermission(String permission) {
            return true;
        }

        @Override
        public void sendMessage(Component message) {
            print("[console] " + plain(message));
        }
    };
    // The first server of servers.txt: Velocity's own initial choice.
    private StandInServer firstServer;

    private record Listener(Object instance, Method method, Subscribe subscribe) {
    }

    private record Container(Plugin plugin, Object instance) implements PluginContainer {
        @Override
        public PluginDescription getDescription() {
            return () -> Optional.of(plugin.version());
        }

        @Override
        public Optional<?> getInstance() {
            return Optional.of(instance);
        }
    }

    private record Invocation(CommandSource source, String alias, String[] arguments)
            implements SimpleCommand.Invocation {
    }

    public StandInProxy(Path folder, PrintStream out) throws IOException {
        this.folder = folder;
        this.out = out;
        for (String line : Files.readAllLines(folder.resolve("servers.txt"))) {
            line = line.strip();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            // name=host:port, then an optional reason the backend refuses logins with.
            String[] entry = line.split("=", 2);
            String[] address = entry[1].strip().split("\\s+", 2);
            int colon = address[0].lastIndexOf(':');
            StandInServer server = new StandInServer(this, new ServerInfo(entry[0].strip(), new InetSocketAddress(
                    address[0].substring(0, colon), Integer.parseInt(address[0].substring(colon + 1)))),
                    address.length > 1 ? address[1] : null);
            servers.put(key(server.getServerInfo().getName()), server);
            firstServer = firstServer == null ? server : firstServer;
        }
    }

    public static void main(String[] args) throws Exception {
        StandInProxy proxy = new StandInProxy(Path.of("").toAbsolutePath(), System.out);
        proxy.start();
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = input.readLine()) != null && !line.strip().equals("stop")) {
            proxy.console(line);
        }
        proxy.stop();
    }

    /**
     * Loads the SimpleLimbo stand-in, the given plug-in classes (tests) and every jar in plugins/,
     * then fires ProxyInitializeEvent.
     */
    public void start(Class<?>... pluginClasses) throws Exception {
        load(SimpleLimboStandIn.class);
        for (Class<?> pluginClass : pluginClasses) {
            load(pluginClass);
        }
        Path pluginFolder = folder.resolve("plugins");
        Files.createDirectories(pluginFolder);
        try (Stream<Path> jars = Files.list(pluginFolder)) {
            for (Path jar : jars.filter(path -> path.toString().endsWith(".jar")).sorted().toList()) {
                URLClassLoader loader = new URLClassLoader(new URL[]{jar.toUri().toURL()}, getClass().getClassLoader());
                try (InputStream description = loader.findResource("velocity-plugin.json").openStream()) {
                    Matcher main = MAIN_CLASS.matcher(new String(description.readAllBytes(), StandardCharsets.UTF_8));
                    if (main.find()) {
                        load(loader.loadClass(main.group(1)));
                    }
                }
            }
        }
        fire(new ProxyInitializeEvent());
    }

    public void stop() {
        fire(new ProxyShutdownEvent());
        executor.shutdownNow();
        print("Proxy stopped.");
    }

    private void load(Class<?> pluginClass) {
        Plugin plugin = pluginClass.getAnnotation(Plugin.class);
        Object instance = Guice.createInjector(binder -> {
            binder.bind(ProxyServer.class).toInstance(this);
            binder.bind(Logger.class).toInstance(LoggerFactory.getLogger(plugin.name().isEmpty() ? plugin.id() : plugin.name()));
            binder.bind(Path.class).annotatedWith(DataDirectory.class).toInstance(folder.resolve("plugins").resolve(plugin.id()));
        }).getInstance(pluginClass);
        plugins.put(plugin.id(), new Container(plugin, instance));
        for (Method method : pluginClass.getMethods()) {
            Subscribe subscribe = method.getAnnotation(Subscribe.class);
            if (subscribe != null) {
                listeners.add(new Listener(instance, method, subscribe));
            }
        }
        // Stable sort: within one PostOrder, listeners run in registration order.
        listeners.sort(Comparator.comparing(listener -> listener.subscribe().order()));
        logger.info("Loaded plug-in {}.", plugin.id());
    }

    /**
     * Calls each matching listener synchronously on the caller's thread, in sorted order, and
     * returns the same event once all have run; Velocity's EventManager.fire instead returns a
     * CompletableFuture and runs listeners asynchronously.
     */
    public <E> E fire(E event) {
        for (Listener listener : List.copyOf(listeners)) {
            if (listener.method().getParameterTypes()[0].isInstance(event)) {
                try {
                    listener.method().invoke(listener.instance(), event);
                } catch (ReflectiveOperationException exception) {
                    logger.error("Could not pass {} to {}.", event.getClass().getSimpleName(),
                            listener.instance().getClass().getName(), exception.getCause());
                }
            }
        }
        return event;
    }

    /**
     * One console line: join, connect, kick, quit, run, tab or sleep.
     */
    public void console(String line) throws InterruptedException {
        String[] words = line.strip().split("\\s+", 3);
        StandInPlayer player = words.length > 1 ? players.get(key(words[1])) : null;
        switch (words[0]) {
            case "join" -> join(words[1], words.length > 2 ? Set.of(words[2].split(",")) : Set.of());
            case "sleep" -> Thread.sleep(Long.parseLong(words[1]));
            case "run", "tab" -> {
                CommandSource source = words[1].equalsIgnoreCase("console") ? console : player;
                if (source == null || words.length < 3) {
                    print("No such player: " + (words.length > 1 ? words[1] : ""));
                } else if (words[0].equals("run")) {
                    execute(source, words[2]);
                } else {
                    print("[tab] " + String.join(", ", suggest(source, words[2])));
                }
            }
            case "connect", "kick", "quit" -> {
                if (player == null) {
                    print("No such player: " + (words.length > 1 ? words[1] : ""));
                } else if (words[0].equals("quit")) {
                    leave(player, " left the proxy.");
                } else if (words[0].equals("connect")) {
                    getServer(words.length > 2 ? words[2] : "").ifPresentOrElse(server -> connect(player, server),
                            () -> print("No such server."));
                } else if (player.server() == null) {
                    print(player.getUsername() + " is on no server.");
                } else {
                    kick(player, player.server(), Component.text(words.length > 2 ? words[2] : ""), false);
                }
            }
            default -> print("Commands: join <player> [perm,perm...], connect <player> <server>, kick <player> <reason>,"
                    + " quit <player>, run <player|console> <command>, tab <player|console> <command>, sleep <ms>, stop");
        }
    }

    private void join(String name, Set<String> permissions) {
        StandInPlayer player = new StandInPlayer(this, name, new HashSet<>(permissions));
        players.put(key(name), player);
        print(name + " joined the proxy.");
        var event = fire(new PlayerChooseInitialServerEvent(player, firstServer));
        if (!player.online()) {
            return;
        }
        event.getInitialServer().ifPresentOrElse(server -> connect(player, server),
                () -> player.disconnect(Component.text("No available servers.")));
    }

    void connect(StandInPlayer player, RegisteredServer requested) {
        var event = fire(new ServerPreConnectEvent(player, requested));
        if (!player.online() || event.getResult().getServer().isEmpty()) {
            return;
        }
        StandInServer server = (StandInServer) event.getResult().getServer().get();
        String name = server.getServerInfo().getName();
        boolean up = server.ping().handle((ping, error) -> error == null).join();
        if (!up || server.refusal() != null) {
            Component reason = up ? Component.text(server.refusal()) : null;
            print(player.getUsername() + " could not connect to " + name + ": " + (up ? server.refusal() : "server is down"));
            kick(player, server, reason, true);
            return;
        }
        player.server(server);
        print(player.getUsername() + " connected to " + name + ".");
        fire(new ServerConnectedEvent(player, server));
    }

    private void kick(StandInPlayer player, RegisteredServer server, Component reason, boolean duringConnect) {
        Component text = reason != null ? reason
                : Component.text("Unable to connect to " + server.getServerInfo().getName() + ".");
        // As Velocity does: a failed switch notifies the player, anything else disconnects them.
        KickedFromServerEvent.ServerKickResult preset = duringConnect && player.server() != null
                ? KickedFromServerEvent.Notify.create(text)
                : KickedFromServerEvent.DisconnectPlayer.create(text);
        if (!duringConnect) {
            print(player.getUsername() + " was kicked from " + server.getServerInfo().getName() + ": " + plain(text));
        }
        var result = fire(new KickedFromServerEvent(player, server, reason, duringConnect, preset)).getResult();
        if (!duringConnect) {
            player.server(null);
        }
        if (result instanceof KickedFromServerEvent.DisconnectPlayer disconnect) {
            player.disconnect(disconnect.getReasonComponent());
        } else if (result instanceof KickedFromServerEvent.RedirectPlayer redirect) {
            connect(player, redirect.getServer());
        } else if (result instanceof KickedFromServerEvent.Notify notify && !plain(notify.getMessageComponent()).isEmpty()) {
            player.sendMessage(notify.getMessageComponent());
        }
    }

    void leave(StandInPlayer player, String how) {
        if (players.remove(key(player.getUsername()), player)) {
            player.server(null);
            print(player.getUsername() + how);
            fire(new DisconnectEvent(player));
        }
    }

    public void execute(CommandSource source, String line) {
        String[] words = line.strip().replaceFirst("^/", "").split(" ", 2);
        SimpleCommand command = commands.get(key(words[0]));
        if (command == null) {
            source.sendMessage(Component.text("Unknown command."));
            return;
        }
        command.execute(new Invocation(source, words[0], arguments(words)));
    }

    public List<String> suggest(CommandSource source, String line) {
        String[] words = line.replaceFirst("^/", "").split(" ", 2);
        SimpleCommand command = commands.get(key(words[0]));
        return command == null ? List.of() : command.suggest(new Invocation(source, words[0], arguments(words)));
    }

    // As Velocity splits them: a trailing space gives an empty last argument to complete.
    private static String[] arguments(String[] words) {
        return words.length < 2 ? new String[0] : words[1].split(" ", -1);
    }

    void print(String line) {
        out.println(line);
    }

    static String plain(Component component) {
        return PlainTextComponentSerializer.plainText().serialize(component);
    }

    private static String key(String name) {
        return name.toLowerCase(Locale.ROOT);
    }

    ScheduledExecutorService executor() {
        return executor;
    }

    @Override
    public Optional<Player> getPlayer(String username) {
        return Optional.ofNullable(players.get(key(username)));
    }

    @Override
    public Collection<Player> getAllPlayers() {
        return List.copyOf(players.values());
    }

    @Override
    public int getPlayerCount() {
        return players.size();
    }

    @Override
    public synchronized Optional<RegisteredServer> getServer(String name) {
        return Optional.ofNullable(servers.get(key(name)));
    }

    @Override
    public synchronized Collection<RegisteredServer> getAllServers() {
        return List.copyOf(servers.values());
    }

    @Override
    public synchronized RegisteredServer registerServer(ServerInfo info) {
        print("Registered server " + info.getName() + ".");
        // If the name is already taken, the existing server comes back even when its address
        // differs, and the line is printed either way; Velocity throws in that case and returns
        // the existing server only for an equal ServerInfo.
        return servers.computeIfAbsent(key(info.getName()), name -> new StandInServer(this, info, null));
    }

    @Override
    public synchronized void unregisterServer(ServerInfo info) {
        // Removes by name alone and ignores an unknown name; Velocity throws when the name is not
        // registered or when the registered ServerInfo differs from the one given.
        if (servers.remove(key(info.getName())) != null) {
            print("Unregistered server " + info.getName() + ".");
        }
    }

    @Override
    public CommandManager getCommandManager() {
        return this;
    }

    @Override
    public Scheduler getScheduler() {
        return this;
    }

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public ProxyConfig getConfiguration() {
        return this;
    }

    @Override
    public ProxyVersion getVersion() {
        // A fixed value here rather than the running proxy's own name, vendor and version.
        return new ProxyVersion("Velocity", "VConnect stand-in", "3.3.0-standin");
    }

    @Override
    public boolean isOnlineMode() {
        // Always false here; Velocity returns the online-mode setting from its configuration.
        return false;
    }

    @Override
    public Optional<PluginContainer> getPlugin(String id) {
        return Optional.ofNullable(plugins.get(id));
    }

    @Override
    public Optional<PluginContainer> fromInstance(Object instance) {
        return plugins.values().stream().filter(container -> container.instance() == instance)
                .map(PluginContainer.class::cast).findFirst();
    }

    @Override
    public CommandMeta.Builder metaBuilder(String alias) {
        List<String> aliases = new ArrayList<>(List.of(alias));
        return new CommandMeta.Builder() {
            @Override
            public CommandMeta.Builder aliases(String... more) {
                aliases.addAll(Arrays.asList(more));
                return this;
            }

            @Override
            public CommandMeta.Builder plugin(Object plugin) {
                // The plug-in is ignored here, so commands keep no owner; Velocity's builder
                // records it as the command's owning plug-in.
                return this;
            }

            @Override
            public CommandMeta build() {
                return () -> List.copyOf(aliases);
            }
        };
    }

    @Override
    public void register(CommandMeta meta, Command command) {
        // Each command is cast to SimpleCommand, so registering a BrigadierCommand or RawCommand
        // throws ClassCastException here, while Velocity accepts them.
        meta.getAliases().forEach(alias -> commands.put(key(alias), (SimpleCommand) command));
    }

    @Override
    public TaskBuilder buildTask(Object plugin, Runnable runnable) {
        // The plug-in argument is ignored here; Velocity rejects an object that is not a
        // registered plug-in instance.
        return new TaskBuilder() {
            private long delayMillis;
            private long repeatMillis;

            @Override
            public TaskBuilder delay(long time, TimeUnit unit) {
                delayMillis = unit.toMillis(time);
                return this;
            }

            @Override
            public TaskBuilder repeat(long time, TimeUnit unit) {
                repeatMillis = unit.toMillis(time);
                return this;
            }

            @Override
            public ScheduledTask schedule() {
                // A failing run is logged; a repeating task keeps running, as Velocity's do.
                Runnable guarded = () -> {
                    try {
                        runnable.run();
                    } catch (RuntimeException exception) {
                        logger.error("A scheduled task failed.", exception);
                    }
                };
                var future = repeatMillis > 0
                        ? executor.scheduleAtFixedRate(guarded, delayMillis, repeatMillis, TimeUnit.MILLISECONDS)
                        : executor.schedule(guarded, delayMillis, TimeUnit.MILLISECONDS);
                return () -> future.cancel(false);
            }
        };
    }
}
