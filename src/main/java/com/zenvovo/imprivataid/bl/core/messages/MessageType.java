/*
 * Kinds of framed message, with the one-byte code BaseMessage writes into the header.
 */
package com.zenvovo.imprivataid.bl.core.messages;

import com.zenvovo.imprivataid.bl.ZenvovoUnsupportedMessageException;

public enum MessageType {
    commandRequest,
    commandResponse,
    event;

    /**
     * Only 1 to 3 decode. Any other byte throws ZenvovoUnsupportedMessageException. Keep this
     * switch in step with getRawValue.
     */
    public static MessageType getMessageTypeFromRawValue(byte value) throws ZenvovoUnsupportedMessageException {
        switch (value) {
            case 1:
                return MessageType.commandRequest;

            case 2:
                return MessageType.commandResponse;

            case 3:
                return MessageType.event;
        }
        // Also reached for 0, the code getRawValue gives to any constant without a case.
        throw new ZenvovoUnsupportedMessageException("Received unsupported messageType");
    }

    /**
     * Codes 1 to 3 follow declaration order; 0 is left for unmapped constants and never decodes.
     */
    public byte getRawValue() {
        switch (this) {
            case commandRequest:
                return 1;
            case commandResponse:
                return 2;
            case event:
                return 3;
            default:
                return 0;
        }
    }
}
