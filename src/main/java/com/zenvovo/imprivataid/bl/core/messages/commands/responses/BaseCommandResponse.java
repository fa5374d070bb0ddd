/*
 * Base for command responses: sets the message type to commandResponse and carries an Error that
 * is serialized ahead of the subclass body.
 */
package com.zenvovo.imprivataid.bl.core.messages.commands.responses;

import com.zenvovo.imprivataid.bl.core.messages.BinaryUtils;
import com.zenvovo.imprivataid.bl.core.messages.Error;
import com.zenvovo.imprivataid.bl.core.messages.MessageType;
import com.zenvovo.imprivataid.bl.core.messages.commands.BaseCommand;

import java.util.List;

import net.sourceforge.juint.UInt32;
import net.sourceforge.juint.UInt8;

public abstract class BaseCommandResponse extends BaseCommand {

    private Error error;

    public BaseCommandResponse(UInt32 aCorrelationID, Error aError) {
        super(MessageType.commandResponse, aCorrelationID);
        error = aError;
    }

    public Error getError() {
        return error;
    }

    @Override
    public List<UInt8> toBytes(List<UInt8> rawBytes) {
        // note: order here is important for extensions
        rawBytes.addAll(0, BinaryUtils.uint32toListUInt8(error.toRawValue()));
        // BaseCommand then inserts the correlation ID at index 0, so the list reads correlation
        // ID, error code, body.
        return super.toBytes(rawBytes);
    }
}
