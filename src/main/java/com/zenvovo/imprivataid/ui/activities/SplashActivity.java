/*
 * Routing screen run at launch. If a token is stored, it forwards to the token screen chosen by
 * the token manager, passing on the launch action and extras, and the flags for the app's own
 * actions. Otherwise it starts the first-run introduction. It finishes itself in both cases, so it
 * never stays on the back stack.
 */
package com.zenvovo.imprivataid.ui.activities;

import android.content.Intent;
import android.os.Bundle;

import com.zenvovo.appstorage.dao.TokensDAO;
import com.zenvovo.imprivataid.bl.core.TokenManager;
import com.zenvovo.imprivataid.ui.activities.ftux.PreIntroActivity;
import com.zenvovo.logger.Log;
import com.zenvovo.logger.Workflow;

public class SplashActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (TokensDAO.getImprToken() != null) {
            Log.i(Workflow.imprToken, "Token recovered from DB");
            Intent launchIntent = getIntent();
            // The target class comes from TokenManager, so the same launch can open different
            // token screens.
            Intent activityIntent = new Intent(this, TokenManager.getInstance().getTokenActivity());
            String intentAction = launchIntent.getAction();
            activityIntent.setAction(intentAction);
            // Launch flags are carried over only for com.zenvovo. actions. Other launches keep
            // default flags plus the two added below.
            if (null != intentAction && intentAction.startsWith("com.zenvovo."))
                activityIntent.setFlags(launchIntent.getFlags());

            final Bundle bundleExtras = launchIntent.getExtras();
            // Extras are copied only when the launch intent has any, so a bare launch forwards
            // none.
            if (null != bundleExtras) {
                activityIntent.putExtras(bundleExtras);
            }

            // Single-top with clear-top reuses a running token screen and removes any activities
            // above it, instead of stacking a second copy.
            activityIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(activityIntent);
        } else {
            Log.i(Workflow.provision, "Initial start, showing splash activity. Starting FTUX...");
            Intent intent = new Intent(this, PreIntroActivity.class);
            startActivity(intent);
        }
        finish();
    }
}
