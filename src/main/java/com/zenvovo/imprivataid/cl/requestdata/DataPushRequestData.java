/*
 * Data push request data that carries only the shared fields.
 */
package com.zenvovo.imprivataid.cl.requestdata;

public class DataPushRequestData extends BaseRequestData {

    protected DataPushRequestData(String pushId, String hotp) {
        super(pushId, hotp);
    }
}
