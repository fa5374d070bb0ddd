/*
 * Bluetooth feature that also counts steps: it activates like the other BLE features, then
 * registers for step updates, and it additionally requires the activity recognition permission.
 */
package com.zenvovo.imprivataid.bl.features;

import com.zenvovo.imprivataid.TheApp;
import com.zenvovo.imprivataid.common.Capability;
import com.zenvovo.imprivataid.sensors.domain.StepCounterController;

class SwaBleFeature extends BaseBleFeature {
    SwaBleFeature(IFeatureManager featureManager) {
        super(FeatureType.swable, featureManager);
    }

    @Override
    public void activate(IFeatureCompletionListener listener) throws IidFeatureException {
        super.activate(listener);
        // Runs after the base call has marked the feature active and reported onSuccess to the
        // listener.
        StepCounterController.getInstance(TheApp.getAppContext()).registerForSteps();
    }

    /**
     * Check the BLE capabilities and if activity recognition is granted
     */
    @Override
    protected boolean checkCapabilities(IFeatureCompletionListener listener) {
        if(!super.checkCapabilities(listener)){
            return false; //if BT adapter is off, ...
        }
        // Checked only when the Bluetooth checks pass, so the listener hears about at most one
        // capability.
        if(!StepCounterController.getInstance(TheApp.getAppContext()).isActivityRecognitionAllowed()){
            if(listener != null){
                listener.onCapabilityRequired(FeatureType.swable, Capability.activityRecognition);
            }
            return false;
        }
        return true;
    }
}
