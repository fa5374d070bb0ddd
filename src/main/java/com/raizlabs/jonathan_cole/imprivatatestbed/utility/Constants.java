package com.raizlabs.jonathan_cole.imprivatatestbed.utility;

public final class Constants {

    /**
     * The desired interval for activity recognition updates, in milliseconds.
     */
    public static final long DETECTION_INTERVAL_IN_MILLISECONDS = 1000L;

    private Constants() { }
}
