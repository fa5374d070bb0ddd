/*
 * Binds the error_dialog layout, a LinearLayout with two buttons, a title, a message and an image,
 * to final typed fields. inflate produces the view tree, and bind fills every field by id lookup.
 * A returned binding therefore always has all five children, and a missing child ends in an
 * exception that names it.
 */
package com.zenvovo.epcs_mobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.zenvovo.epcs_mobile.R;

public final class ErrorDialogBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton actionButtonCancel;

  @NonNull
  public final MaterialButton actionButtonTryAgain;

  @NonNull
  public final AppCompatTextView errorDialogMessage;

  @NonNull
  public final AppCompatTextView errorDialogTitle;

  @NonNull
  public final AppCompatImageView image;

  private ErrorDialogBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton actionButtonCancel, @NonNull MaterialButton actionButtonTryAgain,
      @NonNull AppCompatTextView errorDialogMessage, @NonNull AppCompatTextView errorDialogTitle,
      @NonNull AppCompatImageView image) {
    this.rootView = rootView;
    this.actionButtonCancel = actionButtonCancel;
    this.actionButtonTryAgain = actionButtonTryAgain;
    this.errorDialogMessage = errorDialogMessage;
    this.errorDialogTitle = errorDialogTitle;
    this.image = image;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ErrorDialogBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent and no attachment, so the caller receives a detached root and decides where it
    // goes.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ErrorDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates without attaching, so bind receives the LinearLayout root. attachToParent
    // true adds the root afterwards and needs a non-null parent.
    View root = inflater.inflate(R.layout.error_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ErrorDialogBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // Checks run in field order. A layout lacking both actionButtonTryAgain and errorDialogTitle
      // reports only actionButtonTryAgain, the first one reached.
      id = R.id.actionButtonCancel;
      MaterialButton actionButtonCancel = ViewBindings.findChildViewById(rootView, id);
      if (actionButtonCancel == null) {
        break missingId;
      }

      id = R.id.actionButtonTryAgain;
      MaterialButton actionButtonTryAgain = ViewBindings.findChildViewById(rootView, id);
      if (actionButtonTryAgain == null) {
        break missingId;
      }

      id = R.id.errorDialogMessage;
      AppCompatTextView errorDialogMessage = ViewBindings.findChildViewById(rootView, id);
      if (errorDialogMessage == null) {
        break missingId;
      }

      id = R.id.errorDialogTitle;
      AppCompatTextView errorDialogTitle = ViewBindings.findChildViewById(rootView, id);
      if (errorDialogTitle == null) {
        break missingId;
      }

      // R.id.image is the same id DeclineDialogBinding uses, so the images in both layouts resolve
      // through one constant.
      id = R.id.image;
      AppCompatImageView image = ViewBindings.findChildViewById(rootView, id);
      if (image == null) {
        break missingId;
      }

      return new ErrorDialogBinding((LinearLayout) rootView, actionButtonCancel,
          actionButtonTryAgain, errorDialogMessage, errorDialogTitle, image);
    }
    // Reached only by a break, with id set to the failed lookup. Its resource name is appended to
    // the fixed message prefix.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
