/*
 * Adds a numeric MFA code to an approval payload and refuses to approve without one.
 */
package com.zenvovo.imprivataid.cl.requestdata;

import com.zenvovo.logger.Log;
import com.zenvovo.logger.Workflow;

import java.util.Map;

public class MfaApproveDenyRequestData extends ApproveDenyRequestData {
    public Integer mMfaCode = null;

    public MfaApproveDenyRequestData(String pushId, String hotp, Boolean isAccepted) {
        super(pushId, hotp, isAccepted);
    }

    @Override
    public Map<String, Object> getRequestArguments() {
        // With no code set, the approval becomes a denial. Because the field itself is changed,
        // later calls on this object also deny.
        if (mIsAccepted && mMfaCode == null) {
            Log.w(Workflow.push, "No MFA code set! Forcing request to decline.");
            mIsAccepted = false;
        }
        Map<String, Object> payload = super.getRequestArguments();

        // The code is added only after the parent map is built, and only for an approval that
        // still stands.
        if (mIsAccepted && mMfaCode != null) {
            payload.put("mfaCode", mMfaCode);
        }
        return payload;
    }
}
