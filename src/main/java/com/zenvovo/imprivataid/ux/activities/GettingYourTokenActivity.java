/*
 * Drives token provisioning once a network connection is confirmed. onCreate builds and sizes the
 * views. If a network is up, it may start a device fetch, then calls registerWithGCM, which builds
 * the registration receiver and starts RegistrationIntentService when Play Services are usable.
 * onResume registers that receiver for the "registrationComplete" local broadcast. When the
 * broadcast arrives and the token is marked as sent to the server, TokenProvisionAsyncTask runs
 * and reports back through onTokenProvisioned or onProvisionFailed. Every failure path goes
 * through fail, which returns to IntroActivity with the failure flag set.
 */
package com.zenvovo.imprivataid.ux.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenvovo.imprivataid.MyApplication;
import com.zenvovo.imprivataid.R;
import com.zenvovo.imprivataid.asynctasks.GetDevicesAsyncTask;
import com.zenvovo.imprivataid.asynctasks.TokenProvisionAsyncTask;
import com.zenvovo.imprivataid.asynctasks.TokenProvisionAsyncTask$OnProvisionFinishListener;
import com.zenvovo.imprivataid.cts.gcm.RegistrationIntentService;

import unnamed.LocalBroadcaster;
import unnamed.LogCategory;
import unnamed.Logger;
import unnamed.PlayServices;
import unnamed.PreferenceHelper;
import unnamed.ResourceHelper;
import unnamed.TokenManager;

public class GettingYourTokenActivity extends BaseActivity implements TokenProvisionAsyncTask$OnProvisionFinishListener {
    /**
     * Request code attached to the Play Services error dialog.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    private View auxPostLogo;
    private View auxPostText;
    private View auxPreProgress;
    private View auxPreText;
    private BroadcastReceiver mRegistrationBroadcastReceiver;
    private ProgressBar pbProvisions;
    private TextView txtIntro;
    private TextView txtTitle;
    private ImageView vLogo;
    /**
     * Becomes non-null once fail has launched the intro screen; later failures then start nothing
     * more.
     */
    private Intent intent = null;
    /**
     * Kept so that a repeated registration broadcast does not start a second provisioning task.
     */
    AsyncTask tokenProvisionTask = null;

    private boolean checkPlayServices() {
        PlayServices ps = PlayServices.getInstance();
        int resultCode = ps.checkAvailability(this);

        // A non-zero code means Play Services cannot be used. A problem the user can resolve shows
        // the system dialog; any other problem fails the flow. Both cases return false, so the
        // registration service is not started.
        if (resultCode != 0) {
            if (ps.isUserResolvableError(resultCode)) {
                ps.getErrorDialog(this, resultCode, PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Logger.error(LogCategory.network, "GCM: This device is not supported.");
                fail();
            }
            return false;
        }
        return true;
    }

    /**
     * Guarded by the intent field, so the intro screen is launched at most once per instance no
     * matter how many failures arrive. This screen is not finished.
     */
    final void fail() {
        if (intent == null) {
            intent = new Intent(this, IntroActivity.class);
            intent.putExtra(PROVISION_FAIL, true);
            startActivity(intent);
        }
    }

    private void init() {
        txtIntro = (TextView) findViewById(R.id.txt_intro);
        txtTitle = (TextView) findViewById(R.id.txt_title);
        vLogo = (ImageView) findViewById(R.id.impr_logo);
        auxPreText = findViewById(R.id.auxiliar_pre_text_intro);
        auxPostText = findViewById(R.id.auxiliar_post_text_intro);
        auxPostLogo = findViewById(R.id.auxiliar_post_logo);
        auxPreProgress = findViewById(R.id.auxiliar_pre_progress);
        pbProvisions = (ProgressBar) findViewById(R.id.progress_provision);
    }

    private void registerWithGCM() {
        // Only built here. onResume registers it and onDestroy unregisters it. Its intent
        // parameter shadows the field of the same name.
        mRegistrationBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Success is decided by the stored preference flag, not by the broadcast's
                // contents.
                if (PreferenceHelper.getBoolean(context, "sent_token_to_server")) {
                    if (tokenProvisionTask == null) {
                        tokenProvisionTask = new TokenProvisionAsyncTask(GettingYourTokenActivity.this);
                        tokenProvisionTask.execute(new Void[0]);
                    }
                } else {
                    Logger.warn(LogCategory.network, "Failed to get GCM token");
                    fail();
                }
            }
        };

        if (checkPlayServices()) {
            // This local intent also shadows the field, so the guard in fail is not affected.
            Intent intent = new Intent(this, RegistrationIntentService.class);
            startService(intent);
        }
    }

    private void setControls() {
        // Tints the indeterminate spinner with the brand red. SRC_IN paints the colour only where
        // the drawable already has pixels.
        pbProvisions.getIndeterminateDrawable().setColorFilter(
                ResourceHelper.getColor(this, R.color.zenvovo_red), PorterDuff.Mode.SRC_IN);
    }

    private void setSizes() {
        setHeightProportion(auxPreText, 0.19);
        setHeightProportion(auxPostText, 0.07);
        setHeightProportion(auxPostLogo, 0.03);
        setHeightProportion(auxPreProgress, 0.078);
        setHeightProportion(vLogo, 0.07);
        setHeightProportion(pbProvisions, 0.015);
        setFontSize(txtIntro, 0.0335);
        setFontSize(txtTitle, 0.07);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_getting_your_token);

        init();
        setControls();
        setSizes();

        int connectionType = getConnectivityStatus(this);

        //If there is no internet we won't want to continue...
        if (connectionType == TYPE_NOT_CONNECTED) {
            connectivityAlert();
        } else {

            // The device list is fetched only when the stored friendly name starts with "0". The
            // fetch runs alongside GCM registration, not before it.
            if (PreferenceHelper.getString(MyApplication.getInstance().getApplicationContext(), "phone_friendly_name").startsWith("0")) {
                GetDevicesAsyncTask getDevicesAsyncTask = new GetDevicesAsyncTask();
                getDevicesAsyncTask.execute();
            }

            registerWithGCM();
        }
    }

    @Override
    public void onProvisionFailed() {
        Logger.warn(LogCategory.provision, "Token provision failed");
        fail();
    }

    @Override
    protected void onResume() {
        super.onResume();
        LocalBroadcaster.getInstance(this).registerReceiver(mRegistrationBroadcastReceiver,
                new IntentFilter("registrationComplete"));
    }

    @Override
    protected void onDestroy() {
        // The receiver is removed in onDestroy rather than onPause, so it stays active while the
        // screen is in the background.
        LocalBroadcaster.getInstance(this).unregisterReceiver(mRegistrationBroadcastReceiver);
        super.onDestroy();
    }

    @Override
    public void onTokenProvisioned() {
        // TokenManager chooses the next screen; this screen stays on the back stack.
        startActivity(new Intent(this, TokenManager.getInstance().getNextActivity()));
    }
}
