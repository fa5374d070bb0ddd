/*
 * Reports a network failure as an IOException that carries only a message.
 */
package com.zenvovo.imprivataid.common.exception;

import java.io.IOException;

public class ZenvovoNetworkException extends IOException {
    public ZenvovoNetworkException(String message) {
        super(message);
    }
}
