/*
 * Base for event messages. The constructor tags the message as an event, and toBytes puts the
 * event ID in front of the payload a subclass builds. The event data is not written here, so
 * subclasses add it themselves.
 */
package com.zenvovo.imprivataid.bl.core.messages.events;

import com.zenvovo.imprivataid.bl.core.messages.BaseMessage;
import com.zenvovo.imprivataid.bl.core.messages.BinaryUtils;
import com.zenvovo.imprivataid.bl.core.messages.IMessageResponse;
import com.zenvovo.imprivataid.bl.core.messages.MessageType;

import java.util.List;

import net.sourceforge.juint.UInt32;
import net.sourceforge.juint.UInt8;

public abstract class BaseEvent extends BaseMessage implements IMessageResponse {
    protected UInt32 eventID;
    protected UInt32 eventData;

    BaseEvent(UInt32 eventID, UInt32 eventData) {
        super(MessageType.event);
        this.eventID = eventID;
        this.eventData = eventData;
    }

    @Override
    public List<UInt8> toBytes(List<UInt8> payload){
        // Inserting at index 0 puts the ID ahead of whatever the subclass already added.
        payload.addAll(0,BinaryUtils.uint32toListUInt8(eventID));
        return super.toBytes(payload);
    }

}
