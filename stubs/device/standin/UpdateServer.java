/*
 * Stand-in for the update server, which can't be had here: a small working replacement on this machine
 * (JDK HttpServer on 127.0.0.1:18765, the address that the scorpio_*_host strings name). It decrypts the
 * request with its private key (the formal key under /formal and /pre, the test key under /test), answers the
 * newest APK it was given, encrypted with the request's AES key and iv and signed with its private key, and
 * serves that APK with Range support so that a download resumes.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.spec.RSAPrivateKeySpec;
import java.util.Base64;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

public class UpdateServer {
    public static final int PORT = 18765;
    private static final BigInteger FORMAL_MODULUS = new BigInteger(
            "968d763243c80d4b8be7681c2cb59a77907aad32b7c3e7235d1281502caf0e72aa483425bce2b0b38485769892bd22f4"
            + "f600a1bc23315b1521b506f2d1618e005102a522e1eae77535fa3b63d30821ae83f1117a8502aba867b1fb2e337fc723"
            + "be17ba8b04bb135f34936521d84c72fd488b752cc83cc159fe353f698e9b40b7", 16);
    private static final BigInteger FORMAL_EXPONENT = new BigInteger(
            "43625b95d1dab780a9c4d047540790749579230e414bf0a7566012fae49511bd66d3dc6b4ba896f832875df69a2f0687"
            + "48adf82a544b3c1e08e00245b60199e50e22be7aab9b6b4278d996192c1426189d42adfc97c78c73e5e014cbb0172698"
            + "73191ba82676bc91695ea36da6cd003cea2614ee97e05ca318c3ce9cf68dbd31", 16);
    private static final BigInteger TEST_MODULUS = new BigInteger(
            "a4befa147c876654a897f9f9ebddcaf2106ef520c249a41232d1403d349b149ef50a96671c7c2e20216279a557181e20"
            + "f0b5eb1300915b723ca2bb905483ec6ddee6af16fcb4719ef13f029d9faa150cde013e0947ff20aad4fa66f93bf46046"
            + "68fd8de22e0354a37e092fb4485cc989d7c409514be0f1f989325deedcf8f9f5", 16);
    private static final BigInteger TEST_EXPONENT = new BigInteger(
            "9af99422c56a5196fde9c91b9307d72b92cdee05dcfe8d3b1956c28950fd398eb690391fd229f6f1feb5b61d152af8dc"
            + "85075215729c64f8f4536b77a30ed2fc7882e90125e49d271e017fa08a8033a8482dfabeea90f2f496b92592a1e1687d"
            + "2bf930081548e8bad56f9de99b5d61e7ce5f7dd08eda751f655c6ea526b6fd41", 16);

    private final HttpServer server;
    private volatile String apkName;
    private volatile byte[] apk;
    /** Signs another text than the cert it sends, as a forged answer would be */
    public volatile boolean forgeSignature;
    /** What it was asked: "POST /test/api/latest_apk", "GET /apk/security.apk bytes=0-" */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    private volatile long holdAt = -1;
    private volatile CountDownLatch hold;

    public UpdateServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/apk/", this::serveApk);
        for (String env : new String[] {"formal", "pre", "test"}) {
            server.createContext("/" + env + "/api/latest_apk", this::answerLatestApk);
        }
        server.start();
    }

    public void stop() {
        release();
        server.stop(0);
    }

    /** The newest APK from now on. */
    public void publish(String name, byte[] bytes) {
        apkName = name;
        apk = bytes;
    }

    /** Serving the APK stops after this many bytes until release(). */
    public void holdAfter(long bytes) {
        hold = new CountDownLatch(1);
        holdAt = bytes;
    }

    public void release() {
        holdAt = -1;
        if (hold != null) {
            hold.countDown();
        }
    }

    private void answerLatestApk(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        requests.add(exchange.getRequestMethod() + " " + path);
        boolean test = path.startsWith("/test/");
        String answer;
        try {
            Key privateKey = KeyFactory.getInstance("RSA").generatePrivate(test
                    ? new RSAPrivateKeySpec(TEST_MODULUS, TEST_EXPONENT)
                    : new RSAPrivateKeySpec(FORMAL_MODULUS, FORMAL_EXPONENT));
            String[] parts = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("@#");
            String aesKey = new String(rsa(Cipher.DECRYPT_MODE, privateKey, Base64.getDecoder().decode(parts[1])),
                    StandardCharsets.UTF_8);
            String aesIv = new String(rsa(Cipher.DECRYPT_MODE, privateKey, Base64.getDecoder().decode(parts[2])),
                    StandardCharsets.UTF_8);
            JSONObject request = new JSONObject(new String(aes(Cipher.DECRYPT_MODE, aesKey, aesIv)
                    .doFinal(Base64.getDecoder().decode(parts[0])), StandardCharsets.UTF_8));
            requests.add("apkVersion " + request.getString("apkVersion"));
            JSONObject content = new JSONObject();
            byte[] bytes = apk;
            if (bytes == null) {
                content.put("code", 404);
            } else {
                content.put("code", 200).put("data", new JSONObject()
                        .put("apkUrl", "http://127.0.0.1:" + PORT + "/apk/" + apkName)
                        .put("apkMd5", Base64.getEncoder().encodeToString(MessageDigest.getInstance("MD5").digest(bytes)))
                        .put("apkSize", String.valueOf(bytes.length)));
            }
            String cert = UUID.randomUUID().toString();
            byte[] signed = (forgeSignature ? cert + "forged" : cert).getBytes(StandardCharsets.UTF_8);
            answer = Base64.getEncoder().encodeToString(aes(Cipher.ENCRYPT_MODE, aesKey, aesIv)
                    .doFinal(content.toString().getBytes(StandardCharsets.UTF_8)))
                    + "@#" + cert + "@#" + Base64.getEncoder().encodeToString(rsa(Cipher.ENCRYPT_MODE, privateKey, signed));
        } catch (Exception e) {
            exchange.sendResponseHeaders(400, -1);
            exchange.close();
            return;
        }
        byte[] body = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private void serveApk(HttpExchange exchange) throws IOException {
        String range = exchange.getRequestHeaders().getFirst("Range");
        requests.add("GET " + exchange.getRequestURI().getPath() + (range == null ? "" : " " + range.substring(6)));
        byte[] bytes = apk;
        if (bytes == null || !exchange.getRequestURI().getPath().equals("/apk/" + apkName)) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        int from = range == null ? 0 : Integer.parseInt(range.replaceAll("bytes=(\\d+)-.*", "$1"));
        if (from >= bytes.length) {
            exchange.sendResponseHeaders(416, -1);
            exchange.close();
            return;
        }
        if (from > 0) {
            exchange.getResponseHeaders().set("Content-Range",
                    "bytes " + from + "-" + (bytes.length - 1) + "/" + bytes.length);
        }
        exchange.sendResponseHeaders(from > 0 ? 206 : 200, bytes.length - from);
        try (OutputStream out = exchange.getResponseBody()) {
            long at = holdAt;
            if (at > from && at < bytes.length) {
                out.write(bytes, from, (int) at - from);
                out.flush();
                hold.await(10, TimeUnit.SECONDS);
                from = (int) at;
            }
            out.write(bytes, from, bytes.length - from);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static byte[] rsa(int mode, Key key, byte[] input) throws Exception {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(mode, key);
        return cipher.doFinal(input);
    }

    private static Cipher aes(int mode, String key, String iv) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"),
                new IvParameterSpec(iv.getBytes(StandardCharsets.UTF_8)));
        return cipher;
    }
}
