/*
 * Maps event identifiers to and from their numeric raw values.
 */
package com.zenvovo.imprivataid.bl.core.messages;

import java.util.EnumMap;
import java.util.HashMap;

public enum EventID {
    WAIT_FOR_OTP;

    /**
     * Both maps must list the same pairs, or a value would encode but not decode.
     */
    private static final EnumMap<EventID, Integer> commandToValue = new EnumMap<>(EventID.class);
    private static final HashMap<Integer, EventID> valueToCommand = new HashMap<>();

    static {
        commandToValue.put(WAIT_FOR_OTP, 11);

        valueToCommand.put(11, WAIT_FOR_OTP);
    }

    public static Integer getIDOfEvent(EventID eventID) {
        return commandToValue.get(eventID);
    }

    /**
     * Returns null for any value other than 11.
     */
    public static EventID getEventIDFromRawValue(int value) {
        return valueToCommand.get(value);
    }
}
