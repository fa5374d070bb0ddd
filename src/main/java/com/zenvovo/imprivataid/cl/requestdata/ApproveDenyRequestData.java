/*
 * Builds the payload that approves or denies a push request, keyed by the push id. The HOTP value
 * is sent only on approval.
 */
package com.zenvovo.imprivataid.cl.requestdata;

import java.util.HashMap;
import java.util.Map;

public class ApproveDenyRequestData extends BaseRequestData {

    /**
     * Protected so that a subclass can turn an approval into a denial before the payload is built.
     */
    protected boolean mIsAccepted;

    /**
     * A null isAccepted throws a NullPointerException when it is unboxed here.
     */
    public ApproveDenyRequestData(String pushId, String hotp, Boolean isAccepted) {
        super(pushId, hotp);
        mIsAccepted = isAccepted;
    }

    public String getPushId() {
        return mPushId;
    }

    public Boolean getIsAccepted() {
        return mIsAccepted;
    }

    public Map<String, Object> getRequestArguments() {
        Map<String, Object> payload = new HashMap<>();
        payload.put("pushAuthId", mPushId);
        // A denied request leaves out the "hotp" key entirely rather than sending it.
        if (mIsAccepted) {
            payload.put("hotp", mHotp);
        }
        payload.put("accepted", mIsAccepted);
        return payload;
    }
}
