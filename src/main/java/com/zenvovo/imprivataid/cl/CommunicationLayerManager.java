/*
 * Starts one network task per call. Each method builds a fresh task object from the asynctasks
 * package and calls execute on it, passing inputs either through the constructor or as the execute
 * argument. The manager holds no state besides its single instance, and it keeps no reference to
 * the tasks, so a call cannot be cancelled or awaited from here. Methods are package-private,
 * which leaves CommunicationLayerFacade as the way in from outside this package.
 */
package com.zenvovo.imprivataid.cl;

import com.zenvovo.common.notificationData.NotificationData;
import com.zenvovo.imprivataid.cl.asynctasks.ApproveDenyAsyncTask;
import com.zenvovo.imprivataid.cl.asynctasks.CancelPushAsyncTask;
import com.zenvovo.imprivataid.cl.asynctasks.DataPushResponseAsyncTask;
import com.zenvovo.imprivataid.cl.asynctasks.GetDevicesAsyncTask;
import com.zenvovo.imprivataid.cl.asynctasks.HealthCheckAsyncTask;
import com.zenvovo.imprivataid.cl.asynctasks.LogAsyncTask;
import com.zenvovo.imprivataid.cl.asynctasks.QueryPendingPushAsyncTask;
import com.zenvovo.imprivataid.cl.asynctasks.RotatePublicKeyAsynkTask;
import com.zenvovo.imprivataid.cl.asynctasks.TokenProvisionAsyncTask;
import com.zenvovo.imprivataid.cl.asynctasks.TokenUpdateAsyncTask;
import com.zenvovo.imprivataid.cl.asynctasks.ValidateIMSYTokenAsyncTask;
import com.zenvovo.imprivataid.cl.requestdata.ApproveDenyRequestData;
import com.zenvovo.imprivataid.cl.requestdata.IDataPushRequestData;
import com.zenvovo.imprivataid.common.ICompletionListener;
import com.zenvovo.imprivataid.common.ICompletionResultListener;
import com.zenvovo.imprivataid.common.IUploadingLogCallback;
import com.zenvovo.logger.LogFileManager;

import java.util.UUID;

public final class CommunicationLayerManager {
    /**
     * Holder class: the JVM creates sInstance only when getInstance first touches Singleton. Class
     * initialization makes that creation happen once, even across threads.
     */
    private static class Singleton {
        private static CommunicationLayerManager sInstance = new CommunicationLayerManager();
    }

    public static CommunicationLayerManager getInstance() {
        return Singleton.sInstance;
    }

    private CommunicationLayerManager() {
    }

    void uploadLog(String tokenId, LogFileManager.LogFileName logFileName, IUploadingLogCallback callback) {
        LogAsyncTask logAsyncTask = new LogAsyncTask(tokenId, logFileName, callback);
        // All inputs go through the constructor, so execute takes no arguments. The health check,
        // device and provisioning tasks follow the same pattern.
        logAsyncTask.execute();
    }

    void ctsHealthCheck(ICompletionResultListener<HealthCheckAsyncTask.Status> callback) {
        HealthCheckAsyncTask task = new HealthCheckAsyncTask(callback);
        task.execute();
    }

    void authenticate(ApproveDenyRequestData data) {
        ApproveDenyAsyncTask asyncTask = new ApproveDenyAsyncTask();
        // This task, like the cancel-push and data-push tasks, gets its input only through execute
        // and takes no listener, so the caller learns nothing of the outcome.
        asyncTask.execute(data);
    }

    void cancelPush(String tokenId) {
        CancelPushAsyncTask cancelPushAsyncTask = new CancelPushAsyncTask();
        cancelPushAsyncTask.execute(tokenId);
    }

    void getDevices() {
        GetDevicesAsyncTask task = new GetDevicesAsyncTask();
        task.execute();
    }

    void validateImsyToken(String tokenId, ValidateIMSYTokenAsyncTask.OnIMSYTokenSentListener listener) {
        ValidateIMSYTokenAsyncTask task = new ValidateIMSYTokenAsyncTask(listener);
        // The listener is bound at construction, and the token id is passed per execution.
        task.execute(tokenId);
    }

    /**
     * authServiceUuid is bound in the constructor, while tokenId is the execute argument.
     */
    void updateToken(UUID authServiceUuid, ICompletionListener listener, String tokenId) {
        TokenUpdateAsyncTask task = new TokenUpdateAsyncTask(authServiceUuid, listener);
        task.execute(tokenId);
    }

    void provisionToken(UUID authServiceUuid, TokenProvisionAsyncTask.OnProvisionFinishListener listener) {
        TokenProvisionAsyncTask task = new TokenProvisionAsyncTask(authServiceUuid, listener);
        task.execute();
    }

    /**
     * encodedPublicKey is bound in the constructor, while tokenId is the execute argument.
     */
    void rotatePublicKey(String encodedPublicKey, ICompletionListener listener, String tokenId) {
        RotatePublicKeyAsynkTask task = new RotatePublicKeyAsynkTask(encodedPublicKey, listener);
        task.execute(tokenId);
    }

    void queryPendingPush(String tokenId, ICompletionResultListener<NotificationData> listener) {
        // The listener is fixed in the constructor, and the token id goes to execute. The pending
        // push found reaches the caller only through that listener as a NotificationData.
        QueryPendingPushAsyncTask task = new QueryPendingPushAsyncTask(listener);
        task.execute(tokenId);
    }

    void dataPushResponse(IDataPushRequestData pushData) {
        DataPushResponseAsyncTask asyncTask = new DataPushResponseAsyncTask();
        asyncTask.execute(pushData);
    }
}
