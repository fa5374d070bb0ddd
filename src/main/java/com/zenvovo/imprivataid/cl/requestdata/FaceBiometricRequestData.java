/*
 * Builds the reply payload for a face biometric push. The caller sets the public fields first,
 * then calls getRequestArguments.
 */
package com.zenvovo.imprivataid.cl.requestdata;

import java.util.HashMap;
import java.util.Map;

public class FaceBiometricRequestData extends BaseRequestData implements IDataPushRequestData {

    public String mImageId;
    public String mMatchingId;
    public String mErrorCode;

    public FaceBiometricRequestData(String pushId, String hotp) {
        super(pushId, hotp);
    }

    /**
     * Each of the three optional fields goes into the nested responseData only when it is set.
     * "accepted" is true exactly when no error code was set. For example, an image id with no
     * error gives accepted true and responseData holding only "uploadId".
     */
    @Override
    public Map<String, Object> getRequestArguments() {
        Map<String, Object> payload = new HashMap<>();

        Map<String, Object> responseData = new HashMap<>();
        if(mImageId != null) {
            responseData.put("uploadId", mImageId);
        }

        if(mMatchingId != null) {
            responseData.put("bioOperationId", mMatchingId);
        }

        if(mErrorCode != null) {
            responseData.put("reason", mErrorCode);
        }

        payload.put("pushId", mPushId);
        payload.put("hotp", mHotp);
        payload.put("accepted", mErrorCode == null);
        payload.put("responseData", responseData);

        return payload;
    }
}
