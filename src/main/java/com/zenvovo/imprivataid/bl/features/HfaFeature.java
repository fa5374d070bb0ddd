/*
 * Bluetooth feature of type hfa that uses the shared BLE behaviour unchanged.
 */
package com.zenvovo.imprivataid.bl.features;

class HfaFeature extends BaseBleFeature {

    HfaFeature(IFeatureManager featureManager) {
        super(FeatureType.hfa, featureManager);

    }

}
