/*
 * Error codes carried as unsigned 32-bit values.
 */
package com.zenvovo.imprivataid.bl.core.messages;

import net.sourceforge.juint.UInt32;

public enum Error {
    NONE,
    INVALID_APP_STATE,
    INVALID_TOKEN_VENDOR,
    INVALID_TOKEN_DATA,
    DECRYPTION,
    ENCRYPTION,
    NO_TOKEN_FOUND,
    NO_CERTS_FOUND,
    TIMESTAMP;

    /**
     * Uses the ordinal, so NONE is 0 and TIMESTAMP 8; reordering or inserting constants changes
     * the raw values.
     */
    public UInt32 toRawValue() {
        return new UInt32(ordinal());
    }
}
