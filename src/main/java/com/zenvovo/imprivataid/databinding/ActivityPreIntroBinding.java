/*
 * Binds the views of the activity_pre_intro layout into one object of final fields, so callers
 * reach them without repeated id lookups. Either inflate overload inflates the layout and hands
 * its root to bind. bind can also be called directly on a view inflated elsewhere; it looks up all
 * eleven child views in field order and then builds the instance through the private constructor.
 * Every child field is required: the first view bind cannot find aborts it with an exception
 * naming that view's resource, so a returned binding never holds a null field.
 */
package com.zenvovo.imprivataid.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zenvovo.imprivataid.R;

public final class ActivityPreIntroBinding implements ViewBinding {
    /**
     * Root of the inflated layout, reached only through getRoot. bind casts the root view to
     * ConstraintLayout, so a layout whose top element is another type fails there with a
     * ClassCastException.
     */
    @NonNull
    private final ConstraintLayout rootView;

    @NonNull
    public final View arc;

    @NonNull
    public final Button buttonAccept;

    @NonNull
    public final Button buttonFirstTime;

    @NonNull
    public final Button buttonNotFirstTime;

    @NonNull
    public final Guideline horizontalGuideline;

    @NonNull
    public final ImageView imageViewZenvovoLogo;

    @NonNull
    public final ImageView imageViewKey;

    @NonNull
    public final TextView textViewPreIntroText;

    @NonNull
    public final TextView textViewPreIntroText2;

    @NonNull
    public final Guideline verticalGuidelineEnd;

    @NonNull
    public final Guideline verticalGuidelineStart;

    /**
     * Private, so instances come only from bind, which passes each argument only after checking
     * that it is non-null.
     */
    private ActivityPreIntroBinding(@NonNull ConstraintLayout rootView, @NonNull View arc,
            @NonNull Button buttonAccept, @NonNull Button buttonFirstTime,
            @NonNull Button buttonNotFirstTime, @NonNull Guideline horizontalGuideline,
            @NonNull ImageView imageViewZenvovoLogo, @NonNull ImageView imageViewKey,
            @NonNull TextView textViewPreIntroText, @NonNull TextView textViewPreIntroText2,
            @NonNull Guideline verticalGuidelineEnd, @NonNull Guideline verticalGuidelineStart) {
        this.rootView = rootView;
        this.arc = arc;
        this.buttonAccept = buttonAccept;
        this.buttonFirstTime = buttonFirstTime;
        this.buttonNotFirstTime = buttonNotFirstTime;
        this.horizontalGuideline = horizontalGuideline;
        this.imageViewZenvovoLogo = imageViewZenvovoLogo;
        this.imageViewKey = imageViewKey;
        this.textViewPreIntroText = textViewPreIntroText;
        this.textViewPreIntroText2 = textViewPreIntroText2;
        this.verticalGuidelineEnd = verticalGuidelineEnd;
        this.verticalGuidelineStart = verticalGuidelineStart;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    /**
     * Inflates with no parent and no attachment, so the root gets no layout parameters from a
     * container and is left detached for the caller to place.
     */
    @NonNull
    public static ActivityPreIntroBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityPreIntroBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // The parent is passed so the inflater can build layout parameters suited to it, but
        // attachToRoot stays false. With true, inflate would return the parent instead of the
        // layout's own top view, and bind needs that top view.
        View root = inflater.inflate(R.layout.activity_pre_intro, parent, false);
        // When attachToParent is true the parent must be non-null, or addView throws a
        // NullPointerException.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityPreIntroBinding bind(@NonNull View rootView) {
        // id holds the first required view that could not be found
        int id;
        // Labeled block: each required lookup first stores its id and then breaks out on a null
        // result, so the code after the block knows which view was missing. Only a complete pass
        // reaches the return inside.
        missingId: {
            id = R.id.arc;
            View arc = ViewBindings.findChildViewById(rootView, id);
            if (arc == null) {
                break missingId;
            }

            id = R.id.button_accept;
            Button buttonAccept = ViewBindings.findChildViewById(rootView, id);
            if (buttonAccept == null) {
                break missingId;
            }

            id = R.id.button_first_time;
            Button buttonFirstTime = ViewBindings.findChildViewById(rootView, id);
            if (buttonFirstTime == null) {
                break missingId;
            }

            id = R.id.button_not_first_time;
            Button buttonNotFirstTime = ViewBindings.findChildViewById(rootView, id);
            if (buttonNotFirstTime == null) {
                break missingId;
            }

            id = R.id.horizontal_guideline;
            Guideline horizontalGuideline = ViewBindings.findChildViewById(rootView, id);
            if (horizontalGuideline == null) {
                break missingId;
            }

            id = R.id.image_view_zenvovo_logo;
            ImageView imageViewZenvovoLogo = ViewBindings.findChildViewById(rootView, id);
            if (imageViewZenvovoLogo == null) {
                break missingId;
            }

            id = R.id.image_view_key;
            ImageView imageViewKey = ViewBindings.findChildViewById(rootView, id);
            if (imageViewKey == null) {
                break missingId;
            }

            id = R.id.text_view_pre_intro_text;
            TextView textViewPreIntroText = ViewBindings.findChildViewById(rootView, id);
            if (textViewPreIntroText == null) {
                break missingId;
            }

            id = R.id.text_view_pre_intro_text_2;
            TextView textViewPreIntroText2 = ViewBindings.findChildViewById(rootView, id);
            if (textViewPreIntroText2 == null) {
                break missingId;
            }

            id = R.id.vertical_guideline_end;
            Guideline verticalGuidelineEnd = ViewBindings.findChildViewById(rootView, id);
            if (verticalGuidelineEnd == null) {
                break missingId;
            }

            id = R.id.vertical_guideline_start;
            Guideline verticalGuidelineStart = ViewBindings.findChildViewById(rootView, id);
            if (verticalGuidelineStart == null) {
                break missingId;
            }

            // All eleven lookups succeeded, so every constructor argument is non-null.
            return new ActivityPreIntroBinding((ConstraintLayout) rootView, arc, buttonAccept,
                    buttonFirstTime, buttonNotFirstTime, horizontalGuideline, imageViewZenvovoLogo,
                    imageViewKey, textViewPreIntroText, textViewPreIntroText2, verticalGuidelineEnd,
                    verticalGuidelineStart);
        }
        // getResourceName turns the numeric id into its full package:type/entry name, so the
        // message names the missing view rather than a bare integer. If several views are missing,
        // only the first in the lookup order above is reported.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
