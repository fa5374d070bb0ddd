/*
 * Stand-in for juint's UInt32 (net.sourceforge.juint, not served by any registry): an unsigned
 * 32-bit value, written from the project's callers (bl/ble, bl/core/messages) with only the
 * members they use.
 */
package net.sourceforge.juint;

public final class UInt32 extends Number {

    private static final int BYTES = 4;

    private final long value;

    /**
     * Keeps the low 32 bits, so -1 becomes 0xFFFFFFFF.
     */
    public UInt32(long value) {
        this.value = value & 0xFFFFFFFFL;
    }

    public UInt32(int value) {
        this(value & 0xFFFFFFFFL);
    }

    /**
     * Four bytes, most significant first (Java's own byte order; toLittleEndian is the named
     * exception).
     */
    public UInt32(byte[] bytes) {
        if (bytes == null || bytes.length != BYTES) {
            throw new IllegalArgumentException("UInt32 needs exactly " + BYTES + " bytes");
        }
        long v = 0;
        for (byte b : bytes) {
            v = (v << 8) | (b & 0xFF);
        }
        this.value = v;
    }

    /** The four bytes, least significant first. */
    public byte[] toLittleEndian() {
        byte[] out = new byte[BYTES];
        for (int i = 0; i < BYTES; i++) {
            out[i] = (byte) (value >>> (8 * i));
        }
        return out;
    }

    /** The 32 bits as a Java int: values above Integer.MAX_VALUE come out negative. */
    @Override
    public int intValue() {
        return (int) value;
    }

    /** 0..4294967295. */
    @Override
    public long longValue() {
        return value;
    }

    @Override
    public float floatValue() {
        return value;
    }

    @Override
    public double doubleValue() {
        return value;
    }
}
