/*
 * Runs a Bluetooth LE GATT server that exposes one primary service through which a central
 * negotiates a protocol version, requests one-time passwords, reads pedometer and feature-state
 * data, and sends challenges to be signed. Writes to the auth input are reassembled by a Dechunker
 * and parsed into OTP requests. Each answer, and each signed challenge, passes through
 * queueResponse, which splits it into CHUNK_SIZE pieces. sendNextResponseChunk then sends those
 * pieces one at a time as notifications to selectedCentral, on worker threads with a 100 ms gap,
 * and onNotificationSent resumes it after a refused notification. The pending chunks, counters,
 * selectedCentral and mResponseType are shared state between the GATT callbacks, the main-looper
 * tasks and those worker threads. start() must run first, since every response goes through the
 * server it opens.
 */
package com.zenvovo.imprivataid.bl.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import com.zenvovo.appstorage.dao.TokensDAO;
import com.zenvovo.appstorage.models.Certificate;
import com.zenvovo.appstorage.models.IMSYToken;
import com.zenvovo.imprivataid.R;
import com.zenvovo.imprivataid.TheApp;
import com.zenvovo.imprivataid.bl.BusinessLayerManager;
import com.zenvovo.imprivataid.bl.ZenvovoUnsupportedMessageException;
import com.zenvovo.imprivataid.bl.core.TokenManager;
import com.zenvovo.imprivataid.bl.core.messages.BaseMessage;
import com.zenvovo.imprivataid.bl.core.messages.BinaryUtils;
import com.zenvovo.imprivataid.bl.core.messages.Blob;
import com.zenvovo.imprivataid.bl.core.messages.IMessageResponse;
import com.zenvovo.imprivataid.bl.core.messages.commands.requests.BaseGetOTPCommandRequest;
import com.zenvovo.imprivataid.bl.core.messages.commands.requests.GetImprOTPCommandRequest;
import com.zenvovo.imprivataid.bl.core.messages.commands.requests.GetImsyOTPCommandRequest;
import com.zenvovo.imprivataid.bl.core.messages.commands.responses.ChallengeResponseMessage;
import com.zenvovo.imprivataid.bl.core.messages.commands.responses.GetImprOTPCommandResponse;
import com.zenvovo.imprivataid.bl.core.messages.commands.responses.GetImsyOTPCommandResponse;
import com.zenvovo.imprivataid.bl.core.messages.deserializers.MessageParser;
import com.zenvovo.imprivataid.bl.core.messages.events.WaitForOTPEvent;
import com.zenvovo.imprivataid.bl.features.FeatureType;
import com.zenvovo.imprivataid.bl.features.FeaturesManager;
import com.zenvovo.imprivataid.bl.notifications.Notify;
import com.zenvovo.imprivataid.common.CertificateManager;
import com.zenvovo.imprivataid.common.security.CryptoManager;
import com.zenvovo.imprivataid.sensors.domain.StepCounterController;
import com.zenvovo.logger.Log;
import com.zenvovo.logger.Workflow;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import net.sourceforge.juint.UInt32;
import net.sourceforge.juint.UInt8;

/**
 * BleServer for Zenvovo Id
 */

class IidBleCommunication extends BluetoothGattServerCallback {

    /**
     * Shared log text for the three swable-gated branches: pedometer interval writes, challenge
     * writes and pedometer data reads.
     */
    private static final String LOG_SWABLE_NOT_ACTIVE_MESSAGE = "SWABLE feature is not active, sending failure response...";
    /**
     * Size handed to Chunker for each outbound piece of a queued response; nChunks reports how
     * many pieces it produced.
     */
    private final static int CHUNK_SIZE = 19;

    /**
     * Minimum and maximum are both 2, so processVersionRead advertises the range 2..2 and
     * processNegotiatedVersion accepts only version 2.
     */
    private static final int BLUETOOTH_MIN_VERSION = 2;
    private static final int BLUETOOTH_MAX_VERSION = 2;

    /**
     * Selects the notify characteristic that carries outbound chunks: CHALLENGE uses challenge
     * output, and AUTH or UNKNOWN uses auth output. processAuth and processChallenge set it before
     * any response is queued.
     */
    private enum ResponseType {
        AUTH,
        CHALLENGE,
        UNKNOWN
    }

    /**
     * Null until start() opens the server. sendResponse and sendNextResponseChunk use it without a
     * null check, so they depend on start() having succeeded.
     */
    private BluetoothGattServer mGattServer;

    /**
     * Set when an OTP request is parsed or a challenge is signed. When it is null, chunks are
     * prepared but no notification goes out.
     */
    private BluetoothDevice selectedCentral; // current central for outbound traffic
    private BluetoothGattCharacteristic authOutputCharacteristic; // channel for sending auth responses
    private BluetoothGattCharacteristic challengeOutputCharacteristic; // channel for sending challenge responses

    /**
     * Collects successive auth input writes into one message. processAuth replaces it with a fresh
     * instance after each complete message, so the next message starts empty.
     */
    private Dechunker dechunker = new Dechunker();
    /**
     * Chunks of the response currently being sent. queueResponse replaces the list, and it is
     * cleared once every chunk is sent.
     */
    private List<List<UInt8>> pendingResponseChunks = new ArrayList<>();
    /**
     * nChunks is the total for the current response and nChunksSent is the index of the next chunk
     * to send. Both are reset by queueResponse and after the last chunk.
     */
    private int nChunks = 0;
    private int nChunksSent = 0;
    /**
     * True only after notifyCharacteristicChanged refused a chunk. It is written on worker threads
     * and read on the GATT callback thread, hence volatile.
     */
    private volatile boolean awaitingNotificationSent = false;

    /**
     * Set when sending of a response begins and read after the last chunk to log the total time.
     */
    private Date startTime;

    private ResponseType mResponseType = ResponseType.UNKNOWN;

    /**
     * Gives a raw ATT status code for use in read responses. attributeNotFound maps to 0x0a, the
     * ATT Attribute Not Found error.
     */
    private enum GattCodes {
        attributeNotFound;

        /**
         * Any constant without a case would yield 0; only attributeNotFound exists.
         */
        public int getCode() {
            int result = 0;
            switch (this) {
                case attributeNotFound:
                    result = 0x0a;
                    break;
            }
            return result;

        }
    }

    /**
     * Opens the server with this object as its callback, then registers the service. Calling it
     * again builds a new service and rebinds the two output characteristic fields.
     */
    public void start() {
        // this starts the server and call adds the service from the bluetooth objects
        mGattServer = TheApp.getBluetoothManager().openGattServer(TheApp.getAppContext(), this);

        // If the platform cannot open a server, no service is registered and mGattServer stays
        // null.
        if (mGattServer == null) {
            Log.e(Workflow.bluetooth, "mGattServer is null, skipping advertising restart");
            return;
        }

        mGattServer.addService(createIidBleGattService());
    }

    /**
     * Builds the primary service under the UUID supplied by IidBleManager. It has nine
     * characteristics: protocolVersion and pedometerData are readable; protocolNegotiatedVersion,
     * authInput, pedometerInterval and challengeRequest are writable; authOutput and
     * challengeOutput send notifications; featureState is broadcast with read permission.
     */
    private BluetoothGattService createIidBleGattService() {
        UUID value;
        BluetoothGattService service = new BluetoothGattService(IidBleManager.getInstance().getAuthServiceUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY);

        // protocol version
        value = CharacteristicUUID.protocolVersion.getUuid();
        BluetoothGattCharacteristic protocolVersion = new BluetoothGattCharacteristic(
                value,
                BluetoothGattCharacteristic.PROPERTY_READ,
                BluetoothGattCharacteristic.PERMISSION_READ);


        // protocol negotiated version
        value = CharacteristicUUID.protocolNegotiatedVersion.getUuid();
        BluetoothGattCharacteristic protocolNegotiatedVersion = new BluetoothGattCharacteristic(
                value,
                BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);

        // auth input
        value = CharacteristicUUID.authInput.getUuid();
        BluetoothGattCharacteristic authInputCharacteristic = new BluetoothGattCharacteristic(
                value,
                BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);

        // Auth output
        authOutputCharacteristic = new BluetoothGattCharacteristic(
                CharacteristicUUID.authOutput.getUuid(),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ);

        // Client configuration descriptor that a central writes to subscribe to auth output
        // notifications. onDescriptorWriteRequest accepts those writes.
        BluetoothGattDescriptor authServiceDescriptor = new BluetoothGattDescriptor(
                CharacteristicUUID.clientConfig.getUuid(),
                BluetoothGattCharacteristic.PERMISSION_READ |
                        BluetoothGattCharacteristic.PERMISSION_WRITE);
        authOutputCharacteristic.addDescriptor(authServiceDescriptor);

        // pedometer interval
        BluetoothGattCharacteristic pedometerIntervalCharacteristic = new BluetoothGattCharacteristic(
                CharacteristicUUID.pedometerInterval.getUuid(),
                BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);

        // pedometer data
        BluetoothGattCharacteristic pedometerDataCharacteristic = new BluetoothGattCharacteristic(
                CharacteristicUUID.pedometerData.getUuid(),
                BluetoothGattCharacteristic.PROPERTY_READ,
                BluetoothGattCharacteristic.PERMISSION_READ);

        // challenge request
        BluetoothGattCharacteristic challengeRequestCharacteristic = new BluetoothGattCharacteristic(
                CharacteristicUUID.challengeRequest.getUuid(),
                BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);

        // challenge output
        challengeOutputCharacteristic = new BluetoothGattCharacteristic(
                CharacteristicUUID.challengeResponse.getUuid(),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ);
        // Same subscription descriptor for the challenge output characteristic.
        BluetoothGattDescriptor challengeServiceDescriptor = new BluetoothGattDescriptor(
                CharacteristicUUID.clientConfig.getUuid(),
                BluetoothGattCharacteristic.PERMISSION_READ |
                        BluetoothGattCharacteristic.PERMISSION_WRITE);
        challengeOutputCharacteristic.addDescriptor(challengeServiceDescriptor);

        //Feature State
        value = CharacteristicUUID.featureState.getUuid();
        // Declared as broadcast with read permission. onCharacteristicReadRequest answers reads
        // with a single byte from processFeaturesStates.
        BluetoothGattCharacteristic featureStateCharacteristic = new BluetoothGattCharacteristic(
                value,
                BluetoothGattCharacteristic.PROPERTY_BROADCAST,
                BluetoothGattCharacteristic.PERMISSION_READ);


        service.addCharacteristic(protocolVersion);
        service.addCharacteristic(protocolNegotiatedVersion);
        service.addCharacteristic(authInputCharacteristic);
        service.addCharacteristic(authOutputCharacteristic);
        service.addCharacteristic(pedometerIntervalCharacteristic);
        service.addCharacteristic(pedometerDataCharacteristic);
        service.addCharacteristic(challengeRequestCharacteristic);
        service.addCharacteristic(challengeOutputCharacteristic);
        service.addCharacteristic(featureStateCharacteristic);

        return service;

    }

    /**
     * Replaces the target of outbound notifications; null is allowed and stops delivery in
     * sendNextResponseChunk.
     */
    void setSelectedCentral(BluetoothDevice newCentral) {
        if (newCentral != null) {
            Log.d(Workflow.bluetooth, "selected central being set to " + newCentral.getAddress());
        } else {
            Log.d(Workflow.bluetooth, "selected central being set to null");
        }
        selectedCentral = newCentral;
    }

    @Override
    public void onDescriptorWriteRequest(BluetoothDevice device, int requestId, BluetoothGattDescriptor descriptor, boolean preparedWrite, boolean responseNeeded, int offset, byte[] value) {
        // Every descriptor write, including notification subscriptions, gets GATT_SUCCESS with the
        // written value echoed back. The responseNeeded flag is not checked.
        sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, value);
    }

    @Override
    public void onConnectionStateChange(BluetoothDevice device, int status, int newState) {
        // Connection changes are only logged; selectedCentral is not touched here.
        Log.d("onConnectionStateChange status " + status + " newstate: " + newState);
    }

    @Override
    public void onCharacteristicWriteRequest(BluetoothDevice device, int requestId, BluetoothGattCharacteristic characteristic, boolean preparedWrite, boolean responseNeeded, int offset, byte[] value) {
        // fromUuid yields null for a UUID outside CharacteristicUUID. In that case the method
        // returns without sending any response.
        CharacteristicUUID requestCharUuid = CharacteristicUUID.fromUuid(characteristic.getUuid());

        if (requestCharUuid == null) {
            Log.e(Workflow.hfa, "onCharacteristicWriteRequest: got not supported characteristic UUID");
            return;
        }

        final String request = "HFALOG: bluetoothManager didReceiveWriteRequest for characteristic " + requestCharUuid.getName() + " " + requestCharUuid.toString() + "(" + offset + ") from central";
        Log.d(Workflow.bluetooth, request);

        // For auth input, the hfa feature gate is checked before anything else. When the feature
        // is off the write fails and no payload is processed.
        if (requestCharUuid == CharacteristicUUID.authInput) {
            if (!FeaturesManager.getInstance().isFeatureActive(FeatureType.hfa)) {
                Log.i(Workflow.hfa, "HFA feature is not active, sending failure response...");
                sendResponse(device, requestId, BluetoothGatt.GATT_FAILURE, offset, null);
                return;
            }

            // The write is acknowledged before processAuth runs, so any response it queues follows
            // the acknowledgement.
            if (responseNeeded) {
                sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, null);
            }
            processAuth(device, value);
        } else if (requestCharUuid == CharacteristicUUID.protocolNegotiatedVersion) {
            // Accepts or rejects the central's proposed version; the rules are in
            // processNegotiatedVersion.
            if (processNegotiatedVersion(value)) {
                sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, null);
            } else {
                sendResponse(device, requestId, BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED, offset, null);
            }
        } else if (requestCharUuid == CharacteristicUUID.pedometerInterval) {
            if (!FeaturesManager.getInstance().isFeatureActive(FeatureType.swable)) {
                Log.i(Workflow.swable, LOG_SWABLE_NOT_ACTIVE_MESSAGE);
                sendResponse(device, requestId, BluetoothGatt.GATT_FAILURE, offset, null);
                return;
            }
            try {
                // The payload is read as decimal text in the platform charset: bytes spelling "60"
                // give 60. Non-numeric or empty text raises NumberFormatException and is answered
                // with GATT_FAILURE.
                int interval = Integer.parseInt(new String(value));
                Log.i(Workflow.swable, "Save step query interval" + interval);
                StepCounterController.getInstance(TheApp.getAppContext()).setInterval(interval);
                sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, null);
            } catch (NumberFormatException e) {
                Log.e(Workflow.swable, "Interval value can't be parsed from request.value");
                sendResponse(device, requestId, BluetoothGatt.GATT_FAILURE, offset, null);
            }
        } else if (requestCharUuid == CharacteristicUUID.challengeRequest) {
            Log.i(Workflow.swable, "Received challenge request from agent");
            if (!FeaturesManager.getInstance().isFeatureActive(FeatureType.swable)) {
                Log.i(Workflow.swable, LOG_SWABLE_NOT_ACTIVE_MESSAGE);
                sendResponse(device, requestId, BluetoothGatt.GATT_FAILURE, offset, null);
                return;
            }
            // Same order as auth input: acknowledge first, then sign the challenge and queue the
            // result.
            if (responseNeeded) {
                sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, null);
            }
            processChallenge(device, value);
        }
    }

    @Override
    public void onNotificationSent(BluetoothDevice device, int status) {
        // Resumes sending only after a notification was refused. The flag is cleared before the
        // new thread starts, so a second callback cannot start a duplicate sender. The retry
        // re-sends the same chunk because nChunksSent was not advanced.
        if (awaitingNotificationSent) {
            awaitingNotificationSent = false;
            new Thread(this::sendNextResponseChunk).start();
        }
    }

    /**
     * Each write is one chunk for the dechunker, with three outcomes. A failure is logged and
     * nothing is reset. A partial result (null finalResult) waits for more writes. A complete
     * result resets the dechunker and is parsed. mResponseType is set first, so the eventual reply
     * goes out on auth output.
     */
    private void processAuth(BluetoothDevice device, byte[] value) {
        mResponseType = ResponseType.AUTH;

        // dechunker
        ChunkResult chunkResult = dechunker.addChunk(BinaryUtils.boxingByte(value));
        if (!chunkResult.isSuccess()) {
            Log.e(Workflow.bluetooth, "dechunker failed");
            return;
        }

        List<UInt8> finalResult = chunkResult.getFinalResult();
        if (finalResult == null) {
            Log.d(Workflow.bluetooth, "dechunker ok, but not done yet");
        } else {
            dechunker = new Dechunker();

            Log.i(Workflow.bluetooth, "dechunker done, received " + finalResult.size() + " bytes from dechunker");

            // deserializer
            if (processCommandRequest(finalResult, device)) {

                // onEnrolled is posted to the main handler only when the message parsed as an OTP
                // request. The OTP reply itself is produced separately on the main looper.
                TheApp.getMainHandler().post(() -> BusinessLayerManager.getInstance().onEnrolled());

            } else {
                Log.e(Workflow.bluetooth, "message deserialization failed");
            }
        }
    }

    /**
     * Signs the raw written bytes with the IMPR key. An empty signature counts as failure, so
     * nothing is queued and selectedCentral keeps its previous value.
     */
    private void processChallenge(BluetoothDevice device, byte[] value) {
        mResponseType = ResponseType.CHALLENGE;

        byte[] cryptedResult = CryptoManager.signWithImprKey(value);
        if (cryptedResult.length == 0) {
            Log.d(Workflow.bluetooth, "challenge failed");
            return;
        }
        setSelectedCentral(device);
        queueResponse(new ChallengeResponseMessage(cryptedResult));
    }

    @Override
    public void onCharacteristicReadRequest(BluetoothDevice device, int requestId, int offset, BluetoothGattCharacteristic characteristic) {
        byte[] valueToSend;
        CharacteristicUUID requestCharUuid = CharacteristicUUID.fromUuid(characteristic.getUuid());

        if (requestCharUuid == null) {
            Log.e(Workflow.hfa, "onCharacteristicReadRequest: got not supported characteristic UUID");
            return;
        }

        String request = "HFALOG: bluetoothManager didReceiveReadRequest for characteristic " + requestCharUuid.getName() + " " + characteristic.toString() + "(" + offset + ") from central";
        Log.d(Workflow.bluetooth, request);

        // The 8-byte version descriptor is served from the requested offset, supporting long
        // reads. Offset 0 returns all 8 bytes, offset 4 returns only the maximum version, and
        // offset 8 gives an empty slice answered with GATT_REQUEST_NOT_SUPPORTED.
        if (requestCharUuid == CharacteristicUUID.protocolVersion) {
            valueToSend = processVersionRead();
            byte[] subarray = Arrays.copyOfRange(valueToSend, offset, valueToSend.length);
            if (subarray.length > 0) {
                sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, subarray);
            } else {
                sendResponse(device, requestId, BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED, offset, subarray);
            }
            return;
        } else if (requestCharUuid == CharacteristicUUID.pedometerData) {
            if (!FeaturesManager.getInstance().isFeatureActive(FeatureType.swable)) {
                Log.i(Workflow.swable, LOG_SWABLE_NOT_ACTIVE_MESSAGE);
                sendResponse(device, requestId, BluetoothGatt.GATT_FAILURE, offset, null);
                return;
            }
            // Step data comes from the step counter's interval string. Its bytes in the platform
            // charset are sent with the request's offset as given.
            StepCounterController controller = StepCounterController.getInstance(TheApp.getAppContext());
            String steps = controller.getIntervalStepsString();
            Log.i(Workflow.swable, String.format("Pedometer data: %s", steps));
            byte[] data = steps.getBytes();
            sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, data);
        } else if (requestCharUuid == CharacteristicUUID.featureState) {
            // One byte of feature state. Offset 0 returns that byte, and offset 1 returns an empty
            // array with GATT_SUCCESS.
            valueToSend = processFeaturesStates();
            byte[] subarray = Arrays.copyOfRange(valueToSend, offset, valueToSend.length);
            sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, subarray);
        } else {
            // Readable requests for other known characteristics, such as the write-only ones, get
            // status 0x0a.
            sendResponse(device, requestId, GattCodes.attributeNotFound.getCode(), offset, null);
        }
    }

    /**
     * Accepts only a 12-byte payload and checks only bytes 8 to 11, read as a UInt32 against the
     * min..max range. The first eight bytes are logged but not examined. A decoded value of 2 is
     * accepted and 3 is rejected.
     */
    private boolean processNegotiatedVersion(byte[] value) {

        BinaryUtils.bytesToLog(value, "ProcessNegotiatedVersion value:");

        if (value.length != 12) return false;

        byte[] ver_min = Arrays.copyOfRange(value, 8, 12);
        UInt32 pmin = new UInt32(ver_min);

        return (BLUETOOTH_MIN_VERSION <= pmin.intValue() && pmin.intValue() <= BLUETOOTH_MAX_VERSION);
    }

    /**
     * Returns 0x01 when swable is active and 0x00 otherwise, so the central can see the gate
     * before using pedometer or challenge features.
     */
    private byte[] processFeaturesStates() {
        byte[] data = new byte[1];
        if (FeaturesManager.getInstance().isFeatureActive(FeatureType.swable)) {
            data[0] = (byte) 0x01; // true
        } else {
            data[0] = (byte) 0x00; // false
        }
        return data;
    }

    /**
     * Concatenates the minimum and maximum versions, four bytes each via BinaryUtils, giving the
     * 8-byte value served by the protocolVersion read.
     */
    private byte[] processVersionRead() {

        List<UInt8> descriptor = new ArrayList<>();
        UInt32 pmin = new UInt32(BLUETOOTH_MIN_VERSION);
        UInt32 pmax = new UInt32(BLUETOOTH_MAX_VERSION);

        descriptor.addAll(BinaryUtils.uint32toListUInt8(pmin));
        descriptor.addAll(BinaryUtils.uint32toListUInt8(pmax));

        return BinaryUtils.listUInt8ToByteArray(descriptor);
    }

    /**
     * Returns true only for a BaseGetOTPCommandRequest. Any other parsed message, or a parse
     * exception, returns false and leads the caller to log a deserialization failure.
     * selectedCentral is updated before the request is handled, so the reply reaches the central
     * that asked.
     */
    private boolean processCommandRequest(List<UInt8> value, BluetoothDevice device) {
        BinaryUtils.bytesToLog(value, "RAW BYTES");

        MessageParser parser = new MessageParser();
        BaseMessage baseMessage;

        try {
            baseMessage = parser.parseRawBytes(value);
        } catch (ZenvovoUnsupportedMessageException e) {
            Log.x(Workflow.hfa, "Unable to parse HFA message", e);
            return false;
        }
        if (baseMessage instanceof BaseGetOTPCommandRequest) {
            Log.d(Workflow.hfa, "Received GetOTPCommandRequest message");

            setSelectedCentral(device);
            processGetOTPCommandRequest((BaseGetOTPCommandRequest) baseMessage);
            return true;
        }
        return false;

    }

    /**
     * Keeps IMSY OTPs at least 30 s apart. For example, previous 12:00:00 UTC and request 12:00:10
     * give a difference of 10000 ms, under 30000. If the clock then reads 12:00:12, the delay is
     * 12:00:30 minus 12:00:12, or 18000 ms. A difference of 30 s or more gives 0.
     */
    private long calculateDelayForGetOTPCommandRequest(GetImsyOTPCommandRequest request) {
        // Same pattern and UTC zone used when the IMSY completion stores the previous request
        // timestamp, so the two strings compare on one clock.
        SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyyMMddHHmmss'Z'", Locale.getDefault());
        SimpleDateFormat dateFormatterDebug = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.getDefault());
        dateFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        dateFormatterDebug.setTimeZone(TimeZone.getTimeZone("UTC"));

        Log.d("calculateDelayForGetOTPCommandRequest");

        IMSYToken imsyToken = TokensDAO.getImsyToken();

        if (imsyToken == null) {
            Log.e(Workflow.hfa, "Trying to calculate the delay for IMSY, we couldn't get the token");
            return 0;
        }

        // Both calendars start at the current time. A timestamp that fails to parse leaves its
        // calendar at now, and the comparison still runs.
        Calendar previousRequest = Calendar.getInstance();
        Calendar currentRequest = Calendar.getInstance();

        // At this point both calendars still hold the current time, not the parsed timestamps.
        Log.d("Previous OTP generation: " + dateFormatterDebug.format(previousRequest.getTime()));
        Log.d("New OTP request time: " + dateFormatterDebug.format(currentRequest.getTime()));

        String previousRequestTimestamp = imsyToken.getPreviousRequestTimestamp();
        if (previousRequestTimestamp == null) {
            Log.i(Workflow.hfa, "No previous OTP generation");
            return 0;
        }
        String currentRequestTimestamp = request.getTimestamp();
        if (currentRequestTimestamp == null) {
            Log.i(Workflow.hfa, "Empty request time");
            return 0;
        }
        long delay = 0;

        try {
            previousRequest.setTime(dateFormatter.parse(previousRequestTimestamp));
            currentRequest.setTime(dateFormatter.parse(currentRequestTimestamp));
        } catch (ParseException e) {
            Log.x(Workflow.hfa, "Parsing dates were wrong while checking delay...", e);
        }

        // Math.abs means a request timestamp up to 30 s before the previous one also triggers a
        // delay.
        final long currentDifference = Math.abs(currentRequest.getTimeInMillis() - previousRequest.getTimeInMillis());
        Log.d("Time difference: " + currentDifference);

        // an IMSY OTP can be generated at most once per 30 seconds
        if (currentDifference < 30000L) {

            long millis = previousRequest.getTimeInMillis() + 30000L;
            Calendar delayUntil = Calendar.getInstance();
            delayUntil.setTimeInMillis(millis);

            Calendar nowDate = Calendar.getInstance();

            // The wait is measured from the device clock, not from the request timestamp.
            delay = delayUntil.getTimeInMillis() - nowDate.getTimeInMillis();

            Log.d("IMSY OTP Generation delay: " + delay);
        } else {
            Log.d("No delay necessary: 30+ sec difference.");
        }

        // Past deadlines are clamped to 0, so callers never get a negative delay.
        if (delay < 0) {
            Log.w(Workflow.hfa, "Delay for IMSY OTP Generation is negative...");
            delay = 0;
        }

        return delay;
    }

    /**
     * Dispatches on the token version and casts to the matching request subtype. Any other version
     * produces no response.
     */
    private void processGetOTPCommandRequest(BaseGetOTPCommandRequest request) {
        int tokenVersion = request.getVersion();
        switch (tokenVersion) {
            case BaseGetOTPCommandRequest.SYMANTEC_TOKEN:
                processOTPSymantecToken((GetImsyOTPCommandRequest) request);
                break;
            case BaseGetOTPCommandRequest.ZENVOVO_TOKEN:
                processOTPZenvovoToken((GetImprOTPCommandRequest) request);
                break;
        }

    }

    private void processOTPZenvovoToken(GetImprOTPCommandRequest request) {

        Log.i(Workflow.hfa, "Start processing Zenvovo OTP request");

        // The Zenvovo OTP has no rate limit. Completion, notification and the offline depletion
        // check all run on the main looper in that order.
        new Handler(Looper.getMainLooper()).post(() -> {
            processGetOTPCommandRequestCompletion(request);

            showTokenSentNotification();
            Log.i(Workflow.hfa, "Checking offline token depletion after HFA Zenvovo OTP request...");
            TokenManager.getInstance().checkOfflineTokenDepletion();
        });

    }

    /**
     * The delay is computed on the calling thread. Above 2000 ms, a WaitForOTPEvent carrying the
     * delay is queued at once and the OTP follows after the delay, so 18000 ms means a wait event
     * now and the OTP 18 s later. At 2000 ms or less, the OTP is posted immediately.
     */
    private void processOTPSymantecToken(GetImsyOTPCommandRequest request) {

        Log.i(Workflow.hfa, "Start processing Symantec OTP request");

        Handler handler = new Handler(Looper.getMainLooper());

        Log.i(Workflow.hfa, "Validating time frame since last use of the IMSY token...");
        long delay = calculateDelayForGetOTPCommandRequest(request);
        Log.i(Workflow.hfa, "IMSY OTP delay: " + delay);

        Runnable otpRunnable = () -> {
            processGetOTPCommandRequestCompletion(request);

            showTokenSentNotification();
        };

        if (delay > 2000) {
            WaitForOTPEvent waitForOTPEvent = new WaitForOTPEvent(delay);

            Log.d("Sending WaitForOTP...");
            Log.d("WFOEvent: " + waitForOTPEvent.toBytes());
            // queueResponse replaces any chunks still pending, so the later OTP reply supersedes
            // this event if it has not finished sending.
            queueResponse(waitForOTPEvent);

            handler.postDelayed(otpRunnable, delay);
        } else {
            Log.d("Sending the OTP with no delay...");

            handler.post(otpRunnable);
        }
    }

    /**
     * Derives the HOTP from the request's challenge and echoes the correlation ID with Error.NONE,
     * so the central can match the reply to its request.
     */
    private void processGetOTPCommandRequestCompletion(GetImprOTPCommandRequest request) {
        Log.d("processGetOTPCommandRequestCompletion: IMPR Token");

        byte[] value = request.getChallenge();

        String otp = TokenManager.getInstance().getIMPRHotp(value);

        UInt32 id = new UInt32(request.getCorrelationID());
        GetImprOTPCommandResponse response = new GetImprOTPCommandResponse(id,
                com.zenvovo.imprivataid.bl.core.messages.Error.NONE,
                new Blob(otp));

        Log.i(Workflow.hfa, "Request SUCCEEDED");

        queueResponse(response);
    }

    /**
     * Returns the IMSY security code RSA-encrypted with the public key of the token's certificate.
     * A missing token, a missing code or a missing certificate queues no reply at all.
     */
    private void processGetOTPCommandRequestCompletion(GetImsyOTPCommandRequest request) {
        Log.d("processGetOTPCommandRequestCompletion: IMSY Token");

        IMSYToken imsyToken = TokensDAO.getImsyToken();

        if (imsyToken == null) {
            return;
        }

        String value = imsyToken.getSecurityCode();

        SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyyMMddHHmmss'Z'", Locale.US);
        dateFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        // The timestamp is recorded before the code is checked, so the 30 s window in
        // calculateDelayForGetOTPCommandRequest starts even when no code is sent.
        imsyToken.setPreviousRequestTimestamp(dateFormatter.format(new Date()));

        if (value == null) {
            return;
        }

        IMessageResponse response = null;

        try {
            // convert the OTP string to a byte[]
            byte[] otpBytes = value.getBytes();

            // Get the public key from the certificate
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            // The stored certificate bytes are parsed as X.509 to obtain the public key in its
            // standard encoded form for rsaEncryptData.
            Certificate imsyCertificate = CertificateManager.getCertificate(imsyToken);

            if (imsyCertificate != null) {
                byte[] certBytes = imsyCertificate.getCertificateData();
                java.security.cert.Certificate tdvCert = cf.generateCertificate(new ByteArrayInputStream(certBytes));
                byte[] publicKey = tdvCert.getPublicKey().getEncoded();

                // Encrypt the OTP
                byte[] encrypted = CryptoManager.rsaEncryptData(otpBytes, publicKey);

                UInt32 id = new UInt32(request.getCorrelationID());
                response = new GetImsyOTPCommandResponse(id, com.zenvovo.imprivataid.bl.core.messages.Error.NONE, new Blob(encrypted));

                Log.i(Workflow.hfa, "Request SUCCEEDED");
            }

        } catch (CertificateException e) {
            Log.x(Workflow.hfa, "Failure to encrypt Symantec OTP", e);

            UInt32 id = new UInt32(request.getCorrelationID());
            response = new GetImsyOTPCommandResponse(id, com.zenvovo.imprivataid.bl.core.messages.Error.ENCRYPTION, new Blob());
        }

        if (response != null) {
            queueResponse(response);
        }
    }

    /**
     * Serializes the response, splits it into CHUNK_SIZE pieces and resets the counters and the
     * retry flag. Any unfinished earlier response is discarded. Sending starts on a new thread so
     * the caller, often a GATT or main-looper callback, is not blocked.
     */
    private void queueResponse(IMessageResponse iResponse) {

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
        final String date = dateFormat.format(new Date());

        Log.d(Workflow.bluetooth, "HFALOG: queueResponse [" + date + "]");
        Log.d(Workflow.bluetooth, "Response is " + iResponse.getClass().getSimpleName());

        // chunker
        List<UInt8> uInt8s = iResponse.toBytes();
        pendingResponseChunks = new Chunker().makeChunks(BinaryUtils.uint8ListToArray(uInt8s), CHUNK_SIZE);
        nChunks = pendingResponseChunks.size();
        nChunksSent = 0;
        awaitingNotificationSent = false;

        Log.i(Workflow.bluetooth, "pending response " + uInt8s.size() + " bytes (" + nChunks + " chunks of " + CHUNK_SIZE + " bytes)");

        new Thread(() -> {
            startTime = new Date(); // start of sending, used to measure the total duration
            sendNextResponseChunk();
        }).start();

    }

    /**
     * Sends the chunk at index nChunksSent through the characteristic chosen by mResponseType, as
     * a notification without confirmation. A refused send sets awaitingNotificationSent and leaves
     * the index unchanged for onNotificationSent to retry. A successful send advances the index
     * and schedules the next chunk after 100 ms. With 3 chunks, indexes 0, 1 and 2 go out, and
     * then 3 equals nChunks, so the state is cleared.
     */
    private void sendNextResponseChunk() {
        Log.d("sendNextResponseChunk");

        // nChunks is 0 after completion or before any response, so stray calls return without
        // touching the list.
        if (nChunks == 0) {
            return; // nothing to send
        }

        // send
        List<UInt8> chunk = pendingResponseChunks.get(nChunksSent);

        Log.d("sending chunk " + (nChunksSent + 1) + "/" + nChunks + " (" + chunk.size() + ") bytes");
        UInt8[] uInt8s = BinaryUtils.uint8ListToArray(chunk);

        final BluetoothGattCharacteristic characteristic;

        if (mResponseType == ResponseType.CHALLENGE) {
            characteristic = challengeOutputCharacteristic;
        } else {
            characteristic = authOutputCharacteristic;
        }
        characteristic.setValue(BinaryUtils.unBoxingByte(uInt8s));

        // With no central the chunk is dropped without setting the retry flag. Sending stops until
        // the next queueResponse.
        if (selectedCentral == null) {
            Log.w(Workflow.bluetooth, "Chunk will not be sent as central is null");
            return;
        }

        if (!mGattServer.notifyCharacteristicChanged(selectedCentral, characteristic, false)) {
            Log.e(Workflow.bluetooth, "send failed, wait for BTLE callback");
            awaitingNotificationSent = true;
            return;
        }

        nChunksSent++;

        if (nChunksSent < nChunks) {
            new Thread(() -> {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    Log.dx(Workflow.bluetooth, "SendNextResponseChunks interrupted", e);
                    Thread.currentThread().interrupt();
                }
                sendNextResponseChunk();
            }).start();
        } else {
            // Integer division truncates, so 1450 ms is logged as 1 sec.
            long diff = new Date().getTime() - startTime.getTime();
            diff = diff / 1000; // timestamp is in milliseconds, get seconds out of that

            Log.i(Workflow.bluetooth, "all chunks sent in " + diff + "sec");
            pendingResponseChunks.clear();
            nChunks = 0;
            nChunksSent = 0;

        }

    }

    /**
     * A toast that expires after 15000 ms. Vibration and ringtone are enabled only when the app is
     * not in the foreground.
     */
    private void showTokenSentNotification() {
        boolean playSound = !TheApp.getInstance().isInForegroundMode();

        Notify.create()
                .msg(TheApp.getAppContext().getString(R.string.UXM_IMPID_SUCCESS))
                .isToast(true)
                .hasVibration(playSound)
                .hasRingtone(playSound)
                .autoremove(true)
                .expirationTime(15 * 1000)
                .show();
    }

    /**
     * Thin pass-through to the platform. Callers ignore the returned boolean.
     */
    private boolean sendResponse(final BluetoothDevice device, final int requestId, final int status, final int offset, final byte[] value) {
        return mGattServer.sendResponse(device, requestId, status, offset, value);
    }

    /**
     * Does nothing if start() never opened a server. mGattServer keeps its reference after
     * closing.
     */
    void clean() {
        if (mGattServer != null) {
            mGattServer.clearServices();
            mGattServer.close();
        }
    }
}
