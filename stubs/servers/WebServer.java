/*
 * Stand-in for the app's web service host (the servers behind ServerUrls' base URL, which can't be had here): an
 * HTTPS server on 127.0.0.1 on which the service stand-ins of this folder mount their paths.
 */
package servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.asn1.x509.Extension;
import org.spongycastle.asn1.x509.GeneralName;
import org.spongycastle.asn1.x509.GeneralNames;
import org.spongycastle.cert.jcajce.JcaX509CertificateConverter;
import org.spongycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.spongycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * A small HTTPS server on 127.0.0.1 (free port) for the app's services: each path prefix gets a handler, every
 * request is recorded. Its self-signed certificate is made trusted for HttpsURLConnection while it runs.
 * Point the app at it with {@code ServerUrls.setWebServiceUri(server.baseUrl())}. Under Robolectric the JDK's TLS
 * is needed ({@code @ConscryptMode(ConscryptMode.Mode.OFF)}): Robolectric's Conscrypt breaks it.
 */
public final class WebServer implements AutoCloseable {

    public static final class Request {
        public final String method;
        public final String path;
        public final Map<String, String> headers = new LinkedHashMap<>();
        public final byte[] body;

        Request(HttpExchange exchange, byte[] body) {
            this.method = exchange.getRequestMethod();
            this.path = exchange.getRequestURI().getPath();
            exchange.getRequestHeaders().forEach((k, v) -> headers.put(k.toLowerCase(), v.get(0)));
            this.body = body;
        }

        public String text() {
            return new String(body, java.nio.charset.StandardCharsets.UTF_8);
        }
    }

    public static final class Response {
        final int status;
        final byte[] body;
        final Map<String, String> headers = new LinkedHashMap<>();

        public Response(int status, byte[] body) {
            this.status = status;
            this.body = body == null ? new byte[0] : body;
        }

        public Response(int status, String body) {
            this(status, body == null ? null : body.getBytes(java.nio.charset.StandardCharsets.UTF_8));
        }

        public Response header(String name, String value) {
            headers.put(name, value);
            return this;
        }
    }

    public interface Handler {
        Response handle(Request request) throws Exception;
    }

    private static SSLContext serverContext;
    private static SSLContext clientContext;
    private static X509Certificate certificate;

    private final HttpsServer server;
    private final Map<String, Handler> handlers = new LinkedHashMap<>();
    private final LinkedBlockingQueue<Request> requests = new LinkedBlockingQueue<>();

    public WebServer() throws Exception {
        makeContexts();
        HttpsURLConnection.setDefaultSSLSocketFactory(clientContext.getSocketFactory());
        HttpsURLConnection.setDefaultHostnameVerifier((host, session) -> "127.0.0.1".equals(host));
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(serverContext));
        server.createContext("/", this::serve);
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.start();
    }

    /**
     * A TLS server socket on 127.0.0.1 (free port) with this server's certificate, which raw TLS clients
     * ({@code SSLSocketFactory.getDefault()}) then trust too: for the SIP-over-TLS side of a test.
     */
    public static javax.net.ssl.SSLServerSocket tlsServerSocket() throws Exception {
        makeContexts();
        SSLContext.setDefault(clientContext);
        return (javax.net.ssl.SSLServerSocket) serverContext.getServerSocketFactory()
                .createServerSocket(0, 50, InetAddress.getLoopbackAddress());
    }

    /** The server's certificate (DER), as its operator publishes it. */
    public static byte[] certificate() throws Exception {
        makeContexts();
        return certificate.getEncoded();
    }

    /** "https://127.0.0.1:port/", the form of the app's service base URL. */
    public String baseUrl() {
        return "https://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** Serves every request whose path starts with {@code pathPrefix} (the longest prefix wins). */
    public synchronized WebServer on(String pathPrefix, Handler handler) {
        handlers.put(pathPrefix, handler);
        return this;
    }

    /** The next recorded request whose path starts with {@code pathPrefix}, waiting up to the timeout. */
    public Request take(String pathPrefix, long timeoutMs) throws InterruptedException {
        return take(pathPrefix, timeoutMs, null);
    }

    /** As {@link #take(String, long)}, running {@code tick} every 100 ms while it waits (a keep-alive, say). */
    public Request take(String pathPrefix, long timeoutMs, Runnable tick) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        for (long left = timeoutMs; left > 0; left = end - System.currentTimeMillis()) {
            Request r = requests.poll(Math.min(left, 100), TimeUnit.MILLISECONDS);
            if (r != null && r.path.startsWith(pathPrefix)) {
                return r;
            }
            if (tick != null) {
                tick.run();
            }
        }
        throw new AssertionError("no request to " + pathPrefix + " within " + timeoutMs + " ms");
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void serve(HttpExchange exchange) throws IOException {
        try {
            Request request = new Request(exchange, readAll(exchange.getRequestBody()));
            Handler handler = null;
            String best = "";
            synchronized (this) {
                for (Map.Entry<String, Handler> e : handlers.entrySet()) {
                    if (request.path.startsWith(e.getKey()) && e.getKey().length() >= best.length()) {
                        best = e.getKey();
                        handler = e.getValue();
                    }
                }
            }
            Response response;
            try {
                response = handler == null ? new Response(404, "") : handler.handle(request);
            } catch (Exception e) {
                response = new Response(500, String.valueOf(e));
            }
            response.headers.forEach((k, v) -> exchange.getResponseHeaders().add(k, v));
            boolean empty = response.body.length == 0;
            exchange.sendResponseHeaders(response.status, empty ? -1 : response.body.length);
            if (!empty) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(response.body);
                }
            }
            requests.add(request);
        } finally {
            exchange.close();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static synchronized void makeContexts() throws Exception {
        if (serverContext != null) {
            return;
        }
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair pair = generator.generateKeyPair();
        X500Name name = new X500Name("CN=127.0.0.1");
        long now = System.currentTimeMillis();
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(now),
                new Date(now - 86400000L), new Date(now + 86400000L), name, pair.getPublic());
        builder.addExtension(Extension.subjectAlternativeName, false,
                new GeneralNames(new GeneralName(GeneralName.iPAddress, "127.0.0.1")));
        X509Certificate cert = new JcaX509CertificateConverter().getCertificate(
                builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate())));
        certificate = cert;

        char[] password = "test".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12", "SUN");
        keys.load(null, null);
        keys.setKeyEntry("server", pair.getPrivate(), password, new X509Certificate[] {cert});
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        kmf.init(keys, password);
        serverContext = SSLContext.getInstance("TLS", "SunJSSE");
        serverContext.init(kmf.getKeyManagers(), null, null);

        KeyStore trusted = KeyStore.getInstance("PKCS12", "SUN");
        trusted.load(null, null);
        trusted.setCertificateEntry("server", cert);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX", "SunJSSE");
        tmf.init(trusted);
        clientContext = SSLContext.getInstance("TLS", "SunJSSE");
        clientContext.init(null, tmf.getTrustManagers(), null);
    }
}
