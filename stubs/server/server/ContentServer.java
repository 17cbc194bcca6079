package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.TimeZone;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the player's content server and its time server, which command the players and so
 * are not rebuilt. It answers on this machine only: HTTPS for the names in stubs/hosts (certificate
 * stubs/server/standin.p12, password "standin") and plain HTTP for the time server.
 *
 * <p>Replies to /play/requestV4.php and /play/requestV2.php come in order from the reply lines
 * given to it, one JSON reply a line, the last one repeated once they run out. /releases/index.php
 * names the APK file and version given to it, and serves that file. Every request is written to
 * standard output and kept in requests().
 *
 * <p>Run alone: java server.ContentServer REPLY_FILE [APK_FILE APK_VERSION]
 */
public class ContentServer {

    /** One request as the server saw it; note is the decoded image's size for a capture. */
    public record Request(String path, String query, String contentType, String body, String note) {
    }

    private final List<String> replies;
    private final Path apk;
    private final String apkVersion;
    private final List<Request> requests = new ArrayList<>();
    private int nextReply = 0;
    private HttpsServer https;
    private HttpServer time;

    public ContentServer(List<String> replies, Path apk, String apkVersion) {
        this.replies = replies;
        this.apk = apk;
        this.apkVersion = apkVersion;
    }

    public static void main(String[] args) throws Exception {
        fromArgs(args).start(443, 2020);
    }

    /** Reads the reply file (blank lines left out) and the optional APK file and version. */
    public static ContentServer fromArgs(String[] args) throws IOException {
        List<String> replies = new ArrayList<>();
        for (String line : Files.readAllLines(Path.of(args[0]))) {
            if (!line.isBlank()) {
                replies.add(line.trim());
            }
        }
        boolean hasApk = args.length > 2 && !args[1].isEmpty();
        return new ContentServer(replies, hasApk ? Path.of(args[1]) : null, hasApk ? args[2] : null);
    }

    public ContentServer start(int httpsPort, int timePort) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/server/standin.p12")) {
            keyStore.load(in, "standin".toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, "standin".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);

        InetAddress loopback = InetAddress.getLoopbackAddress();
        https = HttpsServer.create(new InetSocketAddress(loopback, httpsPort), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/", this::handle);
        https.start();
        time = HttpServer.create(new InetSocketAddress(loopback, timePort), 0);
        time.createContext("/", this::handleTime);
        time.start();
        System.out.println("[server] content server on https port " + httpsPort + ", time server on http port " + timePort);
        return this;
    }

    public void stop() {
        https.stop(0);
        time.stop(0);
    }

    public synchronized List<Request> requests() {
        return new ArrayList<>(requests);
    }

    private synchronized String nextReply() {
        if (replies.isEmpty()) {
            return "{}";
        }
        String reply = replies.get(Math.min(nextReply, replies.size() - 1));
        nextReply++;
        return reply;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String note = "";
        byte[] answer;
        String answerType = "application/json";
        switch (path) {
            case "/play/requestV4.php":
            case "/play/requestV2.php":
                answer = nextReply().getBytes(StandardCharsets.UTF_8);
                break;
            case "/play/capture.php":
                note = decodeCapture(body);
                body = "(" + body.length() + " characters)";
                answer = "{\"status\":\"ok\"}".getBytes(StandardCharsets.UTF_8);
                break;
            case "/play/capturelog.php":
                answer = "{\"status\":\"ok\"}".getBytes(StandardCharsets.UTF_8);
                break;
            case "/releases/index.php":
                answer = releaseAnswer(exchange).getBytes(StandardCharsets.UTF_8);
                break;
            case "/playContent.php":
                answerType = "text/html";
                answer = "<!DOCTYPE html><html><body><h1>Content</h1></body></html>".getBytes(StandardCharsets.UTF_8);
                break;
            default:
                if (apk != null && path.equals("/releases/" + apk.getFileName())) {
                    answerType = "application/vnd.android.package-archive";
                    answer = Files.readAllBytes(apk);
                } else {
                    answer = null;
                }
        }
        record(new Request(path, exchange.getRequestURI().getQuery(), exchange.getRequestHeaders().getFirst("Content-Type"), body, note));
        send(exchange, answer, answerType);
    }

    private String releaseAnswer(HttpExchange exchange) throws IOException {
        if (apk == null) {
            return "{\"version\":\"0.0.0\",\"appAsar\":\"\",\"appAsarSize\":\"0\"}";
        }
        String host = exchange.getRequestHeaders().getFirst("Host");
        return "{\"version\":\"" + apkVersion + "\",\"appAsar\":\"https://" + host + "/releases/" + apk.getFileName()
                + "\",\"appAsarSize\":\"" + Files.size(apk) + "\"}";
    }

    /** The capture body is json={"dataUrl": base64 PNG, ...}; returns the image's size. */
    private static String decodeCapture(String body) {
        try {
            String json = body.substring(body.indexOf('=') + 1);
            int start = json.indexOf("\"dataUrl\":\"") + "\"dataUrl\":\"".length();
            String data = json.substring(start, json.indexOf('"', start)).replace("\\n", "").replace("\\/", "/");
            var image = ImageIO.read(new ByteArrayInputStream(Base64.getMimeDecoder().decode(data)));
            return image == null ? "not an image" : "image " + image.getWidth() + "x" + image.getHeight();
        } catch (RuntimeException | IOException e) {
            return "not an image: " + e;
        }
    }

    private void handleTime(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        record(new Request("time " + exchange.getRequestURI().getPath(), exchange.getRequestURI().getQuery(),
                exchange.getRequestHeaders().getFirst("Content-Type"), body, ""));
        long now = System.currentTimeMillis();
        int offsetMinutes = TimeZone.getDefault().getOffset(now) / 60000;
        send(exchange, ("{\"TimeInMilliseconds\":" + now + ",\"TimeZomeOffset\":" + offsetMinutes + "}")
                .getBytes(StandardCharsets.UTF_8), "application/json");
    }

    private synchronized void record(Request request) {
        requests.add(request);
        System.out.println("[server] " + request.path() + (request.query() == null ? "" : "?" + request.query())
                + " type=" + request.contentType() + " body=" + (request.body().length() > 400 ? request.body().substring(0, 400) + "..." : request.body())
                + (request.note().isEmpty() ? "" : " " + request.note()));
    }

    private static void send(HttpExchange exchange, byte[] answer, String type) throws IOException {
        if (answer == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }
}
