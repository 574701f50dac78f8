// Stand-in for the servers music-api.example, lrclib.net, trends-db.example and backend.example,
// written for the tests/host. One local HTTPS server answers all four, told apart by the Host
// header; every answer is computed from the request, the data file and the in-memory tables.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.IOException;
import java.io.InputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import stubs.Http.Req;
import stubs.Http.Res;

public final class StandIn {
    /** JVM-wide hook (System properties are shared by all class loaders) that clears the live server's state. */
    private static final String RESET_HOOK = "stubs.StandIn.reset";
    private static final char[] PASSWORD = "changeit".toCharArray();
    private static StandIn instance;
    private static Catalog catalog;

    private final HttpsServer server; // null when another class loader (or process) already serves the port

    private StandIn(HttpsServer server) { this.server = server; }

    /** Starts the server once per class loader; a port already bound elsewhere is not an error. */
    public static synchronized StandIn start() {
        if (instance != null) return instance;
        int port = Integer.getInteger("stubs.port", 443);
        try {
            HttpsServer s;
            try {
                s = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 64);
            } catch (BindException e) {
                return instance = new StandIn(null);
            }
            try {
                catalog = Catalog.load(Path.of(System.getProperty("stubs.data", "stubs/data/catalog.json")));
                s.setHttpsConfigurator(new HttpsConfigurator(ssl(Path.of(System.getProperty("stubs.keystore", "target/stubs/keystore.p12")))));
            } catch (IOException | GeneralSecurityException | RuntimeException e) {
                s.stop(0);
                throw e;
            }
            s.createContext("/", StandIn::handle);
            s.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "stubs-http");
                t.setDaemon(true);
                return t;
            }));
            // Started from a daemon thread so the dispatcher thread is a daemon too and never keeps a test JVM alive.
            Thread starter = new Thread(s::start, "stubs-start");
            starter.setDaemon(true);
            starter.start();
            starter.join();
            System.getProperties().put(RESET_HOOK, (Runnable) Backend::reset);
            return instance = new StandIn(s);
        } catch (IOException | GeneralSecurityException e) {
            throw new IllegalStateException("stand-in server could not start on port " + port + ": " + e, e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        }
    }

    /** Clears every user's tables, sign-in codes and tokens, also when another class loader owns the server. */
    public static synchronized void reset() {
        Object hook = System.getProperties().get(RESET_HOOK);
        if (hook instanceof Runnable) ((Runnable) hook).run();
        else Backend.reset();
    }

    public static void main(String[] args) throws InterruptedException {
        StandIn s = start();
        if (s.server == null) {
            System.err.println("stand-in: port " + Integer.getInteger("stubs.port", 443) + " is already in use");
            System.exit(1);
        }
        System.out.println("stand-in listening on https://127.0.0.1:" + s.server.getAddress().getPort());
        new CountDownLatch(1).await();
    }

    private static SSLContext ssl(Path keystore) throws IOException, GeneralSecurityException {
        if (!Files.exists(keystore)) throw new IOException("keystore " + keystore.toAbsolutePath() + " is missing; run stubs/make-cert.sh first");
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keystore)) { ks.load(in, PASSWORD); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASSWORD);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    private static void handle(HttpExchange ex) throws IOException {
        try (ex) {
            Res res;
            try {
                Req r = new Req(ex);
                switch (r.host) {
                    case "music-api.example": res = catalog.musicApi(r); break;
                    case "lrclib.net": res = catalog.lrclib(r); break;
                    case "trends-db.example": res = catalog.trends(r); break;
                    case "backend.example": res = Backend.handle(r); break;
                    default: res = Res.error(404, "unknown_host", "no stand-in for host '" + r.host + "'");
                }
            } catch (IllegalArgumentException | ClassCastException e) {
                res = Res.error(400, "bad_request", String.valueOf(e.getMessage()));
            } catch (RuntimeException e) {
                res = Res.error(500, "internal", e.toString());
            }
            res.send(ex);
        }
    }
}
