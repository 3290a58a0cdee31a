/*
 * Holds the admin command's switch, name, aliases and required permission.
 */
package studio.zaldelio.vconnect.config;

import java.util.List;

public record ReloadCommand(
        boolean enabled,
        String name,
        List<String> aliases,
        String permission
) {
}
