package com.zenvovo.imprivataid.bl.features;

//For any class which is featurable, because it accepts functionality from feature classes.
public interface IFeatureable {
    /**
     * Each call receives the type of the feature being switched on or off; either may throw
     * IidFeatureException.
     */
    public void activate(FeatureType featureType) throws IidFeatureException;
    public void deactivate(FeatureType featureType) throws IidFeatureException;
}
