package com.zenvovo.imprivataid.common.security.ssl.interfaces;

/**
 * This is unchecked, so methods such as CryptoApiFactory.getApiInstance can throw it without
 * declaring it.
 */
public final class CryptoApiRuntimeException extends RuntimeException {

    /**
     * Constructs a {@code CryptoApiRuntimeException} with a detail message.
     * @param message The detail message.
     */
    public CryptoApiRuntimeException(String message) {
        super(message);
    }

    /**
     * Constructs a {@code CryptoApiRuntimeException} with a detail message and
     an inner exception.
     * This is used to wrap inner thrown exception caught by an outer method.
     * @param message The detail message.
     * @param e - the inner exception.
     */
    public CryptoApiRuntimeException(String message, Exception e) {
        // e is kept as the cause, so its stack trace stays in the exception chain.
        super(message, e);
    }

}
