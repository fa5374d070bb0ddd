/*
 * Base screen for a token view that runs a repeating 30-second countdown on a background thread,
 * posts each tick's clock text and progress value to the UI thread, and tells two optional
 * listeners when each cycle ends. onCreate binds the views, wires the buttons, sizes the layout
 * and starts the clock, then handles the launch action and either plays the first-run overlay or
 * opens the drawer. The clock starts in onCreate and onRestart and stops in onStop.
 * restartCountDownClock stops the current thread and counts progressStatus back down to zero
 * before a fresh cycle begins. The send-log button runs LogAsyncTask with this activity as its
 * callback, and onLogSend shows a toast with the result.
 */
package com.zenvovo.imprivataid.ux.activities;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvovo.imprivataid.MyApplication;
import com.zenvovo.imprivataid.R;
import com.zenvovo.imprivataid.asynctasks.LogAsyncTask;
import com.zenvovo.imprivataid.asynctasks.LogAsyncTask.OnLogSendListener;
import com.zenvovo.imprivataid.asynctasks.QueryPendingPushAsyncTask;
import com.zenvovo.imprivataid.ux.customviews.BottomBarDrawerLayout;

import java.util.Locale;

import unnamed.AppPreferences;
import unnamed.BluetoothController;
import unnamed.PushInfo;
import unnamed.PushStore;
import unnamed.StartupAction;
import unnamed.StatusMessages;
import unnamed.TokenPagerAdapter;

public abstract class TokenActivity extends BluetoothActivity implements OnLogSendListener {

    protected View clockHolder;
    protected TextView txtClock, txtOverlay;

    protected Button btnSendLog;

    protected ProgressBar circleProgressBar;
    protected LinearLayout overlayToken;

    protected ImageView btnChevron;
    protected View auxChevron;

    protected View auxViewDrawer, auxStatusBar;
    protected RelativeLayout rlLogoDrawer;

    /**
     * Ticks elapsed in the current cycle, which is also the progress-bar value; the countdown
     * thread counts it up and the rewind thread in restartCountDownClock counts it down.
     */
    protected int progressStatus = 0;
    /**
     * Whichever thread currently drives the clock, either a CountDownThread or the rewind thread;
     * stopCountDownClock interrupts and joins it.
     */
    protected Thread countDownThread;

    protected ImageView vLogo;
    protected FrameLayout frOverlay;

    protected TokenPagerAdapter adapterViewPager;

    protected OnImprListener imprListener;
    protected OnImsyListener imsyListener;

    BottomBarDrawerLayout logoDrawerLayout;

    /**
     * The Handler is bound to the calling thread's looper, and onCreate calls this through
     * showFTUX, so both runnables run on the UI thread. The overlay slides in after 500 ms with
     * the chevron disabled, then slides back out at 10 000 ms and the chevron is enabled again.
     */
    private void animateOverlay() {
        Handler handler = new Handler();
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                translateView(overlayToken, View.VISIBLE, -500, 400);
                btnChevron.setEnabled(false);
            }
        };

        Runnable runnableVanish = new Runnable() {
            @Override
            public void run() {
                translateView(overlayToken, 1, -500, 400);
                btnChevron.setEnabled(true);
            }
        };

        handler.postDelayed(runnable, 500);
        handler.postDelayed(runnableVanish, 10000);
    }

    private void checkActions() {

        boolean activityFromHistory = (getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY;

        // Not relaunched from history: opened through the stop-foreground action, offer the Bluetooth dialog
        if (getIntent().getAction() != null && !activityFromHistory) {
            if (getIntent().getAction().equals("com.zenvovo.imprivataid.stopforeground_action")) {
                // getDefaultAdapter returns null on devices without Bluetooth, so the dialog is
                // only offered where an adapter exists.
                if (BluetoothAdapter.getDefaultAdapter() != null) {
                    bluetoothDialog();
                }
            }
        }
    }

    /**
     * Both listener interfaces have the same shape, and both are called from onClockFinish and
     * startDrawerAnimation.
     */
    public interface OnImprListener {
        public void onCountDownEnd();
        public void onChevronClick();
    }

    public interface OnImsyListener {
        public void onCountDownEnd();
        public void onChevronClick();
    }

    class CountDownThread extends Thread {

        @Override
        public void run() {
            try {

                progressStatus = 0;

                // The interrupt flag is only checked between cycles; an interrupt during a tick
                // ends the thread through the InterruptedException thrown by sleep.
                while (!isInterrupted()) {
                    while (progressStatus < 30) {
                        Thread.sleep(1000);

                        // The values are captured as finals because the UI runnable runs after
                        // progressStatus has moved on. Example: after the first sleep
                        // progressStatus is 0, so remaining is 29. At progressStatus 29 remaining
                        // is 0 and the clock shows 30, so the display reads 29, 28, … 1, 30.
                        final int remaining = 30 - progressStatus - 1;
                        final int progress = progressStatus;

                        runOnUiThread(new Runnable() {
                            public void run() {
                                txtClock.setText(String.format(Locale.US, "%d", remaining == 0 ? 30 : remaining));
                                circleProgressBar.setProgress(progress);
                            }
                        });

                        progressStatus++;
                    }

                    progressStatus = 0;

                    runOnUiThread(new Runnable() {
                        public void run() {
                            onClockFinish();
                        }
                    });
                }

            } catch (InterruptedException e) {
                // Restores the interrupt flag that sleep cleared; the thread then ends without
                // calling onClockFinish.
                Thread.currentThread().interrupt();
            }

        }

        /**
         * Runs on the UI thread through runOnUiThread, so listeners may touch views.
         */
        final void onClockFinish() {
            if (imprListener != null) {
                imprListener.onCountDownEnd();
            }
            if (imsyListener != null) {
                imsyListener.onCountDownEnd();
            }
        }
    }

    /**
     * Must run before setControls and setViewSizes, which dereference these fields.
     */
    protected void init() {
        circleProgressBar = (ProgressBar) findViewById(R.id.circularProgressbar);

        txtClock = (TextView) findViewById(R.id.text_clock);

        btnSendLog = (Button) findViewById(R.id.btn_send_log);

        vLogo = (ImageView) findViewById(R.id.logo);

        rlLogoDrawer = (RelativeLayout) findViewById(R.id.logo_drawer);

        btnChevron = (ImageView) findViewById(R.id.pull_gripper);
        auxChevron = (View) findViewById(R.id.auxiliar_chevron_view);

        txtOverlay = (TextView) findViewById(R.id.txt_overlay);
        overlayToken = (LinearLayout) findViewById(R.id.overlay_token);
        rlLogoDrawer = (RelativeLayout) findViewById(R.id.logo_drawer);
        auxViewDrawer = (View) findViewById(R.id.auxiliar_view);
        clockHolder = (View) findViewById(R.id.clock_holder);
        frOverlay = (FrameLayout) findViewById(R.id.fr_overlay);

        auxStatusBar = (View) findViewById(R.id.auxiliar_statusbar_view);
        logoDrawerLayout = (BottomBarDrawerLayout) findViewById(R.id.drawerLayout);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Order matters: views are bound, wired and sized before the clock thread starts posting
        // updates to txtClock and circleProgressBar.
        init();
        setControls();
        setViewSizes();

        startCountDownClock();

        checkActions();

        showFTUX();

        if (AppPreferences.getInstance().isStartupActionEnabled()) {
            StartupAction.run();
        }

    }

    @Override
    public void onLogSend(boolean success) {
        if (success) {
            Toast.makeText(TokenActivity.this, R.string.LOG_SEND_SUCCESS, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(TokenActivity.this, R.string.LOG_SEND_ERROR, Toast.LENGTH_SHORT).show();
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Marks first run done at the first pause, so later creations skip the overlay in
        // showFTUX.
        MyApplication.getInstance().setFtuxDone();

    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // onStop stopped the clock; a new CountDownThread begins again at zero because run resets
        // progressStatus.
        startCountDownClock();

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Starts the controller only when the device has an adapter, the controller is enabled,
        // system Bluetooth is on and the controller is not already running, so repeated resumes
        // never start it twice.
        if (BluetoothAdapter.getDefaultAdapter() != null && (BluetoothController.getInstance().isEnabled()) && BluetoothAdapter.getDefaultAdapter().isEnabled() && !BluetoothController.getInstance().isRunning()) {
            BluetoothController.getInstance().start();
        }

    }

    @Override
    protected void onStart() {
        super.onStart();

        //
        // Check if there is a push that need respond
        //
        PushInfo pushInfo = PushStore.getPendingPush();
        // A stored pending push is re-queried by its id each time the screen becomes visible.
        if (pushInfo != null) {
            String pushId = pushInfo.getId();
            new QueryPendingPushAsyncTask().execute(pushId);
        }

        StatusMessages.cancel(1227);

    }

    @Override
    protected void onStop() {
        super.onStop();
        // Blocks until the clock thread exits, so no tick posts to the UI after the activity is
        // stopped.
        stopCountDownClock();

    }

    /**
     * Rewinds the clock visibly at 20 ms per step and then starts a fresh cycle. Example: from
     * progressStatus 10 there are 10 steps, about 200 ms, before startCountDownClock is called
     * from this thread.
     */
    protected void restartCountDownClock() {
        stopCountDownClock();
        countDownThread = new Thread(new Runnable() {

            @Override
            public void run() {

                while (progressStatus > 0) {
                    try {
                        Thread.sleep(20);

                        final int remaining = 30 - progressStatus - 1;
                        final int progress = progressStatus;

                        runOnUiThread(new Runnable() {
                            public void run() {
                                // When progressStatus is 1, remaining is 28 and the clock shows
                                // 30, so the last rewind frame already reads the full count.
                                txtClock.setText(String.format(Locale.US, "%d", remaining == 28 ? 30 : remaining));
                                circleProgressBar.setProgress(progress);
                            }
                        });

                        progressStatus--;

                    } catch (InterruptedException e) {
                        // Returning here skips the restart, so a stop during the rewind leaves the
                        // clock stopped.
                        Thread.currentThread().interrupt();
                        return;
                    }
                }

                // Set progress in 0
                progressStatus = 0;

                // Only an uninterrupted rewind hands over to a new countdown; that call replaces
                // countDownThread from this background thread.
                if (!Thread.currentThread().isInterrupted()) {
                    startCountDownClock();
                }
            }
        });

        countDownThread.start();
    }

    protected void setControls() {

        // The chevron starts flipped; each startDrawerAnimation call rotates it by another 180
        // degrees.
        btnChevron.setRotation(180);

        btnChevron.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startDrawerAnimation(350L);
            }
        });

        //
        // Send button
        //
        btnSendLog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logoDrawerLayout.closeDrawer();
                // This progress message stays up until the task reports back through onLogSend.
                StatusMessages.builder().message("Sending...").showProgress(true).cancelable(true).show();

                String id = AppPreferences.getInstance().getId();
                LogAsyncTask task = new LogAsyncTask(id);
                // The activity is passed as the OnLogSendListener that receives the success flag.
                task.execute(TokenActivity.this);
            }
        });

    }

    /**
     * Set listener to get notified when the countdown end
     *
     * @param listener Listener
     */
    public void setImprListener(OnImprListener listener) {
        imprListener = listener;
    }

    /**
     * Second listener slot; it receives the same countdown-end and chevron events as the first.
     */
    public void setImsyListener(OnImsyListener listener) {
        imsyListener = listener;
    }

    /**
     * Each view gets a fixed fraction passed to the inherited sizing helpers; changing one value
     * resizes only that view.
     */
    protected void setViewSizes() {
        setHeightProportion(auxChevron, 0.49);
        setHeightProportion(overlayToken, 0.155);
        setHeightProportion(frOverlay, 0.17);
        setHeightProportion(btnSendLog, 0.07);
        setHeightProportion(vLogo, 0.056);
        setHeightProportion(auxViewDrawer, 0.115);
        setHeightProportion(rlLogoDrawer, 0.3);

        setAspectProportion(clockHolder, 0.082);
        setAspectProportion(btnChevron, 0.075);

        setAspectProportion(circleProgressBar, 0.11);

        setFontSize(txtOverlay, 0.036);
        setFontSize(txtClock, 0.022);

        setHeightProportion(auxStatusBar, 0.035);

    }

    /**
     * On first run the overlay animation plays. Otherwise the overlay is hidden and the drawer
     * opens instantly with duration 0.
     */
    protected void showFTUX() {
        if (!MyApplication.getInstance().isFtuxDone()) {
            animateOverlay();
        } else {
            overlayToken.setVisibility(View.GONE);
            startDrawerAnimation(0);
        }

    }

    protected void startCountDownClock() {
        countDownThread = new CountDownThread();
        countDownThread.start();

    }

    /**
     * Both listeners are notified on every call, including the programmatic open from showFTUX,
     * not only on user clicks.
     */
    public void startDrawerAnimation(long time) {
        openCloseView(btnChevron, time);
        if (time == 0) {
            btnChevron.animate().rotationBy(180).setDuration(0);
        }
        btnChevron.animate().rotationBy(180);

        if (imprListener != null) {
            imprListener.onChevronClick();
        }

        if (imsyListener != null) {
            imsyListener.onChevronClick();
        }
    }

    /**
     * join blocks the caller, usually the UI thread, until the thread ends; the interrupt cuts a
     * pending sleep short, so the wait is brief.
     */
    public void stopCountDownClock() {

        if (countDownThread != null) {
            countDownThread.interrupt();
            try {
                countDownThread.join();

            } catch (InterruptedException e) {
                // Re-flags the calling thread if it was interrupted while waiting, without
                // rethrowing.
                Thread.currentThread().interrupt();
            }
        }

    }

}
