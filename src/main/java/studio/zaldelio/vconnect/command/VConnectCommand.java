/*
 * Handles the plugin's admin command, with subcommands to reload, show server status, check for
 * updates or test routing for a player. execute checks one permission and then dispatches on the
 * exact argument count and the first word, ignoring case, to a private handler. Each handler reads
 * the plugin's shared config, health cache, route selector or update checker and answers the
 * sender with message templates whose placeholders are filled in pairs. suggest completes the
 * subcommand names and, after "test", the online player names.
 */
package studio.zaldelio.vconnect.command;

import com.velocitypowered.api.command.SimpleCommand;
import com.velocitypowered.api.proxy.Player;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import studio.zaldelio.vconnect.VConnectPlugin;
import studio.zaldelio.vconnect.config.ServerOptions;
import studio.zaldelio.vconnect.routing.RouteResult;
import studio.zaldelio.vconnect.routing.RouteTarget;
import studio.zaldelio.vconnect.routing.ServerHealth;

public final class VConnectCommand implements SimpleCommand {

    private final VConnectPlugin plugin;

    public VConnectCommand(VConnectPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public void execute(Invocation invocation) {
        // The reload command's configured permission guards every subcommand, not just reload.
        if (!invocation.source().hasPermission(plugin.config().reloadCommand().permission())) {
            invocation.source().sendMessage(plugin.messages().component("no-permission"));
            return;
        }

        String[] arguments = invocation.arguments();
        // Both the count and the word must match: "reload now" has two arguments and falls through
        // to the usage message.
        if (arguments.length == 1 && arguments[0].equalsIgnoreCase("reload")) {
            reload(invocation);
        } else if (arguments.length == 1 && arguments[0].equalsIgnoreCase("status")) {
            status(invocation);
        } else if (arguments.length == 1 && arguments[0].equalsIgnoreCase("update")) {
            update(invocation);
        } else if (arguments.length == 2 && arguments[0].equalsIgnoreCase("test")) {
            test(invocation, arguments[1]);
        } else {
            invocation.source().sendMessage(plugin.messages().component("usage"));
        }
    }

    @Override
    public List<String> suggest(Invocation invocation) {
        String[] arguments = invocation.arguments();
        // With no argument or one partial argument, all four subcommands are offered without
        // filtering by what was typed.
        if (arguments.length <= 1) {
            return List.of("reload", "status", "update", "test");
        }
        if (arguments.length == 2 && arguments[0].equalsIgnoreCase("test")) {
            // Player names are matched by case-insensitive prefix, so "test al" suggests "Alex"
            // and "alice".
            String prefix = arguments[1].toLowerCase();
            return plugin.proxy().getAllPlayers().stream()
                    .map(Player::getUsername)
                    .filter(name -> name.toLowerCase().startsWith(prefix))
                    .toList();
        }
        return List.of();
    }

    private void reload(Invocation invocation) {
        invocation.source().sendMessage(plugin.messages().component("reload-start"));
        try {
            plugin.reload();
            invocation.source().sendMessage(plugin.messages().component("reload-success"));
        } catch (RuntimeException exception) {
            plugin.logger().error("Could not reload VConnect.", exception);
            invocation.source().sendMessage(plugin.messages().component("reload-failed"));
        }
    }

    private void status(Invocation invocation) {
        // A refresh is requested before the statuses are read, so the listing can show newer data
        // than the cache held when the command started.
        plugin.healthCache().refreshAll();
        invocation.source().sendMessage(plugin.messages().component("status-header"));
        // The statuses are copied into an ArrayList so they can be sorted by server name without
        // changing the cache's own collection.
        List<ServerHealth> statuses = new ArrayList<>(plugin.healthCache().statuses());
        statuses.sort(Comparator.comparing(ServerHealth::name));
        for (ServerHealth health : statuses) {
            // A server with no configured options gets a negative max, which the status line shows
            // as "unlimited"; a negative latency is shown as "?".
            ServerOptions options = plugin.config().serverOptions().getOrDefault(health.name(), new ServerOptions(-1));
            invocation.source().sendMessage(plugin.messages().component(
                    "status-line",
                    "%server%", health.name(),
                    "%state%", state(health),
                    "%players%", String.valueOf(health.players()),
                    "%max%", options.maxPlayers() < 0 ? "unlimited" : String.valueOf(options.maxPlayers()),
                    "%latency%", health.latencyMillis() < 0 ? "?" : String.valueOf(health.latencyMillis())
            ));
        }
    }

    private void update(Invocation invocation) {
        invocation.source().sendMessage(plugin.messages().component("update-check-start"));
        // The check runs asynchronously, so the start message arrives first and the result is sent
        // to the same source when the future completes.
        plugin.updateChecker().check(false)
                .thenAccept(result -> plugin.updateChecker().sendResult(invocation.source(), result));
    }

    private void test(Invocation invocation, String playerName) {
        Optional<Player> player = plugin.proxy().getPlayer(playerName);
        if (player.isEmpty()) {
            invocation.source().sendMessage(plugin.messages().component("player-not-found"));
            return;
        }

        // Runs the same selection used on join against the current config, then only reports the
        // chosen server and route name; this method does not connect the player.
        RouteResult result = plugin.routeSelector().selectForJoin(player.get(), plugin.config());
        Optional<RouteTarget> target = result.target();
        if (target.isPresent()) {
            invocation.source().sendMessage(plugin.messages().component(
                    "test-result",
                    "%player%", player.get().getUsername(),
                    "%server%", target.get().name(),
                    "%route%", result.routeName()
            ));
        } else {
            invocation.source().sendMessage(plugin.messages().component(
                    "test-no-target",
                    "%player%", player.get().getUsername()
            ));
        }
    }

    private String state(ServerHealth health) {
        // A server the health data marks as not registered, or one whose health was never stamped
        // with an update time, reads as unknown rather than offline.
        if (!health.registered()) {
            return plugin.messages().text("status-unknown");
        }
        if (health.updatedAtMillis() == 0L) {
            return plugin.messages().text("status-unknown");
        }
        return plugin.messages().text(health.online() ? "status-online" : "status-offline");
    }
}
