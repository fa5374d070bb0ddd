/*
 * Holds the title, description and drawable used to show a feature; the constructor sets them
 * once, and afterwards they are only read through the getters.
 */
package com.zenvovo.imprivataid.bl.features;

import android.graphics.drawable.Drawable;

/**
 * UI data of a feature: title, description and drawable.
 */
public class FeatureUIData {

    private String mTitle;
    private String mDescription;
    private Drawable mDrawable;

    public FeatureUIData(String title, String description, Drawable drawable){
        mTitle = title;
        mDescription = description;
        mDrawable = drawable;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getDescription() {
        return mDescription;
    }

    public Drawable getDrawable() {
        return mDrawable;
    }
}
