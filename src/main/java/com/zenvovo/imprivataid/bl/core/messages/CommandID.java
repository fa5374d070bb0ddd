package com.zenvovo.imprivataid.bl.core.messages;

import java.util.EnumMap;
import java.util.HashMap;

/**
 * The commands a workstation sends: executeModality wraps a modality (e.g. "OTP") whose own
 * command (getOTP) follows it.
 */
public enum CommandID {
    executeModality,
    getOTP;

    private static final EnumMap<CommandID, Integer> commandToValue = new EnumMap<>(CommandID.class);
    private static final HashMap<Integer, CommandID> valueToCommand = new HashMap<>();

    static {
        commandToValue.put(executeModality, 1);
        valueToCommand.put(1, executeModality);
        commandToValue.put(getOTP, 2);
        valueToCommand.put(2, getOTP);
    }

    public static Integer getIDOfCommand(CommandID commandID) {
        return commandToValue.get(commandID);
    }

    /**
     * Null for a value that names no command.
     */
    public static CommandID getCommandIDFromRawValue(int value) {
        return valueToCommand.get(value);
    }
}
