/*
 * Binds the decline_dialog layout, a LinearLayout holding two buttons, a title, a message and an
 * image, to final typed fields. inflate creates the tree and hands its root to bind. bind resolves
 * each child by id and either returns a fully populated binding or throws, naming the first absent
 * view. No partly filled binding is ever returned.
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

public final class DeclineDialogBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton actionButtonDecline;

  @NonNull
  public final MaterialButton actionButtonGoBack;

  @NonNull
  public final AppCompatTextView declineDialogMessage;

  @NonNull
  public final AppCompatTextView declineDialogTitle;

  @NonNull
  public final AppCompatImageView image;

  private DeclineDialogBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton actionButtonDecline, @NonNull MaterialButton actionButtonGoBack,
      @NonNull AppCompatTextView declineDialogMessage,
      @NonNull AppCompatTextView declineDialogTitle, @NonNull AppCompatImageView image) {
    this.rootView = rootView;
    this.actionButtonDecline = actionButtonDecline;
    this.actionButtonGoBack = actionButtonGoBack;
    this.declineDialogMessage = declineDialogMessage;
    this.declineDialogTitle = declineDialogTitle;
    this.image = image;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DeclineDialogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DeclineDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent, if any, only shapes layout parameters. Attaching happens separately, so the
    // returned root is the dialog's own view. attachToParent true requires a non-null parent.
    View root = inflater.inflate(R.layout.decline_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DeclineDialogBinding bind(@NonNull View rootView) {
    int id;
    // Each break leaves this block with id still set to the view just looked up, and that is the
    // value the error message reports. On full success the return inside the block skips the
    // throw.
    missingId: {
      id = R.id.actionButtonDecline;
      MaterialButton actionButtonDecline = ViewBindings.findChildViewById(rootView, id);
      if (actionButtonDecline == null) {
        break missingId;
      }

      id = R.id.actionButtonGoBack;
      MaterialButton actionButtonGoBack = ViewBindings.findChildViewById(rootView, id);
      if (actionButtonGoBack == null) {
        break missingId;
      }

      id = R.id.declineDialogMessage;
      AppCompatTextView declineDialogMessage = ViewBindings.findChildViewById(rootView, id);
      if (declineDialogMessage == null) {
        break missingId;
      }

      id = R.id.declineDialogTitle;
      AppCompatTextView declineDialogTitle = ViewBindings.findChildViewById(rootView, id);
      if (declineDialogTitle == null) {
        break missingId;
      }

      // The image is looked up under R.id.image, which ErrorDialogBinding also uses. The exception
      // text gives only this resource name, so the name alone does not show which layout failed.
      id = R.id.image;
      AppCompatImageView image = ViewBindings.findChildViewById(rootView, id);
      if (image == null) {
        break missingId;
      }

      // The root must itself be a LinearLayout. A root of another type fails here with a
      // ClassCastException, even though every child was found.
      return new DeclineDialogBinding((LinearLayout) rootView, actionButtonDecline,
          actionButtonGoBack, declineDialogMessage, declineDialogTitle, image);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
