package com.belvaza.face_liveness.api.interfaces;

import com.belvaza.face_liveness.api.FaceLiveness;

public interface FeedbackCallback {

    /**
     * Set feedback callback when a certain feedback is met. the application could use the AutoFeedback enums to
     * interact with the user.
     * @param result for the feedback
     */
    void onFeedbackResultCallback(FeedbackResult result);

    /**
     * Holds one feedback event. The fields are public, so the getters and setters are not the only
     * way to change them.
     */
    class FeedbackResult {
        public boolean compliant;
        /**
         * The AutoFeedback value the host can use to prompt the user.
         */
        public FaceLiveness.AutoFeedback feedback;

        public FaceLiveness.AutoFeedback getFeedback() {
            return feedback;
        }

        public boolean isCompliant() {
            return compliant;
        }

        public void setCompliant(boolean compliant) {
            this.compliant = compliant;
        }

        public void setFeedback(FaceLiveness.AutoFeedback feedback) {
            this.feedback = feedback;
        }
    }

}
