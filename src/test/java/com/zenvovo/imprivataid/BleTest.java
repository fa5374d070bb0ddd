/*
 * Tests the app's BLE proximity path, acting as the workstation, and also tests the byte-level
 * code that carries its messages. provisionAndTurnHfaOn provisions a token, turns HFA on in
 * Settings and starts the foreground service from the intent the app queued. Tests then reach the
 * GATT server through reflection on IidBleManager. Requests are built byte by byte by imprRequest
 * and imsyRequest and split into flagged 19-byte chunks by centralWrites. Answers come back from
 * ShadowNotifyingGattServer's notified list and are reassembled by notifiedOtp. The last tests
 * drive Chunker, Dechunker and MessageParser directly, with no service involved.
 */
package com.zenvovo.imprivataid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattService;
import android.content.Intent;
import android.os.Looper;
import android.widget.CompoundButton;

import com.zenvovo.appstorage.dao.TokensDAO;
import com.zenvovo.appstorage.models.IMSYToken;
import com.zenvovo.imprivataid.bl.IidForegroundService;
import com.zenvovo.imprivataid.bl.ZenvovoUnsupportedMessageException;
import com.zenvovo.imprivataid.bl.ble.ChunkResult;
import com.zenvovo.imprivataid.bl.ble.Chunker;
import com.zenvovo.imprivataid.bl.ble.Dechunker;
import com.zenvovo.imprivataid.bl.ble.IidBleManager;
import com.zenvovo.imprivataid.common.CertificateManager;
import com.zenvovo.imprivataid.bl.core.messages.BinaryUtils;
import com.zenvovo.imprivataid.bl.core.messages.commands.requests.GetImprOTPCommandRequest;
import com.zenvovo.imprivataid.bl.core.messages.deserializers.MessageParser;
import com.zenvovo.imprivataid.ui.activities.SettingsActivity;
import com.zenvovo.imprivataid.utils.SharedPreferencesUtils;
import com.zenvovo.stubs.bluetooth.ShadowNotifyingGattServer;
import com.zenvovo.stubs.cloud.CloudStandIn;
import com.zenvovo.stubs.crypto.DeviceRobolectricTestRunner;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import net.sourceforge.juint.UInt8;

/**
 * BLE proximity: the workstation is the test, a central writing the app's characteristics through
 * its GATT server callback and reading the notified chunks.
 */
@RunWith(DeviceRobolectricTestRunner.class)
@Config(application = TheApp.class, shadows = ShadowNotifyingGattServer.class)
public class BleTest {

    /**
     * The auth input characteristic, where the workstation writes requests. The UUID is used
     * exactly as it stands.
     */
    private static final UUID AUTH_INPUT = UUID.fromString("11660363-781C-0001-0002-128274950003");

    private CloudStandIn standIn;

    @Before
    public void setUp() throws Exception {
        // Must run before provisioning so the token is created on this test's server. hotp() can
        // then compute the expected OTP.
        standIn = AppTestSupport.pointAtStandIn();
        AppTestSupport.phoneOnlineWithBluetoothOn();
    }

    @After
    public void tearDown() throws Exception {
        standIn.stop();
        // The server stops first, then the app's background work is drained and its database
        // released, so nothing carries into the next test.
        AppTestSupport.closeDatabase();
    }

    /** Provisions the IMPR token, turns HFA on in Settings and starts the service as the system does. */
    private Service provisionAndTurnHfaOn() throws Exception {
        // IidBleManager is a process singleton that outlives a test's service: stop the BLE an
        // earlier test started, as the service's stop does, so this test's service starts it.
        IidBleManager.getInstance().onForegroundServiceStopped();
        FirstRunTest.provision();
        // The user grants the Bluetooth permissions; the phone's adapter has offloaded filtering
        // and batching, which Robolectric's adapter does not report (the app's cached answer).
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.BLUETOOTH_CONNECT, android.Manifest.permission.BLUETOOTH_ADVERTISE);
        SharedPreferencesUtils.setBoolean("hfasupport", true);
        // A fresh Settings screen shows the stored state. Clicking toggles, so the click happens
        // only when the switch is off, otherwise it would turn HFA off.
        Activity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        CompoundButton hfa = settings.findViewById(R.id.switch_feature_hfa);
        if (!hfa.isChecked()) {
            hfa.performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();
        // Turning HFA on queues a service start rather than starting one. The queued intent's
        // action is checked and then delivered with start id 1.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals("com.zenvovo.imprivataid.startforeground_action", started.getAction());
        return Robolectric.buildService(IidForegroundService.class, started).create().startCommand(0, 1).get();
    }

    private static BluetoothGattServer gattServer() throws ReflectiveOperationException {
        // Reads the manager's private mBleCommunication and then that object's mGattServer, the
        // server the service opened.
        return (BluetoothGattServer) field(field(IidBleManager.getInstance(), "mBleCommunication"), "mGattServer");
    }

    @Test
    public void hfaTurnedOnInSettingsRunsTheServiceAndAdvertisesTheServiceUuid() throws Exception {
        Service service = provisionAndTurnHfaOn();

        // The service is expected to have moved to the foreground with notification id 1208.
        assertEquals(1208, shadowOf(service).getLastForegroundNotificationId());
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Exactly one advertisement, whose first service UUID is the auth service's. The auth
        // input characteristic must exist on that service.
        assertEquals(1, shadowOf(adapter.getBluetoothLeAdvertiser()).getAdvertisementRequestCount());
        UUID serviceUuid = IidBleManager.getInstance().getAuthServiceUUID();
        assertEquals(serviceUuid, shadowOf(adapter.getBluetoothLeAdvertiser()).getLastAdvertisingData().getServiceUuids().get(0).getUuid());
        BluetoothGattService gatt = gattServer().getService(serviceUuid);
        assertTrue(gatt.getCharacteristic(AUTH_INPUT) != null);
    }

    @Test
    public void bluetoothTurnedOffStopsAdvertisingAndOnAgainRestartsIt() throws Exception {
        Service service = provisionAndTurnHfaOn();
        // Robolectric lists no running services, so the running service is listed by hand for
        // whatever asks the ActivityManager.
        systemListsTheServiceAsRunning(true);
        BluetoothGattServer server = gattServer();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        assertEquals(1, shadowOf(adapter.getBluetoothLeAdvertiser()).getAdvertisementRequestCount());

        // Bluetooth going off queues a stop intent, which is delivered to the same service as
        // start id 2.
        bluetoothTurns(false);
        Intent stop = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals("com.zenvovo.imprivataid.stopforeground_action", stop.getAction());
        service.onStartCommand(stop, 0, 2);
        systemListsTheServiceAsRunning(false);
        // After the stop, no advertisement is left, the GATT server is closed, and the service
        // stopped itself.
        assertEquals(0, shadowOf(adapter.getBluetoothLeAdvertiser()).getAdvertisementRequestCount());
        assertTrue(shadowOf(server).isClosed());
        assertTrue(shadowOf(service).isStoppedBySelf());

        // Bluetooth coming back on queues a new start. A newly created service advertises once
        // again.
        bluetoothTurns(true);
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals("com.zenvovo.imprivataid.startforeground_action", start.getAction());
        Robolectric.buildService(IidForegroundService.class, start).create().startCommand(0, 3);
        assertEquals(1, shadowOf(adapter.getBluetoothLeAdvertiser()).getAdvertisementRequestCount());
    }

    @Test
    public void hfaTurnedOffInSettingsStopsTheServiceAndItsGattServer() throws Exception {
        Service service = provisionAndTurnHfaOn();
        systemListsTheServiceAsRunning(true);
        BluetoothGattServer server = gattServer();

        // A new Settings screen must show HFA on before the click turns it off.
        Activity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        CompoundButton hfa = settings.findViewById(R.id.switch_feature_hfa);
        assertTrue(hfa.isChecked());
        hfa.performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Intent stop = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals("com.zenvovo.imprivataid.stopforeground_action", stop.getAction());
        // The stop intent makes the service leave the foreground, stop itself and close its GATT
        // server, leaving no advertisement.
        service.onStartCommand(stop, 0, 2);
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(shadowOf(server).isClosed());
        assertEquals(0, shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeAdvertiser()).getAdvertisementRequestCount());
    }

    @Test
    public void withSwaBleOnStepsFromTheSensorsShowUpInTheStepsAnswer() throws Exception {
        // A step detector is registered before provisioning and the service start, so the app
        // finds the sensor when it looks for one.
        android.hardware.SensorManager sensorManager = RuntimeEnvironment.getApplication().getSystemService(android.hardware.SensorManager.class);
        org.robolectric.shadows.ShadowSensorManager sensors = shadowOf(sensorManager);
        android.hardware.Sensor stepDetector = org.robolectric.shadows.ShadowSensor.newInstance(android.hardware.Sensor.TYPE_STEP_DETECTOR);
        sensors.addSensor(stepDetector);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACTIVITY_RECOGNITION);
        provisionAndTurnHfaOn();
        Activity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        CompoundButton swable = settings.findViewById(R.id.switch_feature_swable);
        // Same toggle rule as for HFA: clicking only when the switch is off.
        if (!swable.isChecked()) {
            swable.performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();

        // Four step-detector events, each carrying the value 1.
        for (int i = 0; i < 4; i++) {
            sensors.sendSensorEventToListeners(org.robolectric.shadows.SensorEventBuilder.newBuilder()
                    .setSensor(stepDetector).setValues(new float[] {1f}).build());
        }
        // Gives one simulated second for the step events to be handled before the read.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));

        BluetoothGattServer server = gattServer();
        BluetoothDevice workstation = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        BluetoothGattService gatt = server.getService(IidBleManager.getInstance().getAuthServiceUUID());
        // Read request id 7 at offset 0, for the characteristic with this UUID.
        shadowOf(server).getGattServerCallback().onCharacteristicReadRequest(workstation, 7, 0,
                gatt.getCharacteristic(UUID.fromString("9D5F61B3-23E9-4812-8AF3-9536B9ADAC46")));
        List<byte[]> responses = shadowOf(server).getResponses();
        // The last response sent is the read's value, the step count as text: four events give
        // "4".
        assertEquals("4", new String(responses.get(responses.size() - 1)));
    }

    @Test
    public void bootCompletedStartsTheServiceAgain() throws Exception {
        provisionAndTurnHfaOn();
        // the phone shuts down: the process ends with its BLE, nothing runs any more
        IidBleManager.getInstance().onForegroundServiceStopped();
        systemListsTheServiceAsRunning(false);
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService() != null) {
        }

        // the system starts the app's process for the manifest's BootReceiver and delivers the broadcast
        Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
        // The manifest's BootReceiver must be registered for BOOT_COMPLETED, or the broadcast
        // below would prove nothing.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(boot).stream()
                .anyMatch(receiver -> receiver instanceof com.zenvovo.imprivataid.bl.receivers.BootReceiver));
        // onCreate runs again as it would in the process the system starts for the broadcast.
        TheApp.getInstance().onCreate();
        RuntimeEnvironment.getApplication().sendBroadcast(boot);
        shadowOf(Looper.getMainLooper()).idle();

        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals("com.zenvovo.imprivataid.startforeground_action", started.getAction());
        Robolectric.buildService(IidForegroundService.class, started).create().startCommand(0, 1);
        assertEquals(1, shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeAdvertiser()).getAdvertisementRequestCount());
    }

    /** The adapter changes state and the system broadcasts it. */
    private static void bluetoothTurns(boolean on) {
        // The adapter's state changes before the broadcast, so a receiver that reads the adapter
        // sees the new state. Idling lets the receivers run.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(on);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, on ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What the ActivityManager lists while the service runs (Robolectric lists none itself). */
    private static void systemListsTheServiceAsRunning(boolean running) {
        // The entry names IidForegroundService. Passing false installs an empty list.
        android.app.ActivityManager.RunningServiceInfo info = new android.app.ActivityManager.RunningServiceInfo();
        info.service = new android.content.ComponentName(RuntimeEnvironment.getApplication(), IidForegroundService.class);
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(android.app.ActivityManager.class))
                .setServices(running ? Arrays.asList(info) : new ArrayList<>());
    }

    @Test
    public void centralAskingForTheImprOtpReceivesTheHotpOfItsChallenge() throws Exception {
        provisionAndTurnHfaOn();
        BluetoothGattServer server = gattServer();
        byte[] challenge = "a workstation's challenge".getBytes();

        // The correlation id 0x01020304 must come back unchanged in the response.
        centralWrites(server, imprRequest(0x01020304, challenge));

        // The expected OTP is computed on the server from the token's credential id and the same
        // challenge.
        assertEquals(standIn.hotp(TokensDAO.getImprToken().getCredentialId(), challenge), notifiedOtp(server, 0x01020304));
    }

    @Test
    public void aRequestWrittenAgainAfterTheLinkDroppedIsAnsweredForItsOwnChallenge() throws Exception {
        provisionAndTurnHfaOn();
        BluetoothGattServer server = gattServer();
        byte[] challenge = "the challenge after the link came back".getBytes();

        // the link drops after the first chunk; the workstation writes a whole request again
        centralWrites(server, imprRequest(1, "the challenge before the link dropped".getBytes()), 19);
        // Only the first chunk of request 1 was written, flag "first". The new request's first
        // chunk has to restart the reassembly, or the answer would carry the wrong challenge or
        // correlation id.
        centralWrites(server, imprRequest(2, challenge));

        assertEquals(standIn.hotp(TokensDAO.getImprToken().getCredentialId(), challenge), notifiedOtp(server, 2));
    }

    /** The OTP of the GetOTP response notified in two chunks, checked to answer the correlation id. */
    private static String notifiedOtp(BluetoothGattServer server, int correlationId) throws InterruptedException {
        // Waits for exactly two notified chunks, which hold 27 bytes in total.
        List<byte[]> notified = ((ShadowNotifyingGattServer) Shadow.extract(server)).notified();
        AppTestSupport.await(() -> notified.size() == 2);
        // Each header byte is flag << 6 | length, as in centralWrites. 0x53 is flag 1 (first) with
        // 19 bytes, and 0x88 is flag 2 (last) with 8 bytes.
        assertEquals(0x53, notified.get(0)[0] & 0xff);
        assertEquals(0x88, notified.get(1)[0] & 0xff);
        ByteBuffer answer = ByteBuffer.allocate(27).order(ByteOrder.LITTLE_ENDIAN);
        // The header bytes are skipped. 19 + 8 = 27 bytes: two ints, a type byte, three ints and
        // six OTP bytes.
        answer.put(notified.get(0), 1, 19).put(notified.get(1), 1, 8).flip();
        // Every message starts with -1 and then the body length: 1 + 4 + 4 + 4 + 6 = 19.
        assertEquals(-1, answer.getInt());
        assertEquals(19, answer.getInt());
        // Type 2, the value commandRequestsOutsideTheGetOtpLayoutAreRefused treats as a response.
        assertEquals(2, answer.get());
        assertEquals(correlationId, answer.getInt());
        assertEquals(0, answer.getInt());
        // The OTP is length-prefixed: six bytes follow, read as ASCII digits.
        assertEquals(6, answer.getInt());
        byte[] otp = new byte[6];
        answer.get(otp);
        return new String(otp);
    }

    @Test
    public void imsyOtpWithoutASecurityCodeSendsNothingAndTheWaitEventWhenAskedAgainWithin30Seconds() throws Exception {
        provisionAndTurnHfaOn();
        // as a finished Symantec provisioning stores the token, and VALIDATE_IMSY_TOKEN its certificate
        JSONObject credential = new JSONObject().put("id", "VSST12345678").put("suite", "OCRA-1:HOTP-SHA1-6:T30S")
                .put("secret", "MTKlGAZ3Fxn1QOGcFcD3Esf1MCO=").put("timeOffset", 0);
        // The token is stored under its credential id, together with the certificate the request
        // path checks for that id.
        TokensDAO.save(new IMSYToken("VSST12345678", new JSONObject().put("IMSYCredential", credential)));
        CertificateManager.saveCertificate("VSST12345678", enterpriseCertificate());
        BluetoothGattServer server = gattServer();
        List<byte[]> notified = ((ShadowNotifyingGattServer) Shadow.extract(server)).notified();

        // the VIP SDK's encoded strings are empty here, so the credential computes no security code:
        // the app keeps the request's time and answers nothing
        centralWrites(server, imsyRequest(7, "20260101000000Z"));
        // The request's time is stored even though no answer is sent. That stored value is the
        // sign the request was handled.
        AppTestSupport.await(() -> TokensDAO.getImsyToken().getPreviousRequestTimestamp() != null);
        shadowOf(Looper.getMainLooper()).idle();
        // Idling once more after the timestamp appears confirms that nothing is notified late.
        assertTrue(notified.isEmpty());

        // The second request reuses the stored timestamp. This is the repeat that should get the
        // wait event, not an OTP.
        centralWrites(server, imsyRequest(8, TokensDAO.getImsyToken().getPreviousRequestTimestamp()));
        AppTestSupport.await(() -> notified.size() == 1);
        // The event fits in one chunk. Its header byte is skipped and the rest read little-endian.
        ByteBuffer event = ByteBuffer.wrap(notified.get(0), 1, notified.get(0).length - 1).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(-1, event.getInt());
        // Body length 9 = type byte + two ints. Type 3 is the event.
        assertEquals(9, event.getInt());
        assertEquals(3, event.get());
        assertEquals(11, event.getInt());
        int delay = event.getInt();
        // The delay field must lie above 2000 and at most 30000, matching the 30 s window in the
        // test's name.
        assertTrue(delay > 2000 && delay <= 30000);
    }

    /** The workstation writes a request to the auth input in 19-byte chunks. */
    private static void centralWrites(BluetoothGattServer server, byte[] request) {
        // The whole request is written, so every chunk goes through.
        centralWrites(server, request, request.length);
    }

    /** The workstation writes the chunks of a request's first bytes, up to {@code upTo}. */
    private static void centralWrites(BluetoothGattServer server, byte[] request, int upTo) {
        BluetoothDevice workstation = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        // A 47-byte request gives chunks of 19, 19 and 9 bytes at offsets 0, 19 and 38, with flags
        // 1, 0 and 2. A request of 19 bytes or fewer gives one chunk with flag 3.
        for (int ofs = 0; ofs < upTo; ofs += 19) {
            int n = Math.min(19, request.length - ofs);
            int flag = n == request.length ? 3 : ofs == 0 ? 1 : ofs + n == request.length ? 2 : 0;
            byte[] chunk = new byte[n + 1];
            // n is at most 19, so it fits in the low six bits under the two flag bits.
            chunk[0] = (byte) (flag << 6 | n);
            System.arraycopy(request, ofs, chunk, 1, n);
            // Each write passes its offset and a request id of 0 to the app's callback, as an
            // incoming write from the workstation.
            shadowOf(server).getGattServerCallback().onCharacteristicWriteRequest(workstation, ofs, server.getService(IidBleManager.getInstance().getAuthServiceUUID()).getCharacteristic(AUTH_INPUT), false, false, 0, chunk);
        }
    }

    /** An X.509 certificate of an RSA key, as the enterprise's. */
    private static byte[] enterpriseCertificate() throws Exception {
        // Generated in the AndroidKeyStore, which DeviceRobolectricTestRunner provides. The key
        // has a self-issued certificate valid for 86 400 000 ms, one day from now.
        java.security.KeyPairGenerator generator = java.security.KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");
        generator.initialize(new android.security.keystore.KeyGenParameterSpec.Builder("enterprise", android.security.keystore.KeyProperties.PURPOSE_ENCRYPT)
                .setKeySize(2048).setCertificateSubject(new javax.security.auth.x500.X500Principal("CN=enterprise"))
                .setCertificateSerialNumber(java.math.BigInteger.ONE).setCertificateNotBefore(new java.util.Date())
                .setCertificateNotAfter(new java.util.Date(System.currentTimeMillis() + 86_400_000L)).build());
        generator.generateKeyPair();
        java.security.KeyStore keyStore = java.security.KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        // Returns only the DER encoding of the certificate stored under the alias "enterprise".
        return keyStore.getCertificate("enterprise").getEncoded();
    }

    @Test
    public void chunksRoundTripAnyLengthWithTheirFlagsAndHeaders() {
        // The lengths sit around the 19-byte chunk boundary, plus one long message. Chunk sizes
        // 19, 100 and 8191 exercise both the one-byte and two-byte headers.
        for (int length : new int[] {1, 18, 19, 20, 31, 32, 37, 300}) {
            UInt8[] message = new UInt8[length];
            for (int i = 0; i < length; i++) {
                message[i] = new UInt8(i * 7 & 0xff);
            }
            for (int chunkSize : new int[] {19, 100, 8191}) {
                List<List<UInt8>> chunks = new Chunker().makeChunks(message, chunkSize);
                Dechunker dechunker = new Dechunker();
                ChunkResult result = null;
                for (List<UInt8> chunk : chunks) {
                    // Every chunk must be accepted, and the result after the last one must be the
                    // whole message.
                    result = dechunker.addChunk(chunk);
                    assertTrue(result.isSuccess());
                }
                assertEquals(Arrays.asList(message), result.getFinalResult());
            }
        }
        // An empty message yields no chunks at all.
        assertTrue(new Chunker().makeChunks(new UInt8[0], 19).isEmpty());

        UInt8[] message = new UInt8[300];
        Arrays.fill(message, new UInt8(9));
        // A two-byte header: its 0x20 bit is set, and the low five bits with the next byte give
        // 0x12C = 300. The top bits 11 mark the single chunk.
        assertEquals(Arrays.asList(0xE1, 0x2C), header(new Chunker().makeChunks(message, 8191).get(0), 2));
        List<List<UInt8>> chunks = new Chunker().makeChunks(message, 100);
        // Splitting 300 bytes at 100 gives three chunks, first (0x60), middle (0x20) and last
        // (0xA0), each with 0x64 = 100.
        assertEquals(Arrays.asList(0x60, 0x64), header(chunks.get(0), 2));
        assertEquals(Arrays.asList(0x20, 0x64), header(chunks.get(1), 2));
        assertEquals(Arrays.asList(0xA0, 0x64), header(chunks.get(2), 2));
        List<List<UInt8>> short19 = new Chunker().makeChunks(Arrays.copyOf(message, 40), 19);
        // Forty bytes at 19 give 19, 19 and 2: 0x53 is first with 19, 0x13 is middle with 19, and
        // 0x82 is last with 2.
        assertEquals(Arrays.asList(0x53, 0x13, 0x82), Arrays.asList(header(short19.get(0), 1).get(0), header(short19.get(1), 1).get(0), header(short19.get(2), 1).get(0)));
        // Five bytes fit one chunk: 0xC5 is flag 3 with length 5.
        assertEquals(Arrays.asList(0xC5), header(new Chunker().makeChunks(Arrays.copyOf(message, 5), 19).get(0), 1));
    }

    @Test
    public void malformedChunksAreRejected() {
        Dechunker dechunker = new Dechunker();
        // Refused: an empty chunk, and 0xE1 whose two-byte header has no second byte.
        assertFalse(dechunker.addChunk(new ArrayList<>()).isSuccess());
        assertFalse(dechunker.addChunk(BinaryUtils.boxingByte(new byte[] {(byte) 0xE1})).isSuccess());
        // Refused: single chunks whose length field disagrees with the bytes that follow. 0xC3
        // declares 3 with 2 present, and 0xC1 declares 1 with 2 present.
        assertFalse(dechunker.addChunk(BinaryUtils.boxingByte(new byte[] {(byte) 0xC3, 1, 2})).isSuccess());
        assertFalse(dechunker.addChunk(BinaryUtils.boxingByte(new byte[] {(byte) 0xC1, 1, 2})).isSuccess());
        // A first chunk of one byte is accepted but yields no result until the last chunk, 0x81,
        // adds the second byte.
        ChunkResult first = dechunker.addChunk(BinaryUtils.boxingByte(new byte[] {(byte) 0x41, 7}));
        assertTrue(first.isSuccess());
        assertNull(first.getFinalResult());
        assertArrayEquals(new byte[] {7, 8}, BinaryUtils.listUInt8ToByteArray(dechunker.addChunk(BinaryUtils.boxingByte(new byte[] {(byte) 0x81, 8})).getFinalResult()));
    }

    @Test
    public void commandRequestsOutsideTheGetOtpLayoutAreRefused() throws Exception {
        // A well-formed request parses into a GetImprOTPCommandRequest carrying its challenge and
        // correlation id.
        GetImprOTPCommandRequest parsed = (GetImprOTPCommandRequest) parse(imprRequest(5, new byte[] {1, 2, 3}));
        assertArrayEquals(new byte[] {1, 2, 3}, parsed.getChallenge());
        assertEquals(5, parsed.getCorrelationID());

        byte[] response = imprRequest(5, new byte[] {1});
        // Byte 8 is the type byte, 1 in a request. Types 2 and 3 are both refused.
        response[8] = 2;
        assertRefused(response);
        byte[] event = imprRequest(5, new byte[] {1});
        event[8] = 3;
        assertRefused(event);
        byte[] wrongCommand = imprRequest(5, new byte[] {1});
        // Byte 13 starts the int after the correlation id, and byte 21 the modality text "OTP".
        wrongCommand[13] = 2;
        assertRefused(wrongCommand);
        byte[] wrongModality = imprRequest(5, new byte[] {1});
        wrongModality[21] = 'X';
        assertRefused(wrongModality);
        byte[] wrongOtpCommand = imprRequest(5, new byte[] {1});
        // Byte 24 starts the int written as 2, and byte 28 is the version byte written as 2.
        wrongOtpCommand[24] = 1;
        assertRefused(wrongOtpCommand);
        byte[] wrongVersion = imprRequest(5, new byte[] {1});
        wrongVersion[28] = 3;
        assertRefused(wrongVersion);
        try {
            // The full request is 47 bytes. Cutting it to 40 keeps the challenge length but drops
            // the challenge, so reading it underflows instead of being refused.
            parse(Arrays.copyOf(imprRequest(5, new byte[] {1, 2, 3}), 40));
            fail("a truncated request parsed");
        } catch (BufferUnderflowException expected) {
        }
    }

    private static void assertRefused(byte[] request) {
        try {
            parse(request);
            fail("parsed");
        } catch (ZenvovoUnsupportedMessageException expected) {
        }
    }

    private static Object parse(byte[] request) throws ZenvovoUnsupportedMessageException {
        // Parses the raw bytes with their 8-byte prefix and no chunk headers.
        return new MessageParser().parseRawBytes(BinaryUtils.boxingByte(request));
    }

    /** A workstation's GetOTP request for the IMPR token: executeModality "OTP", getOTP, version 2. */
    private static byte[] imprRequest(int correlationId, byte[] challenge) throws Exception {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // The type byte 1, then the correlation id. Every int is 4 bytes little-endian.
        body.write(new byte[] {1});
        body.write(le(correlationId));
        body.write(le(1));
        body.write(le(3));
        // Each text is preceded by its length: 3 for "OTP" and 3 for "dev".
        body.write("OTP".getBytes());
        body.write(le(2));
        // The version byte, which the parser accepts only as 2 in this layout.
        body.write(2);
        body.write(le(3));
        body.write("dev".getBytes());
        body.write(le(challenge.length));
        body.write(challenge);
        // A trailing zero int. With a 3-byte challenge the body totals 39 bytes.
        body.write(le(0));
        ByteArrayOutputStream message = new ByteArrayOutputStream();
        message.write(le(-1));
        // Prefix -1 and then the body length, the same framing notifiedOtp reads back.
        message.write(le(body.size()));
        message.write(body.toByteArray());
        return message.toByteArray();
    }

    /** A workstation's GetOTP request for the IMSY token: version 1, two IVs, the 15-byte timestamp, attributes, challenge, signature. */
    private static byte[] imsyRequest(int correlationId, String timestamp) throws Exception {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(new byte[] {1});
        body.write(le(correlationId));
        body.write(le(1));
        body.write(le(3));
        body.write("OTP".getBytes());
        body.write(le(2));
        // Version byte 1, followed by 32 zero bytes.
        body.write(1);
        body.write(new byte[32]);
        // The timestamp must be 15 ASCII bytes, like "20260101000000Z".
        body.write(timestamp.getBytes());
        body.write(le(0));
        // A zero int, a 4-byte challenge "abcd", then a final zero int.
        body.write(le(4));
        body.write("abcd".getBytes());
        body.write(le(0));
        ByteArrayOutputStream message = new ByteArrayOutputStream();
        message.write(le(-1));
        message.write(le(body.size()));
        message.write(body.toByteArray());
        return message.toByteArray();
    }

    private static byte[] le(int value) {
        // Four bytes, least significant first: le(19) is 13 00 00 00, and le(-1) is FF FF FF FF.
        return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(value).array();
    }

    private static List<Integer> header(List<UInt8> chunk, int size) {
        List<Integer> header = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            // The chunk's first size bytes as unsigned ints from 0 to 255.
            header.add(chunk.get(i).intValue());
        }
        return header;
    }

    private static Object field(Object owner, String name) throws ReflectiveOperationException {
        // getDeclaredField sees only the runtime class's own fields, so the named field must be
        // declared there and not inherited.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}
