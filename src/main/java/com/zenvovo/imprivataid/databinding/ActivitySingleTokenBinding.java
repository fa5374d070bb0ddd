/*
 * Binds the views of the activity_single_token layout, including an included clock layout that is
 * exposed as its own ClockBinding rather than as a raw view. The inflate overloads inflate the
 * layout and call bind, which checks six children in field order. Once the clock view is found,
 * bind wraps it in a ClockBinding before continuing. All six are required, so a missing one stops
 * bind with an exception naming its resource.
 */
package com.zenvovo.imprivataid.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zenvovo.imprivataid.R;

public final class ActivitySingleTokenBinding implements ViewBinding {
    /**
     * bind casts the root to RelativeLayout, so the layout must have one at its top.
     */
    @NonNull
    private final RelativeLayout rootView;

    @NonNull
    public final Button buttonDismissFirstAuthView;

    /**
     * Binding of the nested clock layout, built in bind from the view with id clock.
     */
    @NonNull
    public final ClockBinding clock;

    @NonNull
    public final FrameLayout frameOtpHolder;

    @NonNull
    public final ImageView logo;

    @NonNull
    public final TextView textViewFirstAuth;

    @NonNull
    public final Toolbar toolbar;

    private ActivitySingleTokenBinding(@NonNull RelativeLayout rootView,
            @NonNull Button buttonDismissFirstAuthView, @NonNull ClockBinding clock,
            @NonNull FrameLayout frameOtpHolder, @NonNull ImageView logo,
            @NonNull TextView textViewFirstAuth, @NonNull Toolbar toolbar) {
        this.rootView = rootView;
        this.buttonDismissFirstAuthView = buttonDismissFirstAuthView;
        this.clock = clock;
        this.frameOtpHolder = frameOtpHolder;
        this.logo = logo;
        this.textViewFirstAuth = textViewFirstAuth;
        this.toolbar = toolbar;
    }

    @Override
    @NonNull
    public RelativeLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivitySingleTokenBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivitySingleTokenBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // attachToRoot stays false so the returned view is the layout root that bind expects.
        // Adding it to the parent, which must then be non-null, is done separately.
        View root = inflater.inflate(R.layout.activity_single_token, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivitySingleTokenBinding bind(@NonNull View rootView) {
        // id holds the first required view that could not be found
        int id;
        missingId: {
            id = R.id.button_dismiss_first_auth_view;
            Button buttonDismissFirstAuthView = ViewBindings.findChildViewById(rootView, id);
            if (buttonDismissFirstAuthView == null) {
                break missingId;
            }

            id = R.id.clock;
            // Looked up as a plain View because only the ClockBinding built from it is stored.
            View clock = ViewBindings.findChildViewById(rootView, id);
            if (clock == null) {
                break missingId;
            }
            // Runs only after the null check above, so ClockBinding.bind always receives a found
            // view. Any exception it throws propagates from here before the remaining views are
            // checked.
            ClockBinding binding_clock = ClockBinding.bind(clock);

            id = R.id.frame_otp_holder;
            FrameLayout frameOtpHolder = ViewBindings.findChildViewById(rootView, id);
            if (frameOtpHolder == null) {
                break missingId;
            }

            id = R.id.logo;
            ImageView logo = ViewBindings.findChildViewById(rootView, id);
            if (logo == null) {
                break missingId;
            }

            id = R.id.text_view_first_auth;
            TextView textViewFirstAuth = ViewBindings.findChildViewById(rootView, id);
            if (textViewFirstAuth == null) {
                break missingId;
            }

            id = R.id.toolbar;
            Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
            if (toolbar == null) {
                break missingId;
            }

            return new ActivitySingleTokenBinding((RelativeLayout) rootView,
                    buttonDismissFirstAuthView, binding_clock, frameOtpHolder, logo,
                    textViewFirstAuth, toolbar);
        }
        // Reached only through a break, with id naming the first missing view; for example,
        // R.id.frame_otp_holder if that lookup is the first to return null.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
