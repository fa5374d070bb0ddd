package com.zenvovo.imprivataid.bl.core.messages.commands;

import com.zenvovo.imprivataid.bl.core.messages.BaseMessage;
import com.zenvovo.imprivataid.bl.core.messages.BinaryUtils;
import com.zenvovo.imprivataid.bl.core.messages.MessageType;

import java.util.List;

import net.sourceforge.juint.UInt32;
import net.sourceforge.juint.UInt8;

public abstract class BaseCommand extends BaseMessage {

    /**
     * The correlation ID is provided by the requester.
     * The responder should send it back as part of the response.
     */
    private int correlationID;

    public BaseCommand(MessageType aMessageType, UInt32 aCorrelationID) {
        super(aMessageType);
        correlationID = aCorrelationID.intValue();
    }

    /**
     * Used for parsed requests; correlationID stays 0 until MessageParser calls setCorrelationID.
     */
    public BaseCommand() {
    }

    public int getCorrelationID() {
        return correlationID;
    }

    public void setCorrelationID(int aCorrelationID) {
        correlationID = aCorrelationID;
    }

    /**
     * Each layer inserts its field at index 0 before calling up, so fields from base classes land
     * in front: the correlation ID goes ahead of every subclass field already in rawBytes.
     */
    @Override
    public List<UInt8> toBytes(List<UInt8> rawBytes) {
        // note: order here is important for extensions
        rawBytes.addAll(0, BinaryUtils.uint32toListUInt8(new UInt32(correlationID)));
        return super.toBytes(rawBytes);
    }
}
