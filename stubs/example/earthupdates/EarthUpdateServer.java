// Stand-in for the earth update server that AppUtils names (https://earth-updates.example/sim-web/),
// which can't be had here: it serves the files of a folder over HTTPS. Tests point that host name at
// this machine (jdk.net.hosts.file) and trust this server's certificate (javax.net.ssl.trustStore),
// both set in pom.xml; its key store is made by keytool at build time.
package example.earthupdates;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class EarthUpdateServer {
    private final HttpsServer server;
    /** The paths asked for, in order. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());

    public EarthUpdateServer(File root, int port, String keyStorePath, char[] password) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStorePath)) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            requests.add(path);
            File file = new File(root, path);
            if (file.isFile() && file.getCanonicalPath().startsWith(root.getCanonicalPath() + File.separator)) {
                exchange.sendResponseHeaders(200, file.length());
                try (OutputStream out = exchange.getResponseBody()) {
                    Files.copy(file.toPath(), out);
                }
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        server.start();
    }

    public void stop() {
        server.stop(0);
    }
}
