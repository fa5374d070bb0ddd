/*
 * Checked exception for failures in feature activation and deactivation, carrying a short message.
 */
package com.zenvovo.imprivataid.bl.features;

public class IidFeatureException extends Exception {
    public IidFeatureException(String short_description) {
        super(short_description);
    }

}
