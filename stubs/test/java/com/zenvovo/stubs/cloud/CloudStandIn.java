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
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.JwtException;
import io.jsonwebtoken.Jwts;

/**
 * STAND-IN for the app's cloud services (the CTS, the face-liveness service, the biometric
 * storage and the S3 bucket of the EPCS bundle), which can't be had here. One HTTP server on
 * loopback, at the paths the app's clients use under the CTS URL. It works from its inputs:
 * CREATE_TOKEN registers the device key it is signed with and hands out secrets encrypted to it;
 * later CTS bodies are JWTs checked against the token's current key, and push answers against
 * the HOTP of the challenge it issued; a liveness check
 * scores the frames it is sent (a live face moves: the frames' pixels differ); uploaded images
 * are stored and their operation reports on them;
 * the bundle is served with an ETag of its content.
 */
public class CloudStandIn {

    private final HttpServer server;
    private final Map<String, PublicKey> tokenKeys = new ConcurrentHashMap<>();
    private final Map<String, List<String>> offlineOtps = new ConcurrentHashMap<>();
    private final List<Claims> pushResponses = Collections.synchronizedList(new ArrayList<>());
    private final List<Claims> updates = Collections.synchronizedList(new ArrayList<>());
    private final List<Claims> imsyValidations = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, byte[]> totpSecrets = new ConcurrentHashMap<>();
    private final Map<String, byte[]> hotpSecrets = new ConcurrentHashMap<>();
    private final Map<String, Queue<Map<String, String>>> pushQueues = new ConcurrentHashMap<>();
    private final Map<String, String> challenges = new ConcurrentHashMap<>();
    private final List<String> devices = Collections.synchronizedList(new ArrayList<>());
    private final List<String> uploadedLogs = Collections.synchronizedList(new ArrayList<>());
    private final java.security.SecureRandom random = new java.security.SecureRandom();
    private volatile byte[] enterpriseCertificate;
    private final Map<String, byte[]> images = new ConcurrentHashMap<>();
    private final Map<String, String> operationImages = new ConcurrentHashMap<>();
    private final Map<String, Integer> operationPolls = new ConcurrentHashMap<>();
    private volatile String bundle;
    private volatile int failNextRequestsWith;
    private final java.util.concurrent.atomic.AtomicInteger healthChecks = new java.util.concurrent.atomic.AtomicInteger();
    private final java.util.concurrent.atomic.AtomicInteger failuresLeft = new java.util.concurrent.atomic.AtomicInteger();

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
        failuresLeft.set(0);
        failNextRequestsWith = status;
    }

    /** The next count requests, whatever they are, are answered with this status; then all are served. */
    public void failNextRequests(int count, int status) {
        failuresLeft.set(count);
        failNextRequestsWith = status;
    }

    /** How many HEALTH_CHECK requests it has answered. */
    public int healthChecks() {
        return healthChecks.get();
    }

    /** How many of the failures failNextRequests asked for are still to come. */
    public int failuresLeft() {
        return failuresLeft.get();
    }

    public List<Claims> pushResponses() {
        return new ArrayList<>(pushResponses);
    }

    /** A row of the device list (GET_FRIENDLY_NAME): manufacturer, marketing name, device, model. */
    public void addDevice(String manufacturer, String marketingName, String device, String model) {
        devices.add(manufacturer + "," + marketingName + "," + device + "," + model);
    }

    /** The enterprise certificate (X.509 DER) that an IMSY validation hands out. */
    public void setEnterpriseCertificate(byte[] certificate) {
        enterpriseCertificate = certificate;
    }

    public List<Claims> updates() {
        return new ArrayList<>(updates);
    }

    public List<Claims> imsyValidations() {
        return new ArrayList<>(imsyValidations);
    }

    public List<String> uploadedLogs() {
        return new ArrayList<>(uploadedLogs);
    }

    public List<String> offlineOtps(String tokenId) {
        return offlineOtps.getOrDefault(tokenId, Collections.emptyList());
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            if (failNextRequestsWith != 0) {
                int status = failNextRequestsWith;
                if (failuresLeft.get() > 0 && failuresLeft.decrementAndGet() == 0) {
                    failNextRequestsWith = 0;
                }
                respond(exchange, status, "");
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
                case "health":
                    healthChecks.incrementAndGet();
                    respond(exchange, 200, "");
                    break;
                case "supported-devices.csv":
                    respond(exchange, 200, String.join("\n", devices));
                    break;
                case "logs":
                    uploadedLogs.add(new String(body, StandardCharsets.UTF_8));
                    respond(exchange, 200, "");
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

    private void handleCts(HttpExchange exchange, String[] path, String jwt) throws IOException, JSONException {
        String method = exchange.getRequestMethod();
        if (path.length == 1 && method.equals("POST")) {
            createToken(exchange, jwt);
            return;
        }
        String tokenId = path.length >= 2 ? path[1] : null;
        PublicKey key = tokenId == null ? null : tokenKeys.get(tokenId);
        if (key == null) {
            respond(exchange, 404, "");
            return;
        }
        String action = path.length == 3 ? path[2] : "";
        if (action.equals("pending-push") && method.equals("DELETE")) {
            pendingPushes(tokenId).poll();
            respond(exchange, 204, null);
            return;
        }
        Claims claims;
        try {
            claims = Jwts.parserBuilder().setSigningKey(key).build().parseClaimsJws(jwt).getBody();
        } catch (JwtException | IllegalArgumentException e) {
            respond(exchange, 401, "");
            return;
        }
        switch (action) {
            case "":
                // UPDATE_TOKEN: the device data is taken as sent
                updates.add(claims);
                respond(exchange, 204, null);
                break;
            case "public-key":
                tokenKeys.put(tokenId, publicKey(claims.get("devicePublicKey", String.class)));
                respond(exchange, 204, null);
                break;
            case "pending-push":
                Map<String, String> push = pendingPushes(tokenId).peek();
                if (push == null) {
                    respond(exchange, 204, null);
                } else {
                    JSONObject body = new JSONObject();
                    for (Map.Entry<String, String> entry : push.entrySet()) {
                        body.put(entry.getKey().equals("category") ? "pushCategory" : entry.getKey(), entry.getValue());
                    }
                    respond(exchange, 200, body.toString());
                }
                break;
            case "hotp":
            case "data-push-response":
                String pushId = action.equals("hotp") ? claims.get("pushAuthId", String.class) : claims.get("pushId", String.class);
                String challenge = challenges.get(pushId);
                claims.put("hotpValid", challenge != null && hotp(hotpSecrets.get(tokenId), challenge).equals(claims.get("hotp")));
                pushResponses.add(claims);
                pendingPushes(tokenId).removeIf(queued -> pushId.equals(queued.get("pushAuthId")) || pushId.equals(queued.get("pushId")));
                respond(exchange, 204, null);
                break;
            case "offline-otps":
                List<String> otps = new ArrayList<>();
                for (Object otp : claims.get("otps", List.class)) {
                    otps.add(String.valueOf(otp));
                }
                offlineOtps.put(tokenId, otps);
                respond(exchange, 204, null);
                break;
            case "imsy-validation":
                imsyValidations.add(claims);
                if (Boolean.TRUE.equals(claims.get("provisioned")) && enterpriseCertificate != null) {
                    JSONObject info = new JSONObject().put("id", "enterprise-1")
                            .put("cert", android.util.Base64.encodeToString(enterpriseCertificate, android.util.Base64.NO_WRAP));
                    respond(exchange, 200, new JSONObject().put("enterpriseInfo", android.util.Base64.encodeToString(
                            info.toString().getBytes(StandardCharsets.UTF_8), android.util.Base64.NO_WRAP)).toString());
                } else {
                    respond(exchange, 204, null);
                }
                break;
            default:
                respond(exchange, 404, "");
        }
    }

    /**
     * CREATE_TOKEN: the JWT must verify with the device key it carries; that key is registered
     * for a new token, whose TOTP and HOTP secrets go back encrypted to it (RSA, PKCS#1 v1.5).
     */
    private void createToken(HttpExchange exchange, String jwt) throws IOException, JSONException {
        PublicKey deviceKey;
        try {
            String payload = new String(android.util.Base64.decode(jwt.split("\\.")[1],
                    android.util.Base64.URL_SAFE | android.util.Base64.NO_PADDING | android.util.Base64.NO_WRAP), StandardCharsets.UTF_8);
            deviceKey = publicKey(new JSONObject(payload).getString("devicePublicKey"));
            Jwts.parserBuilder().setSigningKey(deviceKey).build().parseClaimsJws(jwt);
        } catch (RuntimeException | JSONException e) {
            respond(exchange, 401, "");
            return;
        }
        String tokenId = "IMPR" + UUID.randomUUID().toString().replace("-", "").substring(0, 8).toUpperCase();
        byte[] totpSecret = new byte[20];
        byte[] hotpSecret = new byte[20];
        random.nextBytes(totpSecret);
        random.nextBytes(hotpSecret);
        tokenKeys.put(tokenId, deviceKey);
        totpSecrets.put(tokenId, totpSecret);
        hotpSecrets.put(tokenId, hotpSecret);
        respond(exchange, 201, new JSONObject().put("tokenId", tokenId)
                .put("encryptedTotpSecret", encryptTo(deviceKey, totpSecret))
                .put("encryptedHotpSecret", encryptTo(deviceKey, hotpSecret)).toString());
    }

    private Queue<Map<String, String>> pendingPushes(String tokenId) {
        return pushQueues.computeIfAbsent(tokenId, id -> new ConcurrentLinkedQueue<>());
    }

    /**
     * Queues a push for the token, as the CTS does when a sign-in asks for it, and gives its data
     * as FCM delivers it (category, challenge, pushAuthId or, for face pushes, pushId, text).
     */
    public Map<String, String> queuePush(String tokenId, String category, String text) {
        byte[] challenge = new byte[16];
        random.nextBytes(challenge);
        Map<String, String> push = new LinkedHashMap<>();
        String pushId = UUID.randomUUID().toString();
        push.put(category.endsWith("BIO_FACE") ? "pushId" : "pushAuthId", pushId);
        push.put("category", category);
        push.put("challenge", android.util.Base64.encodeToString(challenge, android.util.Base64.NO_WRAP));
        push.put("text", text);
        challenges.put(pushId, push.get("challenge"));
        pendingPushes(tokenId).add(push);
        return push;
    }

    /** The TOTP of the token's secret now (RFC 6238: 30 s steps, HMAC-SHA1, 6 digits). */
    public String totp(String tokenId) {
        long step = System.currentTimeMillis() / 1000 / 30;
        byte[] counter = new byte[8];
        for (int i = 7; i >= 0; i--, step >>= 8) {
            counter[i] = (byte) step;
        }
        return truncate(hmacSha1(totpSecrets.get(tokenId), counter));
    }

    /** The HOTP the token's secret gives for the challenge bytes, as a workstation checks it. */
    public String hotp(String tokenId, byte[] challenge) {
        return truncate(hmacSha1(hotpSecrets.get(tokenId), challenge));
    }

    /** The HOTP of a challenge (Base64) under a secret: HMAC-SHA1 of its bytes, 6 digits. */
    static String hotp(byte[] secret, String challenge) {
        return truncate(hmacSha1(secret, android.util.Base64.decode(challenge, android.util.Base64.DEFAULT)));
    }

    private static String truncate(byte[] hash) {
        int offset = hash[hash.length - 1] & 0xf;
        int value = ((hash[offset] & 0x7f) << 24) | ((hash[offset + 1] & 0xff) << 16)
                | ((hash[offset + 2] & 0xff) << 8) | (hash[offset + 3] & 0xff);
        return String.format(java.util.Locale.US, "%06d", value % 1_000_000);
    }

    private static byte[] hmacSha1(byte[] key, byte[] data) {
        try {
            javax.crypto.Mac mac = javax.crypto.Mac.getInstance("HmacSHA1");
            mac.init(new javax.crypto.spec.SecretKeySpec(key, "HmacSHA1"));
            return mac.doFinal(data);
        } catch (java.security.GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static PublicKey publicKey(String spkiBase64) {
        try {
            return java.security.KeyFactory.getInstance("RSA").generatePublic(new java.security.spec.X509EncodedKeySpec(
                    android.util.Base64.decode(spkiBase64, android.util.Base64.DEFAULT)));
        } catch (java.security.GeneralSecurityException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static String encryptTo(PublicKey key, byte[] data) {
        try {
            javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(javax.crypto.Cipher.ENCRYPT_MODE, key);
            return android.util.Base64.encodeToString(cipher.doFinal(data), android.util.Base64.NO_WRAP);
        } catch (java.security.GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A live face moves: the frames must be at least two and their pixels not all the same (the
     * capture metadata a JPEG frame carries, with its clock time, plays no part). The best frame is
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
        } else if (images.stream().allMatch(image -> Arrays.equals(pixels(image), pixels(images.get(0))))) {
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

    /** A frame's pixels, whatever metadata its JPEG carries; its bytes when it is no image. */
    private static int[] pixels(byte[] frame) {
        try {
            java.awt.image.BufferedImage image = javax.imageio.ImageIO.read(new java.io.ByteArrayInputStream(frame));
            if (image != null) {
                return image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
            }
        } catch (IOException e) {
            // not an image: compared as bytes below
        }
        int[] bytes = new int[frame.length];
        for (int i = 0; i < frame.length; i++) {
            bytes[i] = frame[i];
        }
        return bytes;
    }

    private void handleBiometric(HttpExchange exchange, String[] path, byte[] body) throws IOException, JSONException {
        if (path.length == 2 && path[1].equals("images") && exchange.getRequestMethod().equals("POST")) {
            String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            // The boundary is everything after boundary=, so a quoted boundary, which a multipart
            // Content-Type may carry, keeps its quotes here and no part is found, unlike a
            // standard multipart parser.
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
            // An unset bundle gives 404 with an empty body, where S3 sends an XML error document.
            respond(exchange, 404, "");
            return;
        }
        // The ETag is the quoted SHA-256 hex of the content, 64 digits, unlike S3, whose ETag for
        // a single-part upload is the quoted MD5 hex, 32 digits.
        String eTag = "\"" + sha256Hex(content) + "\"";
        exchange.getResponseHeaders().set("ETag", eTag);
        // If-None-Match matches only as one exact string, so * or a list of ETags, both allowed by
        // HTTP, gets 200 here instead of 304.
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
