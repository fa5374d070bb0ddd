/*
 * Owns the single manager instance and the notifications, hfa and swable feature objects, and is
 * the entry point for enabling, activating, deactivating and disabling them by type.
 * activateFeature runs a feature's capability checks before its activate, and a thrown failure is
 * reported and then rolled back through deactivation. At app start, onAppCreated seeds default
 * preferences, reloads each feature's state and activates the enabled ones. Bluetooth adapter
 * changes arrive through the BluetoothReceiver listener and switch the Bluetooth-using features on
 * or off. Features call back through IFeatureManager to learn whether a capability is still
 * needed.
 */
package com.zenvovo.imprivataid.bl.features;

import com.zenvovo.imprivataid.bl.receivers.BluetoothReceiver;
import com.zenvovo.imprivataid.common.Capability;
import com.zenvovo.imprivataid.utils.SharedPreferencesUtils;
import com.zenvovo.logger.Log;
import com.zenvovo.logger.Workflow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A singleton feature manager For handling features like notifications, passive authentication.
 */
public class FeaturesManager implements BluetoothReceiver.IBluetoothListener, IFeatureManager {

    /**
     * Filled once in the constructor with three features; core has no entry, so lookups for it
     * take the not-found branches. Because this is a HashMap, the iteration order, and so the
     * order in which features start, is unspecified.
     */
    private Map<FeatureType, BaseFeature> mFeatureMap;

    public static FeaturesManager getInstance() {
        return FeaturesManager.Singleton.sInstance;
    }

    private FeaturesManager() {
        mFeatureMap = new HashMap<>();
        mFeatureMap.put(FeatureType.notifications, new NotificationsFeature(this));
        mFeatureMap.put(FeatureType.hfa, new HfaFeature(this));
        mFeatureMap.put(FeatureType.swable, new SwaBleFeature(this));

        // Registering here routes Bluetooth state changes to this instance from the moment it is
        // created.
        BluetoothReceiver.addListener(this);
    }

    public boolean isFeatureEnabled(FeatureType featureType) {
        BaseFeature baseFeature=mFeatureMap.get(featureType);
        // Reached for core, the only type without a feature object.
        if (baseFeature == null){
            Log.e(Workflow.features,"Feature with "+featureType.name()+" does not exist in features map");
            return false;
        }
        return baseFeature.isEnabled();
    }

    public boolean isFeatureActive(FeatureType featureType){
        BaseFeature baseFeature=mFeatureMap.get(featureType);
        if (baseFeature == null){
            Log.e(Workflow.features,"Feature with "+featureType.name()+" does not exist in features map");
            return false;
        }
        // Unlike isFeatureEnabled, this also re-runs the feature's capability checks.
        return baseFeature.isActive();
    }
    public void activateFeature(FeatureType featureType, IFeatureCompletionListener listener){
        BaseFeature baseFeature=mFeatureMap.get(featureType);
        if (baseFeature == null){
            Log.e(Workflow.features,"Cannot activate feature with "+featureType.name()+" as it does not exist in features map");
            if (listener!=null) listener.onFailed(featureType);
            return;
        }
        // A failed check has already sent onCapabilityRequired to the listener, so onFailed is not
        // sent as well.
        if(!baseFeature.checkCapabilities(listener)){
            Log.w(Workflow.features,"Cancelling feature "+baseFeature.getFeatureType().name()+" activation as capabilities are not fulfilled");
            return;
        }
        try{
            baseFeature.activate(listener);
        } catch (IidFeatureException e){
            Log.x(Workflow.features,"Failed activating feature: "+baseFeature.getFeatureType().name(),e);
            if(listener!=null){
                listener.onFailed(baseFeature.getFeatureType());
            }

            // Rolls back services the feature may have started; the enabled preference stays true,
            // so a later activateFeatureIfEnabled retries the feature.
            deactivateFeature(featureType);
        }
    }

    public void deactivateFeature(FeatureType featureType) {
        Log.i(Workflow.features, " - " + featureType.name() + " feature deactivation is requested");
        BaseFeature baseFeature=mFeatureMap.get(featureType);
        if (baseFeature == null){
            Log.e(Workflow.features,"Cannot deactivate feature with "+featureType.name()+" as it does not exist in features map");
            return;
        }
        try {
            // Deactivation keeps the enabled preference, unlike disableFeature, so the feature can
            // be activated again when conditions return.
            boolean isDeactivated = baseFeature.deactivate();
            Log.i(Workflow.features, " - " + featureType.name() + " feature deactivation result: " + isDeactivated);

        } catch (IidFeatureException e) {
            Log.x(Workflow.features,"Failed deactivating feature: "+baseFeature.getFeatureType().name(),e);
        }
    }

    public void disableFeature(FeatureType featureType){
        BaseFeature baseFeature=mFeatureMap.get(featureType);
        if (baseFeature == null){
            Log.e(Workflow.features,"Cannot disable feature with "+featureType.name()+" as it does not exist in features map");
            return;
        }
        // Clears the persisted flag and then deactivates the feature.
        baseFeature.disable();
    }

    public void activateFeatureIfEnabled(FeatureType featureType){
        Log.i(Workflow.features," - " + featureType.name()+ " activation attempt if it is enabled");
        // isEnabled is also true for an active feature, so an active one is activated again, which
        // restarts its services and reports success.
        if(!isFeatureEnabled(featureType)){
            Log.i(Workflow.features,"activateFeatureIfEnabled: skipping feature activation as it is disabled");
            return ;
        }
        // This listener only logs, so outcomes are not passed any further.
        activateFeature(featureType, new IFeatureCompletionListener() {
            @Override
            public void onSuccess(FeatureType type) {
                Log.i(Workflow.features," - " + featureType.name()+ " feature is active");
            }

            @Override
            public void onCapabilityRequired(FeatureType type, Capability capability) {
                Log.w(Workflow.features," - " + featureType.name()+ " feature wasn't activated because of missing capability: "+capability);
            }

            @Override
            public void onFailed(FeatureType type) {
                Log.w(Workflow.features," - " + featureType.name()+ " feature activation failed");
            }
        });
    }

    public void activateFeaturesIfEnabledForCapability(Capability capability){
        // Only enabled features are considered, because getFeaturesForCapability filters on them.
        List<FeatureType> allfeatures = getFeaturesForCapability(capability);
        for (FeatureType featureType : allfeatures) {
            activateFeatureIfEnabled(featureType);
        }
    }

    public void onAppCreated(boolean bIsConnected){
        //with no persisted feature settings yet, enable the features by default
        if(bIsConnected && isNoFeatureSettingsPersisted()){

            for (BaseFeature baseFeature : mFeatureMap.values()) {
                //don't enable swable feature by default. give the user a choice to enable it!
                if (baseFeature.getFeatureType()== FeatureType.swable) continue;
                // enable persists true, so on a fresh connected start notifications and hfa get
                // stored flags, while swable gets none and reads as disabled.
                baseFeature.enable();
            }
        }
        Log.i(Workflow.features,"FeaturesManager initializing known features state");
        for (BaseFeature baseFeature : mFeatureMap.values()) {
            // Must come after the defaults and before activation, because every feature is
            // disabled in memory until its flag is read.
            baseFeature.initializeState();
        }

        Log.i(Workflow.features,"FeaturesManager activating enabled features");
        // Disabled features are skipped inside activateFeatureIfEnabled.
        for (FeatureType featureType : mFeatureMap.keySet()) {
            activateFeatureIfEnabled(featureType);
        }
    }



    public List<FeatureType> getEnabledFeatures(){
        List<FeatureType> enabledFeatures = new ArrayList<>();
        for (FeatureType featureType : mFeatureMap.keySet()) {
            final BaseFeature baseFeature=mFeatureMap.get(featureType);
            // Includes active features too, since isEnabled covers both states.
            if (baseFeature != null && baseFeature.isEnabled()){
                enabledFeatures.add(featureType);
            }
        }
        return enabledFeatures;
    }
    /**
     * Gets a list of all enabled features that use the specified capability.
     */
    public List<FeatureType> getFeaturesForCapability(Capability forCapability){
        List<FeatureType> features = new ArrayList<>();
        List<FeatureType> enabledFeatures = getEnabledFeatures();
        for (FeatureType enabledFeature : enabledFeatures) {
            final BaseFeature baseFeature=mFeatureMap.get(enabledFeature);
            if (baseFeature != null) {
                Map<Capability, CapabilityState> capabilityStateMap = baseFeature.getCapabilityStates();
                // A feature matches when the capability appears among its keys, whatever that
                // capability's state; for bluetooth, enabled hfa and swable both match.
                for (Capability capability : capabilityStateMap.keySet()) {
                    if(capability == forCapability){
                        features.add(enabledFeature);
                    }
                }
            }
        }
        return features;
    }

    /**
     * Gets the state of all capabilities for all features.
     * @return A dictionary of capabilities and their current states.
     */
    public Map<Capability, CapabilityState> getCapabilityStates(){
        Map<Capability, CapabilityState> capabilityStates = new HashMap<Capability, CapabilityState>();
        for (FeatureType featureType : mFeatureMap.keySet()) {
            Map<Capability, CapabilityState> featureStatuses = getCapabilityStatesForFeature(featureType);
            // When features share a capability, as hfa and swable share bluetooth, the entry from
            // whichever is iterated later wins; disabled features add nothing.
            capabilityStates.putAll(featureStatuses);
        }
        return capabilityStates;

    }

    public Map<Capability, CapabilityState> getCapabilityStatesForFeature(FeatureType featureType){
        final BaseFeature baseFeature= mFeatureMap.get(featureType);
        if (baseFeature==null) {
            Log.e(Workflow.features, "Cannot find capabilities states for feature with " + featureType.name() + " as it does not exist in features map");
            // Missing and disabled features both yield an empty, modifiable map rather than null.
            return new LinkedHashMap<>();
        }
        //don't test _anything_ if not enabled
        if (!baseFeature.isEnabled()) return new LinkedHashMap<>();
        return baseFeature.getCapabilityStates();
    }
    private boolean isNoFeatureSettingsPersisted(){
        for (FeatureType featureType : mFeatureMap.keySet()) {
            // Checks whether the key exists, not its value, so a stored false still counts as a
            // persisted setting.
            if(SharedPreferencesUtils.isTagExist(featureType.getSharedPreferenceName())){
                return false;
            }
        }
        return true;
    }

    @Override
    public void onBluetoothStateChanged(BluetoothReceiver.State state) {
        // The list holds enabled features only and is computed before either branch; other adapter
        // states are ignored.
        List<FeatureType> bluetoothFeatures = getFeaturesForCapability(Capability.bluetooth);
        //will activate all existing BLE enabled features
        if(state == BluetoothReceiver.State.on){
            Log.i(Workflow.app, "Bluetooth adapter went ON, activating underlying features");
            for (FeatureType bluetoothFeature : bluetoothFeatures) {
                activateFeatureIfEnabled(bluetoothFeature);
            }

        }
        //will deactivate all existing BLE enabled features
        else if(state == BluetoothReceiver.State.off){
            Log.i(Workflow.app, "Bluetooth adapter went OFF, deactivating underlying features");
            for (FeatureType bluetoothFeature : bluetoothFeatures) {
                // Deactivation keeps these features enabled, so they come back when the adapter
                // turns on.
                deactivateFeature(bluetoothFeature);
            }
        }
    }

    /**
     * Returns true if any of the active features (not just enabled) has the specified capability marked as enabled.
     * @param checkCapability the capability to check.
     */
    @Override
    public boolean haveActiveCapabilities(Capability checkCapability){
        for (Map.Entry<FeatureType, BaseFeature> featureEntry : mFeatureMap.entrySet()) {
            // Each call therefore queries permissions, the adapter and connectivity for every
            // feature.
            if(!featureEntry.getValue().isActive()){ //active - means active state and checkCapabilities passing
                continue;
            }

            for (Map.Entry<Capability, CapabilityState> capabilityStatusEntry : featureEntry.getValue().getCapabilityStates().entrySet()) {
                // The capability must be reported enabled; unknown or disabled do not count.
                if(capabilityStatusEntry.getKey() == checkCapability &&
                    capabilityStatusEntry.getValue()==CapabilityState.enabled) return true;
            }
        }
        return false;
    }


    private static class Singleton {
        /**
         * Built when the holder class is initialized, which the JVM does once, on the first
         * getInstance call.
         */
        private static FeaturesManager sInstance = new FeaturesManager();
    }

}
