// Stand-in for Modrinth's versions endpoint, which cannot be reached from here: an HTTPS server that
// answers GET /v2/project/<id>/version with <folder>/<id>.json, and 404 for a project it lacks. It
// serves the certificate of the keystore this JVM trusts (javax.net.ssl.trustStore), made for
// api.modrinth.com; the hosts file in stubs/ points that name at this machine.
package standin.modrinth;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class ModrinthStandIn {
    private ModrinthStandIn() {
    }

    public static void main(String[] args) throws Exception {
        start(Path.of(args[0]), 443);
        System.out.println("Modrinth stand-in answering on 127.0.0.1:443 from " + args[0]);
    }

    public static HttpsServer start(Path folder, int port) throws Exception {
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Path.of(System.getProperty("javax.net.ssl.trustStore")))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/v2/project/", exchange -> {
            // /v2/project/<id>/version splits into "", v2, project, <id>, version.
            String[] path = exchange.getRequestURI().getPath().split("/");
            Path file = path.length == 5 && path[4].equals("version") ? folder.resolve(path[3] + ".json") : null;
            boolean found = file != null && Files.isRegularFile(file);
            byte[] body = found ? Files.readAllBytes(file) : "{\"error\":\"not_found\"}".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(found ? 200 : 404, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }
}
