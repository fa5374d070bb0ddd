/*
 * Lists the feature kinds, each tied to the shared-preference key that stores whether it is
 * enabled.
 */
package com.zenvovo.imprivataid.bl.features;

/**
 * Types of features, each with the shared preference name holding its enabled state.
 */
public enum FeatureType {

    /**
     * Each key joins the tag and a suffix, so hfa is stored under feature_state_enabled_hfa; core
     * has no feature object in FeaturesManager's map.
     */
    core(Constants.SHARED_PREFERENCES_STATE_TAG + "_core"),
    notifications(Constants.SHARED_PREFERENCES_STATE_TAG + "_notifications"),
    hfa(Constants.SHARED_PREFERENCES_STATE_TAG + "_hfa"),
    swable(Constants.SHARED_PREFERENCES_STATE_TAG + "_swable");

    private String mSharedPreferenceName;

    public String getSharedPreferenceName() {
        return mSharedPreferenceName;
    }

    FeatureType(String sharedPrefenrenceName) {
        mSharedPreferenceName = sharedPrefenrenceName;
    }

    private static class Constants {
        private static final String SHARED_PREFERENCES_STATE_TAG = "feature_state_enabled";
    }
}
