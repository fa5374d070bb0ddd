package com.zenvovo.imprivataid.ui.activities;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.zenvovo.imprivataid.R;
import com.zenvovo.imprivataid.bl.core.TokenManager;
import com.zenvovo.imprivataid.ui.fragment.ImprTokenFragment;

public class SingleTokenActivity extends BaseTokenActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Same order as MultipleTokenActivity: the layout must exist before the base onCreate
        // runs.
        setContentView(R.layout.activity_single_token);
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            loadFragment();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Once an IMSY token is provisioned, this moves to the tabbed screen and finishes, so back
        // from there doesn't return here.
        if (TokenManager.getInstance().isIMSYProvisioned()) {
            Intent intent = new Intent(this, MultipleTokenActivity.class);
            startActivity(intent);
            finish();
        }
    }

    private void loadFragment() {
        ImprTokenFragment impr = ImprTokenFragment.newInstance();
        FragmentManager fragManager = getSupportFragmentManager();
        FragmentTransaction fragTrans = fragManager.beginTransaction();
        // The Zenvovo token fragment fills the single holder frame.
        fragTrans.add(R.id.frame_otp_holder, impr).commit();
    }
}
