/*
 * Binds the features layout to typed fields. The layout is a constraint layout holding two
 * guidelines, three switches, and a title, description and warning text for each switch. It also
 * holds a text view about availability and three separator views. inflate creates the layout from
 * resources and passes its root to bind. bind finds each child by id in a fixed order and builds
 * the object only when all eighteen are found; otherwise it throws, naming the first id it could
 * not find.
 */
package com.zenvovo.imprivataid.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zenvovo.imprivataid.R;

public final class FeaturesLayoutBinding implements ViewBinding {
  /**
   * getRoot returns this view. bind casts the inflated root to ConstraintLayout, so the layout's
   * top element must be of that type.
   */
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Guidelines are looked up like any other child, so both must carry their ids in the layout or
   * bind fails.
   */
  @NonNull
  public final Guideline guidelineEnd;

  @NonNull
  public final Guideline guidelineStart;

  /**
   * Each switch shares its feature name with a title, description and warning text view further
   * down. The binding only exposes these views and attaches no listeners to them.
   */
  @NonNull
  public final Switch switchFeatureHfa;

  @NonNull
  public final Switch switchFeatureNotifications;

  @NonNull
  public final Switch switchFeatureSwable;

  @NonNull
  public final TextView textViewFeatureHfaDescription;

  @NonNull
  public final TextView textViewFeatureHfaTitle;

  @NonNull
  public final TextView textViewFeatureHfaWarning;

  @NonNull
  public final TextView textViewFeatureNotificationsDescription;

  @NonNull
  public final TextView textViewFeatureNotificationsTitle;

  @NonNull
  public final TextView textViewFeatureNotificationsWarning;

  @NonNull
  public final TextView textViewFeatureSwableDescription;

  @NonNull
  public final TextView textViewFeatureSwableTitle;

  @NonNull
  public final TextView textViewFeatureSwableWarning;

  @NonNull
  public final TextView textViewSubjectToAvailability;

  @NonNull
  public final View viewSeparatorFeature1;

  @NonNull
  public final View viewSeparatorFeature2;

  @NonNull
  public final View viewSeparatorFeature3;

  /**
   * Private, so an instance exists only after bind has found all eighteen views. Every field is
   * then final and non-null.
   */
  private FeaturesLayoutBinding(@NonNull ConstraintLayout rootView,
      @NonNull Guideline guidelineEnd, @NonNull Guideline guidelineStart,
      @NonNull Switch switchFeatureHfa, @NonNull Switch switchFeatureNotifications,
      @NonNull Switch switchFeatureSwable, @NonNull TextView textViewFeatureHfaDescription,
      @NonNull TextView textViewFeatureHfaTitle, @NonNull TextView textViewFeatureHfaWarning,
      @NonNull TextView textViewFeatureNotificationsDescription,
      @NonNull TextView textViewFeatureNotificationsTitle,
      @NonNull TextView textViewFeatureNotificationsWarning,
      @NonNull TextView textViewFeatureSwableDescription,
      @NonNull TextView textViewFeatureSwableTitle,
      @NonNull TextView textViewFeatureSwableWarning,
      @NonNull TextView textViewSubjectToAvailability, @NonNull View viewSeparatorFeature1,
      @NonNull View viewSeparatorFeature2, @NonNull View viewSeparatorFeature3) {
    this.rootView = rootView;
    this.guidelineEnd = guidelineEnd;
    this.guidelineStart = guidelineStart;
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
    this.viewSeparatorFeature1 = viewSeparatorFeature1;
    this.viewSeparatorFeature2 = viewSeparatorFeature2;
    this.viewSeparatorFeature3 = viewSeparatorFeature3;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FeaturesLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root gets no layout parameters from a container until the
    // caller adds it somewhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FeaturesLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here. With true, the inflater would return the parent instead
    // of the layout root. Attaching is done separately below so that bind still receives the
    // layout root.
    View root = inflater.inflate(R.layout.features_layout, parent, false);
    if (attachToParent) {
      // Reached only when attachToParent is true. A null parent then throws a NullPointerException
      // here, before bind runs.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FeaturesLayoutBinding bind(@NonNull View rootView) {
    // id is declared outside the labeled block. After a break it still holds the id whose lookup
    // failed, and the error message below uses it.
    int id;
    // Each lookup breaks out of this block when it finds nothing, which skips the constructor
    // call. The block ends in a return, so the code after it runs only when a view is missing.
    missingId: {
      id = R.id.guideline_end;
      // findChildViewById searches the descendants of rootView, not rootView itself, and returns
      // null when nothing matches. The result's type comes from the local variable. So a view of
      // another class under this id throws ClassCastException at this assignment instead of being
      // reported as missing.
      Guideline guidelineEnd = ViewBindings.findChildViewById(rootView, id);
      if (guidelineEnd == null) {
        break missingId;
      }

      id = R.id.guideline_start;
      Guideline guidelineStart = ViewBindings.findChildViewById(rootView, id);
      if (guidelineStart == null) {
        break missingId;
      }

      id = R.id.switch_feature_hfa;
      Switch switchFeatureHfa = ViewBindings.findChildViewById(rootView, id);
      if (switchFeatureHfa == null) {
        break missingId;
      }

      id = R.id.switch_feature_notifications;
      Switch switchFeatureNotifications = ViewBindings.findChildViewById(rootView, id);
      if (switchFeatureNotifications == null) {
        break missingId;
      }

      id = R.id.switch_feature_swable;
      Switch switchFeatureSwable = ViewBindings.findChildViewById(rootView, id);
      if (switchFeatureSwable == null) {
        break missingId;
      }

      id = R.id.text_view_feature_hfa_description;
      TextView textViewFeatureHfaDescription = ViewBindings.findChildViewById(rootView, id);
      if (textViewFeatureHfaDescription == null) {
        break missingId;
      }

      id = R.id.text_view_feature_hfa_title;
      TextView textViewFeatureHfaTitle = ViewBindings.findChildViewById(rootView, id);
      if (textViewFeatureHfaTitle == null) {
        break missingId;
      }

      id = R.id.text_view_feature_hfa_warning;
      TextView textViewFeatureHfaWarning = ViewBindings.findChildViewById(rootView, id);
      if (textViewFeatureHfaWarning == null) {
        break missingId;
      }

      id = R.id.text_view_feature_notifications_description;
      TextView textViewFeatureNotificationsDescription = ViewBindings.findChildViewById(rootView, id);
      if (textViewFeatureNotificationsDescription == null) {
        break missingId;
      }

      id = R.id.text_view_feature_notifications_title;
      TextView textViewFeatureNotificationsTitle = ViewBindings.findChildViewById(rootView, id);
      if (textViewFeatureNotificationsTitle == null) {
        break missingId;
      }

      id = R.id.text_view_feature_notifications_warning;
      TextView textViewFeatureNotificationsWarning = ViewBindings.findChildViewById(rootView, id);
      if (textViewFeatureNotificationsWarning == null) {
        break missingId;
      }

      id = R.id.text_view_feature_swable_description;
      TextView textViewFeatureSwableDescription = ViewBindings.findChildViewById(rootView, id);
      if (textViewFeatureSwableDescription == null) {
        break missingId;
      }

      id = R.id.text_view_feature_swable_title;
      TextView textViewFeatureSwableTitle = ViewBindings.findChildViewById(rootView, id);
      if (textViewFeatureSwableTitle == null) {
        break missingId;
      }

      id = R.id.text_view_feature_swable_warning;
      TextView textViewFeatureSwableWarning = ViewBindings.findChildViewById(rootView, id);
      if (textViewFeatureSwableWarning == null) {
        break missingId;
      }

      id = R.id.text_view_subject_to_availability;
      TextView textViewSubjectToAvailability = ViewBindings.findChildViewById(rootView, id);
      if (textViewSubjectToAvailability == null) {
        break missingId;
      }

      id = R.id.view_separator_feature_1;
      View viewSeparatorFeature1 = ViewBindings.findChildViewById(rootView, id);
      if (viewSeparatorFeature1 == null) {
        break missingId;
      }

      id = R.id.view_separator_feature_2;
      View viewSeparatorFeature2 = ViewBindings.findChildViewById(rootView, id);
      if (viewSeparatorFeature2 == null) {
        break missingId;
      }

      id = R.id.view_separator_feature_3;
      View viewSeparatorFeature3 = ViewBindings.findChildViewById(rootView, id);
      if (viewSeparatorFeature3 == null) {
        break missingId;
      }

      // Several neighbouring parameters share a type, so passing them in the wrong order would
      // still compile; the order must match the constructor's parameter list.
      return new FeaturesLayoutBinding((ConstraintLayout) rootView, guidelineEnd, guidelineStart,
          switchFeatureHfa, switchFeatureNotifications, switchFeatureSwable,
          textViewFeatureHfaDescription, textViewFeatureHfaTitle, textViewFeatureHfaWarning,
          textViewFeatureNotificationsDescription, textViewFeatureNotificationsTitle,
          textViewFeatureNotificationsWarning, textViewFeatureSwableDescription,
          textViewFeatureSwableTitle, textViewFeatureSwableWarning, textViewSubjectToAvailability,
          viewSeparatorFeature1, viewSeparatorFeature2, viewSeparatorFeature3);
    }
    // getResourceName returns the full "package:type/entry" form, for example
    // "com.zenvovo.imprivataid:id/guideline_end". It throws Resources.NotFoundException if the
    // id is unknown to these resources.
    String missingId = rootView.getResources().getResourceName(id);
    // Only the first missing id is reported. If both switch_feature_hfa and
    // text_view_subject_to_availability are absent, the lookups stop at the switch and the message
    // ends in "id/switch_feature_hfa".
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
