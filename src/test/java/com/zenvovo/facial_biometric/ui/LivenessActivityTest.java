/*
 * Runs the face-capture activity under Robolectric against a local cloud service and checks both
 * the dialog the user sees and the push answers that service records. setUp builds the device key
 * first, because createToken uses it to register a token and to recover the token's HOTP secret.
 * It then installs the Cloud and crypto delegates that use that same key. Each test calls start to
 * queue a push, store it in RamStorage and open the screen on its id. capture then feeds frames
 * and accelerometer readings through FaceTestSupport until a condition holds, and onEncrypt can
 * alter the server's behaviour just before the image is encrypted.
 */
package com.zenvovo.facial_biometric.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;
import android.widget.TextView;

import com.zenvovo.cloud.Cloud;
import com.zenvovo.cloud.controller.ICtsServiceDelegate;
import com.zenvovo.common.interfaces.IImprOtpOperations;
import com.zenvovo.common.notificationData.BiometricNotificationData;
import com.zenvovo.common.ramStorage.RamStorage;
import com.zenvovo.facial_biometric.R;
import com.zenvovo.stubs.cloud.CloudStandIn;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;

/**
 * The face capture screen as the app starts it from a face push: the delegates handed in as TheApp
 * does (JWTs and the image key unwrapped with the device key), the push data in RamStorage, frames
 * from Robolectric's camera, the cloud stand-in scoring, storing and judging the image.
 */
@RunWith(RobolectricTestRunner.class)
public class LivenessActivityTest {

    private CloudStandIn standIn;
    private KeyPair deviceKey;
    /**
     * Set once by createToken. Both getImprToken and queuePush need it, so no push can be queued
     * before setUp has created the token.
     */
    private String tokenId;
    /**
     * The token's HMAC key as the server created it, decrypted with the device key. The otp
     * operations read it for every challenge.
     */
    private byte[] hotpSecret;
    /**
     * A hook that runs inside the crypto delegate just before each image is encrypted. The default
     * does nothing, and a test replaces it to change the server's answers from that moment on.
     */
    private Runnable onEncrypt = () -> { };
    private Sensor accelerometer;
    private ActivityController<LivenessActivity> controller;
    private LivenessActivity activity;

    @Before
    public void setUp() throws Exception {
        standIn = new CloudStandIn();
        // One fresh 2048-bit RSA pair per test serves as the device key. It signs every JWT, has
        // the token's HOTP secret encrypted to it, and unwraps each push's image key.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        deviceKey = generator.generateKeyPair();
        // Must follow the key generation, since it posts the public key and decrypts the answer
        // with the private one.
        createToken();
        // The Cloud client is pointed at the local server's base URL, so every JWT the app builds
        // and every token lookup go through this delegate.
        Cloud.setup(new URL(standIn.url()), new ICtsServiceDelegate() {
            @Override
            public String buildJWT(HashMap<String, Object> claims) {
                // a failure a test sets for the upload ends before the CTS is answered
                standIn.failNextRequestsWith(0);
                // Signed RS256 with the same private key whose public half was registered in
                // createToken, so the server can check each request against the token.
                return Jwts.builder().setClaims(claims).signWith(deviceKey.getPrivate(), SignatureAlgorithm.RS256).compact();
            }

            @Override
            public String getImprToken() {
                return tokenId;
            }
        });
        // TheApp's delegate: the push's AES key unwrapped with the device key, the image
        // encrypted AES-256-CBC behind a random IV
        LivenessActivity.setCryptoDelegate((data, wrappedKey) -> {
            // The hook runs before the real encryption, so any failure it sets up applies to the
            // upload that follows. The JWT built for the push answer then resets it, as the
            // existing comment explains.
            onEncrypt.run();
            return FaceTestSupport.encryptLikeTheApp(deviceKey.getPrivate(), data, wrappedKey);
        });

        // Back camera at index 0 and front camera at index 1, so a screen that wants the front
        // camera has to search for it rather than take the first.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, back);
        ShadowCamera.addCameraInfo(1, front);
        // Granting the permission up front means the screen opens its camera without a permission
        // request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        accelerometer = FaceTestSupport.accelerometer();
    }

    @After
    public void tearDown() {
        // Each test starts its own server in setUp, so this stops it before the next test.
        standIn.stop();
    }

    /** The device's token, created at the CTS with the device key: its HOTP secret comes back encrypted to it. */
    private void createToken() throws Exception {
        Map<String, Object> claims = new HashMap<>();
        // The public key goes as Base64 of its X.509 encoding with no line breaks, inside a JWT
        // signed by the matching private key.
        claims.put("devicePublicKey", Base64.encodeToString(deviceKey.getPublic().getEncoded(), Base64.NO_WRAP));
        HttpURLConnection connection = (HttpURLConnection) new URL(standIn.url() + "tokens").openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(Jwts.builder().setClaims(claims).signWith(deviceKey.getPrivate(), SignatureAlgorithm.RS256).compact()
                    .getBytes(StandardCharsets.UTF_8));
        }
        // The JSON reply carries the token id and the HOTP secret encrypted to the device's RSA
        // key.
        JSONObject token = new JSONObject(new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        tokenId = token.getString("tokenId");
        // PKCS#1 v1.5 padding, the same padding start uses to wrap the image key. Decrypting with
        // any other key or padding throws and fails setUp.
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.DECRYPT_MODE, deviceKey.getPrivate());
        hotpSecret = rsa.doFinal(Base64.decode(token.getString("encryptedHotpSecret"), Base64.DEFAULT));
    }

    /** The IMPR HOTP of a challenge (RFC 4226: HMAC-SHA1, 6 digits), as the app's token manager gives it. */
    private final IImprOtpOperations otp = new IImprOtpOperations() {
        @Override
        public String getIMPRHotp(byte[] challenge) {
            try {
                // An RFC 4226 HOTP computed over the raw challenge bytes. The server computes the
                // same value, and the push answer is checked against it.
                Mac mac = Mac.getInstance("HmacSHA1");
                mac.init(new SecretKeySpec(hotpSecret, "HmacSHA1"));
                byte[] h = mac.doFinal(challenge);
                // Dynamic truncation: the low four bits of the last byte pick an offset from 0 to
                // 15. SHA-1 gives 20 bytes, so o + 3 is at most 18 and always in range.
                int o = h[h.length - 1] & 0xf;
                // Masking the top bit leaves a 31-bit value, so the modulo on the next line never
                // sees a negative number.
                int value = ((h[o] & 0x7f) << 24) | ((h[o + 1] & 0xff) << 16) | ((h[o + 2] & 0xff) << 8) | (h[o + 3] & 0xff);
                // Keeps the last six decimal digits, zero-padded. 1 234 567 890 gives "567890",
                // and 4 521 gives "004521".
                return String.format(Locale.US, "%06d", value % 1_000_000);
            } catch (Exception e) {
                // A crypto failure here fails the test rather than producing a wrong OTP.
                throw new AssertionError(e);
            }
        }

        @Override
        public String getIMPRTotp() {
            // The screens exercised here use only the HOTP. Any TOTP request throws and so fails
            // the test.
            throw new UnsupportedOperationException();
        }
    };

    /** A face push as the app's push handling keeps it, and the screen started with its id. */
    private void start(String category) throws Exception {
        Bundle push = new Bundle();
        // The server queues the push for this token and returns its fields, which are copied into
        // a Bundle the same way a delivered push is kept.
        for (Map.Entry<String, String> entry : standIn.queuePush(tokenId, category, "Face check").entrySet()) {
            push.putString(entry.getKey(), entry.getValue());
        }
        push.putString("livenessHostUrl", standIn.url() + "liveness");
        // A random 32-byte AES-256 key is wrapped with the device's public key. The crypto
        // delegate unwraps it again with the private key.
        byte[] aesKey = new byte[32];
        new SecureRandom().nextBytes(aesKey);
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.ENCRYPT_MODE, deviceKey.getPublic());
        push.putString("imageEncryptionKey", Base64.encodeToString(rsa.doFinal(aesKey), Base64.NO_WRAP));
        // The RamStorage id is the only thing the activity receives. It loads the push from
        // storage by that id.
        int id = RamStorage.getInstance().push(new BiometricNotificationData(push, otp));

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LivenessActivity.class).putExtra("NOTIFICATION_ID", id);
        controller = Robolectric.buildActivity(LivenessActivity.class, intent);
        // The theme is set before setup so that onCreate inflates the layout's Material views
        // under a MaterialComponents theme.
        controller.get().setTheme(com.google.android.material.R.style.Theme_MaterialComponents_Light_NoActionBar);
        activity = controller.setup().get();
        // Runs the work onCreate posted, so the intro dialog or the capture views exist before the
        // test acts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The face in front of the camera, device upright, until the capture ends in a result dialog. */
    private void capture(boolean moving) throws Exception {
        // By default capture stops as soon as any result dialog shows its title.
        capture(moving, () -> resultTitle() != null);
    }

    private void capture(boolean moving, BooleanSupplier until) throws Exception {
        FaceTestSupport.captureFace(activity, accelerometer, moving, until);
    }

    private TextView resultTitle() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Returns null when no dialog was shown or the latest one is closed. Tests use that both
        // as a wait condition and to assert that no result appeared.
        return dialog != null && dialog.isShowing() ? dialog.findViewById(R.id.title) : null;
    }

    private void await(BooleanSupplier condition) throws InterruptedException {
        // A 10 s wall-clock limit. Each pass runs the main looper, where background answers land,
        // and then sleeps 10 ms.
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Checked once more after the loop, so a timeout fails here rather than letting the test
        // continue.
        assertTrue(condition.getAsBoolean());
    }

    private Map<?, ?> responseData(Claims answer) {
        // The answer's responseData claim is a nested map, holding uploadId and bioOperationId on
        // success or reason on refusal.
        return (Map<?, ?>) answer.get("responseData");
    }

    @Test
    public void liveFaceIsEnrolledAndThePushAnswered() throws Exception {
        start("ENROLL_BIO_FACE");
        // Enrolling opens an intro dialog first. Capture starts only after its continue button is
        // clicked and the looper has run.
        Dialog intro = ShadowDialog.getLatestDialog();
        intro.findViewById(R.id.continueEnrolling).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // A moving face counts as live, so the image is scored, stored, and the push answered as
        // accepted.
        capture(true);

        assertEquals(activity.getString(R.string.result_dialog_title_positive_enrolling), resultTitle().getText().toString());
        List<Claims> answers = standIn.pushResponses();
        // Exactly one answer confirms the push is answered once, not once per frame or retry.
        assertEquals(1, answers.size());
        assertEquals(true, answers.get(0).get("accepted"));
        assertEquals(true, answers.get(0).get("hotpValid"));
        assertNotNull(responseData(answers.get(0)).get("uploadId"));
        assertNotNull(responseData(answers.get(0)).get("bioOperationId"));
        // the dialog's button closes the screen
        ShadowDialog.getLatestDialog().findViewById(R.id.actionButton).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void stillImageIsRefusedAsNotLive() throws Exception {
        start("AUTH_BIO_FACE");

        // Still frames fail the liveness check, so the refusal reason is NotLive.
        capture(false);

        assertEquals(activity.getString(R.string.result_dialog_title_negative), resultTitle().getText().toString());
        TextView message = ShadowDialog.getLatestDialog().findViewById(R.id.message);
        assertEquals(activity.getString(R.string.result_dialog_text_negative_verifying), message.getText().toString());
        // The push answer can arrive after the dialog is shown, so the test waits for it.
        await(() -> standIn.pushResponses().size() == 1);
        assertEquals(false, standIn.pushResponses().get(0).get("accepted"));
        assertEquals("NotLive", responseData(standIn.pushResponses().get(0)).get("reason"));
    }

    @Test
    public void failedUploadIsAnsweredAsStorageError() throws Exception {
        // Because the failure starts at encryption, the image upload gets 503 while the push
        // answer that follows does not. That answer reports StorageServiceError.
        onEncrypt = () -> standIn.failNextRequestsWith(503);
        start("AUTH_BIO_FACE");

        capture(true);

        assertEquals(activity.getString(R.string.result_dialog_title_negative), resultTitle().getText().toString());
        await(() -> standIn.pushResponses().size() == 1);
        assertEquals(false, standIn.pushResponses().get(0).get("accepted"));
        assertEquals("StorageServiceError", responseData(standIn.pushResponses().get(0)).get("reason"));
    }

    @Test
    public void operationStillRunningAfter30sFails() throws Exception {
        start("AUTH_BIO_FACE");
        // Capture stops once the push is answered, which is before the operation's status turns
        // final and the screen waits on it.
        capture(true, () -> standIn.pushResponses().size() == 1);
        // Robolectric's simulated clock, which idleFor below advances by 500 ms a pass.
        long answered = SystemClock.uptimeMillis();

        // the status is never final: every poll now fails
        standIn.failNextRequestsWith(503);
        // At most 20 s of real time. At about 30 ms a pass that allows hundreds of 500 ms steps,
        // far more than the 30 s the screen waits.
        long deadline = System.currentTimeMillis() + 20_000;
        while (resultTitle() == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Thread.sleep(30);
        }

        assertEquals(activity.getString(R.string.result_dialog_title_negative), resultTitle().getText().toString());
        // The failure dialog must not appear before 30 s of simulated time have passed since the
        // answer.
        assertTrue(SystemClock.uptimeMillis() - answered >= 30_000);
    }

    @Test
    public void cancelledCaptureIsAnsweredAndClosesTheScreen() throws Exception {
        start("AUTH_BIO_FACE");

        // Cancelling before any capture both closes the screen and answers the push with the
        // reason CameraCancelled.
        activity.findViewById(R.id.cancelButton).performClick();

        assertTrue(activity.isFinishing());
        await(() -> standIn.pushResponses().size() == 1);
        assertEquals(false, standIn.pushResponses().get(0).get("accepted"));
        assertEquals("CameraCancelled", responseData(standIn.pushResponses().get(0)).get("reason"));
    }

    @Test
    public void turningThePhoneDuringTheCaptureRecreatesTheScreenAndBackClosesIt() throws Exception {
        start("AUTH_BIO_FACE");

        // the capture isn't restored: its notification was taken by the first screen
        activity = controller.recreate().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The recreated screen shows no capture views, because the notification id no longer finds
        // a push.
        assertNull(activity.findViewById(R.id.cancelButton));
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void closingTheScreenCancelsTheWaitForTheOperation() throws Exception {
        start("AUTH_BIO_FACE");
        capture(true, () -> standIn.pushResponses().size() == 1);

        // Moves the screen through pause, stop and destroy while its wait for the operation is
        // still pending.
        controller.pause().stop().destroy();
        // Ten 500 ms steps give 5 s of simulated time for a result to surface if the wait were
        // still running.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Thread.sleep(30);
        }

        // the wait ends as cancelled: no result is shown
        assertNull(resultTitle());
    }
}
