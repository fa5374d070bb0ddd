package com.zenvovo.imprivataid.ux.activities;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvovo.imprivataid.R;

import unnamed.DialogHelper;

/**
 * Entry screen, also reached after a provisioning failure. The PROVISION_FAIL extra relabels the
 * button and plays the error overlay.
 */
public class IntroActivity extends BaseActivity {
    private Button btnGetStarted;
    private boolean fail = false;
    LinearLayout overlayError;
    private TextView txtIntro;
    private TextView txtOverlay;
    private TextView txtTitle;
    private View auxPostButton;
    private View auxPostText;
    private View auxPreText;

    /**
     * At 0.5 s the overlay slides to translationY 0 over 1.5 s. At 4 s it moves back to -500. DOWN
     * ignores its position argument, so -500 matters only to the second call.
     */
    private void animateOverlay() {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                translateView(overlayError, DOWN, -500, 1500);
            }
        }, 500);

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                translateView(overlayError, UP, -500, 1500);
            }
        }, 4000);
    }

    private void checkErrors() {
        if (fail) {
            animateOverlay();
        }
    }

    private void init() {
        txtIntro = (TextView) findViewById(R.id.txt_intro);
        txtTitle = (TextView) findViewById(R.id.txt_title);
        txtOverlay = (TextView) findViewById(R.id.txt_overlay);
        btnGetStarted = (Button) findViewById(R.id.btn_get_started);
        auxPreText = findViewById(R.id.auxiliar_pre_text_intro);
        auxPostText = findViewById(R.id.auxiliar_post_text_intro);
        auxPostButton = findViewById(R.id.auxiliar_post_button);
        overlayError = (LinearLayout) findViewById(R.id.overlay_error);
    }

    private void setControls() {
        // set the text as the HTML version
        txtIntro.setText(Html.fromHtml(getString(R.string.intro_text)));

        // Replace the default button label in case of fail
        if (fail) {
            btnGetStarted.setText(getString(R.string.TRY_AGAIN));
        }

        //set click behaviour
        btnGetStarted.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Connectivity is checked at click time, so the user can retry after connecting.
                int connectionType = getConnectivityStatus(IntroActivity.this);
                //If there is no internet we won't want to continue...
                if (connectionType == TYPE_NOT_CONNECTED) {
                    connectivityAlert();
                } else {
                    //If Bluetooth is present but turned off, ask the user to enable it
                    if (BluetoothAdapter.getDefaultAdapter() != null) {
                        if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                            DialogHelper.builder()
                                    .setTitle(getString(R.string.bt_check_title))
                                    .setMessage(getString(R.string.bt_check_msg))
                                    .setShowCloseIcon(true)
                                    .setCancelable(true)
                                    .setPositiveButton(getString(R.string.ok))
                                    .setButtonsVertical(true)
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
        setHeightProportion(auxPreText, 0.19);
        setHeightProportion(auxPostText, 0.07);
        setHeightProportion(auxPostButton, 0.04);
        setHeightProportion(btnGetStarted, 0.085);
        setHeightProportion(txtOverlay, 0.145);
        setHeightProportion(overlayError, 0.16);
        setFontSize(txtOverlay, 0.0335);
        setFontSize(txtIntro, 0.0335);
        setFontSize(txtTitle, 0.07);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intro);
        // Read before setControls and checkErrors, which both depend on it.
        fail = getIntent().getBooleanExtra(PROVISION_FAIL, false);

        init();
        setControls();
        setSizes();
        checkErrors();
    }
}
