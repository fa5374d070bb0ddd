/*
 * Static entry points from the UI into the business layer. Each one delegates to a singleton:
 * FeaturesManager for feature and capability state, ConnectivityManager for network status,
 * BusinessLayerManager for the event listener and IidNotificationManager for push notifications.
 * The facade keeps no state of its own. checkPendingPush is the only method with logic: it gates a
 * cloud query on a stored IMPR token, the connection status and any query already running, then
 * hands the result to IidCloudMessagesManager.
 */
package com.zenvovo.imprivataid.bl;

import com.zenvovo.appstorage.dao.TokensDAO;
import com.zenvovo.appstorage.models.IMPRToken;
import com.zenvovo.imprivataid.bl.ConnectivityManager.Status;
import com.zenvovo.imprivataid.bl.features.CapabilityState;
import com.zenvovo.imprivataid.bl.features.FeatureType;
import com.zenvovo.imprivataid.bl.features.FeaturesManager;
import com.zenvovo.imprivataid.bl.features.IFeatureCompletionListener;
import com.zenvovo.imprivataid.bl.notifications.IidCloudMessagesManager;
import com.zenvovo.imprivataid.bl.notifications.IidNotificationManager;
import com.zenvovo.imprivataid.cl.CommunicationLayerFacade;
import com.zenvovo.imprivataid.cl.asynctasks.QueryPendingPushAsyncTask;
import com.zenvovo.imprivataid.common.Capability;
import com.zenvovo.imprivataid.common.ICompletionResultListener;
import com.zenvovo.logger.Log;
import com.zenvovo.logger.Workflow;

import java.util.List;
import java.util.Map;

/**
 * Public facade for high level business layer calls
 */
public final class BusinessLayerFacade {
    /**
     * Private so that this class, which has only static methods, cannot be instantiated.
     */
    private BusinessLayerFacade() {
    }

    /**
     * Only the notifications feature is activated here, and only if it is already enabled.
     */
    public static void onAppUiAppeared() {
        FeaturesManager.getInstance().activateFeatureIfEnabled(FeatureType.notifications);
    }

    public static Status getConnectionStatus() {
        return ConnectivityManager.getInstance().getConnectionStatus();
    }

    /**
     * The check runs synchronously, so the listener receives the new status before this call
     * returns.
     */
    public static void checkConnectionStatus(ICompletionResultListener<Status> listener) {
        ConnectivityManager.getInstance().checkInternetConnectionAsync(listener);
    }

    public static List<FeatureType> getEnabledFeatures() {
        return FeaturesManager.getInstance().getEnabledFeatures();
    }

    /**
     * Get list of stored features for 1 capability.
     * @param capability capability
     * @return list of features for the capability
     */
    public static List<FeatureType> getFeaturesForCapability(Capability capability) {
        return FeaturesManager.getInstance().getFeaturesForCapability(capability);
    }

    public static Map<Capability, CapabilityState> getCapabilityStates() {
        return FeaturesManager.getInstance().getCapabilityStates();
    }

    public static Map<Capability, CapabilityState> getCapabilityStatesForFeature(FeatureType featureType) {
        return FeaturesManager.getInstance().getCapabilityStatesForFeature(featureType);
    }

    /**
     * BusinessLayerManager keeps a single listener, so this replaces any earlier one; passing null
     * stops event delivery.
     */
    public static void setBLEventsListener(IBlEventsListener blEventsListener) {
        BusinessLayerManager.getInstance().setBlEventsListener(blEventsListener);
    }

    /**
     * Cancels push notification.
     */
    public static void cancelPushNotification() {
        IidNotificationManager.getInstance().cancelPushNotification();
    }

    /**
     * Activates the specified feature.
     * @param featureType feature to activate
     * @param completionListener feature activation completion listener
     */
    public static void activateFeature(FeatureType featureType, IFeatureCompletionListener completionListener) {
        FeaturesManager.getInstance().activateFeature(featureType, completionListener);
    }

    /**
     * Disables the specified feature.
     * @param featureType feature to disable
     */
    public static void disableFeature(FeatureType featureType) {
        FeaturesManager.getInstance().disableFeature(featureType);
    }

    public static boolean isFeatureEnabled(FeatureType featureType) {
        return FeaturesManager.getInstance().isFeatureEnabled(featureType);
    }

    public static boolean isFeatureActive(FeatureType featureType) {
        return FeaturesManager.getInstance().isFeatureActive(featureType);
    }

    /**
     * Actively check whether there is a pending push event for personal authentication in the cloud.
     * If there is any then the event will be processed just like it was a push notification.
     */
    public static void checkPendingPush() {
        Log.i(Workflow.push, "Checking pending push");

        // Without a stored IMPR token there is no credential id to query with, so nothing is sent.
        IMPRToken imprToken = TokensDAO.getImprToken();
        if (imprToken == null) {
            Log.i(Workflow.push, "IMPR token is null");
            return;
        }

        Status connectionStatus = getConnectionStatus();
        // An unknown status does not block the query. Only a known status without a connection
        // returns early, so a check made right after startup still goes to the cloud.
        if (connectionStatus.isValid() && !connectionStatus.isConnectionAvailable()) {
            Log.i(Workflow.push, "Not connected to internet");
            return;
        }

        // Returns early while a query task is still running, so repeated calls do not start
        // overlapping queries.
        if (QueryPendingPushAsyncTask.activeTasksCount() != 0) {
            Log.i(Workflow.push, "Querying already in progress");
            return;
        }

        String credentialId = imprToken.getCredentialId();
        // The stored token's credential id is the only argument sent with the query, and the
        // lambda passes whatever data comes back straight to IidCloudMessagesManager.process.
        CommunicationLayerFacade.queryPendingPush(credentialId, (data) -> IidCloudMessagesManager.getInstance().process(data));
    }

}
