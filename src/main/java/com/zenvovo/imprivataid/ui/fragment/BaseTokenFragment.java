/*
 * Shared base for the token screens. onCreateView binds the layout views into fields, setControls
 * wires the click handlers, and setViewSizes scales the views through the host BaseActivity.
 * onActivityCreated then has the subclass load or provision its token, and may move the OTP panel.
 * Each tap on the token holder toggles the panel between two positions and blocks clicks while it
 * moves. Ten quick taps on the credential holder open a dialog that changes the CTS host and wipes
 * stored tokens.
 */
package com.zenvovo.imprivataid.ui.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.zenvovo.appstorage.dao.TokensDAO;
import com.zenvovo.appstorage.models.BaseToken;
import com.zenvovo.imprivataid.TheApp;
import com.zenvovo.imprivataid.databinding.FragmentMainBinding;
import com.zenvovo.imprivataid.ui.activities.BaseActivity;
import com.zenvovo.imprivataid.ui.activities.ftux.IntroActivity;

public abstract class BaseTokenFragment extends Fragment {

    /**
     * Tap counter and start time for the hidden credential-holder gesture; a start time of 0 means
     * no sequence is running.
     */
    int tapCount = 0;
    long tapStartMillis = 0;
    /**
     * Milliseconds used both for the panel movement and for blocking holder clicks during it.
     */
    long animationDuration = 350;
    LinearLayout tokenHolder;
    protected BaseToken token;
    protected TextView txtToken;
    protected TextView txtSerial;
    protected TextView txtSerialTitle;
    protected TextView txtTokenTitle;
    protected ProgressBar prSerial;
    protected ProgressBar prCode;
    private LinearLayout otpHolder;
    private LinearLayout credentialHolder;
    private LinearLayout serialTokenHolder;
    /**
     * True while the OTP panel sits at translation 0; closeDrawer flips it on every call.
     */
    protected boolean isBig = true;
    /**
     * Direction codes that translateView switches on.
     */
    protected static final int DOWN = 0;
    protected static final int UP = 1;

    public BaseTokenFragment() {
    }

    protected abstract void checkTokenProvision();

    /**
     * Runs only once the first-run flow is finished; with isBig still true, closeDrawer(0) raises
     * the panel at once, with no animation.
     */
    private void checkFTUX() {
        if (TheApp.getInstance().isFtuxDone()) {
            closeDrawer(0);
        }
    }

    /**
     * Toggles the panel: if it is raised it goes back to 0, otherwise it moves up by f. The host
     * must be a BaseActivity or the cast throws.
     */
    protected void closeDrawer(long duration) {
        // Drawer offset is the credential holder's share of the screen height
        float f = (float) (((BaseActivity) getActivity()).getHeightFix() * 0.1896);
        if (!isBig) {
            translateView(otpHolder, DOWN, -f, duration);
            isBig = true;
        } else {
            translateView(otpHolder, UP, -f, duration);
            isBig = false;
        }
    }

    protected abstract void countDownEnd();

    /**
     * Stops the holder taking another tap until the movement ends; the no-argument Handler posts
     * to the calling thread's looper, here the UI thread.
     */
    protected void disableHolderClick(long duration) {
        tokenHolder.setEnabled(false);
        Runnable r = new Runnable() {
            public void run() {
                tokenHolder.setEnabled(true);
            }
        };
        Handler h = new Handler();
        h.postDelayed(r, duration);
    }

    /**
     * Joins groups of four characters with single spaces. Characters past the last full group are
     * dropped, and input shorter than four throws. Example: "ABCD1234EF" has length 10, so 10/4 =
     * 2 and the loop runs only for i = 1, returning "ABCD 1234".
     */
    protected String formatCredentialId(String s) {
        StringBuilder sb = new StringBuilder();
        sb.append(s.substring(0, 4));
        for (int i = 1; i < s.length() / 4; i++) {
            sb.append(' ');
            sb.append(s.substring(i * 4, (i * 4) + 4));
        }
        return sb.toString();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Provisioning runs before the FTUX check, so the token views are filled before the panel
        // position is set.
        super.onActivityCreated(savedInstanceState);
        checkTokenProvision();
        checkFTUX();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FragmentMainBinding binding = FragmentMainBinding.inflate(inflater, container, false);
        // init must come before setControls and setViewSizes, which both read the fields it
        // assigns; subclass overrides of setControls depend on this order too.
        init(binding);
        setControls();
        setViewSizes();
        return binding.getRoot();
    }

    private void init(FragmentMainBinding binding) {
        txtToken = binding.OTPTokenView;
        txtSerial = binding.serialNumber;
        prSerial = binding.progressSerial;
        prCode = binding.progressCode;
        otpHolder = binding.otpHolder;
        tokenHolder = binding.tokenHolder;
        credentialHolder = binding.credentialHolder;
        serialTokenHolder = binding.serialTokenHolder;
        txtSerialTitle = binding.txtSerialTitle;
        txtTokenTitle = binding.txtTokenTitle;
    }

    protected void setControls() {

        tokenHolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                disableHolderClick(animationDuration);
                closeDrawer(animationDuration);

            }
        });

        // Taps on this holder play no click sound.
        credentialHolder.setSoundEffectsEnabled(false);
        credentialHolder.setOnClickListener(new CredentialHolderClickListener());

    }

    // Ten taps within five seconds open a dialog for changing the CTS URL
    class CredentialHolderClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {

            long now = System.currentTimeMillis();
            long diff = now - tapStartMillis;

            // A tap more than 5000 ms after the first tap of a sequence restarts the count at 1.
            // For example, ten taps between 0 s and 4.9 s reach 10, but a tap 5.1 s after the
            // first starts a new sequence.
            if (tapStartMillis == 0 || diff > 5000) {
                // Start a new tap sequence
                tapStartMillis = now;
                tapCount = 1;
            } else {
                tapCount++;
            }

            // Only the tenth tap opens the dialog; resetting tapStartMillis afterwards makes the
            // next tap count as 1.
            if (tapCount == 10) {

                final EditText text = new EditText(getActivity());
                text.setText(TheApp.getInstance().getCtsHost());
                // Places the cursor after the current host text.
                text.setSelection(text.length());

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setView(text).setCancelable(false).setTitle("Enter new CTS URL");
                builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String url = text.getText().toString();
                        // A value equal to the current host, ignoring case, changes nothing. Any
                        // other value stores the new host, deletes every token and opens the intro
                        // screen.
                        if (!url.equalsIgnoreCase(TheApp.getInstance().getCtsHost())) {
                            TheApp.getInstance().setCtsHost(url);
                            // The IMSY token row holds the Symantec credential, so this clears it too.
                            TokensDAO.removeAll();
                            Intent i = new Intent(getActivity(), IntroActivity.class);
                            getActivity().startActivity(i);
                        }
                    }
                });
                // Cancel only closes the dialog; because of setCancelable(false), back presses and
                // outside taps do not.
                builder.setNegativeButton("Cancel", null).show();


                tapStartMillis = 0;
            }
        }
    }

    private void setViewSizes() {

        // Each value is a fraction handed to BaseActivity for sizing; otpHolder and
        // serialTokenHolder get the same 0.4596 share.
        BaseActivity act = (BaseActivity) getActivity();
        act.setHeightProportion(otpHolder, 0.4596);
        act.setHeightProportion(tokenHolder, 0.27);
        act.setHeightProportion(credentialHolder, 0.1896);
        act.setHeightProportion(serialTokenHolder, 0.4596);

        act.setHeightProportion(txtToken, 0.18);
        act.setHeightProportion(txtSerial, 0.1);

        act.setFontSize(txtToken, 0.155);
        act.setFontSize(txtSerial, 0.071);
        act.setFontSize(txtSerialTitle, 0.03);
        act.setFontSize(txtTokenTitle, 0.03);
    }

    /**
     * DOWN animates the view back to translation 0 over duration. UP jumps straight to
     * translationY when duration is 0 and otherwise animates there. Any other code only blocks
     * clicks.
     */
    protected void translateView(View view, int direction, float translationY, long duration) {

        disableHolderClick(duration);

        switch (direction) {

            case DOWN: {
                view.animate().translationY(0).setDuration(duration);
                break;
            }

            case UP: {
                if (duration == 0) {
                    view.setTranslationY(translationY);
                } else {
                    view.animate().translationY(translationY);
                }
                break;
            }

            default:
                break;
        }
    }

    /**
     * Fills the token and serial views from the loaded token.
     */
    protected abstract void updateUI();

}
