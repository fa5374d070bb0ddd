/*
 * Shows the splash layout and routes the user onward. With a stored token it goes straight to
 * TokenManager's next screen; without one it waits and then opens IntroActivity to begin
 * provisioning. It also replaces the base connectivity alert with a version that has no title.
 */
package com.zenvovo.imprivataid.ux.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.WindowManager;

import com.zenvovo.imprivataid.R;

import unnamed.DialogHelper;
import unnamed.LogCategory;
import unnamed.Logger;
import unnamed.TokenManager;
import unnamed.TokenStore;

public class SplashActivity extends BaseActivity {
    /**
     * Delay in milliseconds before the intro screen opens; used only when no token is stored.
     */
    private static final long SPLASH_TIME = 2000L;

    private void continueWithTheApp(long aDelay) {
        // Created on the main thread during onCreate, so the delayed runnable also runs on the
        // main thread.
        Handler handler = new Handler();

        // With a stored token the delay is ignored and the next screen opens at once.
        if(TokenStore.getToken() != null) {
            Logger.info(LogCategory.imprToken, "Token recovered from DB");
            startActivity(new Intent(this, TokenManager.getInstance().getNextActivity()));
        } else {
            Logger.info(LogCategory.provision, "Starting token provision..");
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    startActivity(new Intent(SplashActivity.this, IntroActivity.class));
                }
            }, aDelay);
        }
    }

    @Override
    protected void connectivityAlert() {
        DialogHelper.builder()
                .setShowCloseIcon(true)
                .setMessage(getString(R.string.UXM_IMPID_CONNECTIVITY))
                .setCancelable(true)
                .setPositiveButton(getString(R.string.ok))
                .setButtonsVertical(true)
                .show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        // Lets the splash window extend beyond the normal screen limits, such as under the system
        // bars.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        continueWithTheApp(SPLASH_TIME);
    }
}
