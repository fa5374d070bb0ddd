/*
 * Wraps a byte array as a length-prefixed binary field, with UTF-8 decoding for string fields.
 */
package com.zenvovo.imprivataid.bl.core.messages;

import com.zenvovo.logger.Log;
import com.zenvovo.logger.Workflow;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import net.sourceforge.juint.UInt32;
import net.sourceforge.juint.UInt8;

public final class Blob implements Serializable {

    private byte[] data;

    public Blob() {
    }

    public Blob(byte[] data) {
        this.data = data;
    }

    public Blob(String val) {
        // Encodes with the platform default charset.
        this.data = val.getBytes();
    }

    public byte[] getData() {
        return data;
    }

    public String getString() {
        try {
            // Null data reads as an empty string rather than failing.
            return data != null ? new String(data, "UTF-8") : "";
        } catch (UnsupportedEncodingException e) {
            Log.x(Workflow.general, "UnsupportedEncodingException", e);
            return null;
        }
    }

    /**
     * Writes a 4-byte little-endian length then the raw bytes, so "abc" gives 03 00 00 00 61 62
     * 63; data must be non-null.
     */
    public byte[] toBytes() {
        ArrayList<UInt8> bytes = new ArrayList<>();
        bytes.addAll(BinaryUtils.uint32toListUInt8(new UInt32(data.length)));
        bytes.addAll(BinaryUtils.boxingByte(data));
        return BinaryUtils.listUInt8ToByteArray(bytes);
    }
}
