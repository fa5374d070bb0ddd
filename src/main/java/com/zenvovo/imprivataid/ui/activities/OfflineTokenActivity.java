package com.zenvovo.imprivataid.ui.activities;

import android.os.Bundle;

import com.zenvovo.imprivataid.R;
import com.zenvovo.imprivataid.bl.core.TokenManager;
import com.zenvovo.imprivataid.databinding.ActivityOfflineTokenBinding;
import com.zenvovo.imprivataid.databinding.FragmentOfflineTokenBinding;
import com.zenvovo.logger.Log;
import com.zenvovo.logger.Workflow;

/**
 * Shows one offline code from the stored pool and how many are left. Each code is single use:
 * TokenManager deletes it as it hands it out, so the code is taken once per screen and kept
 * across a recreation of the activity.
 */
public class OfflineTokenActivity extends BaseTokenActivity {

    private static final String STATE_OFFLINE_TOKEN = "offline_token";

    private String mOfflineToken;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Same order as SingleTokenActivity: the layout must exist before the base onCreate runs.
        ActivityOfflineTokenBinding binding = ActivityOfflineTokenBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null && savedInstanceState.containsKey(STATE_OFFLINE_TOKEN)) {
            mOfflineToken = savedInstanceState.getString(STATE_OFFLINE_TOKEN);
        } else {
            mOfflineToken = TokenManager.getInstance().getFirstOfflineToken();
        }

        FragmentOfflineTokenBinding tokenBinding = FragmentOfflineTokenBinding.inflate(getLayoutInflater(), binding.frameOfflineTokenHolder, true);
        // An empty string means the pool had no code left.
        tokenBinding.OfflineTokenView.setText(mOfflineToken.isEmpty() ? getString(R.string.offline_token_none) : mOfflineToken);
        Long remaining = TokenManager.getInstance().getOfflineTokensCount();
        tokenBinding.offlineTokenDescription.setText(getString(R.string.offline_token_description, remaining));
        Log.i(Workflow.offlineTokens, "Offline token shown, remaining: " + remaining);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(STATE_OFFLINE_TOKEN, mOfflineToken);
    }
}
