/*
 * Shows the introduction screen and, from its start button, decides whether provisioning may
 * begin. onCreate reads the PROVISION_FAIL flag from the launching intent before the views are
 * wired, so setControls and checkErrors both see it and switch the button label and title to their
 * failure texts. The start button checks connectivity first and then Bluetooth, and opens
 * GettingYourTokenActivity only when neither check stops it. The other button just closes the
 * screen.
 */
package com.zenvovo.imprivataid.ui.activities.ftux;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zenvovo.imprivataid.R;
import com.zenvovo.imprivataid.bl.BusinessLayerFacade;
import com.zenvovo.imprivataid.bl.ConnectivityManager;
import com.zenvovo.imprivataid.bl.notifications.Notify;
import com.zenvovo.imprivataid.databinding.ActivityIntroBinding;
import com.zenvovo.imprivataid.ui.activities.BaseActivity;
import com.zenvovo.imprivataid.ui.activities.GettingYourTokenActivity;
import com.zenvovo.logger.Log;
import com.zenvovo.logger.Workflow;

/**
 * Entry screen, also reached after a provisioning failure. The PROVISION_FAIL extra relabels the
 * button and shows the failure in the title.
 */
public class IntroActivity extends BaseActivity {
    private Button btnGetStarted;
    private Button btnNotNow;
    /**
     * Set once in onCreate from the intent extra. It is false when the extra is absent, which
     * gives the normal first-run texts.
     */
    private boolean fail = false;
    private TextView txtIntro;
    private TextView txtTitle;

    private void checkErrors() {
        if (fail) {
            Log.i(Workflow.provision, "Intro shown after a failed provisioning");
            txtTitle.setText(R.string.provision_failed);
        }
    }

    /**
     * Must run before setControls, setSizes and checkErrors, because all three use these fields.
     */
    private void init(ActivityIntroBinding binding) {
        txtIntro = binding.textViewFeatureDescription;
        txtTitle = binding.textViewFeatureTitle;
        btnGetStarted = binding.buttonTurnOn;
        btnNotNow = binding.buttonNotNow;
    }

    /**
     * The intro string carries markup, so it is turned into styled text instead of being shown as
     * raw tags.
     */
    private void setControls() {
        // set the text as the HTML version
        txtIntro.setText(Html.fromHtml(getString(R.string.intro_text)));

        // Replace the default button label in case of fail
        if (fail) {
            btnGetStarted.setText(getString(R.string.TRY_AGAIN));
        }

        // Only closes this screen; nothing else is cleaned up.
        btnNotNow.setOnClickListener(view -> finish());

        //set click behaviour
        btnGetStarted.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The alert appears only when the status is valid and reports the server offline.
                // An invalid status falls through to the Bluetooth check, so provisioning can
                // still go ahead.
                ConnectivityManager.Status connectionStatus = BusinessLayerFacade.getConnectionStatus();
                //If there is no internet we won't want to continue...
                if (connectionStatus.isValid() && !connectionStatus.isCtsOnline()) {
                    connectivityAlert();
                } else {
                    //If Bluetooth is present but turned off, ask the user to enable it
                    if (BluetoothAdapter.getDefaultAdapter() != null) {
                        // A device with no Bluetooth adapter skips this check and goes straight
                        // on. If an adapter is present but off, only a notice is shown, and the
                        // user must tap the button again after turning Bluetooth on.
                        if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                            Notify.create()
                                    .title(getString(R.string.bt_check_title))
                                    .msg(getString(R.string.bt_check_msg))
                                    .cancelable(true)
                                    .hasPositiveButton(true)
                                    .txtPositive(getString(R.string.ok))
                                    .isAlert(true)
                                    .show();
                        } else {
                            startActivity(new Intent(IntroActivity.this, GettingYourTokenActivity.class));
                        }
                    } else {
                        startActivity(new Intent(IntroActivity.this, GettingYourTokenActivity.class));
                    }
                }
            }
        });
    }

    private void setSizes() {
        // Each value is a fraction of the screen size, handed to the base class's sizing helpers.
        setHeightProportion(btnGetStarted, 0.085);
        setFontSize(txtIntro, 0.0335);
        setFontSize(txtTitle, 0.07);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityIntroBinding binding = ActivityIntroBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        // Read before init and setControls so that the failure variant is already applied the
        // first time the screen is laid out.
        fail = getIntent().getBooleanExtra(PROVISION_FAIL, false);

        init(binding);
        setControls();
        setSizes();
        // Runs last, after setSizes, so its failure title replaces the normal text without
        // changing the title's font size.
        checkErrors();
    }
}
