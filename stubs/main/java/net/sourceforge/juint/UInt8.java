/*
 * Stand-in for juint's UInt8 (net.sourceforge.juint, not served by any registry): an unsigned
 * 8-bit value, written from the project's callers (bl/ble, bl/core/messages, CryptoManager) with
 * only the members they use.
 */
package net.sourceforge.juint;

public final class UInt8 extends Number {

    private final int value;

    /**
     * Keeps the low 8 bits, so a signed byte -1 (passed widened to int) becomes 255.
     */
    public UInt8(int value) {
        this.value = value & 0xFF;
    }

    /** 0..255. */
    @Override
    public int intValue() {
        return value;
    }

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
