package com.zenvovo.imprivataid.bl.features;

import com.zenvovo.imprivataid.common.Capability;

/**
 * FeaturesManager calls these synchronously inside activateFeature. onFailed also covers a feature
 * type missing from the features map.
 */
public interface IFeatureCompletionListener {

    /**
     * Sent on successful feature activation.
     */
    void onSuccess(FeatureType featureType);

    /**
     * Called when feature failed to activate.
     */
    void onFailed(FeatureType featureType);

    /**
     * A capability required for the feature's activation isn't granted.
     * For example: BT adapter required for HFA activation, but is off.
     *
     * @param featureType the feature whose activation was attempted
     * @param capability the missing capability
     */
    void onCapabilityRequired(FeatureType featureType, Capability capability);



}
