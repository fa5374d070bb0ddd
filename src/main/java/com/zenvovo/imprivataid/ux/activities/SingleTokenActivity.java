/*
 * Shows a single token by hosting ImprTokenFragment, and hands over to MultipleTokenActivity when
 * more than one token exists. It extends the parent's init and setViewSizes with its own spacer
 * view and fragment container.
 */
package com.zenvovo.imprivataid.ux.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import com.zenvovo.imprivataid.R;
import com.zenvovo.imprivataid.ux.fragment.ImprTokenFragment;

import unnamed.TokenManager;

public class SingleTokenActivity extends TokenActivity {
    private View auxPreToken;
    private FrameLayout otpHolder;

    private void loadFragment() {
        ImprTokenFragment f = ImprTokenFragment.newInstance();
        getSupportFragmentManager().beginTransaction().add(R.id.frame_otp_holder, f).commit();
    }

    @Override
    protected void init() {
        super.init();
        auxPreToken = findViewById(R.id.auxiliar_pre_token);
        otpHolder = (FrameLayout) findViewById(R.id.frame_otp_holder);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout is set before super.onCreate so that it is already in place when the parent's
        // onCreate runs.
        setContentView(R.layout.activity_single_token);
        super.onCreate(savedInstanceState);
        // On recreation the fragment manager restores the existing fragment, so adding it again
        // would stack a second copy.
        if (savedInstanceState == null) {
            loadFragment();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // If multiple tokens are available, go to the multi-token activity
        if (TokenManager.getInstance().hasMultipleTokens()) {
            // Checked on every start, so the switch also happens when the user returns to this
            // screen. finish keeps this screen off the back stack.
            startActivity(new Intent(this, MultipleTokenActivity.class));
            finish();
        }
    }

    @Override
    protected void setViewSizes() {
        super.setViewSizes();
        setHeightProportion(auxPreToken, 0.12);
        setHeightProportion(otpHolder, 0.4596);
    }
}
