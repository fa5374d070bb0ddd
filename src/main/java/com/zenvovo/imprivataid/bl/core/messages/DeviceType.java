/*
 * Device kinds with their text forms.
 */
package com.zenvovo.imprivataid.bl.core.messages;

public enum DeviceType {
    unknown,
    smartphone,
    tablet,
    smartwatch,
    wearable;

    @Override
    public String toString() {
        // Two constants are camel-cased ("smartPhone", "smartWatch"), so name() and toString()
        // differ for them; a constant added without a case maps to an empty string.
        switch (this) {

            case smartphone:
                return "smartPhone";
            case tablet:
                return "tablet";
            case smartwatch:
                return "smartWatch";
            case wearable:
                return "wearable";
            case unknown:
                return "unknown";
            default:
                return "";
        }
    }
}
