/*
 * Push-notification feature. Activation switches on cloud messaging for this feature type, and
 * deactivation switches it off once no active feature reports notifications enabled. Readiness
 * needs system notifications to be allowed and the internet not known to be down. The capability
 * map reports both, with internet shown as unknown until connectivity has been determined.
 */
package com.zenvovo.imprivataid.bl.features;

import com.zenvovo.imprivataid.bl.ConnectivityManager;
import com.zenvovo.imprivataid.bl.notifications.IidCloudMessagesManager;
import com.zenvovo.imprivataid.bl.notifications.IidNotificationManager;
import com.zenvovo.imprivataid.common.Capability;
import com.zenvovo.logger.Log;
import com.zenvovo.logger.Workflow;

import java.util.LinkedHashMap;
import java.util.Map;

public class NotificationsFeature extends BaseFeature {

    NotificationsFeature(IFeatureManager featureManager) {
        super(FeatureType.notifications, featureManager);
    }

    @Override
    public void activate(IFeatureCompletionListener listener) throws IidFeatureException{
        // Enables and persists the feature if it was disabled, before cloud messaging is started.
        super.activate(listener);
        Log.i(Workflow.features, "Switching notifications feature to active.");

        IidCloudMessagesManager.getInstance().activate(getFeatureType());

        // Set only after cloud activation returns, so a throw there leaves the state as the base
        // call left it.
        mFeatureState = FeatureState.active;
        if(listener != null){
            listener.onSuccess(getFeatureType());
        }
    }
    @Override
    public boolean deactivate() throws IidFeatureException {
        // Called first so that this feature is no longer active when haveActiveCapabilities runs.
        boolean isSuccess = super.deactivate();
        //if no active feature requires notifications anymore, stop them
        for (Map.Entry<Capability, CapabilityState> capabilityStatusEntry : getCapabilityStates().entrySet()) {
            // Among the registered features only this one reports the notifications capability, so
            // once it is no longer active the check passes and cloud messaging is switched off on
            // each call.
            if(capabilityStatusEntry.getKey() == Capability.notifications && !getFeatureManager().haveActiveCapabilities(capabilityStatusEntry.getKey())){
                IidCloudMessagesManager.getInstance().deactivate(getFeatureType());
            }
        }
        return isSuccess;
    }

    @Override
    protected boolean checkCapabilities(IFeatureCompletionListener listener) {
        // The checks stop at the first missing capability, so the listener is told about
        // notifications or internet, never both.
        if (!IidNotificationManager.getInstance().areNotificationsEnabled()) {
            Log.i(Workflow.features, "Notifications disabled. Notifying to proceed.");
            if(listener != null){
                listener.onCapabilityRequired(getFeatureType(), Capability.notifications);
            }
            return false;
        }
        ConnectivityManager.Status connectivityStatus = ConnectivityManager.getInstance().getConnectionStatus();
        // if we already know that the internet isn't available.
        // if we don't know then assume it is (already enabled), we will find out later after we try to operate.
        if (connectivityStatus.isValid() && !connectivityStatus.isConnectionAvailable()){
            Log.i(Workflow.features, "Internet is disabled (but required for push notifications). Notifying to proceed.");
            if(listener != null){
                listener.onCapabilityRequired(getFeatureType(), Capability.internet);
            }
            return false;
        }
        Log.i(Workflow.features, "Notifications enabled for " + this.getClass().getSimpleName());
        return true;
    }

    @Override
    public Map<Capability, CapabilityState> getCapabilityStates() {
        CapabilityState notificationCapabilityState = CapabilityState.fromBool(
                IidNotificationManager.getInstance().areNotificationsEnabled());
        ConnectivityManager.Status status=ConnectivityManager.getInstance().getConnectionStatus();

        // For example, an undetermined status yields unknown, while a determined status with a
        // connection yields enabled and without one yields disabled.
        CapabilityState internetCapabilityState = (!status.isValid())
                ? CapabilityState.unknown
                : CapabilityState.fromBool(status.isConnectionAvailable());
        Map<Capability, CapabilityState> result = new LinkedHashMap<>();
        result.put(Capability.notifications,notificationCapabilityState);
        result.put(Capability.internet,internetCapabilityState);
        return result;
    }

}
