/*
 * Decodes an incoming little-endian byte list into a getOTP request. Only one path is accepted: a
 * commandRequest whose command is executeModality, whose modality blob reads "OTP", and whose
 * inner command is getOTP. Each private step consumes the next fields from the same ByteBuffer, so
 * the call order must match the wire order. A token version byte then picks one of two layouts.
 * Any other value on the path raises ZenvovoUnsupportedMessageException.
 */
package com.zenvovo.imprivataid.bl.core.messages.deserializers;

import com.zenvovo.imprivataid.bl.ZenvovoUnsupportedMessageException;
import com.zenvovo.imprivataid.bl.core.messages.BaseMessage;
import com.zenvovo.imprivataid.bl.core.messages.BinaryUtils;
import com.zenvovo.imprivataid.bl.core.messages.Blob;
import com.zenvovo.imprivataid.bl.core.messages.CommandID;
import com.zenvovo.imprivataid.bl.core.messages.MessageType;
import com.zenvovo.imprivataid.bl.core.messages.commands.requests.BaseCommandRequest;
import com.zenvovo.imprivataid.bl.core.messages.commands.requests.BaseGetOTPCommandRequest;
import com.zenvovo.imprivataid.bl.core.messages.commands.requests.GetImprOTPCommandRequest;
import com.zenvovo.imprivataid.bl.core.messages.commands.requests.GetImsyOTPCommandRequest;
import com.zenvovo.logger.Log;
import com.zenvovo.logger.Workflow;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;

import net.sourceforge.juint.UInt8;

public class MessageParser {

    /**
     * Empty input throws IllegalArgumentException; a read past the end throws the unchecked
     * BufferUnderflowException, which is not turned into ZenvovoUnsupportedMessageException.
     */
    public BaseMessage parseRawBytes(List<UInt8> aRawBytes)
            throws ZenvovoUnsupportedMessageException {
        // A non-empty but short list still fails later. With 5 bytes, the first getInt takes 4,
        // and the second finds 1 left and underflows.
        if (aRawBytes.isEmpty()) {
            throw new IllegalArgumentException("Raw bytes cant be empty");
        }

        // convert rawBytes to byte array
        ByteBuffer buffer = ByteBuffer.wrap(BinaryUtils.listUInt8ToByteArray(aRawBytes)).order(ByteOrder.LITTLE_ENDIAN);

        // Header length and body length
        buffer.getInt();
        // Both length words are read only to move past bytes 0–7. Their values are never checked
        // against the real size, and bytes after the last parsed field are ignored.
        buffer.getInt();

        // The message type is the single byte at offset 8. For a commandRequest, the correlation
        // ID follows at offsets 9–12.
        byte rawValue = buffer.get();
        MessageType messageType = MessageType.getMessageTypeFromRawValue(rawValue);

        switch (messageType) {
            case commandRequest:
                Log.d(Workflow.hfa, "MessageParser found commandRequest message");
                return parseCommandRequest(buffer);
            case commandResponse:
                Log.d(Workflow.hfa, "MessageParser found commandResponse message");
                throw new ZenvovoUnsupportedMessageException("Received unsupported messageType: commandResponse");
            case event:
                Log.d(Workflow.hfa, "MessageParser found event message");
                throw new ZenvovoUnsupportedMessageException("Received unsupported messageType: event");
        }

        // Reached for any message type that the cases above do not match.
        throw new ZenvovoUnsupportedMessageException("Received unsupported messageType");
    }

    private BaseCommandRequest parseCommandRequest(ByteBuffer aBuffer)
            throws ZenvovoUnsupportedMessageException {
        // parse correlationID
        int correlationID = aBuffer.getInt();

        // parse commandID
        int rawCommandID = aBuffer.getInt();
        // Only executeModality is accepted, so any other command is rejected before the modality
        // is read.
        if (CommandID.getCommandIDFromRawValue(rawCommandID) != CommandID.executeModality) {
            throw new ZenvovoUnsupportedMessageException("Received unsupported commandID");
        }

        BaseCommandRequest commandRequest = parseModality(aBuffer);
        // Set after parsing because the request constructors take no correlation ID. It was read
        // first because it comes first on the wire.
        commandRequest.setCorrelationID(correlationID);

        return commandRequest;
    }

    private BaseCommandRequest parseModality(ByteBuffer aBuffer)
            throws ZenvovoUnsupportedMessageException {
        // read LE length
        int modalityLength = aBuffer.getInt();
        // Validating before allocating turns a negative or oversized length into
        // BufferUnderflowException instead of NegativeArraySizeException or a large allocation.
        checkLength(aBuffer, modalityLength);

        // read modality data
        byte[] modalityData = new byte[modalityLength];
        aBuffer.get(modalityData, 0, modalityLength);

        Blob modalityBlob = new Blob(modalityData);

        // The blob's string must be exactly "OTP". Calling equals on the constant also rejects a
        // null result without throwing.
        String modalityType = modalityBlob.getString();
        if (!"OTP".equals(modalityType)) {
            throw new ZenvovoUnsupportedMessageException("Received unsupported modality");
        }

        return parseOTP(aBuffer);
    }

    private BaseCommandRequest parseOTP(ByteBuffer aBuffer)
            throws ZenvovoUnsupportedMessageException {
        // A second command ID follows the modality blob, separate from the executeModality one,
        // and it must be getOTP.
        int rawCommand = aBuffer.getInt();
        CommandID commandID = CommandID.getCommandIDFromRawValue(rawCommand);

        // make sure that commandID is supported
        if (commandID != CommandID.getOTP) {
            throw new ZenvovoUnsupportedMessageException("Unsupported OTP command");
        }

        // if we are here then we have a getOTP command
        return parseGetOTPCommand(aBuffer);
    }

    private BaseGetOTPCommandRequest parseGetOTPCommand(ByteBuffer aBuffer)
            throws ZenvovoUnsupportedMessageException {

        // token version selects the request layout
        byte tokenVersion = aBuffer.get();
        // The values 1 and 2 match the BaseGetOTPCommandRequest constants, which fit in a byte and
        // so can label this switch. Any other byte is rejected.
        switch (tokenVersion) {
            case BaseGetOTPCommandRequest.SYMANTEC_TOKEN:
                return parseSymantecGetOTP(aBuffer);

            case BaseGetOTPCommandRequest.ZENVOVO_TOKEN:
                return parseZenvovoGetOTP(aBuffer);

            default:
                throw new ZenvovoUnsupportedMessageException("Unsupported getOTP command");
        }

    }

    /**
     * Reads three fields, each a 4-byte little-endian length followed by that many bytes: device
     * ID, challenge, attributes. For example, 03 00 00 00 is followed by three data bytes. The
     * device ID is read only to advance the buffer.
     */
    private GetImprOTPCommandRequest parseZenvovoGetOTP(ByteBuffer aBuffer) {
        // device id (skipped)
        int deviceIdLength = aBuffer.getInt();
        checkLength(aBuffer, deviceIdLength);
        byte[] deviceIdData = new byte[deviceIdLength];
        aBuffer.get(deviceIdData, 0, deviceIdLength);

        // challenge
        int challengeLength = aBuffer.getInt();
        checkLength(aBuffer, challengeLength);
        byte[] challenge = new byte[challengeLength];
        aBuffer.get(challenge, 0, challengeLength);

        // attributes
        int attributesLength = aBuffer.getInt();
        checkLength(aBuffer, attributesLength);
        byte[] attributesData = new byte[attributesLength];
        aBuffer.get(attributesData, 0, attributesLength);

        // Attributes are decoded with the platform default charset. parseCommandRequest fills in
        // the correlation ID afterwards.
        return new GetImprOTPCommandRequest(challenge, new String(attributesData));
    }


    /**
     * Two 16-byte IV fields and a 15-byte timestamp give 47 fixed bytes. Length-prefixed
     * attributes, challenge and signature follow. Only the timestamp and attributes reach the
     * request, and the rest is read to advance the buffer.
     */
    private GetImsyOTPCommandRequest parseSymantecGetOTP(ByteBuffer aBuffer) {

        // public key iv
        byte[] publicKeyiv = new byte[16];
        // Fixed-size reads skip checkLength. ByteBuffer.get itself throws BufferUnderflowException
        // when fewer than 16 bytes remain.
        aBuffer.get(publicKeyiv, 0, 16);

        // hmac key verifier iv
        byte[] hmacKeyVerifierIv = new byte[16];
        aBuffer.get(hmacKeyVerifierIv, 0, 16);

        // fixed-length timestamp
        byte[] timestampBytes = new byte[15];
        aBuffer.get(timestampBytes, 0, 15);
        // Decoded with the platform default charset.
        String timestamp = new String(timestampBytes);

        int attributesLength = aBuffer.getInt();
        checkLength(aBuffer, attributesLength);
        byte[] attributesData = new byte[attributesLength];
        aBuffer.get(attributesData, 0, attributesLength);
        String attributes = new String(attributesData);

        // challenge
        int challengeLength = aBuffer.getInt();
        checkLength(aBuffer, challengeLength);
        byte[] challengeBytes = new byte[challengeLength];
        aBuffer.get(challengeBytes, 0, challengeLength);

        int signatureLength = aBuffer.getInt();
        checkLength(aBuffer, signatureLength);
        byte[] signatureBytes = new byte[signatureLength];
        aBuffer.get(signatureBytes, 0, signatureLength);

        return new GetImsyOTPCommandRequest(timestamp, attributes);
    }

    /**
     * Rejects lengths below zero or beyond the unread bytes. With 10 bytes remaining, 10 passes,
     * while 11 or -1 throws.
     */
    private static void checkLength(ByteBuffer aBuffer, int aLength) {
        if (aLength < 0 || aLength > aBuffer.remaining()) {
            throw new BufferUnderflowException();
        }
    }
}
