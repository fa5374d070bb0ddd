/*
 * Binds the dialog_other_options layout, a LinearLayout root holding two item LinearLayouts, two
 * images and two text views, to final typed fields. inflate turns the layout into views and passes
 * the root to bind. bind looks up the six children by id in a fixed order and builds the binding
 * only when all are present. It uses the same child ids as the dialog part of activity_epcs, so
 * both bindings expose identically named fields for the two items.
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

import com.zenvovo.epcs_mobile.R;

public final class DialogOtherOptionsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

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

  private DialogOtherOptionsBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout dialogFirstItem, @NonNull LinearLayout dialogSecondItem,
      @NonNull AppCompatImageView imgFirstMethod, @NonNull AppCompatImageView imgSecondMethod,
      @NonNull AppCompatTextView txtFirstMethodName,
      @NonNull AppCompatTextView txtSecondMethodName) {
    this.rootView = rootView;
    this.dialogFirstItem = dialogFirstItem;
    this.dialogSecondItem = dialogSecondItem;
    this.imgFirstMethod = imgFirstMethod;
    this.imgSecondMethod = imgSecondMethod;
    this.txtFirstMethodName = txtFirstMethodName;
    this.txtSecondMethodName = txtSecondMethodName;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogOtherOptionsBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and without attaching, so the root carries no container layout
    // parameters until the caller adds it somewhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogOtherOptionsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false, so inflate returns the dialog root itself. When attaching is
    // requested it is done below, and it needs a non-null parent.
    View root = inflater.inflate(R.layout.dialog_other_options, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogOtherOptionsBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // The first null lookup breaks out with id pointing at that view. For example, a layout
      // missing only txt_second_method_name passes five checks and then fails, reporting that
      // name.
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

      return new DialogOtherOptionsBinding((LinearLayout) rootView, dialogFirstItem,
          dialogSecondItem, imgFirstMethod, imgSecondMethod, txtFirstMethodName,
          txtSecondMethodName);
    }
    // Resolves the remembered id to its resource name, so the NullPointerException message
    // identifies which layout entry is absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
