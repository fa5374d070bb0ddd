/*
 * Builds a payload that declines a data push, with "accepted" always false, while still sending
 * the push id and HOTP.
 */
package com.zenvovo.imprivataid.cl.requestdata;

import java.util.HashMap;
import java.util.Map;

public class CancelDataPushRequestData extends BaseRequestData implements IDataPushRequestData {

    public CancelDataPushRequestData(String pushId, String hotp) {
        super(pushId, hotp);
    }

    @Override
    public Map<String, Object> getRequestArguments() {
        Map<String, Object> payload = new HashMap<>();
        payload.put("pushId", mPushId);
        payload.put("hotp", mHotp);
        payload.put("accepted", false);
        return payload;
    }
}
