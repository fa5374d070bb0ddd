/*
 * Names the area a log line belongs to. toString gives the logcat tag, and toAlignedString pads
 * the name with spaces to the longest name's length for the log file's columns.
 */
package com.zenvovo.logger;

import java.util.Locale;

public enum Workflow {

    general("General"),
    app("App"),
    permissions("Permissions"),
    provision("Provision"),
    tokenMigration("TokenMigration"),
    offlineTokens("OfflineTokens"),
    push("Push"),
    error("Error"),
    bluetooth("Bluetooth"),
    storage("Storage"),
    ui("UI"),
    symantecToken("SymantecToken"),
    imprToken("ImprToken"),
    hfa("HFA"),
    swable("SWABLE"),
    crypto("Crypto"),
    network("Network"),
    log("Logger"),
    threading("Threading"),
    features("Features"),
    connectivity("Connectivity"),
    epcs("EPCS"),
    facialBio("FacialBio"),
    consent("Consent");

    private String mVal;
    /**
     * Set after all constants exist, because enum constants come first in static initialization.
     * With these names it is 14, the length of TokenMigration.
     */
    private static int alignLength = calculateAlignLength();

    @Override
    public String toString() {
        return mVal;
    }

    public String toAlignedString() {
        int padding = alignLength - mVal.length();
        String paddedString = mVal;
        if (padding > 0) {
            // For App the padding is 11, so "%011d" formats 0 as eleven zeros, which then become
            // eleven spaces.
            String formatPadded = "%0" + padding + "d";
            paddedString += String.format(Locale.US, formatPadded, 0).replace("0", " ");
        }
        return paddedString;
    }

    Workflow(String val) {
        mVal = val;
    }

    /**
     * Return alignment length of all workflows
     * @return the length of the longest workflow name
     */
    private static int calculateAlignLength() {
        int longest = 0;
        Workflow[] values = Workflow.values();
        for(Workflow workflow : values) {
            longest = Math.max(longest, workflow.mVal.length());
        }
        return longest;
    }
}
