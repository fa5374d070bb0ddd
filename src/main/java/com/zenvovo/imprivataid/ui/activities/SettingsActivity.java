/*
 * Settings screen for switching three optional features on and off, showing which capabilities an
 * enabled feature still lacks, and opening offline tokens, app info, log upload and a help page.
 * Turning a switch on asks the business layer to activate the feature, and the result comes back
 * through a FeatureCallback; turning it off disables the feature directly. checkFeaturesState
 * redraws every row from business-layer state, and runs on start, after each activation result or
 * disable, and on each business-layer event received while the screen is resumed. Code changes
 * switches only through setSwitcherCheckedNoActions, so those changes never re-enter
 * onCheckedChanged.
 */
package com.zenvovo.imprivataid.ui.activities;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.browser.customtabs.CustomTabsIntent;

import com.zenvovo.imprivataid.R;
import com.zenvovo.imprivataid.TheApp;
import com.zenvovo.imprivataid.bl.BlEvent;
import com.zenvovo.imprivataid.bl.BusinessLayerFacade;
import com.zenvovo.imprivataid.bl.IBlEventsListener;
import com.zenvovo.imprivataid.bl.core.TokenManager;
import com.zenvovo.imprivataid.bl.features.CapabilityState;
import com.zenvovo.imprivataid.bl.features.FeatureType;
import com.zenvovo.imprivataid.bl.features.IFeatureCompletionListener;
import com.zenvovo.imprivataid.bl.notifications.Notify;
import com.zenvovo.imprivataid.cl.CommunicationLayerFacade;
import com.zenvovo.imprivataid.common.Capability;
import com.zenvovo.imprivataid.common.IUploadingLogCallback;
import com.zenvovo.logger.Log;
import com.zenvovo.logger.LogFileManager;
import com.zenvovo.logger.Workflow;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SettingsActivity extends BaseActivity implements CompoundButton.OnCheckedChangeListener, IUploadingLogCallback, IBlEventsListener {

    /**
     * Each feature row has a switch, a warning line naming missing capabilities, and a title and
     * description that are dimmed while the feature is enabled but not active.
     */
    private Switch mFeatureNotificationsSwitch;
    private TextView mFeatureNotificationsWarningTextView;
    private TextView mFeatureNotificationsTitleTextView;
    private TextView mFeatureNotificationsDescriptionTextView;
    private Switch mFeatureHfaSwitch;
    private TextView mFeatureHfaWarningTextView;
    private TextView mFeatureHfaTitleTextView;
    private TextView mFeatureHfaDescriptionTextView;
    private Switch mFeatureSwableSwitch;
    private TextView mFeatureSwableWarningTextView;
    private TextView mFeatureSwableTitleTextView;
    private TextView mFeatureSwableDescriptionTextView;
    /**
     * Enabled only while at least one offline token remains; see checkOfflineTokensFeatureState.
     */
    private Button mFeatureOfflineTokensButton;

    /**
     * Receives the outcome of activateFeature; one instance is stored in mFeatureCallback and
     * shared by all three switches.
     */
    private class FeatureCallback implements IFeatureCompletionListener {

        @Override
        public void onSuccess(FeatureType featureType) {
            Log.d(Workflow.features, "Feature " + featureType.name() + " state changed to " + BusinessLayerFacade.isFeatureEnabled(featureType));
            // Redraws every row from the business layer rather than relying on the switch
            // position.
            checkFeaturesState();
        }

        @Override
        public void onCapabilityRequired(FeatureType featureType, Capability capability) {
            Log.d(Workflow.features, "Required " + capability.name() + " for feature " + featureType.name());
            // Delegates to the activity's method of the same name, which asks the user and then
            // either requests the permission or turns the feature back off.
            SettingsActivity.this.onCapabilityRequired(featureType, capability);
        }

        @Override
        public void onFailed(FeatureType featureType) {
            Log.e(Workflow.features, "Feature " + featureType.name() + " failed to enable");
            // The user had turned the switch on, so it is reset without firing onCheckedChanged,
            // and no disable call is made here.
            uncheckSwitcherFor(featureType);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        // Created before initViews attaches the switch listeners, so any activation started from a
        // switch has a callback to report to.
        mFeatureCallback = new FeatureCallback();

        initViews();
    }

    private void initViews() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        // Installing the toolbar as the action bar lets the up arrow enabled below finish the
        // screen through onOptionsItemSelected.
        setSupportActionBar(toolbar);
        //noinspection ConstantConditions
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mFeatureNotificationsSwitch = findViewById(R.id.switch_feature_notifications);
        mFeatureNotificationsWarningTextView = findViewById(R.id.text_view_feature_notifications_warning);
        mFeatureNotificationsTitleTextView = findViewById(R.id.text_view_feature_notifications_title);
        mFeatureNotificationsDescriptionTextView = findViewById(R.id.text_view_feature_notifications_description);

        mFeatureHfaSwitch = findViewById(R.id.switch_feature_hfa);
        mFeatureHfaWarningTextView = findViewById(R.id.text_view_feature_hfa_warning);
        mFeatureHfaTitleTextView = findViewById(R.id.text_view_feature_hfa_title);
        mFeatureHfaDescriptionTextView = findViewById(R.id.text_view_feature_hfa_description);

        mFeatureSwableSwitch = findViewById(R.id.switch_feature_swable);
        mFeatureSwableWarningTextView = findViewById(R.id.text_view_feature_swable_warning);
        mFeatureSwableTitleTextView = findViewById(R.id.text_view_feature_swable_title);
        mFeatureSwableDescriptionTextView = findViewById(R.id.text_view_feature_swable_description);

        // All three switches share this activity as listener, and onCheckedChanged tells them
        // apart by view id.
        mFeatureNotificationsSwitch.setOnCheckedChangeListener(this);
        mFeatureHfaSwitch.setOnCheckedChangeListener(this);
        mFeatureSwableSwitch.setOnCheckedChangeListener(this);
        mFeatureOfflineTokensButton = findViewById(R.id.offline_token_button);
    }

    /**
     * Builds the warning from the capabilities of featureType whose state is not enabled; if none
     * are missing, the warning is hidden and its text is left unchanged. Names follow the requires
     * prefix with the first letter upper-cased, e.g. missing abc and xyz give the prefix then Abc,
     * Xyz, and each name is then made tappable.
     */
    private void setupWarningMessage(TextView textView, FeatureType featureType) {
        Map<Capability, CapabilityState> capabilityStateMap = BusinessLayerFacade.getCapabilityStatesForFeature(featureType);
        List<Capability> absentCapabilities = new ArrayList<>();
        for (Map.Entry<Capability, CapabilityState> entry : capabilityStateMap.entrySet()) {
            if (entry.getValue() == CapabilityState.enabled) continue;
            absentCapabilities.add(entry.getKey());
        }
        if (absentCapabilities.isEmpty()) {
            textView.setVisibility(View.GONE);
            return;
        }
        StringBuilder stringBuilder = new StringBuilder(getString(R.string.requires));
        for (int i = 0; i < absentCapabilities.size(); i++) {
            String capabilityName = absentCapabilities.get(i).name();
            stringBuilder.append(capabilityName.substring(0, 1).toUpperCase()).append(capabilityName.substring(1));
            // A separator goes only between names, never after the last one.
            if (i + 1 < absentCapabilities.size()) {
                stringBuilder.append(", ");
            }
        }
        textView.setText(stringBuilder);
        linkifyCapabilitiesRequired(textView, featureType, absentCapabilities);
    }

    /**
     * Turns each missing capability name in the text into a link that requests that capability's
     * permission for featureType.
     */
    private void linkifyCapabilitiesRequired(TextView textView, final FeatureType featureType, List<Capability> absentCapabilities) {
        String text = textView.getText().toString();
        SpannableString spannableString = new SpannableString(text);
        for (final Capability capability : absentCapabilities) {
            // The text is searched in lower case so that a lower-case name, written above with a
            // capital first letter, is found again; only its first occurrence becomes a link.
            int startIndex = text.toLowerCase().indexOf(capability.name());
            ClickableSpan clickableSpan = new ClickableSpan() {
                @Override
                public void onClick(View textView) {
                    requestCapabilityPermission(featureType, capability);
                }

                @Override
                public void updateDrawState(TextPaint textPaint) {
                    // Keeps the default link style, except that the underline is removed and the
                    // color is set to the primary color.
                    super.updateDrawState(textPaint);
                    textPaint.setUnderlineText(false);
                    textPaint.setColor(getResources().getColor(R.color.colorPrimary, getTheme()));
                }
            };
            spannableString.setSpan(clickableSpan, startIndex, startIndex + capability.name().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        textView.setText(spannableString);
        // Without LinkMovementMethod the spans would be drawn but taps would not reach their
        // onClick; the transparent highlight stops a colored box from appearing on tap.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        textView.setHighlightColor(Color.TRANSPARENT);
    }

    /**
     * Maps the changed switch to its feature. Switching on starts activation, whose result arrives
     * later through mFeatureCallback. Switching off disables at once and redraws the rows
     * immediately, since no callback follows.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        FeatureType featureType;
        switch (buttonView.getId()) {
            case R.id.switch_feature_notifications:
                featureType = FeatureType.notifications;
                break;
            case R.id.switch_feature_hfa:
                featureType = FeatureType.hfa;
                break;
            case R.id.switch_feature_swable:
                featureType = FeatureType.swable;
                break;
            // An id outside the three switches is logged and ignored, leaving every feature
            // untouched.
            default:
                Log.e(Workflow.features, "Unknown feature switch on view: " + buttonView.getId());
                return;
        }
        if (isChecked) {
            BusinessLayerFacade.activateFeature(featureType, mFeatureCallback);
        } else {
            BusinessLayerFacade.disableFeature(featureType);
            checkFeaturesState();
        }
    }

    /**
     * Each call touches only its own row's views, so their order does not change the result.
     */
    private void checkFeaturesState() {
        checkNotificationsFeatureState();
        checkHfaFeatureState();
        checkSwableFeatureState();
        checkOfflineTokensFeatureState();
    }

    /**
     * The button looks and acts enabled only while the token manager reports more than zero
     * offline tokens.
     */
    private void checkOfflineTokensFeatureState() {
        if (TokenManager.getInstance().getOfflineTokensCount() > 0) {
            mFeatureOfflineTokensButton.setEnabled(true);
            mFeatureOfflineTokensButton.setTextColor(getResources().getColor(R.color.nice_blue, getTheme()));
            Log.i(Workflow.offlineTokens, "Offline tokens are available, remaining: " + TokenManager.getInstance().getOfflineTokensCount() + ", enabling offline tokens button");
        } else {
            mFeatureOfflineTokensButton.setEnabled(false);
            mFeatureOfflineTokensButton.setTextColor(getResources().getColor(R.color.lightGrey, getTheme()));
            Log.i(Workflow.offlineTokens, "No offline tokens available, disabling offline tokens button");
        }
    }

    /**
     * Resets the row to its plain look first, so a warning from an earlier call never stays
     * behind. If the feature is active, the row stays plain. If it is enabled but not active, the
     * warning shows and the title and description drop to half opacity. Otherwise the switch is
     * unchecked silently.
     */
    private void checkNotificationsFeatureState() {
        mFeatureNotificationsWarningTextView.setVisibility(View.GONE);
        mFeatureNotificationsTitleTextView.setAlpha(1.0f);
        mFeatureNotificationsDescriptionTextView.setAlpha(1.0f);
        if (BusinessLayerFacade.isFeatureActive(FeatureType.notifications)) {
            Log.i(Workflow.features, "Notifications feature is active");
        } else if (BusinessLayerFacade.isFeatureEnabled(FeatureType.notifications)) {
            mFeatureNotificationsWarningTextView.setVisibility(View.VISIBLE);
            mFeatureNotificationsTitleTextView.setAlpha(0.5f);
            mFeatureNotificationsDescriptionTextView.setAlpha(0.5f);
            // setupWarningMessage hides the warning again if every capability turns out enabled,
            // while the title and description stay at half opacity.
            setupWarningMessage(mFeatureNotificationsWarningTextView, FeatureType.notifications);
        } else {
            uncheckSwitcherFor(FeatureType.notifications);
        }
    }

    /**
     * Same three cases as checkNotificationsFeatureState, applied to the hfa row.
     */
    private void checkHfaFeatureState() {
        mFeatureHfaWarningTextView.setVisibility(View.GONE);
        mFeatureHfaTitleTextView.setAlpha(1.0f);
        mFeatureHfaDescriptionTextView.setAlpha(1.0f);
        if (BusinessLayerFacade.isFeatureActive(FeatureType.hfa)) {
            Log.i(Workflow.features, "HFA feature is active");
        } else if (BusinessLayerFacade.isFeatureEnabled(FeatureType.hfa)) {
            mFeatureHfaWarningTextView.setVisibility(View.VISIBLE);
            mFeatureHfaTitleTextView.setAlpha(0.5f);
            mFeatureHfaDescriptionTextView.setAlpha(0.5f);
            setupWarningMessage(mFeatureHfaWarningTextView, FeatureType.hfa);
        } else {
            uncheckSwitcherFor(FeatureType.hfa);
        }
    }

    /**
     * Same three cases as checkNotificationsFeatureState, applied to the swable row.
     */
    private void checkSwableFeatureState() {
        mFeatureSwableWarningTextView.setVisibility(View.GONE);
        mFeatureSwableTitleTextView.setAlpha(1.0f);
        mFeatureSwableDescriptionTextView.setAlpha(1.0f);
        if (BusinessLayerFacade.isFeatureActive(FeatureType.swable)) {
            Log.i(Workflow.features, "SWABLE feature is active");
        } else if (BusinessLayerFacade.isFeatureEnabled(FeatureType.swable)) {
            mFeatureSwableWarningTextView.setVisibility(View.VISIBLE);
            mFeatureSwableTitleTextView.setAlpha(0.5f);
            mFeatureSwableDescriptionTextView.setAlpha(0.5f);
            setupWarningMessage(mFeatureSwableWarningTextView, FeatureType.swable);
        } else {
            uncheckSwitcherFor(FeatureType.swable);
        }
    }

    /**
     * Rows are redrawn on every start, so state that changed while the screen was hidden shows up
     * when it returns.
     */
    @Override
    protected void onStart() {
        super.onStart();
        checkFeaturesState();
    }

    /**
     * Business-layer events reach this screen only between onResume and onPause, because the
     * listener is cleared again on pause.
     */
    @Override
    protected void onResume() {
        super.onResume();
        BusinessLayerFacade.setBLEventsListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        BusinessLayerFacade.setBLEventsListener(null);
    }

    /**
     * Unchecks the feature's switch without triggering onCheckedChanged, so no disableFeature call
     * follows; a feature with no switch only logs a warning.
     */
    private void uncheckSwitcherFor(FeatureType featureType) {
        switch (featureType) {
            case notifications:
                setSwitcherCheckedNoActions(mFeatureNotificationsSwitch, false);
                break;
            case hfa:
                setSwitcherCheckedNoActions(mFeatureHfaSwitch, false);
                break;
            case swable:
                setSwitcherCheckedNoActions(mFeatureSwableSwitch, false);
                break;
            default:
                Log.w(Workflow.features, "No switcher for feature " + featureType.name());
                break;
        }
    }

    /**
     * Checks the feature's switch in the same silent way as uncheckSwitcherFor.
     */
    private void checkSwitcherFor(FeatureType featureType) {
        switch (featureType) {
            case notifications:
                setSwitcherCheckedNoActions(mFeatureNotificationsSwitch, true);
                break;
            case hfa:
                setSwitcherCheckedNoActions(mFeatureHfaSwitch, true);
                break;
            case swable:
                setSwitcherCheckedNoActions(mFeatureSwableSwitch, true);
                break;
            default:
                Log.w(Workflow.features, "No switcher for feature " + featureType.name());
                break;
        }
    }

    /**
     * The listener is removed around setChecked because setChecked fires onCheckedChanged, which
     * would start activation or disable the feature again; it is reattached so later user taps
     * still work.
     */
    private void setSwitcherCheckedNoActions(Switch featureSwitch, boolean checked) {
        featureSwitch.setOnCheckedChangeListener(null);
        featureSwitch.setChecked(checked);
        featureSwitch.setOnCheckedChangeListener(this);
    }

    /**
     * Receives the result of the upload started in onSendLogsClicked; the message is shown whether
     * or not the upload succeeded.
     */
    @Override
    public void logUploadResult(boolean succeeded, String messageToUser) {
        Toast.makeText(this, messageToUser, Toast.LENGTH_SHORT).show();
    }

    /**
     * The count is read again at click time rather than relying on the button state from the last
     * redraw.
     */
    public void onOfflineTokenClicked(View view) {
        Log.i(Workflow.features, "Offline tokens button clicked");
        if (TokenManager.getInstance().getOfflineTokensCount() > 0) {
            Intent intent = new Intent(SettingsActivity.this, OfflineTokenActivity.class);
            startActivity(intent);
        } else {
            Log.i(Workflow.offlineTokens, "No offline tokens available to show");
            Toast.makeText(this, "No offline tokens available", Toast.LENGTH_SHORT).show();
        }
    }

    public void onAppInfoClicked(View view) {
        // Opens the system details page for this app, addressed by a package: URI built from the
        // package name.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.parse("package:" + getPackageName());
        intent.setData(uri);
        startActivity(intent);
    }

    //region Troubleshooting
    public void onSendLogsClicked(View view) {
        // A short toast appears before the upload starts; the final message comes back through
        // logUploadResult because this activity is passed as the callback.
        Notify.create().msg("Sending...").isToast(true).isShortLength(true).show();
        CommunicationLayerFacade.uploadLog(TokenManager.getInstance().getIMPRToken(), LogFileManager.LogFileName.ordinary, this);
    }

    public void onTroubleshootingClicked(View view) {
        String url = "https://www.vendor.example/mobile-id/troubleshooting";
        // The page opens in a Custom Tab colored with the primary color, sliding up on open and
        // down on close.
        CustomTabsIntent intent = new CustomTabsIntent.Builder()
                .setToolbarColor(getResources().getColor(R.color.colorPrimary, getTheme()))
                .setStartAnimations(this, R.anim.slide_up, R.anim.no_anim)
                .setExitAnimations(this, R.anim.no_anim, R.anim.slide_down)
                .build();
        // Marks this app as the referrer, given as an android-app URI of its package name.
        String referrer = "android-app://" + TheApp.getAppContext().getPackageName();
        intent.intent.putExtra(Intent.EXTRA_REFERRER, Uri.parse(referrer));
        intent.launchUrl(this, Uri.parse(url));
    }
    //endregion Troubleshooting

    //region BLEventsListener
    @Override
    public void onEvent(BlEvent event) {
        // Any event triggers a full redraw; posting to the main handler keeps the view changes on
        // the main thread, whatever thread delivers the event.
        TheApp.getMainHandler().post(this::checkFeaturesState);
    }
    //endregion BLEventsListener

    //region Action bar
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            // Home is the up arrow enabled in initViews, and it simply finishes this screen.
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
    //endregion Action bar

    private void onCapabilityRequired(FeatureType featureType, Capability capability) {
        // Asks the user with the capability's own title and message. Agreeing requests the
        // permission. Declining disables the feature and unchecks its switch without firing
        // onCheckedChanged, so the disable runs only once.
        showCapabilityRequiredAlert(capability.getTitleResId(), capability.getMessageResId(), agreed -> {
            if (agreed) {
                requestCapabilityPermission(featureType, capability);
            } else {
                BusinessLayerFacade.disableFeature(featureType);
                uncheckSwitcherFor(featureType);
            }
        });
    }
}
