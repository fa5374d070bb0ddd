package com.zenvovo.imprivataid.bl.features;

/**
 * State of a given capability: unknown, enabled or disabled.
 */
public enum CapabilityState {

    unknown,

    enabled,

    disabled;

    /**
     * @param state state
     *              True or False, could be null, if we can't determine state for example.
     * @return enabled  , disabled or unknown for True, False or Null
     */
    public static CapabilityState fromBool(Boolean state){
        // null stands for a state that can't be determined, e.g. internet before connectivity is
        // known.
        if(state == null){
            return unknown;
        }
        return (state) ? enabled : disabled;
    }
}
