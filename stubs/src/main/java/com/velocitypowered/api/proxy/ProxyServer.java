// Stand-in for the Velocity API, which no reachable registry serves: only the members used here.
package com.velocitypowered.api.proxy;

import com.velocitypowered.api.command.CommandManager;
import com.velocitypowered.api.plugin.PluginManager;
import com.velocitypowered.api.proxy.config.ProxyConfig;
import com.velocitypowered.api.proxy.server.RegisteredServer;
import com.velocitypowered.api.proxy.server.ServerInfo;
import com.velocitypowered.api.scheduler.Scheduler;
import com.velocitypowered.api.util.ProxyVersion;

import java.util.Collection;
import java.util.Optional;

public interface ProxyServer {
    Optional<Player> getPlayer(String username);

    Collection<Player> getAllPlayers();

    int getPlayerCount();

    Optional<RegisteredServer> getServer(String name);

    Collection<RegisteredServer> getAllServers();

    RegisteredServer registerServer(ServerInfo server);

    void unregisterServer(ServerInfo server);

    CommandManager getCommandManager();

    Scheduler getScheduler();

    PluginManager getPluginManager();

    ProxyConfig getConfiguration();

    ProxyVersion getVersion();
}
