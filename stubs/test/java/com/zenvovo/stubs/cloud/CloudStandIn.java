package com.zenvovo.stubs.cloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.JwtException;
import io.jsonwebtoken.Jwts;

/**
 * STAND-IN for the app's cloud services (the CTS, the face-liveness service, the biometric
 * storage and the S3 bucket of the EPCS bundle), which can't be had here. One HTTP server on
 * loopback, at the paths the app's clients use under the CTS URL. It works from its inputs:
 * CTS bodies are JWTs checked against the public key registered for the token; a liveness check
 * scores the frames it is sent; uploaded images are stored and their operation reports on them;
 * the bundle is served with an ETag of its content.
 */
public class CloudStandIn {

    private final HttpServer server;
    private final Map<String, PublicKey> tokenKeys = new ConcurrentHashMap<>();
    private final Map<String, List<String>> offlineOtps = new ConcurrentHashMap<>();
    private final List<Claims> pushResponses = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, byte[]> images = new ConcurrentHashMap<>();
    private final Map<String, String> operationImages = new ConcurrentHashMap<>();
    private final Map<String, Integer> operationPolls = new ConcurrentHashMap<>();
    private volatile String bundle;
    private volatile int failNextRequestsWith;

    public CloudStandIn() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The CTS URL to hand to Cloud.setup (and to the ctsHost setting). */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    public void registerToken(String tokenId, PublicKey publicKey) {
        tokenKeys.put(tokenId, publicKey);
    }

    public void setBundle(String javascript) {
        bundle = javascript;
    }

    /** The next requests, whatever they are, are answered with this status (0: none). */
    public void failNextRequestsWith(int status) {
        failNextRequestsWith = status;
    }

    public List<Claims> pushResponses() {
        return new ArrayList<>(pushResponses);
    }

    public List<String> offlineOtps(String tokenId) {
        return offlineOtps.getOrDefault(tokenId, Collections.emptyList());
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            if (failNextRequestsWith != 0) {
                respond(exchange, failNextRequestsWith, "");
                return;
            }
            String[] path = exchange.getRequestURI().getPath().substring(1).split("/");
            byte[] body = readAll(exchange.getRequestBody());
            switch (path[0]) {
                case "tokens":
                    handleCts(exchange, path, new String(body, StandardCharsets.UTF_8));
                    break;
                case "liveness":
                    respond(exchange, 200, checkLiveness(new String(body, StandardCharsets.UTF_8)).toString());
                    break;
                case "biometric":
                    handleBiometric(exchange, path, body);
                    break;
                case "s3":
                    handleBundle(exchange);
                    break;
                default:
                    respond(exchange, 404, "");
            }
        } catch (RuntimeException | JSONException e) {
            respond(exchange, 400, String.valueOf(e.getMessage()));
        } finally {
            exchange.close();
        }
    }

    private void handleCts(HttpExchange exchange, String[] path, String jwt) throws IOException {
        PublicKey key = path.length == 3 ? tokenKeys.get(path[1]) : null;
        if (key == null) {
            respond(exchange, 404, "");
            return;
        }
        Claims claims;
        try {
            claims = Jwts.parserBuilder().setSigningKey(key).build().parseClaimsJws(jwt).getBody();
        } catch (JwtException e) {
            respond(exchange, 401, "");
            return;
        }
        if (path[2].equals("offline-otps")) {
            List<String> otps = new ArrayList<>();
            for (Object otp : claims.get("otps", List.class)) {
                otps.add(String.valueOf(otp));
            }
            offlineOtps.put(path[1], otps);
            respond(exchange, 204, null);
        } else if (path[2].equals("data-push-response")) {
            pushResponses.add(claims);
            respond(exchange, 204, null);
        } else {
            respond(exchange, 404, "");
        }
    }

    /**
     * A live face moves: the frames must be at least two and not all the same. The best frame is
     * the middle one.
     */
    private JSONObject checkLiveness(String serverPackage) throws JSONException {
        JSONArray frames = new JSONObject(serverPackage).getJSONObject("video")
                .getJSONObject("workflow_data").getJSONArray("frames");
        List<byte[]> images = new ArrayList<>();
        for (int i = 0; i < frames.length(); i++) {
            images.add(android.util.Base64.decode(frames.getJSONObject(i).getString("data"), android.util.Base64.DEFAULT));
        }
        int score;
        String feedback;
        if (images.size() < 2) {
            score = 0;
            feedback = "Too few frames";
        } else if (images.stream().allMatch(image -> Arrays.equals(image, images.get(0)))) {
            score = 10;
            feedback = "The frames do not change";
        } else {
            score = 95;
            feedback = "Live face";
        }
        JSONObject video = new JSONObject()
                .put("liveness_result", new JSONObject().put("score", score))
                .put("autocapture_result", new JSONObject()
                        .put("captured_frame", images.isEmpty() ? "" : frames.getJSONObject(images.size() / 2).getString("data"))
                        .put("feedback", new JSONArray().put(feedback)))
                .put("server_info", new JSONObject().put("version", "stand-in"));
        return new JSONObject().put("video", video).put("server_info", new JSONObject().put("version", "stand-in"));
    }

    private void handleBiometric(HttpExchange exchange, String[] path, byte[] body) throws IOException, JSONException {
        if (path.length == 2 && path[1].equals("images") && exchange.getRequestMethod().equals("POST")) {
            String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            byte[] image = multipartPart(body, contentType.substring(contentType.indexOf("boundary=") + 9), "encryptedImage");
            String imageId = UUID.randomUUID().toString();
            String operationId = UUID.randomUUID().toString();
            images.put(imageId, image);
            operationImages.put(operationId, imageId);
            respond(exchange, 200, new JSONObject().put("id", imageId).put("bioOperationId", operationId).toString());
        } else if (path.length == 3 && path[1].equals("operations") && operationImages.containsKey(path[2])) {
            // The operation runs until its first poll; then it reports on the stored image,
            // which must be an IV and whole AES blocks.
            int polls = operationPolls.merge(path[2], 1, Integer::sum);
            byte[] image = images.get(operationImages.get(path[2]));
            String status = polls == 1 ? "Running"
                    : image.length >= 32 && (image.length - 16) % 16 == 0 ? "Success" : "Failure";
            respond(exchange, 200, new JSONObject().put("status", status)
                    .put("statusDescription", status.equals("Failure") ? "Not an encrypted image" : "")
                    .put("updated", String.valueOf(System.currentTimeMillis())).toString());
        } else {
            respond(exchange, 404, "");
        }
    }

    private void handleBundle(HttpExchange exchange) throws IOException {
        String content = bundle;
        if (content == null) {
            respond(exchange, 404, "");
            return;
        }
        String eTag = "\"" + sha256Hex(content) + "\"";
        exchange.getResponseHeaders().set("ETag", eTag);
        if (eTag.equals(exchange.getRequestHeaders().getFirst("If-None-Match"))) {
            respond(exchange, 304, null);
        } else {
            respond(exchange, 200, content);
        }
    }

    private static byte[] multipartPart(byte[] body, String boundary, String name) {
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split("--" + boundary)) {
            int headerEnd = part.indexOf("\r\n\r\n");
            if (headerEnd >= 0 && part.substring(0, headerEnd).contains("name=\"" + name + "\"")) {
                String content = part.substring(headerEnd + 4, part.length() - 2);
                return content.getBytes(StandardCharsets.ISO_8859_1);
            }
        }
        throw new IllegalArgumentException("No part " + name);
    }

    private static String sha256Hex(String content) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(content.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    private static void respond(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, body == null ? -1 : bytes.length);
        if (body != null) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
    }
}
