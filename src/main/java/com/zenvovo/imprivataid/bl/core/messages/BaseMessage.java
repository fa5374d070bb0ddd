/*
 * Prefixes a subclass's serialized payload, in place, with a message header.
 */
package com.zenvovo.imprivataid.bl.core.messages;

import java.io.Serializable;
import java.util.List;

import net.sourceforge.juint.UInt32;
import net.sourceforge.juint.UInt8;

public abstract class BaseMessage implements Serializable {

    private static final UInt32 noEncryption = new UInt32(-1);
    private MessageType type;

    public BaseMessage(MessageType type) {
        this.type = type;
    }

    public BaseMessage() {
    }

    /**
     * Inserts at index 0 run in reverse, giving marker, size, type byte, payload; size counts type
     * byte plus payload, so 3 payload bytes give 4.
     */
    public List<UInt8> toBytes(List<UInt8> bytes) {
        bytes.add(0, new UInt8(type.getRawValue()));
        int size = bytes.size();
        bytes.addAll(0, BinaryUtils.boxingByte(new UInt32(size).toLittleEndian()));
        bytes.addAll(0, BinaryUtils.uint32toListUInt8(noEncryption));
        return bytes;
    }

    public MessageType getType() {
        return type;
    }
}
