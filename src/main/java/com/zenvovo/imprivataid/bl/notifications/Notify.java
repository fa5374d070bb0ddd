/*
 * Shows a message to the user in one of three forms, chosen when show() is called: an alert dialog
 * on the foreground activity (standard or inflated from a custom layout), a toast, or a system
 * notification on the push channel. Callers start with create(), chain setters that each store one
 * field, and then call show(). show() reads the app's foreground state at that moment. A single
 * static dialog reference is shared by all instances, so each new dialog first dismisses the one
 * before it. Subclasses can adjust the dialog or notification builder through the will/did hooks.
 */
package com.zenvovo.imprivataid.bl.notifications;

import android.annotation.SuppressLint;
import android.app.ActivityOptions;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Vibrator;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.zenvovo.imprivataid.BuildConfig;
import com.zenvovo.imprivataid.R;
import com.zenvovo.imprivataid.TheApp;
import com.zenvovo.imprivataid.common.cts.RemoveNotificationsService;
import com.zenvovo.imprivataid.ui.activities.BaseActivity;
import com.zenvovo.imprivataid.ui.customviews.AutoResizeTextView;
import com.zenvovo.imprivataid.utils.DimensUtils;
import com.zenvovo.logger.Log;
import com.zenvovo.logger.Workflow;

/**
 * Helper class to create notifications in a fluent manner.
 * <p>
 * Adds a faster way to create the popups to notify users across activities.
 * <p>
 * This class is actively configured, so make sure you call the neccessary configuration methods before calling show.
 *
 */
public class Notify {
    /**
     * Source of foreground state, the main-thread handler, the current activity, system services
     * and the application context used throughout.
     */
    protected TheApp mAppInstance;

    /**
     * Static, so it is shared by every instance: it holds the most recently shown dialog, which is
     * dismissed before a new one replaces it and which dismissDialog() closes from anywhere.
     */
    static AlertDialog mAlertDialog;
    private static boolean isDialogInForeground() {
        return mAlertDialog != null && mAlertDialog.isShowing();
    }

    /**
     * Does nothing when no dialog has been created yet or the last one is already hidden.
     */
    public static void dismissDialog() {
        if (isDialogInForeground())
            mAlertDialog.dismiss();
    }

    /**
     * In every presentation path a Spanned title or message set through the Spanned overloads
     * takes precedence over the plain String.
     */
    private String mTitle;
    private Spanned mTitleSpanned;
    /**
     * Toasts show only this plain message; a Spanned message and any title are ignored in toast
     * mode.
     */
    String mMessage;
    private Spanned mMessageSpanned;

    // Dialog & notification config
    private boolean mIsCancelable;
    /**
     * Used by dialogs and toasts; system notifications set their own vibration pattern instead,
     * and only below Android O.
     */
    private boolean mHasVibration;
    /**
     * Only the toast path plays this sound; notifications always use the default notification
     * sound.
     */
    private boolean mHasRingtone;

    // Buttons
    private boolean mHasPositiveButton;
    /**
     * A null label falls back to the "yes" or "no" string resource through getText.
     */
    private String mTxtPositive;
    /**
     * In dialogs the intent is sent only when no positive listener is set; in notifications it
     * becomes the action's intent.
     */
    private PendingIntent mPositiveIntent;
    /**
     * When set, replaces the whole built notification action, including its label and intent;
     * dialogs ignore it.
     */
    private NotificationCompat.Action mPositiveAction;
    /**
     * Runs on a dialog tap and takes precedence over mPositiveIntent; notifications do not use it.
     */
    private Runnable mPositiveListener;
    private boolean mHasNegativeButton;
    private String mTxtNegative;
    private PendingIntent mNegativeIntent;
    private NotificationCompat.Action mNegativeAction;
    private Runnable mNegativeListener;
    private boolean mHasNeutralButton;
    /**
     * Applied only to the standard dialog; the custom layout's neutral button keeps its layout
     * text.
     */
    private String mTxtNeutral;

    /**
     * The content intent is attached only when this flag is true and mMainActionIntent is
     * non-null.
     */
    private boolean mHasMainAction;
    private PendingIntent mMainActionIntent;

    // Toast
    private boolean mIsShortLength;
    /**
     * When true, the notification gets a system timeout and the removal service is also started
     * with the same expiration time.
     */
    private boolean mIsAutoremove;
    /**
     * Milliseconds, as passed to setTimeoutAfter and to the removal service; starts at
     * DEFAULT_NOTIFICATION_EXPIRATION_TIME.
     */
    private int mNotificationExpirationTime;

    // --------------------
    //  Flow Control
    // --------------------

    private boolean mIsAlert;
    /**
     * The isAlert and isToast setters keep this flag and mIsAlert opposite to each other.
     */
    private boolean mIsToast;
    /**
     * Only consulted when the alert path runs; it selects the custom-layout dialog over the
     * standard AlertDialog.
     */
    private boolean mIsCustom;

    /**
     * If set, only posts notifications when the app is foregrounded. When the app is in the background,
     * this notification will be skipped - and NOT posted as an official android notification.
     */
    private boolean mOnlyForegrounded;

    /**
     * Binds to the application singleton; create() uses this constructor.
     */
    protected Notify() {
        this(TheApp.getInstance());
    }

    /**
     * Defaults to alert mode with the 30000 ms expiration; every other flag starts false and every
     * text, intent and listener starts null.
     */
    Notify(TheApp appInstance) {
        mAppInstance = appInstance;
        mNotificationExpirationTime = DEFAULT_NOTIFICATION_EXPIRATION_TIME;
        mIsAlert = true;
    }

    /**
     * Returns a fresh builder; nothing is shown until show() is called.
     */
    public static Notify create() {
        return new Notify();
    }

    /**
     * Called before the previous dialog is dismissed and the new one is built.
     */
    protected void willSetupDialog(){

    }

    /**
     * Called after title, message and buttons are set but before show(), so changes made here take
     * effect on display.
     */
    protected void didSetupDialog(AlertDialog dialog) {

    }

    /**
     * Called before the notification builder is created.
     */
    protected void willSetupNotifications(){
    }

    /**
     * Called after every builder setting except the final notify, so anything set here is included
     * in the posted notification.
     */
    protected void didSetupNotifications(NotificationCompat.Builder builder) {

    }

    /* - Config helper methods - */

    AlertDialog createNewDialog(BaseActivity activity){
        // Package-private factory for both dialog paths; overriding it changes the dialog instance
        // they configure.
        return new AlertDialog.Builder(activity).create();
    }

    /**
     * In the foreground, alerts are posted to the main looper so the dialog is built on the UI
     * thread, while toasts are shown on the calling thread. In the background, the mode flags are
     * ignored: for example isToast(true) with the app backgrounded and onlyForegrounded false
     * posts a system notification instead of a toast.
     */
    public void show(){
        if (mAppInstance.isInForegroundMode()) {
            if (mIsAlert) {
                mAppInstance.getMainLooperHandler().post(()-> {
                    // Read when the posted runnable runs, not when show() was called, so it is the
                    // activity in front at that moment.
                    BaseActivity baseActivity = mAppInstance.getForegroundActivity();
                    if (mIsCustom) {
                        presentCustomDialog(baseActivity);
                    } else {
                        presentDialog(baseActivity);
                    }
                });
            } else if (mIsToast) {
                presentToast(mMessage, mHasVibration, mHasRingtone, mIsShortLength);
            }
        } else {
            if (mOnlyForegrounded) {
                Log.i(Workflow.general,"Skipping Notify (notification) showing to a user  as app is in background and onlyForegrounded is set");
            } else {
                presentNotification();
            }
        }
    }

    @SuppressLint("InflateParams")
    private void presentCustomDialog(BaseActivity baseActivity){
        willSetupDialog();
        // Must run before the static field is overwritten, or the earlier dialog would stay on
        // screen with no reference left to close it.
        dismissDialog();
        mAlertDialog = createNewDialog(baseActivity);
        // Inflates with the foreground activity's inflater at this moment rather than through the
        // activity parameter.
        View viewCustom = mAppInstance.getForegroundActivity().getLayoutInflater().inflate(R.layout.alert_dialog_zenvovo, null);
        mAlertDialog.setView(viewCustom);
        TextView txtTitle = viewCustom.findViewById(R.id.alert_dialog_title);
        TextView txtMessage = viewCustom.findViewById(R.id.alert_dialog_msg);

        // Setup font size
        DimensUtils.getInstance().setFontSize(txtTitle, 0.032);
        DimensUtils.getInstance().setFontSize(txtMessage, 0.025);

        // Add custom title
        if (mTitleSpanned != null) {
            // toString() keeps only the Spanned's characters and drops its spans, so the result is
            // styled by any HTML tags in that text, not by the original spans.
            txtTitle.setText(Html.fromHtml(mTitleSpanned.toString()));
        } else if (mTitle != null) {
            txtTitle.setText(mTitle);
        } else {
            //Optional: set title to invisible to prevent header empty space from showing
            txtTitle.setVisibility(View.GONE);
        }

        // Add custom message
        if (mMessageSpanned != null) {
            txtMessage.setText(Html.fromHtml(mMessageSpanned.toString()));
        } else if (mMessage != null) {
            txtMessage.setText(mMessage);
        } else {
            //Optional: set message to invisible to prevent body empty space from showing
            txtMessage.setVisibility(View.GONE);
        }

        // Add other configurations
        mAlertDialog.setCancelable(mIsCancelable);
        // Buttons must be wired before didSetupDialog so the hook sees a fully configured dialog.
        setupButtonsForDialog(viewCustom);
        // Show custom dialog
        didSetupDialog(mAlertDialog);
        mAlertDialog.show();
        // The body holder's height proportion is applied only after show() has been called.
        RelativeLayout dialogBodyContainer = viewCustom.findViewById(R.id.alert_dialog_body_holder);
        DimensUtils.getInstance().setHeightProportion(dialogBodyContainer, 0.25);
        vibrate(mHasVibration);
    }

    /**
     * On Android 14 (UPSIDE_DOWN_CAKE) and later the intent is sent with options that allow a
     * background activity start; older versions send it without options. A cancelled intent raises
     * CanceledException to the caller.
     */
    @SuppressLint("MissingPermission")
    public static void sendPendingIntent(PendingIntent pendingIntent) throws PendingIntent.CanceledException {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            pendingIntent.send(ActivityOptions.makeBasic().setPendingIntentBackgroundActivityStartMode(ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOWED).toBundle());
        } else {
            pendingIntent.send();
        }
    }


    /**
     * Each button is made visible only when its flag is set; otherwise it keeps the visibility
     * defined in the layout.
     */
    private void setupButtonsForDialog(View viewCustom) {
        // Prepare custom buttons fields
        AutoResizeTextView txtApprove = viewCustom.findViewById(R.id.txt_btn_approve);
        AutoResizeTextView txtDeny = viewCustom.findViewById(R.id.txt_btn_deny);
        LinearLayout approveButton = viewCustom.findViewById(R.id.alert_dialog_btn_approve);
        LinearLayout denyButton = viewCustom.findViewById(R.id.alert_dialog_btn_denny);
        Button cancel = viewCustom.findViewById(R.id.alert_dialog_btn_cancel);
        ImageView imvDeny = viewCustom.findViewById(R.id.imv_denny);
        ImageView imvSend = viewCustom.findViewById(R.id.imv_approve);

        //Prepare custom buttons margins
        DimensUtils.getInstance().setFontSize(txtApprove, 0.027);
        DimensUtils.getInstance().setFontSize(txtDeny, 0.027);
        DimensUtils.getInstance().setHeightProportion(approveButton, 0.065);
        DimensUtils.getInstance().setWidthProportion(approveButton, 0.27);
        DimensUtils.getInstance().setHeightProportion(denyButton, 0.065);
        DimensUtils.getInstance().setWidthProportion(denyButton, 0.27);
        DimensUtils.getInstance().setAspectProportion(cancel, 0.035);
        DimensUtils.getInstance().setAspectProportion(imvDeny, 0.035);
        DimensUtils.getInstance().setAspectProportion(imvSend, 0.035);

        if (mHasPositiveButton) {
            // Example: with hasPositiveButton(true) and no txtPositive, the approve label is the
            // R.string.yes text.
            txtApprove.setText(getText(mTxtPositive, mAppInstance.getApplicationContext().getString(R.string.yes)));
            approveButton.setVisibility(View.VISIBLE);
            approveButton.setOnClickListener(v -> {
                Log.i(Workflow.push, "User approved notification");
                dialogAnswerPositive();
            });
        }
        if (mHasNegativeButton) {
            txtDeny.setText(getText(mTxtNegative, mAppInstance.getApplicationContext().getString(R.string.no)));
            denyButton.setVisibility(View.VISIBLE);
            denyButton.setOnClickListener(v -> {
                Log.i(Workflow.push, "User denied notification");
                dialogAnswerNegative();
            });
        }
        if (mHasNeutralButton) {
            cancel.setVisibility(View.VISIBLE);
            cancel.setOnClickListener(v -> {
                Log.i(Workflow.push, "User closed notification");
                dialogAnswerNeutral();
            });
        }
    }

    /**
     * The listener wins over the intent; a cancelled intent is rethrown as RuntimeException. The
     * dialog is dismissed after the action, the reverse of the standard dialog, which dismisses
     * first.
     */
    void dialogAnswerPositive(){
        if (mPositiveListener != null) {
            mPositiveListener.run();
        } else if (mPositiveIntent != null) {
            try {
                sendPendingIntent(mPositiveIntent);
            } catch (PendingIntent.CanceledException e) {
                throw new RuntimeException(e);
            }
        }
        mAlertDialog.dismiss();
    }

    void dialogAnswerNegative(){
        if (mNegativeListener != null) {
            mNegativeListener.run();
        } else if (mNegativeIntent != null) {
            try {
                sendPendingIntent(mNegativeIntent);
            } catch (PendingIntent.CanceledException e) {
                throw new RuntimeException(e);
            }
        }
        mAlertDialog.dismiss();
    }

    /**
     * The neutral choice triggers no action and only closes the dialog.
     */
    void dialogAnswerNeutral(){
        mAlertDialog.dismiss();
    }

    /**
     * Order matters: hooks, dismissal of the previous dialog, then a new static dialog, its body
     * and buttons, and finally show() and vibration.
     */
    private void presentDialog(BaseActivity baseActivity) {
        willSetupDialog();

        dismissDialog();

        buildDialogBody(baseActivity);
        buildDialogActions();
        didSetupDialog(mAlertDialog);
        mAlertDialog.show();
        vibrate(mHasVibration);
    }

    private void buildDialogBody(BaseActivity baseActivity) {
        // Replaces the static reference; presentDialog has already dismissed the previous dialog.
        mAlertDialog = createNewDialog(baseActivity);
        if (mTitleSpanned != null) {
            mAlertDialog.setTitle(mTitleSpanned);
        } else if (mTitle != null) {
            mAlertDialog.setTitle(mTitle);
        } else {
            // An empty title and message are set rather than left unset, unlike the custom path,
            // which hides the views instead.
            mAlertDialog.setTitle("");
        }
        if (mMessageSpanned != null) {
            mAlertDialog.setMessage(mMessageSpanned);
        } else if (mMessage != null) {
            mAlertDialog.setMessage(mMessage);
        } else {
            mAlertDialog.setMessage("");
        }
        mAlertDialog.setCancelable(mIsCancelable);
    }

    private void buildDialogActions() {
        // Reused for each button; each lambda is passed to setButton before the variable is
        // reassigned, so every button keeps its own handler.
        DialogInterface.OnClickListener listener;
        if (mHasPositiveButton) {
            final String txtBtn = getText(mTxtPositive, mAppInstance.getApplicationContext().getString(R.string.yes));
            listener = (dialog, which) -> {
                Log.i(Workflow.push, "User approved notification");
                // The dialog closes before the listener or intent runs, so a failing intent send
                // still leaves it dismissed.
                dialog.dismiss();

                // Run listener if set
                if (mPositiveListener != null) {
                    mPositiveListener.run();

                    // Else if pending intent, send intent
                } else if (mPositiveIntent != null) {
                    try {
                        sendPendingIntent(mPositiveIntent);
                    } catch (PendingIntent.CanceledException e) {
                        throw new RuntimeException(e);
                    }
                }
            };
            mAlertDialog.setButton(DialogInterface.BUTTON_POSITIVE, txtBtn, listener);
        }
        if (mHasNegativeButton) {
            final String txtBtn = getText(mTxtNegative, mAppInstance.getApplicationContext().getString(R.string.no));
            listener = (dialog, which) -> {
                Log.i(Workflow.push, "User denied notification");
                dialog.dismiss();
                if (mNegativeListener != null) {
                    mNegativeListener.run();
                    // Else if pending intent, send intent
                } else if (mNegativeIntent != null) {
                    try {
                        sendPendingIntent(mNegativeIntent);
                    } catch (PendingIntent.CanceledException e) {
                        throw new RuntimeException(e);
                    }
                }
            };
            mAlertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, txtBtn, listener);
        }
        if (mHasNeutralButton) {
            // The neutral label defaults to the R.string.close text.
            final String txtBtn = getText(mTxtNeutral, mAppInstance.getApplicationContext().getString(R.string.close));
            listener = (dialog, which) -> {
                Log.i(Workflow.push, "User closed notification");
                dialog.dismiss();
            };
            mAlertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, txtBtn, listener);
        }
    }

    // Notification small icon
    static int getSmallIcon(){
        // Devices whose model string starts with this prefix get the contrast variant of the
        // avatar icon; every other device gets the standard one.
        if (Build.MODEL.startsWith("SM-G95")) {
            return R.drawable.ic_imp_avatar_contrast;
        }
        return R.drawable.ic_imp_avatar;
    }

    @SuppressLint("MissingPermission")
    private void presentNotification() {
        willSetupNotifications();
        // Posted on the push channel's ID; on Android O and later that channel governs importance,
        // sound and vibration.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(mAppInstance.getApplicationContext(), IidNotificationManager.NotificationChannelType.push.getChannelId());

        if (mTitleSpanned != null) {
            builder.setContentTitle(mTitleSpanned);
        } else if (mTitle != null) {
            builder.setContentTitle(mTitle);
        }

        // BigTextStyle lets the expanded notification show the full message rather than the single
        // truncated content line.
        if (mMessageSpanned != null) {
            builder.setContentText(mMessageSpanned);
            builder.setStyle(new NotificationCompat.BigTextStyle().bigText(mMessageSpanned));
        } else if (mMessage != null) {
            builder.setContentText(mMessage);
            builder.setStyle(new NotificationCompat.BigTextStyle().bigText(mMessage));
        }
        // Auto-cancel follows the cancelable flag, so a non-cancelable setup leaves the
        // notification in place after it is tapped.
        builder.setCategory(Notification.CATEGORY_PROMO)
                .setSmallIcon(getSmallIcon())
                .setColor(ContextCompat.getColor(mAppInstance.getApplicationContext(), R.color.grey))
                .setAutoCancel(mIsCancelable)
                // PRIORITY_MAX shows the notification as heads-up
                .setPriority(NotificationCompat.PRIORITY_MAX);

        // Add appropiate actions
        if (mHasNegativeButton) {
            NotificationCompat.Action action = mNegativeAction;
            if (action == null) {
                final String txtBtn = getText(mTxtNegative, mAppInstance.getApplicationContext().getString(R.string.no));
                action = new NotificationCompat.Action.Builder(R.mipmap.close, txtBtn, mNegativeIntent).build();
            }
            builder.addAction(action);
        }

        if (mHasPositiveButton) {
            NotificationCompat.Action action = mPositiveAction;
            if (action == null) {
                final String txtBtn = getText(mTxtPositive, mAppInstance.getApplicationContext().getString(R.string.yes));
                action = new NotificationCompat.Action.Builder(R.mipmap.check, txtBtn, mPositiveIntent).build();
            }
            builder.addAction(action);
        }

        // If there's a main actionable intent, set it
        PendingIntent mainIntent = mMainActionIntent;
        if (mainIntent != null && mHasMainAction) {
            builder.setContentIntent(mainIntent);
        }

        // Builder vibration and lights apply only below Android O; from O on the channel settings
        // replace them. The pattern {500,500} waits 500 ms and then vibrates for 500 ms.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            // Vibration
            builder.setVibrate(new long[]{500,500});
            // Configure lights
            builder.setLights(174042,100,100);
        }

        // Selecionar tipo de som y timbre
        Uri soundNotification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        builder.setSound(soundNotification);

        // On O and later the system also removes the notification after the expiration time, in
        // case the removal service cannot be started from the background.
        if (mIsAutoremove) {
            // Posts the notification with a system timeout, so it is removed after the expiration
            // time even if the removal service below fails to start.
            builder.setTimeoutAfter(mNotificationExpirationTime);
        }

        // Hook for extending
        didSetupNotifications(builder);

        NotificationManager manager = mAppInstance.getSystemService(NotificationManager.class);
        // A fixed ID means each new notification from this class replaces the previous one instead
        // of stacking.
        manager.notify(BuildConfig.NOTIFICATION_ID, builder.build());

        checkAutoRemove();
    }

    /**
     * Hands the expiration time to the removal service; an IllegalStateException, which
     * startService raises when a background start is refused, is caught and logged so posting
     * still succeeds.
     */
    private void checkAutoRemove() {
        // Autoremove
        if (mIsAutoremove) {
            Intent removeNotifications = new Intent(mAppInstance.getApplicationContext(), RemoveNotificationsService.class);
            removeNotifications.putExtra(EXPIRATION_TIME_KEY, mNotificationExpirationTime);
            try {
                mAppInstance.getApplicationContext().startService(removeNotifications);
            } catch (IllegalStateException e) {
                Log.i(Workflow.general, "Removal service could not be started in background; relying on notification timeout");
            }
        }
    }

    /**
     * Vibrates for 500 ms only when the app reports notifications enabled, the flag is set and the
     * ringer is not silent; vibrate ringer mode still vibrates.
     */
    private void vibrate(boolean hasVibration) {
        if (mAppInstance.isNotificationEnabled()) {
            // Vibration
            if (hasVibration) {
                AudioManager audioManager = mAppInstance.getSystemService(AudioManager.class);
                if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT) {
                    return;
                }
                Vibrator vibrator = mAppInstance.getSystemService(Vibrator.class);
                vibrator.vibrate(500);
            }
        }
    }

    /**
     * Plays the default notification sound only in normal ringer mode; vibrate and silent modes
     * skip it.
     */
    private void playNotificationSound(boolean hasRingtone) {
        AudioManager audioManager = mAppInstance.getSystemService(AudioManager.class);
        if (hasRingtone) {
            // Sonido
            if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
                Uri soundNotification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                Ringtone ringtone = RingtoneManager.getRingtone(mAppInstance.getApplicationContext(), soundNotification);
                ringtone.play();
            }
        }
    }

    /**
     * Vibration and sound fire before the toast appears; the toast uses the application context,
     * so it needs no activity.
     */
    private void presentToast(String message, boolean hasVibration, boolean hasRingtone, boolean isShortLength) {
        vibrate(hasVibration);
        playNotificationSound(hasRingtone);
        android.widget.Toast.makeText(mAppInstance.getApplicationContext(), message, isShortLength ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG).show();
    }

    /* - Fluent config helper methods - */

    public Notify title(String title) {
        this.mTitle = title;
        return this;
    }

    public Notify title(Spanned title) {
        this.mTitleSpanned = title;
        return this;
    }

    /**
     * Default auto-remove delay in milliseconds: 30000 ms, which is 30 seconds.
     */
    public static final int DEFAULT_NOTIFICATION_EXPIRATION_TIME = 30000;
    /**
     * Extra key under which the expiration time is passed to the removal service.
     */
    public static final String EXPIRATION_TIME_KEY = "ExpirationTimeKey";

    public Notify expirationTime(int expirationTime) {
        this.mNotificationExpirationTime = expirationTime;
        return this;
    }
    public Notify autoremove(boolean autoRemove) {
        this.mIsAutoremove = autoRemove;
        return this;
    }
    public Notify isShortLength(boolean isShortLength) {
        this.mIsShortLength = isShortLength;
        return this;
    }

    // In cases of toast
    public Notify hasRingtone(boolean hasRingtone) {
        this.mHasRingtone = hasRingtone;
        return this;
    }
    public Notify msg(String text) {
        this.mMessage = text;
        return this;
    }
    public Notify msg(Spanned text) {
        this.mMessageSpanned = text;
        return this;
    }
    public Notify positiveIntent(PendingIntent positiveIntent) {
        this.mPositiveIntent = positiveIntent;
        return this;
    }
    public Notify positiveAction(NotificationCompat.Action positiveAction) {
        this.mPositiveAction = positiveAction;
        return this;
    }
    public Notify negativeIntent(PendingIntent negativeIntent) {
        this.mNegativeIntent = negativeIntent;
        return this;
    }
    public Notify negativeAction(NotificationCompat.Action negativeAction) {
        this.mNegativeAction = negativeAction;
        return this;
    }
    public Notify mainActionIntent(PendingIntent mainActionIntent) {
        this.mMainActionIntent = mainActionIntent;
        return this;
    }
    public Notify txtPositive(String txt) {
        this.mTxtPositive = txt;
        return this;
    }
    public Notify txtNegative(String txt) {
        this.mTxtNegative = txt;
        return this;
    }
    public Notify txtNeutral(String txt) {
        this.mTxtNeutral = txt;
        return this;
    }
    public Notify hasPositiveButton(boolean flag) {
        this.mHasPositiveButton = flag;
        return this;
    }
    public Notify hasNegativeButton(boolean flag) {
        this.mHasNegativeButton = flag;
        return this;
    }
    public Notify hasNeutralButton(boolean flag) {
        this.mHasNeutralButton = flag;
        return this;
    }
    public Notify hasMainAction(boolean flag) {
        this.mHasMainAction = flag;
        return this;
    }
    public Notify hasVibration(boolean flag) {
        this.mHasVibration = flag;
        return this;
    }
    public Notify cancelable(boolean flag) {
        this.mIsCancelable = flag;
        return this;
    }

    public Notify positiveListener(Runnable listener) {
        this.mPositiveListener = listener;
        return this;
    }
    public Notify negativeListener(Runnable listener) {
        this.mNegativeListener = listener;
        return this;
    }

    // Flow Control
    public Notify isAlert(boolean flag) {
        // Also flips the toast flag through isToast, so the two modes stay exclusive and the last
        // call wins: isAlert(true).isToast(true) ends in toast mode.
        mIsAlert = flag;
        isToast(!flag);
        return this;
    }
    public Notify isToast(boolean flag) {
        mIsToast = flag;
        mIsAlert = !flag;
        return this;
    }
    /**
     * Has effect only when alert mode is active and the app is in the foreground.
     */
    public Notify isCustom(boolean flag) {
        mIsCustom = flag;
        return this;
    }
    /**
     * Sets whether this notification should post only when the app is in the foreground.
     */
    public Notify onlyForegrounded(boolean flag) {
        // Affects only the background case; in the foreground the dialog or toast is shown
        // regardless.
        mOnlyForegrounded = flag;
        return this;
    }



    // --------------------------
    //  Private Helper methods
    // --------------------------
    private static String getText(String text, String defaultText) {
        // Only null falls back to the default, so an empty string yields an empty button label.
        return text == null ? defaultText : text;
    }

}
