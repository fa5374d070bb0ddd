/*
 * Maps each Bluetooth attribute the app uses to a display name and a UUID. Every entry returns the
 * UUID parsed from its own string, except authService, which resolves at call time to the UUID
 * that IidBleManager generates and stores in preferences. For authService the string given here is
 * parsed but getUuid never returns it.
 */
package com.zenvovo.imprivataid.bl.ble;

import java.util.UUID;

enum CharacteristicUUID {

    clientConfig("clientConfig", "00002902-0000-1000-8000-00805F9B34FB"),
    authService("authService", "00000000-0000-0000-0000-000000000000"),
    protocolVersion("protocolVersion", "11660363-781C-0001-0002-128274950001"),
    protocolNegotiatedVersion("negotiatedProtocolVersion", "11660363-781C-0001-0002-128274950002"),
    authInput("authInput", "11660363-781C-0001-0002-128274950003"),
    authOutput("authOutput", "11660363-781C-0001-0002-128274950004"),

    pedometerInterval("pedometerInterval", "AB519B66-6215-48D8-8727-4D41FB35DA8F"),
    pedometerData("pedometerData", "9D5F61B3-23E9-4812-8AF3-9536B9ADAC46"),

    challengeRequest("challengeMessage", "7198C97A-914A-432D-B828-0EEA0E2B65FC"),
    challengeResponse("challengeMessageResponse", "0B9DB0E5-C5B3-4043-8294-44D8112ADC54"),

    featureState("featureState", "57862960-5B0F-4CE0-A255-30997B420C79");

    private final String mName;
    private final UUID mUUID;

    CharacteristicUUID(String name, String UUID) {
        mName = name;
        // The string is parsed when the enum initialises, so a malformed value fails at class
        // load, not at lookup.
        mUUID = java.util.UUID.fromString(UUID);
    }

    public UUID getUuid() {
        // authService is read live on every call, so the first call may create and save a random
        // UUID through IidBleManager.
        if (this == authService) {
            return IidBleManager.getInstance().getAuthServiceUUID();
        } else {
            return mUUID;
        }
    }

    public String getName() {return mName;}
    /**
     * Gives the UUID string rather than mName, so logs and string concatenation show the resolved
     * UUID.
     */
    public String toString() { return getUuid().toString(); }
    /**
     * A linear scan over resolved UUIDs, so an incoming UUID matches authService only when it
     * equals the stored per-install value; it returns null when nothing matches.
     */
    public static CharacteristicUUID fromUuid(final UUID uuid) {
        for(final CharacteristicUUID c : CharacteristicUUID.values()) {
            if (c.getUuid().equals(uuid)) {
                return c;
            }
        }
        return null;
    }
}
