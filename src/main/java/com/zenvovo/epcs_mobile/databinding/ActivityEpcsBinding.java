/*
 * Binds the activity_epcs layout to typed references. inflate builds the view tree, bind looks up
 * each required child by id, and the private constructor stores the root and the nine children in
 * final fields. A binding exists only once every lookup has succeeded, so callers can use each
 * public field without null checks. If the layout lacks any of these ids, bind throws instead.
 */
package com.zenvovo.epcs_mobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zenvovo.epcs_mobile.R;

public final class ActivityEpcsBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final FrameLayout contentContainer;

  @NonNull
  public final FrameLayout dialogBackgroundLayout;

  @NonNull
  public final LinearLayout dialogContentLayout;

  @NonNull
  public final LinearLayout dialogFirstItem;

  @NonNull
  public final LinearLayout dialogSecondItem;

  @NonNull
  public final AppCompatImageView imgFirstMethod;

  @NonNull
  public final AppCompatImageView imgSecondMethod;

  @NonNull
  public final AppCompatTextView txtFirstMethodName;

  @NonNull
  public final AppCompatTextView txtSecondMethodName;

  private ActivityEpcsBinding(@NonNull ConstraintLayout rootView,
      @NonNull FrameLayout contentContainer, @NonNull FrameLayout dialogBackgroundLayout,
      @NonNull LinearLayout dialogContentLayout, @NonNull LinearLayout dialogFirstItem,
      @NonNull LinearLayout dialogSecondItem, @NonNull AppCompatImageView imgFirstMethod,
      @NonNull AppCompatImageView imgSecondMethod, @NonNull AppCompatTextView txtFirstMethodName,
      @NonNull AppCompatTextView txtSecondMethodName) {
    this.rootView = rootView;
    this.contentContainer = contentContainer;
    this.dialogBackgroundLayout = dialogBackgroundLayout;
    this.dialogContentLayout = dialogContentLayout;
    this.dialogFirstItem = dialogFirstItem;
    this.dialogSecondItem = dialogSecondItem;
    this.imgFirstMethod = imgFirstMethod;
    this.imgSecondMethod = imgSecondMethod;
    this.txtFirstMethodName = txtFirstMethodName;
    this.txtSecondMethodName = txtSecondMethodName;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityEpcsBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and without attaching, so the root gets no layout parameters from a
    // container and the caller must add it somewhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityEpcsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation never attaches here, even when attachToParent is true. The parent only supplies
    // layout parameters, so bind always receives the layout's own root. With attachToParent true
    // the parent must be non-null, or addView throws a NullPointerException.
    View root = inflater.inflate(R.layout.activity_epcs, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityEpcsBinding bind(@NonNull View rootView) {
    // Holds the id of the lookup in progress, so after a break the failure message names the first
    // view that could not be found.
    int id;
    missingId: {
      // Lookups run in field order and stop at the first miss. For example, if content_container
      // and dialog_background_layout are found but dialog_content_layout is not, id still holds
      // R.id.dialog_content_layout when the block is left, and the two found views are dropped.
      id = R.id.content_container;
      FrameLayout contentContainer = ViewBindings.findChildViewById(rootView, id);
      if (contentContainer == null) {
        break missingId;
      }

      id = R.id.dialog_background_layout;
      FrameLayout dialogBackgroundLayout = ViewBindings.findChildViewById(rootView, id);
      if (dialogBackgroundLayout == null) {
        break missingId;
      }

      id = R.id.dialog_content_layout;
      LinearLayout dialogContentLayout = ViewBindings.findChildViewById(rootView, id);
      if (dialogContentLayout == null) {
        break missingId;
      }

      id = R.id.dialog_first_item;
      LinearLayout dialogFirstItem = ViewBindings.findChildViewById(rootView, id);
      if (dialogFirstItem == null) {
        break missingId;
      }

      id = R.id.dialog_second_item;
      LinearLayout dialogSecondItem = ViewBindings.findChildViewById(rootView, id);
      if (dialogSecondItem == null) {
        break missingId;
      }

      id = R.id.img_first_method;
      AppCompatImageView imgFirstMethod = ViewBindings.findChildViewById(rootView, id);
      if (imgFirstMethod == null) {
        break missingId;
      }

      id = R.id.img_second_method;
      AppCompatImageView imgSecondMethod = ViewBindings.findChildViewById(rootView, id);
      if (imgSecondMethod == null) {
        break missingId;
      }

      id = R.id.txt_first_method_name;
      AppCompatTextView txtFirstMethodName = ViewBindings.findChildViewById(rootView, id);
      if (txtFirstMethodName == null) {
        break missingId;
      }

      id = R.id.txt_second_method_name;
      AppCompatTextView txtSecondMethodName = ViewBindings.findChildViewById(rootView, id);
      if (txtSecondMethodName == null) {
        break missingId;
      }

      return new ActivityEpcsBinding((ConstraintLayout) rootView, contentContainer,
          dialogBackgroundLayout, dialogContentLayout, dialogFirstItem, dialogSecondItem,
          imgFirstMethod, imgSecondMethod, txtFirstMethodName, txtSecondMethodName);
    }
    // Reached only through a break. Converts the failing id into its full resource name, which is
    // appended to the fixed message prefix.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
