/*
 * Before each test the database is closed and AppStorage is initialised with a signer over one RSA
 * key. The token "IMPR-7" is saved, so the Cloud delegate and the activity delegate both report
 * that id. start() serves a bundle built from a JSON config and launches the activity from a link
 * carrying the deflated, Base64 request. It returns once the first factor's field appears.
 * submit() and button clicks then walk the screens, and returnedResponse() reads and inflates the
 * answer sent back to the ACS URL. await() polls between steps while idling the main looper, since
 * work finishes off the test's direct control.
 */
package com.zenvovo.epcs_mobile.ui;

import com.zenvovo.facial_biometric.ui.FaceTestSupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;
import com.zenvovo.appstorage.AppStorage;
import com.zenvovo.appstorage.StorageTestSupport;
import com.zenvovo.appstorage.dao.EpcsBundleDAO;
import com.zenvovo.appstorage.dao.TokensDAO;
import com.zenvovo.appstorage.models.IMPRToken;
import com.zenvovo.cloud.Cloud;
import com.zenvovo.cloud.controller.ICtsServiceDelegate;
import com.zenvovo.common.BaseApp;
import com.zenvovo.epcs_mobile.R;
import com.zenvovo.epcs_mobile.controller.EpcsBundleController;
import com.zenvovo.epcs_mobile.utils.StringUtilsKt;
import com.zenvovo.stubs.cloud.CloudStandIn;
import com.zenvovo.stubs.webview.ApplexStandInBundle;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.Signature;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import javax.crypto.Cipher;

import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;
import kotlin.Unit;

/**
 * The EPCS sign-in as an EMR app starts it: an ACTION_VIEW link carrying the SAML request, the
 * delegates handed in as TheApp does (the IMPR token id, the IMPR key signing the bundle cache and
 * unwrapping the face image key), the bundle from the cloud stand-in run in the WebView stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = BaseApp.class)
public class EpcsActivityTest {

    /**
     * The ID and ACS URL are what the tests later find in the response: InResponseTo="_req7" and
     * the redirect's prefix.
     */
    private static final String REQUEST = "<samlp:AuthnRequest xmlns:samlp=\"urn:oasis:names:tc:SAML:2.0:protocol\" "
            + "ID=\"_req7\" AssertionConsumerServiceURL=\"https://emr.example/acs\"><saml:Issuer "
            + "xmlns:saml=\"urn:oasis:names:tc:SAML:2.0:assertion\">https://emr.example/sp</saml:Issuer></samlp:AuthnRequest>";

    private CloudStandIn standIn;
    private KeyPair imprKey;
    private ActivityController<EpcsActivity> controller;
    private EpcsActivity activity;

    @Before
    public void setUp() throws Exception {
        // Called here before initialize and again in tearDown, so each test's storage setup starts
        // and ends with the database closed.
        StorageTestSupport.closeDatabase();
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        imprKey = generator.generateKeyPair();
        AppStorage.initialize(new StorageTestSupport.TestDelegate() {
            @Override
            public byte[] signWithImprKey(byte[] data) {
                try {
                    Signature signature = Signature.getInstance("SHA256withRSA");
                    signature.initSign(imprKey.getPrivate());
                    signature.update(data);
                    return signature.sign();
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            }
        });
        // Both delegates below read this saved token, so it must be stored before the activity or
        // Cloud asks for it.
        TokensDAO.save(new IMPRToken("IMPR-7"));
        standIn = new CloudStandIn();
        Cloud.setup(new URL(standIn.url()), new ICtsServiceDelegate() {
            @Override
            public String buildJWT(HashMap<String, Object> claims) {
                return Jwts.builder().setClaims(claims).signWith(imprKey.getPrivate(), SignatureAlgorithm.RS256).compact();
            }

            @Override
            public String getImprToken() {
                return TokensDAO.getImprToken().getCredentialId();
            }
        });
        EpcsActivity.setEpcsDelegate(new EpcsActivity.IDelegate() {
            @Override
            public String getImprSerialNumber() {
                return TokensDAO.getImprToken().getCredentialId();
            }

            @Override
            public byte[] encryptWithImprEncryptedKey(byte[] data, byte[] wrappedKey) {
                // Unwraps the AES key with the same private key whose public half wrapped faceKey
                // in the face test, then encrypts the image.
                return FaceTestSupport.encryptLikeTheApp(imprKey.getPrivate(), data, wrappedKey);
            }
        });
        // the phone is online
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // Giving the active network the INTERNET capability makes connectivity checks see the
        // phone as online.
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
    }

    @After
    public void tearDown() throws Exception {
        standIn.stop();
        StorageTestSupport.closeDatabase();
    }

    /**
     * Checks, idles the main looper and sleeps 10 ms in a loop for up to 15 s; the final
     * assertTrue fails the test if the condition never held.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 15_000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** The EMR's link, with the bundle configured; returns once the first factor is on screen. */
    private void start(String bundleConfig) throws Exception {
        standIn.setBundle(ApplexStandInBundle.build(bundleConfig));
        // The request is deflated and Base64-encoded, then Uri-encoded so Base64's '+', '/' and
        // '=' survive as a query value.
        Uri link = Uri.parse("zenvovoid://epcs/sign?SAMLRequest=" + Uri.encode(StringUtilsKt.compressAndBase64(REQUEST)));
        // setup() takes the activity through create, start and resume before the wait for the
        // first factor.
        controller = Robolectric.buildActivity(EpcsActivity.class, new Intent(Intent.ACTION_VIEW, link)).setup();
        activity = controller.get();
        await(() -> activity.findViewById(R.id.auth_edit_text) != null);
    }

    private void submit(String text) {
        TextView field = activity.findViewById(R.id.auth_edit_text);
        field.setText(text);
        activity.findViewById(R.id.continue_btn).performClick();
        // Idling after the click lets the work it posts to the main looper run before the caller
        // checks the screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The SAML response the app sends back to the EMR, inflated. */
    private String returnedResponse() {
        // getNextStartedActivity removes the intent it returns, so it is read once here; the waits
        // use peekNextStartedActivity, which leaves it in place.
        Intent back = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, back.getAction());
        assertTrue(back.getData().toString().startsWith("https://emr.example/acs?SAMLResponse="));
        assertTrue(activity.isFinishing());
        return StringUtilsKt.unBase64AndDecompress(back.getData().getQueryParameter("SAMLResponse"));
    }

    @Test
    public void signInThroughPasswordConsentAndFaceReturnsTheSamlResponse() throws Exception {
        // A random AES-256 key, wrapped with the IMPR public key under RSA PKCS1, goes into the
        // bundle config as faceKey in Base64.
        byte[] aesKey = new byte[32];
        new SecureRandom().nextBytes(aesKey);
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.ENCRYPT_MODE, imprKey.getPublic());
        String faceKey = Base64.encodeToString(rsa.doFinal(aesKey), Base64.NO_WRAP);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        // Index 1 is the front camera, and CAMERA is granted, so the face step finds a front
        // camera it may open.
        ShadowCamera.addCameraInfo(0, back);
        ShadowCamera.addCameraInfo(1, front);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Sensor accelerometer = FaceTestSupport.accelerometer();

        // Two modalities and factors 2, with consent offering CA and NY and CA saved as the
        // residence state, which the next screen preselects.
        start("{\"email\": \"dr.who@emr.example\", \"tenantId\": \"t1\", \"modalities\": [\"Password\", \"Face\"], "
                + "\"password\": \"s3cret\", \"factors\": 2, \"faceKey\": \"" + faceKey + "\", \"consent\": {\"actionType\": \"NONE\", "
                + "\"grantType\": \"\", \"statesList\": [\"CA\", \"NY\"], \"residenceState\": \"CA\", "
                + "\"documentName\": \"epcs-consent\", \"documentUrl\": \"https://emr.example/consent.html\"}}");
        assertEquals("dr.who@emr.example", ((TextView) activity.findViewById(R.id.auth_subtitle)).getText().toString());
        submit("s3cret");

        // face after the password: the residence state (the saved one preselected), then its agreement
        await(() -> activity.findViewById(R.id.consentState_continue_btn) != null);
        activity.findViewById(R.id.consentState_continue_btn).performClick();
        await(() -> activity.findViewById(R.id.consentAgreement_continue_btn) != null);
        // The saved state code CA must show as "California" on the agreement screen.
        assertEquals("California", ((TextView) activity.findViewById(R.id.consentAgreement_title_State)).getText().toString());
        activity.findViewById(R.id.consentAgreement_continue_btn).performClick();
        await(() -> activity.findViewById(com.belvaza.face_liveness.R.id.camera_preview) != null);

        // the face in front of the camera, device upright, until the app answers the EMR
        FaceTestSupport.captureFace(activity, accelerometer, true, () -> shadowOf(activity).peekNextStartedActivity() != null);

        String response = returnedResponse();
        assertTrue(response.contains("InResponseTo=\"_req7\""));
        assertTrue(response.contains("status:Success"));
        // SessionIndex names the factors passed, Password then Face, joined by '+'.
        assertTrue(response.contains("SessionIndex=\"Password+Face\""));
    }

    @Test
    public void turningThePhoneOnTheConsentScreenStartsTheSignInAgain() throws Exception {
        start("{\"email\": \"dr.who@emr.example\", \"modalities\": [\"Password\", \"Face\"], \"password\": \"s3cret\", "
                + "\"factors\": 2, \"consent\": {\"actionType\": \"NONE\", \"grantType\": \"\", \"statesList\": [\"CA\"], "
                + "\"residenceState\": \"CA\", \"documentName\": \"epcs-consent\", \"documentUrl\": \"https://emr.example/consent.html\"}}");
        submit("s3cret");
        await(() -> activity.findViewById(R.id.consentState_continue_btn) != null);
        activity.findViewById(R.id.consentState_continue_btn).performClick();
        await(() -> activity.findViewById(R.id.consentAgreement_continue_btn) != null);

        // the screens of the ended session are not restored: the sign-in starts again from its first factor
        activity = controller.recreate().get();
        await(() -> activity.findViewById(R.id.auth_edit_text) != null);
        assertEquals("dr.who@emr.example", ((TextView) activity.findViewById(R.id.auth_subtitle)).getText().toString());
    }

    @Test
    public void wrongPasswordIsShownOnTheFieldAndARetrySignsIn() throws Exception {
        start("{\"email\": \"dr.who@emr.example\", \"modalities\": [\"Password\"], \"password\": \"s3cret\", \"factors\": 1}");

        submit("guess");
        // The field's error must be the two strings, each followed by ". "/".", and no intent may
        // have started, so the session stays open for the retry.
        await(() -> ((TextInputLayout) activity.findViewById(R.id.auth_field)).getError() != null);
        assertEquals(activity.getString(R.string.auth_error_incorrect_credentials) + ". "
                        + activity.getString(R.string.auth_error_try_again) + ".",
                ((TextInputLayout) activity.findViewById(R.id.auth_field)).getError().toString());
        assertNull(shadowOf(activity).peekNextStartedActivity());

        submit("s3cret");
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        String response = returnedResponse();
        assertTrue(response.contains("InResponseTo=\"_req7\""));
        assertTrue(response.contains("status:Success"));
    }

    @Test
    public void sixMinutesWithoutARequestCancelsTheSessionWithAFailureResponse() throws Exception {
        start("{\"email\": \"dr.who@emr.example\", \"modalities\": [\"Password\"], \"password\": \"s3cret\", \"factors\": 1}");

        // At 5 min 59 s nothing has been sent; one more second reaches six minutes, and the answer
        // must be AuthnFailed with the AuthTimeOut message.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(6).minusSeconds(1));
        assertNull(shadowOf(activity).peekNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        String response = returnedResponse();
        assertTrue(response.contains("InResponseTo=\"_req7\""));
        assertTrue(response.contains("status:AuthnFailed"));
        assertTrue(response.contains("<samlp:StatusMessage>AuthTimeOut</samlp:StatusMessage>"));
    }

    @Test
    public void cachedBundleIsUsedWhileItsSignatureMatchesAndAChangedFileIsRefetched() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // This name must match the one passed to EpcsBundleController in getBundle.
        File cached = new File(context.getCacheDir(), "applex-client.bundle.js");
        // A thread-safe list, since await reads it while delivery callbacks add to it.
        List<String> delivered = new CopyOnWriteArrayList<>();
        standIn.setBundle("var served = 1;");
        getBundle(context, delivered);
        await(() -> delivered.size() == 1);
        assertEquals("var served = 1;", delivered.get(0));
        // The ETag saved after the first fetch; the next step waits for it to change to know the
        // newer bundle was stored.
        String eTag = EpcsBundleDAO.getBundle().getETag();

        // a new version on the server: the verified cache is delivered at once, the new one stored for next time
        standIn.setBundle("var served = 2;");
        getBundle(context, delivered);
        // Waiting for the saved ETag to change as well as for a second delivery shows the newer
        // bundle was stored, not only that the cached one was delivered.
        await(() -> delivered.size() == 2 && !eTag.equals(EpcsBundleDAO.getBundle().getETag()));
        assertEquals("var served = 1;", delivered.get(1));
        assertEquals("var served = 2;", new String(Files.readAllBytes(cached.toPath())));

        // a file changed on the phone fails its signature and is fetched again
        Files.write(cached.toPath(), "var served = 666;".getBytes());
        // The file was overwritten on disk without re-signing, so the cache must fail its check
        // and be fetched again.
        getBundle(context, delivered);
        await(() -> delivered.size() == 3);
        assertEquals("var served = 2;", delivered.get(2));
        assertFalse(delivered.contains("var served = 666;"));
    }

    private void getBundle(Context context, List<String> delivered) {
        // Each call builds a new controller over the active Cloud, the cache file name and the
        // storage delegate whose signWithImprKey signs the cache.
        new EpcsBundleController(Cloud.getActive(), context, "applex-client.bundle.js",
                AppStorage.getStorageDelegate()).getBundleContent(content -> {
            delivered.add(content);
            return Unit.INSTANCE;
        });
    }
}
