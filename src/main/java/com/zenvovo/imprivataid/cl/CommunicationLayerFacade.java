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

/**
 * Static entry points for network calls. Each call delegates to the manager and returns at once,
 * and results arrive only through the listener or callback passed in.
 */
public final class CommunicationLayerFacade {

    private CommunicationLayerFacade() {
    }


    /**
     * version goes into the manager's first parameter, named uuid, and deviceId is a log file
     * name.
     */
    public static void uploadLog(String version, LogFileManager.LogFileName deviceId, IUploadingLogCallback callback) {
        CommunicationLayerManager.getInstance().uploadLog(version, deviceId, callback);
    }

    public static void ctsHealthCheck(ICompletionResultListener<HealthCheckAsyncTask.Status> callback) {
        CommunicationLayerManager.getInstance().ctsHealthCheck(callback);
    }

    public static void authenticate(ApproveDenyRequestData data) {
        CommunicationLayerManager.getInstance().authenticate(data);
    }

    public static void cancelPush(String pushId) {
        CommunicationLayerManager.getInstance().cancelPush(pushId);
    }

    public static void getDevices() {
        CommunicationLayerManager.getInstance().getDevices();
    }

    public static void validateImsyToken(String uniqueID, ValidateIMSYTokenAsyncTask.OnIMSYTokenSentListener listener) {
        CommunicationLayerManager.getInstance().validateImsyToken(uniqueID, listener);
    }

    /**
     * The manager takes these in a different order: pushToken, then listener, then
     * deviceTokensInfo.
     */
    public static void updateToken(UUID pushToken, String deviceTokensInfo, ICompletionListener listener) {
        CommunicationLayerManager.getInstance().updateToken(pushToken, listener, deviceTokensInfo);
    }

    public static void provisionToken(UUID linkHandle, TokenProvisionAsyncTask.OnProvisionFinishListener listener) {
        CommunicationLayerManager.getInstance().provisionToken(linkHandle, listener);
    }

    /**
     * The manager expects deviceInfo first and uniqueId last, so the order is swapped here.
     */
    public static void rotatePublicKey(String uniqueId, String deviceInfo, ICompletionListener listener) {
        CommunicationLayerManager.getInstance().rotatePublicKey(deviceInfo, listener, uniqueId);
    }

    public static void queryPendingPush(String pushAuthId, ICompletionResultListener<NotificationData> listener) {
        CommunicationLayerManager.getInstance().queryPendingPush(pushAuthId, listener);
    }

    public static void dataPushResponse(IDataPushRequestData pushData) {
        CommunicationLayerManager.getInstance().dataPushResponse(pushData);
    }
}
