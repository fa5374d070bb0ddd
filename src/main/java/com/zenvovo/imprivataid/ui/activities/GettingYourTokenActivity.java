/*
 * Starts token provisioning as soon as the screen is created and moves on according to the
 * outcome. onCreate tints the spinner, may request the device list, and then calls provisionToken;
 * the provisioning task reports back through onTokenProvisioned or onProvisionFailed. On success
 * the activity class named by TokenManager is opened; on failure, or when the cloud-messaging
 * token was not sent, IntroActivity is opened with provision_fail set.
 */
package com.zenvovo.imprivataid.ui.activities;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.widget.ProgressBar;

import androidx.core.content.ContextCompat;

import com.zenvovo.imprivataid.R;
import com.zenvovo.imprivataid.bl.ble.IidBleManager;
import com.zenvovo.imprivataid.bl.core.TokenManager;
import com.zenvovo.imprivataid.cl.CommunicationLayerFacade;
import com.zenvovo.imprivataid.cl.asynctasks.TokenProvisionAsyncTask;
import com.zenvovo.imprivataid.ui.activities.ftux.IntroActivity;
import com.zenvovo.imprivataid.utils.SharedPreferencesUtils;
import com.zenvovo.logger.Log;
import com.zenvovo.logger.Workflow;

/**
 * Activity for provisioning token
 */
public class GettingYourTokenActivity extends BaseActivity implements TokenProvisionAsyncTask.OnProvisionFinishListener {

    /**
     * Set on the first failure so that IntroActivity starts at most once per activity instance,
     * even if failure is reported more than once.
     */
    private Intent mIntent = null;
    /**
     * Prevents this instance from starting a second provisioning task.
     */
    private boolean mTokenProvisionInProgress = false;

    /**
     * Executed on activity creation
     * @param savedInstanceState   previous state of the activity
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_getting_your_token);
        init();

        String friendlyName = SharedPreferencesUtils.getString("phone_friendly_name");
        // A stored friendly name that starts with "0" triggers a device list request before
        // provisioning.
        if (friendlyName.startsWith("0")) {
            CommunicationLayerFacade.getDevices();
        }

        provisionToken();
    }

    /**
     * Provisions the token
     */
    private void provisionToken() {
        Log.i(Workflow.provision, "Token provisioning in progress...");

        // Provisioning requires that the cloud-messaging token has already been sent to the
        // server; without that flag it fails at once.
        if (!SharedPreferencesUtils.getBoolean("sent_token_to_server")) {
            Log.e(Workflow.network, "Failed to get cloud messaging token");
            fail();
            return;
        }

        if (!mTokenProvisionInProgress) {
            CommunicationLayerFacade.provisionToken(IidBleManager.getInstance().getAuthServiceUUID(), this);
            mTokenProvisionInProgress = true;
        } else {
            Log.i(Workflow.provision, "Token provision task has already been executed.");
        }
    }

    private void init() {
        ProgressBar progressBar = findViewById(R.id.progress_provision);
        progressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(this, R.color.white), PorterDuff.Mode.SRC_IN);
    }

    private void fail() {
        if (mIntent == null) {
            mIntent = new Intent(this, IntroActivity.class);
            mIntent.putExtra("provision_fail", true);
            startActivity(mIntent);
        }
    }

    @Override
    public void onTokenProvisioned() {
        startActivity(new Intent(this, TokenManager.getInstance().getTokenActivity()));
    }

    @Override
    public void onProvisionFailed() {
        Log.e(Workflow.provision, "Token provision failed");
        fail();
    }
}
