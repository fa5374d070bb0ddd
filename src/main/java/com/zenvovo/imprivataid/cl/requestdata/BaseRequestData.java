/*
 * Holds the push id and HOTP value that every request data subclass shares.
 */
package com.zenvovo.imprivataid.cl.requestdata;

public class BaseRequestData {
    protected String mPushId;
    protected String mHotp;

    protected BaseRequestData(String pushId, String hotp) {
        mPushId = pushId;
        mHotp = hotp;
    }
}
