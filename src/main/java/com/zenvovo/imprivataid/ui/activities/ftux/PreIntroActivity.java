package com.zenvovo.imprivataid.ui.activities.ftux;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.zenvovo.imprivataid.databinding.ActivityPreIntroBinding;
import com.zenvovo.imprivataid.ui.activities.BaseActivity;
import com.zenvovo.logger.Log;
import com.zenvovo.logger.Workflow;

/**
 * First screen of the first-time setup. It asks whether the user set up the app before: a first
 * setup goes on to IntroActivity at once; otherwise the note about the new token replacing the
 * old one is shown, and accepting it goes on to IntroActivity.
 */
public class PreIntroActivity extends BaseActivity {

    private ActivityPreIntroBinding mBinding;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mBinding = ActivityPreIntroBinding.inflate(getLayoutInflater());
        setContentView(mBinding.getRoot());

        // The note and its accept button show only after "not the first time".
        mBinding.textViewPreIntroText2.setVisibility(View.GONE);
        mBinding.buttonAccept.setVisibility(View.GONE);

        mBinding.buttonFirstTime.setOnClickListener(view -> startIntro());
        mBinding.buttonNotFirstTime.setOnClickListener(view -> showNotFirstTimeNote());
        mBinding.buttonAccept.setOnClickListener(view -> startIntro());
    }

    private void showNotFirstTimeNote() {
        Log.i(Workflow.ui, "User set up the app before, showing the note about the old token");
        mBinding.buttonFirstTime.setVisibility(View.GONE);
        mBinding.buttonNotFirstTime.setVisibility(View.GONE);
        mBinding.textViewPreIntroText2.setVisibility(View.VISIBLE);
        mBinding.buttonAccept.setVisibility(View.VISIBLE);
    }

    private void startIntro() {
        startActivity(new Intent(this, IntroActivity.class));
    }
}
