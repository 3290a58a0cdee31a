/*
 * Looks up message templates from the config by key and fills in the prefix and caller placeholder
 * pairs in text. component then parses that string as MiniMessage markup.
 */
package studio.zaldelio.vconnect.util;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;

import studio.zaldelio.vconnect.config.VConnectConfig;

public final class Messages {

    private final VConnectConfig config;
    private final MiniMessage miniMessage;

    public Messages(VConnectConfig config) {
        this.config = config;
        this.miniMessage = MiniMessage.miniMessage();
    }

    public Component component(String key, String... replacements) {
        // Placeholders are replaced before parsing, so any tags inside replacement values are
        // rendered as markup.
        return miniMessage.deserialize(text(key, replacements));
    }

    public String text(String key, String... replacements) {
        // A missing key yields an empty string, not null.
        String value = config.messages().getOrDefault(key, "");
        // The prefix is filled in before the caller pairs, so a "%prefix%" inside a replacement
        // value stays literal.
        value = value.replace("%prefix%", config.settings().prefix());
        // replacements come as placeholder/value pairs; a trailing unpaired entry is ignored
        for (int index = 0; index + 1 < replacements.length; index += 2) {
            value = value.replace(replacements[index], replacements[index + 1]);
        }
        return value;
    }
}
