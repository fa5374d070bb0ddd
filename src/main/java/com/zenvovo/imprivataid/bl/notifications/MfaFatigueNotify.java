/*
 * Builds both a system notification and an in-app dialog for an approve/deny push by filling in
 * the setup hooks of the Notify base class. Notification setup stores the push data in RAM storage
 * to get an id. That id goes into a SplashActivity intent, shared by the notification tap and the
 * positive button, and into a deny intent for NotificationActionService. Dialog setup splits the
 * message into a centered title and message, then adds a numeric field whose value must lie in 10
 * to 99. A valid number goes to the reply callback; an invalid entry or the negative button goes
 * to the cancel callback.
 */
package com.zenvovo.imprivataid.bl.notifications;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Layout;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AlignmentSpan;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.app.NotificationCompat;
import androidx.core.app.RemoteInput;

import com.zenvovo.common.notificationData.NotificationData;
import com.zenvovo.common.ramStorage.IRamStorage;
import com.zenvovo.imprivataid.R;
import com.zenvovo.imprivataid.TheApp;
import com.zenvovo.imprivataid.bl.NotificationActionService;
import com.zenvovo.imprivataid.bl.notifications.notificationData.ApproveDenyNotificationData;
import com.zenvovo.imprivataid.common.ICompletionResultListener;
import com.zenvovo.imprivataid.common.configuration.ConfigZenvovo;
import com.zenvovo.imprivataid.ui.activities.SplashActivity;
import com.zenvovo.logger.Log;
import com.zenvovo.logger.Workflow;

/**
 * Notification for an approve/deny push treated as MFA Fatigue.
 * <p>
 * Instead of a one-tap approval, the dialog asks the user to type a two-digit number,
 * which is handed to the reply callback.
 */
public class MfaFatigueNotify extends Notify {

    /**
     * Push data kept so that each notification setup can store it and get an id for the button
     * intents.
     */
    private NotificationData mAppNotification;
    private String mMessage;
    /**
     * Stays null until replyCallback is called; a null callback makes a valid reply a no-op.
     */
    private ICompletionResultListener<Integer> mReplyCompletion = null;
    /**
     * Stays null until cancelCallback is called; a null callback makes a cancel a no-op.
     */
    private Runnable mCancelCompletion = null;
    private IRamStorage mNotificationsStorage;

    /**
     * Only null or empty text falls back to the default string; whitespace-only text is kept as
     * the message.
     */
    MfaFatigueNotify(ApproveDenyNotificationData appNotification, IRamStorage notificationsStorage, TheApp theApp) {
        super(theApp);

        mAppNotification = appNotification;
        mNotificationsStorage = notificationsStorage;

        // The message might be missing, so fall back to the default one
        String message = appNotification.getText();
        if (message != null && message.isEmpty() == false) {
            mMessage = message;
        } else {
            Context context = mAppInstance.getApplicationContext();
            mMessage = context.getString(R.string.mfa_approve_message);
        }

        // We do not allow the dismissal of this notification
        cancelable(false).hasVibration(true).isAlert(true);
    }

    public MfaFatigueNotify(ApproveDenyNotificationData appNotification, IRamStorage notificationsStorage) {
        this(appNotification, notificationsStorage, TheApp.getInstance());
    }

    /**
     * Returns this for chaining; a second call replaces the earlier callback.
     */
    public MfaFatigueNotify replyCallback(ICompletionResultListener<Integer> completion) {
        mReplyCompletion = completion;
        return this;
    }

    /**
     * Returns this for chaining; a second call replaces the earlier callback.
     */
    public MfaFatigueNotify cancelCallback(Runnable completion) {
        mCancelCompletion = completion;
        return this;
    }

    @Override
    protected void willSetupNotifications() {
        super.willSetupNotifications();
        Log.i(Workflow.push, "Sent to user MFA Fatigue notification");

        // Each call stores the data again, and the returned id ties both button intents to this
        // stored entry.
        int notificationId = mNotificationsStorage.push(mAppNotification);
        title(mAppInstance.getString(R.string.app_name)).msg(mMessage);
        Intent mainNotificationButtonIntent =
                new Intent(mAppInstance.getApplicationContext(), SplashActivity.class);
        mainNotificationButtonIntent.setAction("com.zenvovo.imprivataid.datapush.showmfa");
        mainNotificationButtonIntent.putExtra("NOTIFICATION_ID", notificationId);
        // SINGLE_TOP reuses a SplashActivity already at the top of the task instead of starting a
        // second one.
        mainNotificationButtonIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);

        Intent denyButtonIntent =
                new Intent(mAppInstance.getApplicationContext(), NotificationActionService.class);
        denyButtonIntent.setAction("com.zenvovo.imprivataid.deny_notification");
        denyButtonIntent.putExtra("NOTIFICATION_ID", notificationId);
        willSetupNotifications(mainNotificationButtonIntent, denyButtonIntent);
    }

    /**
     * Wraps the two prepared intents in PendingIntents and wires them to the main action, positive
     * and negative buttons.
     */
    void willSetupNotifications(Intent mainNotificationButtonIntent, Intent denyButtonIntent) {
        // Intents that differ only in extras resolve to one PendingIntent for this request code,
        // and FLAG_UPDATE_CURRENT overwrites its extras with the newest notification id.
        // FLAG_IMMUTABLE keeps the sender from changing them.
        PendingIntent mainNotificationButtonPendingIntent = PendingIntent.getActivity(mAppInstance.getApplicationContext(), ConfigZenvovo.PENDING_CODE, mainNotificationButtonIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        hasMainAction(true).mainActionIntent(mainNotificationButtonPendingIntent);
        // The positive button reuses the tap intent, so "yes" opens SplashActivity rather than
        // approving in the background.
        hasPositiveButton(true).positiveIntent(mainNotificationButtonPendingIntent);

        PendingIntent denyButtonPendingIntent = PendingIntent.getService(mAppInstance.getApplicationContext(), ConfigZenvovo.PENDING_CODE, denyButtonIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        hasNegativeButton(true).negativeIntent(denyButtonPendingIntent);
    }

    private void experimental_addDirectReply() {

        Intent replyButtonIntent =
                new Intent(mAppInstance.getApplicationContext(), NotificationActionService.class);
        replyButtonIntent.setAction("com.zenvovo.imprivataid.datapush.replymfa");
        // FLAG MUTABLE, so the system can write the RemoteInput's results into the Intent extras
        PendingIntent replyButtonPendingIntent = PendingIntent.getService(mAppInstance.getApplicationContext(), ConfigZenvovo.PENDING_CODE, replyButtonIntent,
                PendingIntent.FLAG_MUTABLE);

        RemoteInput remoteInput = new RemoteInput.Builder("KEY_REPLY")
                .setLabel("Type your number").build();
        String string = mAppInstance.getString(R.string.mfa_auth_yes);

        NotificationCompat.Action positiveAction = new NotificationCompat.Action.Builder(
                R.mipmap.check, string, replyButtonPendingIntent)
                .addRemoteInput(remoteInput)
                .setAllowGeneratedReplies(false)
                .build();

        cancelable(false).hasPositiveButton(true).positiveAction(positiveAction);
    }

    @Override
    protected void willSetupDialog() {
        super.willSetupDialog();
        Log.i(Workflow.push, "Show to user MFA Fatigue dialog");

        // The first line of the message becomes the title and the optional second line
        // the message; any further lines are not shown.

        String[] splitMessage = mMessage.split("\n");

        SpannableString firstInfoLine = new SpannableString(splitMessage[0]);
        firstInfoLine.setSpan(
                new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER), 0, firstInfoLine.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        // Stays null for a one-line message and is passed to msg as null.
        SpannableString secondInfoLine = null;
        if (splitMessage.length > 1) {
            secondInfoLine = new SpannableString(splitMessage[1]);
            secondInfoLine.setSpan(
                    new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER), 0, secondInfoLine.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        willSetupDialog(firstInfoLine, secondInfoLine);
    }

    /**
     * Sets the prepared lines as title and message and labels both buttons with the yes/no
     * strings.
     */
    void willSetupDialog(SpannableString firstInfoLine, SpannableString secondInfoLine) {
        title(firstInfoLine).msg(secondInfoLine);

        hasPositiveButton(true).txtPositive(mAppInstance.getApplicationContext().getString(R.string.mfa_auth_yes));
        hasNegativeButton(true).txtNegative(mAppInstance.getApplicationContext().getString(R.string.mfa_auth_no));
    }

    /**
     * The dialog context is passed in so that the field takes its styling from the dialog theme.
     */
    EditText createEditTextField(Context themeOwner) {

        // This internal edit view exists so that we can attach a delayed focus gain
        // to the EditText of our dialog once it becomes visible.

        class MyEdit extends AppCompatEditText {
            MyEdit(Context context) {
                super(context);
            }

            /**
             * Runs on every change to VISIBLE, so layout and focus are reapplied each time the
             * field reappears.
             */
            Runnable onAppearCallback;

            @Override
            protected void onVisibilityChanged(View changedView, int visibility) {
                super.onVisibilityChanged(changedView, visibility);

                if (visibility == View.VISIBLE && onAppearCallback != null) {
                    onAppearCallback.run();
                }
            }
        }

        MyEdit editText = new MyEdit(themeOwner);
        editText.onAppearCallback = () -> {

            // Width of 200 pixels, full parent height, centered inside the dialog's frame.
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(200, FrameLayout.LayoutParams.MATCH_PARENT);
            layoutParams.gravity = Gravity.CENTER;
            editText.setLayoutParams(layoutParams);

            // Focus and the soft keyboard are requested 500 ms later on the main looper handler,
            // not during the visibility callback itself.
            mAppInstance.getMainLooperHandler().postDelayed(() -> {
                editText.requestFocus();
                InputMethodManager imm = (InputMethodManager) mAppInstance.getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
            }, 500);
        };

        return editText;
    }

    @Override
    protected void didSetupDialog(AlertDialog dialog) {
        super.didSetupDialog(dialog);

        // Build a text field for the user to fill, we want there to be a focus on it
        // and an ability for the soft input to pop up on it.
        EditText editText = createEditTextField(dialog.getContext());

        editText.setHint("Code");
        // Number input class gives a digits keyboard, and the length filter below caps the entry
        // at two characters, so at most "99".
        editText.setInputType(InputType.TYPE_CLASS_NUMBER);
        editText.setGravity(Gravity.CENTER_HORIZONTAL);
        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(2)});

        // Shared by the positive button and the keyboard Done action so that both validate the
        // same way. For example, "42" replies 42; "07" parses to 7 and "5" to 5, both below 10, so
        // they cancel; an empty field throws and also cancels.
        Runnable valueSubmitter = () -> {
            Log.i(Workflow.push, "User replied with number");
            Integer authNumber = null;
            if (editText.getText() != null) {
                try {
                    // An empty field or any non-digit text throws NumberFormatException, which the
                    // catch below turns into null.
                    authNumber = Integer.parseUnsignedInt(editText.getText().toString());
                    // We expect a number from 10 to 99
                    if (authNumber < 10 || authNumber > 99) {
                        // Reuses the catch path so that out-of-range values are handled exactly
                        // like unparsable ones.
                        throw new NumberFormatException("User number not in range");
                    }
                } catch (NumberFormatException e) {
                    Log.w(Workflow.push, "User entered invalid number");
                    authNumber = null;
                }
            }

            if (authNumber != null) {
                dialogReplyWithNumbers(authNumber);
            } else {
                dialogCancel();
            }
        };

        // Only Done is consumed; other editor actions return false and keep their default
        // handling.
        editText.setOnEditorActionListener((textView, actionId, keyEvent) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                // The dialog is closed before the value is read and handed on; the field still
                // holds its text after cancel.
                dialog.cancel();

                valueSubmitter.run();
                return true;
            }

            return false;
        });

        dialog.setView(editText);

        // The negative button never reads the field; it only logs and runs the cancel path.
        positiveListener(valueSubmitter).negativeListener(() -> {
            Log.i(Workflow.push, "User cancelled MFA authentication");
            dialogCancel();
        });
    }

    void dialogReplyWithNumbers(int numbers) {
        // Hands the number entered by the user to the reply callback, if any
        if (mReplyCompletion != null) {
            mReplyCompletion.onComplete(numbers);
        }
    }

    /**
     * Shared by the negative button and an invalid entry; does nothing when no cancel callback is
     * set.
     */
    void dialogCancel() {
        if (mCancelCompletion != null) {
            mCancelCompletion.run();
        }
    }


}
