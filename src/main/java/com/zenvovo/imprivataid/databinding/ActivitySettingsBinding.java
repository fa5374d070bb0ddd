/*
 * Binds the views of the activity_settings layout, whose children fall into ten required views and
 * twenty that may be absent. Both inflate overloads inflate the layout and pass its root to bind,
 * which looks up the children in field order. A required lookup first records its id and leaves
 * the labeled block when nothing is found, ending in an exception that names the view; an optional
 * lookup skips that step and just keeps a null. When the nested features layout is present, it is
 * wrapped in its own FeaturesLayoutBinding, and all results go to the private constructor.
 */
package com.zenvovo.imprivataid.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zenvovo.imprivataid.R;

public final class ActivitySettingsBinding implements ViewBinding {
    /**
     * bind casts the root to ConstraintLayout, so every variant of this layout must have one at
     * its top.
     */
    @NonNull
    private final ConstraintLayout rootView;

    @NonNull
    public final Button appInfoButton;

    @NonNull
    public final Guideline guidelineEnd;

    @NonNull
    public final Guideline guidelineStart;

    /**
     * Null when the bound layout has no view with id layout_buttons; callers must check before
     * use.
     */
    @Nullable
    public final ConstraintLayout layoutButtons;

    /**
     * Not a plain view but the binding of the nested features layout. It is null when that layout
     * is absent, and then none of the nested layout's own views are bound through it.
     */
    @Nullable
    public final FeaturesLayoutBinding layoutFeatures;

    @NonNull
    public final AppCompatImageView offlineCloudIcon;

    @NonNull
    public final Button offlineTokenButton;

    @NonNull
    public final Button sendLogsButton;

    /**
     * This switch and the nullable text views and separators below are each looked up on their
     * own, so any one of them can be null while others are present. Nothing in bind keeps a
     * feature's switch, title, description and warning together.
     */
    @Nullable
    public final Switch switchFeatureHfa;

    @Nullable
    public final Switch switchFeatureNotifications;

    @Nullable
    public final Switch switchFeatureSwable;

    @Nullable
    public final TextView textViewFeatureHfaDescription;

    @Nullable
    public final TextView textViewFeatureHfaTitle;

    @Nullable
    public final TextView textViewFeatureHfaWarning;

    @Nullable
    public final TextView textViewFeatureNotificationsDescription;

    @Nullable
    public final TextView textViewFeatureNotificationsTitle;

    @Nullable
    public final TextView textViewFeatureNotificationsWarning;

    @Nullable
    public final TextView textViewFeatureSwableDescription;

    @Nullable
    public final TextView textViewFeatureSwableTitle;

    @Nullable
    public final TextView textViewFeatureSwableWarning;

    @Nullable
    public final TextView textViewSubjectToAvailability;

    /**
     * Required, like the app info, offline token and send logs controls and three of the
     * separators; bind throws instead of returning if it is missing.
     */
    @NonNull
    public final Toolbar toolbar;

    /**
     * Optional even though it sits among required controls, as is its separator
     * viewSeparatorTroubleshooting.
     */
    @Nullable
    public final Button troubleshootingButton;

    @NonNull
    public final View viewSeparatorAppInfo;

    @Nullable
    public final View viewSeparatorFeature1;

    @Nullable
    public final View viewSeparatorFeature2;

    @Nullable
    public final View viewSeparatorFeature3;

    @NonNull
    public final View viewSeparatorOfflineToken;

    @NonNull
    public final View viewSeparatorSendLogs;

    @Nullable
    public final View viewSeparatorTroubleshooting;

    /**
     * Private; bind is the only caller and passes null only for the parameters marked Nullable.
     */
    private ActivitySettingsBinding(@NonNull ConstraintLayout rootView, @NonNull Button appInfoButton,
            @NonNull Guideline guidelineEnd, @NonNull Guideline guidelineStart,
            @Nullable ConstraintLayout layoutButtons, @Nullable FeaturesLayoutBinding layoutFeatures,
            @NonNull AppCompatImageView offlineCloudIcon, @NonNull Button offlineTokenButton,
            @NonNull Button sendLogsButton, @Nullable Switch switchFeatureHfa,
            @Nullable Switch switchFeatureNotifications, @Nullable Switch switchFeatureSwable,
            @Nullable TextView textViewFeatureHfaDescription, @Nullable TextView textViewFeatureHfaTitle,
            @Nullable TextView textViewFeatureHfaWarning,
            @Nullable TextView textViewFeatureNotificationsDescription,
            @Nullable TextView textViewFeatureNotificationsTitle,
            @Nullable TextView textViewFeatureNotificationsWarning,
            @Nullable TextView textViewFeatureSwableDescription,
            @Nullable TextView textViewFeatureSwableTitle,
            @Nullable TextView textViewFeatureSwableWarning,
            @Nullable TextView textViewSubjectToAvailability, @NonNull Toolbar toolbar,
            @Nullable Button troubleshootingButton, @NonNull View viewSeparatorAppInfo,
            @Nullable View viewSeparatorFeature1, @Nullable View viewSeparatorFeature2,
            @Nullable View viewSeparatorFeature3, @NonNull View viewSeparatorOfflineToken,
            @NonNull View viewSeparatorSendLogs, @Nullable View viewSeparatorTroubleshooting) {
        this.rootView = rootView;
        this.appInfoButton = appInfoButton;
        this.guidelineEnd = guidelineEnd;
        this.guidelineStart = guidelineStart;
        this.layoutButtons = layoutButtons;
        this.layoutFeatures = layoutFeatures;
        this.offlineCloudIcon = offlineCloudIcon;
        this.offlineTokenButton = offlineTokenButton;
        this.sendLogsButton = sendLogsButton;
        this.switchFeatureHfa = switchFeatureHfa;
        this.switchFeatureNotifications = switchFeatureNotifications;
        this.switchFeatureSwable = switchFeatureSwable;
        this.textViewFeatureHfaDescription = textViewFeatureHfaDescription;
        this.textViewFeatureHfaTitle = textViewFeatureHfaTitle;
        this.textViewFeatureHfaWarning = textViewFeatureHfaWarning;
        this.textViewFeatureNotificationsDescription = textViewFeatureNotificationsDescription;
        this.textViewFeatureNotificationsTitle = textViewFeatureNotificationsTitle;
        this.textViewFeatureNotificationsWarning = textViewFeatureNotificationsWarning;
        this.textViewFeatureSwableDescription = textViewFeatureSwableDescription;
        this.textViewFeatureSwableTitle = textViewFeatureSwableTitle;
        this.textViewFeatureSwableWarning = textViewFeatureSwableWarning;
        this.textViewSubjectToAvailability = textViewSubjectToAvailability;
        this.toolbar = toolbar;
        this.troubleshootingButton = troubleshootingButton;
        this.viewSeparatorAppInfo = viewSeparatorAppInfo;
        this.viewSeparatorFeature1 = viewSeparatorFeature1;
        this.viewSeparatorFeature2 = viewSeparatorFeature2;
        this.viewSeparatorFeature3 = viewSeparatorFeature3;
        this.viewSeparatorOfflineToken = viewSeparatorOfflineToken;
        this.viewSeparatorSendLogs = viewSeparatorSendLogs;
        this.viewSeparatorTroubleshooting = viewSeparatorTroubleshooting;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    /**
     * Inflates with no parent and no attachment, leaving the caller to place the root.
     */
    @NonNull
    public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // attachToRoot is kept false so the inflater returns the layout's own root, not the
        // parent, and bind receives the view it expects. The parent is still passed so layout
        // parameters suited to it are generated.
        View root = inflater.inflate(R.layout.activity_settings, parent, false);
        // Requires a non-null parent whenever attachToParent is true.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivitySettingsBinding bind(@NonNull View rootView) {
        // id holds the first required view that could not be found;
        // views that are absent from some layout variants may be null
        int id;
        // Breaking out of this block is the only way to reach the throw below; a complete pass
        // returns from inside.
        missingId: {
            id = R.id.app_info_button;
            Button appInfoButton = ViewBindings.findChildViewById(rootView, id);
            if (appInfoButton == null) {
                break missingId;
            }

            id = R.id.guideline_end;
            Guideline guidelineEnd = ViewBindings.findChildViewById(rootView, id);
            if (guidelineEnd == null) {
                break missingId;
            }

            id = R.id.guideline_start;
            Guideline guidelineStart = ViewBindings.findChildViewById(rootView, id);
            if (guidelineStart == null) {
                break missingId;
            }

            // Optional lookup: the id is passed directly and not stored in id, because a null here
            // does not end the binding.
            ConstraintLayout layoutButtons = ViewBindings.findChildViewById(rootView, R.id.layout_buttons);

            // Found as a plain view first, because the field keeps the FeaturesLayoutBinding built
            // from it rather than the view itself.
            View layoutFeatures = ViewBindings.findChildViewById(rootView, R.id.layout_features);
            FeaturesLayoutBinding binding_layoutFeatures;
            // FeaturesLayoutBinding.bind is only called with a non-null view. When the nested
            // layout is missing, the field stays null and no exception is raised for its children.
            if (layoutFeatures != null) {
                binding_layoutFeatures = FeaturesLayoutBinding.bind(layoutFeatures);
            } else {
                binding_layoutFeatures = null;
            }

            id = R.id.offline_cloud_icon;
            AppCompatImageView offlineCloudIcon = ViewBindings.findChildViewById(rootView, id);
            if (offlineCloudIcon == null) {
                break missingId;
            }

            id = R.id.offline_token_button;
            Button offlineTokenButton = ViewBindings.findChildViewById(rootView, id);
            if (offlineTokenButton == null) {
                break missingId;
            }

            id = R.id.send_logs_button;
            Button sendLogsButton = ViewBindings.findChildViewById(rootView, id);
            if (sendLogsButton == null) {
                break missingId;
            }

            // From here to textViewSubjectToAvailability every lookup is optional. During this
            // stretch id keeps the value from the sendLogsButton lookup, which matters only if the
            // next required lookup fails to overwrite it first.
            Switch switchFeatureHfa = ViewBindings.findChildViewById(rootView, R.id.switch_feature_hfa);

            Switch switchFeatureNotifications =
                    ViewBindings.findChildViewById(rootView, R.id.switch_feature_notifications);

            Switch switchFeatureSwable = ViewBindings.findChildViewById(rootView, R.id.switch_feature_swable);

            TextView textViewFeatureHfaDescription =
                    ViewBindings.findChildViewById(rootView, R.id.text_view_feature_hfa_description);

            TextView textViewFeatureHfaTitle =
                    ViewBindings.findChildViewById(rootView, R.id.text_view_feature_hfa_title);

            TextView textViewFeatureHfaWarning =
                    ViewBindings.findChildViewById(rootView, R.id.text_view_feature_hfa_warning);

            TextView textViewFeatureNotificationsDescription =
                    ViewBindings.findChildViewById(rootView, R.id.text_view_feature_notifications_description);

            TextView textViewFeatureNotificationsTitle =
                    ViewBindings.findChildViewById(rootView, R.id.text_view_feature_notifications_title);

            TextView textViewFeatureNotificationsWarning =
                    ViewBindings.findChildViewById(rootView, R.id.text_view_feature_notifications_warning);

            TextView textViewFeatureSwableDescription =
                    ViewBindings.findChildViewById(rootView, R.id.text_view_feature_swable_description);

            TextView textViewFeatureSwableTitle =
                    ViewBindings.findChildViewById(rootView, R.id.text_view_feature_swable_title);

            TextView textViewFeatureSwableWarning =
                    ViewBindings.findChildViewById(rootView, R.id.text_view_feature_swable_warning);

            TextView textViewSubjectToAvailability =
                    ViewBindings.findChildViewById(rootView, R.id.text_view_subject_to_availability);

            // Back to required lookups. id must be set before the call so that a failure reports
            // toolbar and not the send_logs_button id left over from earlier.
            id = R.id.toolbar;
            Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
            if (toolbar == null) {
                break missingId;
            }

            // Optional, so a layout without the troubleshooting button still binds.
            Button troubleshootingButton = ViewBindings.findChildViewById(rootView, R.id.troubleshooting_button);

            id = R.id.view_separator_app_info;
            View viewSeparatorAppInfo = ViewBindings.findChildViewById(rootView, id);
            if (viewSeparatorAppInfo == null) {
                break missingId;
            }

            // The three feature separators are optional and may each be null independently.
            View viewSeparatorFeature1 = ViewBindings.findChildViewById(rootView, R.id.view_separator_feature_1);

            View viewSeparatorFeature2 = ViewBindings.findChildViewById(rootView, R.id.view_separator_feature_2);

            View viewSeparatorFeature3 = ViewBindings.findChildViewById(rootView, R.id.view_separator_feature_3);

            id = R.id.view_separator_offline_token;
            View viewSeparatorOfflineToken = ViewBindings.findChildViewById(rootView, id);
            if (viewSeparatorOfflineToken == null) {
                break missingId;
            }

            id = R.id.view_separator_send_logs;
            View viewSeparatorSendLogs = ViewBindings.findChildViewById(rootView, id);
            if (viewSeparatorSendLogs == null) {
                break missingId;
            }

            // Last lookup; optional like the troubleshooting button it accompanies.
            View viewSeparatorTroubleshooting =
                    ViewBindings.findChildViewById(rootView, R.id.view_separator_troubleshooting);

            // Every required argument was checked non-null above; the optional ones and
            // binding_layoutFeatures may be null.
            return new ActivitySettingsBinding((ConstraintLayout) rootView, appInfoButton,
                    guidelineEnd, guidelineStart, layoutButtons, binding_layoutFeatures,
                    offlineCloudIcon, offlineTokenButton, sendLogsButton, switchFeatureHfa,
                    switchFeatureNotifications, switchFeatureSwable, textViewFeatureHfaDescription,
                    textViewFeatureHfaTitle, textViewFeatureHfaWarning,
                    textViewFeatureNotificationsDescription, textViewFeatureNotificationsTitle,
                    textViewFeatureNotificationsWarning, textViewFeatureSwableDescription,
                    textViewFeatureSwableTitle, textViewFeatureSwableWarning,
                    textViewSubjectToAvailability, toolbar, troubleshootingButton,
                    viewSeparatorAppInfo, viewSeparatorFeature1, viewSeparatorFeature2,
                    viewSeparatorFeature3, viewSeparatorOfflineToken, viewSeparatorSendLogs,
                    viewSeparatorTroubleshooting);
        }
        // Reports the first missing required view in lookup order. For example, if both
        // send_logs_button and toolbar are absent, only send_logs_button is named, because its
        // check runs first.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
