/*
 * Modalities with uppercase text forms.
 */
package com.zenvovo.imprivataid.bl.core.messages;

public enum Modality {
    app,
    otp,
    pki;

    public String getDescription() {
        switch (this) {
            case app:
                return "APP";
            case otp:
                return "OTP";
            case pki:
                return "PKI";
            default:
                return null;
        }
    }

    /**
     * Same text as getDescription, e.g. otp gives "OTP"; a constant added without a case gives
     * null.
     */
    public String rawValue() {
        return getDescription();
    }
}
