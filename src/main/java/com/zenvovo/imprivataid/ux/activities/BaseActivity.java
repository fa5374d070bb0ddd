/*
 * Gives the app's screens shared behaviour: lifecycle logging, tracking of the foreground
 * activity, sizing based on screen size, a connectivity check and alert, and a slide animation.
 * onCreate caches the screen height and width in pixels in heigthFix and widthFix, and setFontSize
 * and openCloseView read those values, so both helpers only give useful results after onCreate.
 * onCreate, onStart, onRestart and onResume each register this activity as current with the
 * application, and onPause and onStop clear it. The current activity is therefore whichever screen
 * was last brought forward.
 */
package com.zenvovo.imprivataid.ux.activities;

import android.animation.Animator;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.zenvovo.imprivataid.MyApplication;
import com.zenvovo.imprivataid.R;
import com.zenvovo.imprivataid.ux.utils.DimensUtils;

import unnamed.DialogHelper;
import unnamed.LogCategory;
import unnamed.Logger;

public abstract class BaseActivity extends FragmentActivity {

    /**
     * Direction codes for translateView. openCloseView passes 1 or 0 directly, which match UP and
     * DOWN.
     */
    protected static final int DOWN = 0;
    /**
     * Intent extra key that marks a failed provisioning, so the intro screen shows its failure
     * texts.
     */
    protected static final String PROVISION_FAIL = "provision_fail";
    public static final int TYPE_MOBILE = 2;
    public static final int TYPE_NOT_CONNECTED = 0;
    public static final int TYPE_WIFI = 1;
    protected static final int UP = 1;
    private float heigthFix;
    /**
     * True while the view sits in its resting position. openCloseView flips it after each call, so
     * alternate calls slide the view up and back down.
     */
    private boolean isBig = true;
    protected float widthFix;

    /**
     * The result is truncated toward zero; for example, 1000 px at density 3.0 gives 333.
     */
    private int convertPixelsToDp(float px) {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        return (int) (px / displayMetrics.density);
    }

    /**
     * Only Wi-Fi and mobile networks are recognised. No connectivity service, no active network,
     * or any other network type all report TYPE_NOT_CONNECTED.
     */
    protected static int getConnectivityStatus(Context context) {
        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connManager != null) {
            NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
            if (networkInfo != null) {
                if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                    return TYPE_WIFI;
                } else if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                    return TYPE_MOBILE;
                }
            }
        }
        return TYPE_NOT_CONNECTED;
    }

    protected void connectivityAlert() {
        DialogHelper.builder()
                .setTitle(getString(R.string.UXM_IMPID_CONNECTIVITY_TITLE))
                .setMessage(getString(R.string.UXM_IMPID_CONNECTIVITY))
                .setCancelable(true).setPositiveButton(getString(R.string.ok))
                .setShowCloseIcon(true)
                .setButtonsVertical(true)
                .show();
    }

    public float getHeightFix() {
        return heigthFix;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyApplication.getInstance().setCurrentActivity(this);


        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        float heigthPixels = displayMetrics.heightPixels;
        float widthPixels = displayMetrics.widthPixels;
        float heightDp = heigthPixels / displayMetrics.density;
        float widthDp = widthPixels / displayMetrics.density;

        // Converting the dp value back with the same metrics restores the pixel size. For example,
        // 1920 px at density 3.0 becomes 640 dp and then 1920 px again.
        heigthFix = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, heightDp, getResources().getDisplayMetrics());
        widthFix = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, widthDp, getResources().getDisplayMetrics());

        Logger.info(LogCategory.ui, getClass().getSimpleName() + " created.");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logger.info(LogCategory.ui, getClass().getSimpleName() + " is destroyed.");
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Clearing on pause as well as on stop keeps a paused screen from staying registered as
        // current. DialogHelper.dismiss also closes any open dialog so that it does not outlive
        // the screen.
        MyApplication.getInstance().clearCurrentActivity(this);
        DialogHelper.dismiss();
        Logger.info(LogCategory.ui, getClass().getSimpleName() + " did enter background.");
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        MyApplication.getInstance().setCurrentActivity(this);
        Logger.info(LogCategory.ui, getClass().getSimpleName() + " did restart.");
    }

    @Override
    protected void onResume() {
        super.onResume();
        Window window = getWindow();
        // The translucent status bar is requested on every resume, so subclasses get it without
        // asking for it themselves.
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        MyApplication.getInstance().setCurrentActivity(this);
        Logger.info(LogCategory.ui, getClass().getSimpleName() + " did enter foreground.");
    }

    @Override
    protected void onStart() {
        super.onStart();
        MyApplication.getInstance().setCurrentActivity(this);
        Logger.info(LogCategory.ui, getClass().getSimpleName() + " did start.");
    }

    @Override
    protected void onStop() {
        super.onStop();
        MyApplication.getInstance().clearCurrentActivity(this);
        Logger.info(LogCategory.ui, getClass().getSimpleName() + " did stop.");
    }

    protected void openCloseView(View view, long aDuration) {
        // The view moves up by 18.96% of the screen height. On a 1920 px tall screen that is about
        // 364 px, so translationY becomes -364.
        float finalPos = (float) (heigthFix * 0.1896);
        translateView(view, isBig ? 1 : 0, -finalPos, aDuration);
        isBig = !isBig;
    }

    public void setAspectProportion(View v, double p) {
        DimensUtils.getInstance().setAspectProportion(v, p);
    }

    /**
     * Uses the smaller of two values: the screen height in dp, and the width scaled to a 16:9
     * height, so wide screens do not get oversized text. Example: a screen 640 dp tall and 360 dp
     * wide gives 360/9*16 = 640; at p = 0.07 that is 44.8, truncated to 44 dip. The size is
     * computed even when the view is null; a null view is then simply ignored.
     */
    public void setFontSize(TextView v, double p) {
        int finalHeight = convertPixelsToDp(heigthFix);
        int finalWidth = (int) (convertPixelsToDp(widthFix) / 9.0 * 16.0);
        int size = (int) (Math.min(finalHeight, finalWidth) * p);

        if (v != null) {
            v.setTextSize(TypedValue.COMPLEX_UNIT_DIP, size);
        }
    }

    public void setHeightProportion(View v, double p) {
        DimensUtils.getInstance().setHeightProportion(v, p);
    }

    protected void translateView(final View v, int direction, float finalPos, long aDuration) {
        // The listener disables the view while it animates, so taps during the slide are ignored,
        // and enables it again when the animation ends.
        v.animate().setListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationCancel(android.animation.Animator animation) {
            }

            @Override
            public void onAnimationEnd(android.animation.Animator animation) {
                v.setEnabled(true);
            }

            @Override
            public void onAnimationRepeat(android.animation.Animator animation) {
            }

            @Override
            public void onAnimationStart(android.animation.Animator animation) {
                v.setEnabled(false);
            }
        });

        switch (direction) {
            case UP:
                // With a zero duration the offset is set directly, with no animation, so the
                // listener's disable and enable calls do not run. DOWN always goes through
                // animate(), even when the duration is zero.
                if (aDuration == 0) {
                    v.setTranslationY(finalPos);
                } else {
                    v.animate().translationY(finalPos).setDuration(aDuration);
                }
                break;

            case DOWN:
                v.animate().translationY(0).setDuration(aDuration);
                break;

            default:
                break;
        }
    }
}
