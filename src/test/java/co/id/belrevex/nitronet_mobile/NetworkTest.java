/*
 * Before each test, sets up a loopback HTTPS server whose self-signed EC certificate is made by
 * keytool, and points the JVM-wide default HttpsURLConnection socket factory at an SSL context
 * that both serves and trusts that key. The pins list holds one non-matching pin and the server
 * key's real pin, and the helpers build the downloadUpdate and performGatewayRequest arguments.
 * The tests separate three outcomes: success, transport failures answered with APK_DOWNLOAD_FAILED
 * or GATEWAY_ERROR, and bad arguments refused as NATIVE_ERROR; @After stops the server and
 * restores the socket factory.
 */
package co.id.belrevex.nitronet_mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Both pinned HTTPS jobs against a real HTTPS server on loopback. */
@RunWith(RobolectricTestRunner.class)
public class NetworkTest {
    private static final byte[] APK = "bytes of an update APK".getBytes(StandardCharsets.UTF_8);
    /**
     * Written in the same sha256/Base64 form as a real pin; every test uses it as a pin that the
     * server key does not match.
     */
    private static final String OTHER_PIN = "sha256/AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA=";

    private HttpsServer server;
    private SSLSocketFactory previousFactory;
    private String base;
    private List<String> pins;
    /**
     * Summary of the last /echo request, written on the server's thread.
     */
    private String received;
    private MainActivity activity;

    @Before
    public void startServer() throws Exception {
        File store = new File(Files.createTempDirectory("tls").toFile(), "server.p12");
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
                "-genkeypair", "-keyalg", "EC", "-groupname", "secp256r1", "-alias", "server",
                "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1",
                "-keystore", store.getPath(), "-storetype", "PKCS12", "-storepass", "secret")
                .inheritIO().start();
        // Fails at once if keytool did not make the store.
        assertEquals(0, keytool.waitFor());
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(store)) {
            keys.load(in, "secret".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "secret".toCharArray());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // Trusting the same store that holds the server key makes the self-signed certificate
        // acceptable to the client.
        tmf.init(keys);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        previousFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
        // The default factory is static and process-wide, so the old one is saved for @After.
        HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());

        // Port 0 lets the system pick a free port, which is read back below.
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        server.createContext("/apk", exchange -> {
            exchange.sendResponseHeaders(200, APK.length);
            exchange.getResponseBody().write(APK);
            exchange.close();
        });
        server.createContext("/echo", exchange -> {
            received = exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("X-Trace")
                    + " " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // Any query string turns the reply into a 404, used to show that non-2xx replies come
            // back as success.
            boolean missing = exchange.getRequestURI().getQuery() != null;
            byte[] body = (missing ? "tidak ada" : "ok").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(missing ? 404 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        base = "https://localhost:" + server.getAddress().getPort();
        byte[] publicKey = keys.getCertificate("server").getPublicKey().getEncoded();
        // A pin is the SHA-256 of the DER-encoded public key, in Base64 after sha256/; the real
        // one is second in the list, so a match need not be first.
        pins = Arrays.asList(OTHER_PIN, "sha256/" + Base64.getEncoder().encodeToString(
                MessageDigest.getInstance("SHA-256").digest(publicKey)));
        activity = Host.launch();
    }

    @After
    public void stopServer() {
        server.stop(0);
        HttpsURLConnection.setDefaultSSLSocketFactory(previousFactory);
    }

    private Host.Answer download(String path, String url, long expectedSize, List<String> pins) throws Exception {
        Map<String, Object> args = new HashMap<>();
        args.put("path", path);
        args.put("url", url);
        args.put("expectedSize", expectedSize);
        args.put("pins", pins);
        return Host.call(activity, "downloadUpdate", args);
    }

    private Host.Answer gateway(String url, List<String> pins) throws Exception {
        Map<String, Object> args = new HashMap<>();
        args.put("url", url);
        // Sent in lower case; the server records POST.
        args.put("method", "post");
        args.put("headers", Map.of("X-Trace", "t1"));
        args.put("body", "{\"a\":1}");
        args.put("pins", pins);
        return Host.call(activity, "performGatewayRequest", args);
    }

    @Test
    public void downloadWritesTheBody() throws Exception {
        String path = (String) Host.call(activity, "prepareUpdateApkPath", null).value;
        // The expected size is cast to long because Map.equals also compares the boxed type.
        assertEquals(Map.of("sizeBytes", (long) APK.length), download(path, base + "/apk", APK.length, pins).value);
        assertArrayEquals(APK, Files.readAllBytes(new File(path).toPath()));
    }

    @Test
    public void failedDownloadLeavesNoFile() throws Exception {
        String path = (String) Host.call(activity, "prepareUpdateApkPath", null).value;
        List<String> wrongPins = Arrays.asList(OTHER_PIN, OTHER_PIN);
        // With neither pin matching, the download fails and leaves no file behind.
        assertEquals("APK_DOWNLOAD_FAILED", download(path, base + "/apk", APK.length, wrongPins).code);
        assertFalse(new File(path).exists());
        // A size one byte off the served length fails the same way.
        assertEquals("APK_DOWNLOAD_FAILED", download(path, base + "/apk", APK.length + 1, pins).code);
        assertFalse(new File(path).exists());
    }

    @Test
    public void downloadPolicyIsRefusedAtOnce() throws Exception {
        String path = (String) Host.call(activity, "prepareUpdateApkPath", null).value;
        // A single pin, even the matching one, is refused as NATIVE_ERROR.
        assertEquals("NATIVE_ERROR", download(path, base + "/apk", APK.length, pins.subList(1, 2)).code);
        String outside = new File(activity.getCacheDir(), "nitronet-update.apk").getPath();
        // A path in the cache but outside cache/updates is refused the same way.
        assertEquals("NATIVE_ERROR", download(outside, base + "/apk", APK.length, pins).code);
        assertFalse(new File(path).exists() || new File(outside).exists());
    }

    @Test
    public void gatewayRequestReachesTheServerAsSent() throws Exception {
        assertEquals(Map.of("statusCode", 200, "body", "ok"), gateway(base + "/echo", pins).value);
        assertEquals("POST t1 {\"a\":1}", received);
        // A 404 is still a success answer carrying the status and body.
        assertEquals(Map.of("statusCode", 404, "body", "tidak ada"), gateway(base + "/echo?missing", pins).value);
    }

    @Test
    public void gatewayRefusesPlainHttpAndUnmatchedPins() throws Exception {
        assertEquals("GATEWAY_ERROR", gateway("http://localhost:" + server.getAddress().getPort() + "/echo", pins).code);
        assertEquals("GATEWAY_ERROR", gateway(base + "/echo", Arrays.asList(OTHER_PIN, OTHER_PIN)).code);
        // A malformed pin is refused as NATIVE_ERROR even beside a matching one.
        assertEquals("NATIVE_ERROR", gateway(base + "/echo", Arrays.asList(pins.get(1), "md5/x")).code);
    }
}
