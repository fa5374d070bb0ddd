/*
 * Runs each Cloud controller (liveness, biometric storage, S3 bucket, CTS) against a CloudStandIn
 * server and checks both answers and error paths. setUp builds a new server and an RSA key pair
 * for each test. It registers the public half under the token id "impr-1" and gives Cloud.setup a
 * delegate that signs JWT claims with the private half, so the server can check CTS calls. Every
 * controller callback pushes its value onto the shared results queue. next() then pumps the main
 * looper until a value arrives, so each call is followed by exactly one read.
 */
package com.zenvovo.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.Base64;

import com.zenvovo.cloud.controller.ICtsServiceDelegate;
import com.zenvovo.cloud.error.CloudError;
import com.zenvovo.cloud.error.FaceBioError;
import com.zenvovo.stubs.cloud.CloudStandIn;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.URL;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;
import kotlin.Unit;

@RunWith(RobolectricTestRunner.class)
public class CloudTest {

    /**
     * Rebuilt in setUp and stopped in tearDown, so bundles, registered keys and failure settings
     * belong to one test only.
     */
    private CloudStandIn standIn;
    /**
     * The public half is registered with the server and the private half signs every JWT the
     * delegate builds; the CTS test later registers a different key to get a refusal.
     */
    private KeyPair deviceKey;
    /**
     * A blocking queue lets next() wait with a timeout; values come out in the order the callbacks
     * added them.
     */
    private final BlockingQueue<Object> results = new LinkedBlockingQueue<>();

    @Before
    public void setUp() throws Exception {
        standIn = new CloudStandIn();
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        deviceKey = generator.generateKeyPair();
        // This id must equal what getImprToken returns below, so the server can find the key that
        // checks the JWT signature.
        standIn.registerToken("impr-1", deviceKey.getPublic());
        // as TheApp hands it in: the IMPR token id and JWTs signed with the device key
        Cloud.setup(new URL(standIn.url()), new ICtsServiceDelegate() {
            @Override
            public String buildJWT(HashMap<String, Object> claims) {
                // The claims come from the Cloud code; the test only signs them with RS256 and the
                // device's private key.
                return Jwts.builder().setClaims(claims).signWith(deviceKey.getPrivate(), SignatureAlgorithm.RS256).compact();
            }

            @Override
            public String getImprToken() {
                return "impr-1";
            }
        });
    }

    @After
    public void tearDown() {
        standIn.stop();
    }

    /**
     * Tries up to 500 polls of 20 ms each, idling the main looper between them so callbacks posted
     * there can run. That is at least 10 s before the AssertionError.
     */
    private Object next() throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            Object result = results.poll(20, TimeUnit.MILLISECONDS);
            if (result != null) {
                return result;
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        throw new AssertionError("no answer from the cloud");
    }

    private static String serverPackage(String... frames) throws Exception {
        JSONArray array = new JSONArray();
        for (String frame : frames) {
            // Each frame becomes {data, timestamp: 1}, with data being the frame's bytes in
            // Base64; NO_WRAP keeps line breaks out of the JSON string.
            array.put(new JSONObject().put("data", Base64.encodeToString(frame.getBytes(), Base64.NO_WRAP)).put("timestamp", 1));
        }
        // Nests the array as video.workflow_data.frames and returns the JSON text that
        // checkFaceLiveness takes.
        return new JSONObject().put("video", new JSONObject().put("workflow_data", new JSONObject().put("frames", array))).toString();
    }

    @Test
    public void livenessIsScoredFromTheFramesSent() throws Exception {
        // The success callback decodes the returned frame so the assertion can tell which of the
        // sent frames came back with the score.
        Cloud.getActive().getLiveness().checkFaceLiveness(serverPackage("frame-a", "frame-b", "frame-c"),
                (score, frame) -> { results.add(score + " " + new String(Base64.decode(frame, 0))); return Unit.INSTANCE; },
                error -> { results.add(error); return Unit.INSTANCE; });
        assertEquals("95 frame-b", next());

        // Two identical frames must score 10; this callback adds the bare score, so the expected
        // value is the Integer 10, not a string.
        Cloud.getActive().getLiveness().checkFaceLiveness(serverPackage("photo", "photo"),
                (score, frame) -> { results.add(score); return Unit.INSTANCE; },
                error -> { results.add(error); return Unit.INSTANCE; });
        assertEquals(10, next());
    }

    @Test
    public void uploadedImageIsStoredAndItsOperationPolled() throws Exception {
        // 48 zero bytes as the image; only the operation id from the callback is kept, to poll its
        // status below.
        Cloud.getActive().getBiometricStorage().uploadImage(new byte[48], "invocation-1",
                (id, operationId) -> { results.add(operationId); return Unit.INSTANCE; },
                error -> { results.add(error); return Unit.INSTANCE; });
        String operationId = (String) next();

        // One status call per expected value, in order: the first poll must report Running and the
        // second Success.
        List<String> statuses = Arrays.asList("Running", "Success");
        for (String expected : statuses) {
            Cloud.getActive().getBiometricStorage().getBioOperationStatus(operationId,
                    (status, description, updated) -> { results.add(status); return Unit.INSTANCE; },
                    error -> { results.add(error); return Unit.INSTANCE; });
            assertEquals(expected, next());
        }
    }

    @Test
    public void bundleIsFetchedThenKeptByItsETag() throws Exception {
        standIn.setBundle("document.iid = {};");
        // An empty ETag asks for the bundle outright; the callback joins content and ETag with "|"
        // so one queue entry carries both.
        Cloud.getActive().getS3Bucket().downloadJS("", (js, eTag) -> { results.add(js + "|" + eTag); return Unit.INSTANCE; });
        String[] first = ((String) next()).split("\\|");
        assertEquals("document.iid = {};", first[0]);

        // Sending back the ETag just received must give a null script (concatenated as "null") and
        // the same ETag, meaning the copy held is current.
        Cloud.getActive().getS3Bucket().downloadJS(first[1], (js, eTag) -> { results.add(js + "|" + eTag); return Unit.INSTANCE; });
        assertEquals("null|" + first[1], next());
    }

    @Test
    public void ctsCallsAreSignedByTheDelegateAndCheckedAgainstTheDeviceKey() throws Exception {
        // A signed upload answers 204, and the server must have stored both codes, in order, under
        // the token id.
        Cloud.getActive().getCts().uploadOfflineOtp("impr-1", Arrays.asList("111111", "222222"),
                (code, message) -> { results.add(code); return Unit.INSTANCE; }, error -> { results.add(error); return Unit.INSTANCE; });
        assertEquals(204, next());
        assertEquals(Arrays.asList("111111", "222222"), standIn.offlineOtps("impr-1"));

        // A push answer carrying a NotLive error; the server records pushId and responseData,
        // whose reason must read NotLive. The error callback is left null.
        Cloud.getActive().getCts().sendFaceBioPushResponse("push-9", false, null, "", "", new FaceBioError.NotLive(),
                () -> { results.add("sent"); return Unit.INSTANCE; }, null);
        assertEquals("sent", next());
        assertEquals("push-9", standIn.pushResponses().get(0).get("pushId"));
        assertEquals("NotLive", ((java.util.Map<?, ?>) standIn.pushResponses().get(0).get("responseData")).get("reason"));

        // a body signed with another key, and a token the CTS doesn't know, are refused
        standIn.registerToken("impr-1", KeyPairGenerator.getInstance("RSA").generateKeyPair().getPublic());
        // After re-registering "impr-1" with a fresh key, the delegate's signature no longer
        // matches and the call gets 401; the unknown "impr-2" gets 404.
        Cloud.getActive().getCts().uploadOfflineOtp("impr-1", Arrays.asList("333333"), (code, message) -> { results.add(code); return Unit.INSTANCE; }, error -> { results.add(error); return Unit.INSTANCE; });
        assertEquals(401, next());
        Cloud.getActive().getCts().uploadOfflineOtp("impr-2", Arrays.asList("333333"), (code, message) -> { results.add(code); return Unit.INSTANCE; }, error -> { results.add(error); return Unit.INSTANCE; });
        assertEquals(404, next());
    }

    @Test
    public void failedRequestsReachTheControllersErrorPaths() throws Exception {
        // Requests from here on are answered with 503, which the liveness error callback receives
        // as CloudError.RequestError holding that code.
        standIn.failNextRequestsWith(503);
        Cloud.getActive().getLiveness().checkFaceLiveness(serverPackage("a", "b"),
                (score, frame) -> { results.add(score); return Unit.INSTANCE; },
                error -> { results.add(error); return Unit.INSTANCE; });
        CloudError error = (CloudError) next();
        assertEquals(503, ((CloudError.RequestError) error).getCode());

        // the status poll is tried twice before it fails
        Cloud.getActive().getBiometricStorage().getBioOperationStatus("unknown",
                (status, description, updated) -> { results.add(status); return Unit.INSTANCE; },
                e -> { results.add(e); return Unit.INSTANCE; });
        // Only the error type is checked here, not the code.
        assertTrue(next() instanceof CloudError.RequestError);

        // a 2xx body that is not the liveness answer
        standIn.failNextRequestsWith(0);
        // The upload's answer is read by next() below only to clear it from the queue.
        Cloud.getActive().getBiometricStorage().uploadImage(new byte[48], "invocation-2",
                (id, operationId) -> { results.add(operationId); return Unit.INSTANCE; },
                e -> { results.add(e); return Unit.INSTANCE; });
        next();
        // With the server stopped, the liveness call has no HTTP answer, and the test expects
        // CloudError.GeneralError rather than RequestError.
        standIn.stop();
        Cloud.getActive().getLiveness().checkFaceLiveness(serverPackage("a", "b"),
                (score, frame) -> { results.add(score); return Unit.INSTANCE; },
                e -> { results.add(e); return Unit.INSTANCE; });
        assertTrue(next() instanceof CloudError.GeneralError);
    }

    @Test
    public void pushHostsMapToTheEnvironmentSetUp() throws Exception {
        // A URL under the configured base maps to the active Cloud; a foreign host and an
        // unparseable string both give null.
        assertSame(Cloud.getActive(), Cloud.getCloudForServiceUrl(standIn.url() + "liveness"));
        assertNull(Cloud.getCloudForServiceUrl("https://liveness.elsewhere.example"));
        assertNull(Cloud.getCloudForServiceUrl("not a url"));
        // Setting up with an explicit URL yields CUSTOM; fromCtsHost maps the "devapi." host to
        // DEV and the bare "api." host to PROD.
        assertEquals(Cloud.Type.CUSTOM, Cloud.getActive().getType());
        assertEquals(Cloud.Type.DEV, Cloud.Type.Companion.fromCtsHost("devapi.cts.example"));
        assertEquals(Cloud.Type.PROD, Cloud.Type.Companion.fromCtsHost("api.cts.example"));
        assertNotNull(Cloud.getActive().getApplex().getHostname());
    }
}
