package com.zenvovo.imprivataid.common.security.wolfssl.interfaces;

/**
 * Unchecked exception for failures in FIPS crypto operations.
 */
public final class FipsRuntimeException extends RuntimeException {
    /**
     * Unchecked, so callers need not declare it; the second constructor also keeps the cause.
     */
    public FipsRuntimeException(final String message)
    {
        super(message);
    }

    public FipsRuntimeException(final String message, final Exception e)
    {
        super(message, e);
    }
}
