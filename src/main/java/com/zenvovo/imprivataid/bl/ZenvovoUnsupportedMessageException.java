/*
 * Checked exception that only passes its message to Exception.
 */
package com.zenvovo.imprivataid.bl;

public class ZenvovoUnsupportedMessageException extends Exception
{
    public ZenvovoUnsupportedMessageException(String message)
    {
        super(message);
    }
}
