// Part of the stand-ins for the outside HTTPS services (README, "Stand-ins"): one HTTPS listener on
// 127.0.0.1:443 with the self-signed certificate that the build makes, handing each request to the
// stand-in registered for its Host name. The JVM's settings (hosts file, trust store) point the
// real host names here.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class HttpsFront {
    private static final Map<String, HttpHandler> HOSTS = new ConcurrentHashMap<>();
    private static HttpsServer server;

    private HttpsFront() {}

    /** Serves host name {@code host} with {@code handler}, starting the listener on first use. */
    public static synchronized void serve(String host, HttpHandler handler) throws Exception {
        HOSTS.put(host, handler);
        if (server != null) return;
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys(), password());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(factory.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", Integer.getInteger("standin.httpsPort", 443)), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", HttpsFront::dispatch);
        server.start();
    }

    /** The stand-ins' key store: the build's self-signed key and certificate. */
    static KeyStore keys() throws Exception {
        String store = System.getProperty("standin.keystore", System.getProperty("javax.net.ssl.trustStore"));
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            keys.load(in, password());
        }
        return keys;
    }

    static char[] password() {
        return System.getProperty("standin.keystorePassword",
                System.getProperty("javax.net.ssl.trustStorePassword", "standin")).toCharArray();
    }

    /** Stops serving {@code host}; the listener stays for the others. */
    public static void remove(String host) {
        HOSTS.remove(host);
    }

    private static void dispatch(HttpExchange exchange) throws IOException {
        String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
        HttpHandler handler = HOSTS.get(host.toLowerCase());
        if (handler == null) {
            exchange.sendResponseHeaders(421, -1);
            exchange.close();
            return;
        }
        handler.handle(exchange);
    }
}
