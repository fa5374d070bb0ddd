/*
 * Tracks one feature's lifecycle through the disabled, enabled and active states. Only the enabled
 * flag is persisted, in shared preferences under the feature type's key. Active exists only in
 * memory and is dropped whenever initializeState or deactivate reloads the flag. Subclasses move
 * the state to active in their activate overrides and supply the capability checks and capability
 * states.
 */
package com.zenvovo.imprivataid.bl.features;

import com.zenvovo.imprivataid.common.Capability;
import com.zenvovo.imprivataid.utils.SharedPreferencesUtils;
import com.zenvovo.logger.Log;
import com.zenvovo.logger.Workflow;

import java.util.Map;

public abstract class BaseFeature {

    /**
     * Stays disabled until initializeState or enable runs; the manager calls initializeState at
     * app start.
     */
    protected FeatureState mFeatureState = FeatureState.disabled;
    private FeatureType mFeatureType;
    protected IFeatureManager mFeatureManager;

    protected BaseFeature(FeatureType featureType, IFeatureManager featureManager){
        mFeatureType = featureType;
        mFeatureManager=featureManager;
    }

    //mark feature as enabled
    void enable(){
        Log.i(Workflow.features, "Enable feature " + mFeatureType.name());
        SharedPreferencesUtils.setBoolean(mFeatureType.getSharedPreferenceName(), true);
        mFeatureState = FeatureState.enabled;
    }

    void disable(){
        Log.i(Workflow.features, "Disable feature " + mFeatureType.name());
        SharedPreferencesUtils.setBoolean(mFeatureType.getSharedPreferenceName(), false);
        mFeatureState = FeatureState.disabled;
        try {
            // Deactivation runs after the flag is cleared, and its failures are only logged, so
            // disabling itself cannot fail.
            deactivate();
        } catch (IidFeatureException e) {
            Log.x(Workflow.features, "During feature " + getFeatureType().name()+" deactivation occured exception", e);
        }
    }

    /**
     * Is the feature enabled?
     */
    public final boolean isEnabled(){
        return (mFeatureState==FeatureState.enabled || mFeatureState==FeatureState.active);
    }

    final boolean isDisabled() {
        return mFeatureState==FeatureState.disabled;
    }

    final boolean isActive(){
        // Runs the capability checks live with no listener, so a BLE feature left active after its
        // adapter turned off reports inactive.
        return checkCapabilities(null) && mFeatureState== FeatureState.active;
    }

    final void initializeState(){
        readStateFromPreferences();
    }

    private void readStateFromPreferences(){
        if (SharedPreferencesUtils.getBoolean(mFeatureType.getSharedPreferenceName())) {
            mFeatureState = FeatureState.enabled;
        } else {
            mFeatureState = FeatureState.disabled;
        }
    }

    public void activate(IFeatureCompletionListener listener) throws IidFeatureException{
        //do nothing if already enabled, otherwise enable
        if(mFeatureState == FeatureState.disabled){
            enable();
        }
    }

    public boolean deactivate() throws IidFeatureException{
        readStateFromPreferences();
        // Having just been reloaded, the state is enabled or disabled, never active, so this
        // returns true.
        return mFeatureState!= FeatureState.active;
    }

    public FeatureType getFeatureType() {
        return mFeatureType;
    }

    protected IFeatureManager getFeatureManager(){return mFeatureManager;}
    /**
     * Check if all underlying capabilities of the feature are granted,
     * notifying the listener (if any) about a missing one.
     **/
    protected abstract boolean checkCapabilities(IFeatureCompletionListener listener);
    /**
     * Return the state of each capability related to this feature
     */
    public abstract Map<Capability, CapabilityState> getCapabilityStates();

}
