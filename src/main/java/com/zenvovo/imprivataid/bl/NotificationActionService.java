/*
 * Handles each notification-button intent on IntentService's worker thread. onHandleIntent first
 * dismisses the push notification. It then takes the push data stored in RamStorage under the
 * intent's NOTIFICATION_ID and picks a request by the intent's action: approve or deny, an MFA
 * reply typed into the notification, or cancelling a data push. The request goes to
 * CommunicationLayerFacade.
 */
package com.zenvovo.imprivataid.bl;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.app.RemoteInput;

import com.zenvovo.common.notificationData.NotificationData;
import com.zenvovo.common.ramStorage.RamStorage;
import com.zenvovo.imprivataid.bl.notifications.notificationData.ApproveDenyNotificationData;
import com.zenvovo.imprivataid.cl.CommunicationLayerFacade;
import com.zenvovo.imprivataid.cl.requestdata.ApproveDenyRequestData;
import com.zenvovo.imprivataid.cl.requestdata.CancelDataPushRequestData;
import com.zenvovo.imprivataid.cl.requestdata.MfaApproveDenyRequestData;
import com.zenvovo.imprivataid.common.configuration.ConfigZenvovo;
import com.zenvovo.logger.Log;
import com.zenvovo.logger.Workflow;

/**
 * Answers a push from its notification's buttons: cancels the notification and sends the user's
 * answer for the push data kept in RamStorage under the intent's NOTIFICATION_ID.
 */
public class NotificationActionService extends IntentService {

    public NotificationActionService() {
        // An empty name is passed to IntentService for the worker thread.
        this("");
    }

    public NotificationActionService(String name) {
        super(name);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The notification is dismissed before the data is looked up, so it goes away even when no
        // data is found.
        BusinessLayerFacade.cancelPushNotification();

        String action = intent.getAction();
        // pop removes the entry, so a second intent for the same id finds null and stops here; an
        // intent without the extra looks up -1.
        NotificationData data = (NotificationData) RamStorage.getInstance().pop(intent.getIntExtra("NOTIFICATION_ID", -1));
        if (data == null) {
            Log.e(Workflow.push, "No data for notification action: " + action);
            return;
        }
        boolean numberMatching = "AUTH_NUMBER_MATCHING".equals(data.getCategory());
        Log.i(Workflow.push, "Notification action " + action + " for push " + data.getID());

        // Approve and deny build the same request, and only the accepted flag differs.
        if (ConfigZenvovo.APPROVE_ACTION.equals(action) || ConfigZenvovo.DENY_ACTION.equals(action)) {
            boolean accepted = ConfigZenvovo.APPROVE_ACTION.equals(action);
            // A number-matching answer without the number the user picks is sent as a decline.
            CommunicationLayerFacade.authenticate(numberMatching
                    ? new MfaApproveDenyRequestData(data.getID(), data.getHotp(), accepted)
                    : new ApproveDenyRequestData(data.getID(), data.getHotp(), accepted));
        } else if (ConfigZenvovo.MFA_REPLY_ACTION.equals(action) && data instanceof ApproveDenyNotificationData) {
            // The reply Bundle is null when the intent carries no remote input, and the code is
            // then set to null.
            Bundle reply = RemoteInput.getResultsFromIntent(intent);
            MfaApproveDenyRequestData requestData = new MfaApproveDenyRequestData(data.getID(), data.getHotp(), true);
            try {
                // For example, " 42 " trims to 42. Text that is not a number throws and leaves
                // mMfaCode as the constructor set it, and a missing KEY_REPLY becomes "null",
                // which also throws.
                requestData.mMfaCode = reply == null ? null : Integer.valueOf(String.valueOf(reply.getCharSequence("KEY_REPLY")).trim());
            } catch (NumberFormatException e) {
                Log.w(Workflow.push, "The reply is not a number");
            }
            // The request is sent even when the reply did not parse, always with accepted true.
            CommunicationLayerFacade.authenticate(requestData);
        } else if (ConfigZenvovo.DATA_PUSH_CANCEL_ACTION.equals(action)) {
            CommunicationLayerFacade.dataPushResponse(new CancelDataPushRequestData(data.getID(), data.getHotp()));
        } else {
            Log.w(Workflow.push, "Unknown notification action: " + action);
        }
    }
}
