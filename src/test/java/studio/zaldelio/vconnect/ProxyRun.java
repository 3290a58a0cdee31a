package studio.zaldelio.vconnect;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import standin.velocity.StandInProxy;

/**
 * VConnect inside the stand-in proxy, as an admin runs it: backends are loopback sockets, and what
 * the proxy prints is read back.
 */
final class ProxyRun implements AutoCloseable {
    final Path folder;
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    private final StandInProxy proxy;
    private final Map<String, Integer> ports = new HashMap<>();
    private final Map<String, ServerSocket> backends = new HashMap<>();

    /**
     * A server is "name" (up), "name!" (down) or "name reason..." (up, refusing logins). The config
     * holds only what the test changes; the rest comes from the bundled default.
     */
    ProxyRun(Path folder, String config, String... servers) throws Exception {
        this(folder, config, new Class<?>[0], servers);
    }

    ProxyRun(Path folder, String config, Class<?>[] otherPlugins, String... servers) throws Exception {
        this.folder = folder;
        StringBuilder list = new StringBuilder();
        for (String server : servers) {
            String name = server.split(" ")[0].replace("!", "");
            ServerSocket socket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
            ports.put(name, socket.getLocalPort());
            if (server.contains("!")) {
                socket.close();
            } else {
                accept(name, socket);
            }
            list.append(server.replaceFirst("^[^ !]+!?", name + "=127.0.0.1:" + socket.getLocalPort())).append('\n');
        }
        Files.writeString(folder.resolve("servers.txt"), list);
        Files.createDirectories(folder.resolve("plugins/vconnect"));
        if (config != null) {
            Files.writeString(folder.resolve("plugins/vconnect/config.yml"), config);
        }
        proxy = new StandInProxy(folder, new PrintStream(output, true, StandardCharsets.UTF_8));
        Class<?>[] plugins = new Class<?>[otherPlugins.length + 1];
        plugins[0] = VConnectPlugin.class;
        System.arraycopy(otherPlugins, 0, plugins, 1, otherPlugins.length);
        proxy.start(plugins);
        // Players come after the first health check has answered, as on a running proxy.
        Thread.sleep(300);
    }

    // Keeps accepting so pings never fill the backlog.
    private void accept(String name, ServerSocket socket) {
        backends.put(name, socket);
        Thread thread = new Thread(() -> {
            while (!socket.isClosed()) {
                try {
                    socket.accept().close();
                } catch (IOException closed) {
                    return;
                }
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    void up(String name) throws IOException {
        accept(name, new ServerSocket(ports.get(name), 50, InetAddress.getLoopbackAddress()));
    }

    ProxyRun run(String... consoleLines) throws InterruptedException {
        for (String line : consoleLines) {
            proxy.console(line);
        }
        return this;
    }

    String output() {
        return output.toString(StandardCharsets.UTF_8);
    }

    // For answers that arrive asynchronously, such as the update check.
    void await(String text) throws InterruptedException {
        for (int tries = 0; tries < 100 && !output().contains(text); tries++) {
            Thread.sleep(100);
        }
        if (!output().contains(text)) {
            fail("No \"" + text + "\" in:\n" + output());
        }
    }

    @Override
    public void close() throws IOException {
        proxy.stop();
        for (ServerSocket socket : backends.values()) {
            socket.close();
        }
    }
}
