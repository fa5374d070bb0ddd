/*
 * Gives the rest of the app static entry points for network operations. Each method fetches the
 * CommunicationLayerManager singleton and forwards its arguments. This matters because the
 * manager's methods are package-private and so reachable only from this package. No state is kept
 * here, and results reach callers only through the listeners or callbacks they pass. authenticate,
 * cancelPush, getDevices and dataPushResponse take no listener, so their callers get nothing back
 * through this class.
 */
package com.zenvovo.imprivataid.cl;

import com.zenvovo.common.notificationData.NotificationData;
import com.zenvovo.imprivataid.cl.asynctasks.HealthCheckAsyncTask;
import com.zenvovo.imprivataid.cl.asynctasks.TokenProvisionAsyncTask;
import com.zenvovo.imprivataid.cl.asynctasks.ValidateIMSYTokenAsyncTask;
import com.zenvovo.imprivataid.cl.requestdata.ApproveDenyRequestData;
import com.zenvovo.imprivataid.cl.requestdata.IDataPushRequestData;
import com.zenvovo.imprivataid.common.ICompletionListener;
import com.zenvovo.imprivataid.common.ICompletionResultListener;
import com.zenvovo.imprivataid.common.IUploadingLogCallback;
import com.zenvovo.logger.LogFileManager;

import java.util.UUID;

public final class CommunicationLayerFacade {

    /**
     * Private and empty, so the class is used only through its static methods.
     */
    private CommunicationLayerFacade() {
    }


    public static void uploadLog(String tokenId, LogFileManager.LogFileName logFileName, IUploadingLogCallback callback) {
        CommunicationLayerManager.getInstance().uploadLog(tokenId, logFileName, callback);
    }

    /**
     * The callback receives a HealthCheckAsyncTask.Status describing the CTS check.
     */
    public static void ctsHealthCheck(ICompletionResultListener<HealthCheckAsyncTask.Status> callback) {
        CommunicationLayerManager.getInstance().ctsHealthCheck(callback);
    }

    public static void authenticate(ApproveDenyRequestData data) {
        CommunicationLayerManager.getInstance().authenticate(data);
    }

    public static void cancelPush(String tokenId) {
        CommunicationLayerManager.getInstance().cancelPush(tokenId);
    }

    public static void getDevices() {
        CommunicationLayerManager.getInstance().getDevices();
    }

    public static void validateImsyToken(String tokenId, ValidateIMSYTokenAsyncTask.OnIMSYTokenSentListener listener) {
        CommunicationLayerManager.getInstance().validateImsyToken(tokenId, listener);
    }

    /**
     * The manager takes these in a different order: authServiceUuid, then listener, then
     * tokenId.
     */
    public static void updateToken(UUID authServiceUuid, String tokenId, ICompletionListener listener) {
        CommunicationLayerManager.getInstance().updateToken(authServiceUuid, listener, tokenId);
    }

    public static void provisionToken(UUID authServiceUuid, TokenProvisionAsyncTask.OnProvisionFinishListener listener) {
        CommunicationLayerManager.getInstance().provisionToken(authServiceUuid, listener);
    }

    /**
     * The manager expects encodedPublicKey first and tokenId last, so the order is swapped here.
     */
    public static void rotatePublicKey(String tokenId, String encodedPublicKey, ICompletionListener listener) {
        CommunicationLayerManager.getInstance().rotatePublicKey(encodedPublicKey, listener, tokenId);
    }

    /**
     * The listener receives the pending push as a NotificationData.
     */
    public static void queryPendingPush(String tokenId, ICompletionResultListener<NotificationData> listener) {
        CommunicationLayerManager.getInstance().queryPendingPush(tokenId, listener);
    }

    public static void dataPushResponse(IDataPushRequestData pushData) {
        CommunicationLayerManager.getInstance().dataPushResponse(pushData);
    }
}
