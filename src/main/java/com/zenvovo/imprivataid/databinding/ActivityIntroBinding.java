/*
 * Wraps the activity_intro layout and gives typed access to its buttons, images, texts and
 * guidelines. inflate builds the tree and delegates to bind, which finds each required child by id
 * in a fixed order. If any lookup fails, bind throws with the resource name of the first view not
 * found. Fields are set once in the private constructor and never change afterwards, so a binding
 * stays tied to the tree it was created from.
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

public final class ActivityIntroBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Declared as a plain View, so callers get no widget-specific methods through this field.
   */
  @NonNull
  public final View arc;

  @NonNull
  public final Button buttonNotNow;

  @NonNull
  public final Button buttonTurnOn;

  @NonNull
  public final Guideline horizontalGuideline;

  @NonNull
  public final ImageView imageViewFeatureIcon;

  @NonNull
  public final ImageView imageViewZenvovoLogo;

  @NonNull
  public final TextView textViewFeatureDescription;

  @NonNull
  public final TextView textViewFeatureTitle;

  @NonNull
  public final TextView textViewSubjectToAvailability;

  @NonNull
  public final Guideline verticalGuidelineEnd;

  @NonNull
  public final Guideline verticalGuidelineStart;

  /**
   * Reached only from bind, after all eleven lookups have succeeded, so none of these arguments
   * can be null.
   */
  private ActivityIntroBinding(@NonNull ConstraintLayout rootView, @NonNull View arc,
      @NonNull Button buttonNotNow, @NonNull Button buttonTurnOn,
      @NonNull Guideline horizontalGuideline, @NonNull ImageView imageViewFeatureIcon,
      @NonNull ImageView imageViewZenvovoLogo, @NonNull TextView textViewFeatureDescription,
      @NonNull TextView textViewFeatureTitle, @NonNull TextView textViewSubjectToAvailability,
      @NonNull Guideline verticalGuidelineEnd, @NonNull Guideline verticalGuidelineStart) {
    this.rootView = rootView;
    this.arc = arc;
    this.buttonNotNow = buttonNotNow;
    this.buttonTurnOn = buttonTurnOn;
    this.horizontalGuideline = horizontalGuideline;
    this.imageViewFeatureIcon = imageViewFeatureIcon;
    this.imageViewZenvovoLogo = imageViewZenvovoLogo;
    this.textViewFeatureDescription = textViewFeatureDescription;
    this.textViewFeatureTitle = textViewFeatureTitle;
    this.textViewSubjectToAvailability = textViewSubjectToAvailability;
    this.verticalGuidelineEnd = verticalGuidelineEnd;
    this.verticalGuidelineStart = verticalGuidelineStart;
  }

  /**
   * Narrows the ViewBinding return type to ConstraintLayout, so callers can use layout-specific
   * methods without a cast.
   */
  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityIntroBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityIntroBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is done here by addView rather than by the inflater, so the returned binding
    // always wraps the inflated root rather than the parent. A true attachToParent with a null
    // parent fails at addView with NullPointerException.
    View root = inflater.inflate(R.layout.activity_intro, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityIntroBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // The lookups run in the order written, and id is updated before each one. So if both arc and
    // button_turn_on are missing, the break happens at arc, and arc is the name reported; the
    // remaining lookups never run.
    missingId: {
      id = R.id.arc;
      View arc = ViewBindings.findChildViewById(rootView, id);
      if (arc == null) {
        break missingId;
      }

      id = R.id.button_not_now;
      Button buttonNotNow = ViewBindings.findChildViewById(rootView, id);
      if (buttonNotNow == null) {
        break missingId;
      }

      id = R.id.button_turn_on;
      Button buttonTurnOn = ViewBindings.findChildViewById(rootView, id);
      if (buttonTurnOn == null) {
        break missingId;
      }

      id = R.id.horizontal_guideline;
      Guideline horizontalGuideline = ViewBindings.findChildViewById(rootView, id);
      if (horizontalGuideline == null) {
        break missingId;
      }

      id = R.id.image_view_feature_icon;
      ImageView imageViewFeatureIcon = ViewBindings.findChildViewById(rootView, id);
      if (imageViewFeatureIcon == null) {
        break missingId;
      }

      id = R.id.image_view_zenvovo_logo;
      ImageView imageViewZenvovoLogo = ViewBindings.findChildViewById(rootView, id);
      if (imageViewZenvovoLogo == null) {
        break missingId;
      }

      id = R.id.text_view_feature_description;
      TextView textViewFeatureDescription = ViewBindings.findChildViewById(rootView, id);
      if (textViewFeatureDescription == null) {
        break missingId;
      }

      id = R.id.text_view_feature_title;
      TextView textViewFeatureTitle = ViewBindings.findChildViewById(rootView, id);
      if (textViewFeatureTitle == null) {
        break missingId;
      }

      id = R.id.text_view_subject_to_availability;
      TextView textViewSubjectToAvailability = ViewBindings.findChildViewById(rootView, id);
      if (textViewSubjectToAvailability == null) {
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

      // The root is cast to ConstraintLayout only after every child is found; a root of another
      // type throws ClassCastException here.
      return new ActivityIntroBinding((ConstraintLayout) rootView, arc, buttonNotNow, buttonTurnOn,
          horizontalGuideline, imageViewFeatureIcon, imageViewZenvovoLogo,
          textViewFeatureDescription, textViewFeatureTitle, textViewSubjectToAvailability,
          verticalGuidelineEnd, verticalGuidelineStart);
    }
    // The exception names the resource, for example "com.zenvovo.imprivataid:id/button_turn_on".
    String missingId = rootView.getResources().getResourceName(id);
    // The exception names a single view, so fixing one missing id can reveal the next one on the
    // following call.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
