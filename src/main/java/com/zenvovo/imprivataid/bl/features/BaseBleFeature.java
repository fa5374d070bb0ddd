/*
 * Shared behaviour for features that rely on Bluetooth Low Energy. Activation enables the feature,
 * starts the shared BLE manager and marks the feature active. Deactivation stops the manager only
 * when, as the feature manager reports, no other active feature still has Bluetooth enabled.
 * Capability checks combine runtime permissions, adapter state and HFA support, and any shortfall
 * is reported as the single bluetooth capability.
 */
package com.zenvovo.imprivataid.bl.features;

import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

import com.zenvovo.imprivataid.TheApp;
import com.zenvovo.imprivataid.bl.ble.IidBleManager;
import com.zenvovo.imprivataid.common.Capability;
import com.zenvovo.logger.Log;
import com.zenvovo.logger.Workflow;

import java.util.LinkedHashMap;
import java.util.Map;

//base class for bluetooth featurable features
abstract class BaseBleFeature extends BaseFeature{

    BaseBleFeature(FeatureType featureType, IFeatureManager featureManager) {
        super(featureType, featureManager);
    }

    @Override
    public void activate(IFeatureCompletionListener listener) throws IidFeatureException{
        // Enables and persists the feature first if it was disabled; capabilities are not
        // re-checked here, because FeaturesManager.activateFeature runs them beforehand.
        super.activate(listener);
        //this feature depends on BLE - make sure it's active
        IidBleManager.getInstance().start();
        mFeatureState = FeatureState.active;
        if(listener != null){
            listener.onSuccess(getFeatureType());
        }
    }

    @Override
    public boolean deactivate() throws IidFeatureException{
        // Must run first: the base call reloads the state from preferences, so this feature no
        // longer counts as active when haveActiveCapabilities is asked below.
        boolean isSuccess = super.deactivate();
        //if no active feature requires BLE anymore, stop it
        for (Map.Entry<Capability, CapabilityState> capabilityStatusEntry : getCapabilityStates().entrySet()) {
            // With hfa and swable both active, deactivating one leaves the other reporting
            // Bluetooth enabled, so the manager keeps running.
            if(capabilityStatusEntry.getKey() == Capability.bluetooth && !getFeatureManager().haveActiveCapabilities(capabilityStatusEntry.getKey())){
                IidBleManager.getInstance().stop();
            }
        }
        return isSuccess;
    }

    @Override
    protected boolean checkCapabilities(IFeatureCompletionListener listener) {
        boolean result = true;
        String[] requiredPermissions = Capability.bluetooth.getPermissions();
        //check permissions and if adapter is enabled
        if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && requiredPermissions != null){
            for (String requiredPermission : requiredPermissions) {
                if(ContextCompat.checkSelfPermission(TheApp.getAppContext(),requiredPermission)!= PackageManager.PERMISSION_GRANTED){
                    Log.w(Workflow.features, getFeatureType().name()+" feature: checkCapabilities: No permission " + requiredPermission);
                    result=false;
                    break;
                }
            }
        }
        // The adapter and HFA checks run even after a failed permission check, so every cause is
        // logged, yet the listener below is told about Bluetooth only once.
        if(!IidBleManager.getInstance().isBluetoothAdapterOn()){
            Log.w(Workflow.features,  getFeatureType().name()+" feature: checkCapabilities: BlueTooth adapter is off");
            result=false;
        }
        //the feature requires HFA support on this device
        if (!IidBleManager.getInstance().isHfaSupportedOnDevice()) {
            result = false;
            Log.w(Workflow.features,  getFeatureType().name()+" feature: checkCapabilities: Device doesn't support "+getFeatureType().name()+" because of Bluetooth adapter options");

        }
        if(!result && listener != null){
            listener.onCapabilityRequired(getFeatureType(), Capability.bluetooth);
        }
        return result;
    }

    @Override
    public Map<Capability, CapabilityState> getCapabilityStates() {
        Map<Capability, CapabilityState> result = new LinkedHashMap<>();
        CapabilityState bluetoothState = CapabilityState.fromBool(IidBleManager.getInstance().isBluetoothAdapterOn());
        result.put(Capability.bluetooth, bluetoothState);
        return result;
    }
}
