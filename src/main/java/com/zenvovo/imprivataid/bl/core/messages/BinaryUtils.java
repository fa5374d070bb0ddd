/*
 * Static helpers that convert between primitive bytes and boxed UInt8 lists, little-endian UInt32
 * encodings, hex log output and UUIDs; message classes build frames as UInt8 lists and unbox them
 * at the end.
 */
package com.zenvovo.imprivataid.bl.core.messages;

import com.zenvovo.logger.Log;
import com.zenvovo.logger.Workflow;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.sourceforge.juint.UInt32;
import net.sourceforge.juint.UInt8;

public final class BinaryUtils {
    private BinaryUtils() {
    }

    /**
     * Masks with 0xFF so a negative byte prints as two hex digits rather than a sign-extended
     * value: byte -1 becomes "ff".
     */
    public static String byteArrayToHex(byte[] data) {
        final StringBuilder stringBuilder = new StringBuilder(data.length * 2);

        for (byte byteChar : data)
            stringBuilder.append(String.format("%02x", byteChar & 0xFF));

        return stringBuilder.toString();
    }

    public static void bytesToLog(byte[] bytes, String title) {
        Log.d(Workflow.general, title);
        Log.d(Workflow.general, byteArrayToHex(bytes));
    }

    /**
     * Reached only from the List overload; it unboxes and delegates to the byte[] logger.
     */
    private static void bytesToLog(UInt8[] bytes, String title) {
        bytesToLog(unBoxingByte(bytes), title);
    }

    public static void bytesToLog(List<UInt8> bytes, String title) {
        bytesToLog(uint8ListToArray(bytes), title);
    }

    public static byte[] unBoxingByte(UInt8[] bytes) {
        byte[] out = new byte[bytes.length];
        int i = 0;
        for (UInt8 element : bytes) out[i++] = element.byteValue();
        return out;
    }

    public static List<UInt8> boxingByte(byte[] bytes) {
        List<UInt8> box = new ArrayList<>(bytes.length);
        for (byte b : bytes)
            box.add(new UInt8(b));
        return box;
    }

    /**
     * Least significant byte first: 5 becomes 05 00 00 00.
     */
    public static List<UInt8> uint32toListUInt8(UInt32 val) {
        return BinaryUtils.boxingByte(val.toLittleEndian());
    }

    public static UInt8[] uint8ListToArray(List<UInt8> source) {
        UInt8[] dest = new UInt8[source.size()];
        for (int index = 0; index < source.size(); index++)
            dest[index] = source.get(index);
        return dest;
    }

    public static byte[] listUInt8ToByteArray(List<UInt8> source) {
        return unBoxingByte(uint8ListToArray(source));
    }

    /**
     * ByteBuffer reads big-endian, so the first 8 bytes form the most significant half; fewer than
     * 16 bytes throw BufferUnderflowException and bytes past 16 are ignored.
     */
    public static UUID bytesToUUID(byte[] bytes) {
        ByteBuffer bb = ByteBuffer.wrap(bytes);
        long high = bb.getLong();
        long low = bb.getLong();
        return new UUID(high, low);
    }

    /**
     * Field widths in bytes for message layouts; the constructor throws, so even a reflective call
     * fails.
     */
    public static final class TypeSize {
        private TypeSize() {
            throw new IllegalAccessError("TypeSize");
        }

        public final static int UINT32_LENGTH = 4;
        public final static int BYTE_LENGTH = 1;
        public final static int TIMESTAMP_LENGTH = 15;
        public final static int UUID_LENGTH = 16;
    }
}
