/*
 * Binds the dialog_progress layout, a LinearLayout with a circular progress indicator and a title
 * text view, to two final fields plus the root. inflate builds the views, and bind resolves both
 * children by id. bind returns a binding only when both children exist and throws otherwise.
 */
package com.zenvovo.epcs_mobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.zenvovo.epcs_mobile.R;

public final class DialogProgressBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final CircularProgressIndicator circularProgressIndicator;

  @NonNull
  public final AppCompatTextView progressTitle;

  private DialogProgressBinding(@NonNull LinearLayout rootView,
      @NonNull CircularProgressIndicator circularProgressIndicator,
      @NonNull AppCompatTextView progressTitle) {
    this.rootView = rootView;
    this.circularProgressIndicator = circularProgressIndicator;
    this.progressTitle = progressTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogProgressBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogProgressBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation is done without attaching, so the LinearLayout root rather than the parent is
    // returned and bound. The parent, when given, only contributes layout parameters.
    View root = inflater.inflate(R.layout.dialog_progress, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogProgressBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // The indicator is checked first, so if both children were absent the error names
      // circular_progress_indicator.
      id = R.id.circular_progress_indicator;
      CircularProgressIndicator circularProgressIndicator = ViewBindings.findChildViewById(rootView, id);
      if (circularProgressIndicator == null) {
        break missingId;
      }

      id = R.id.progress_title;
      AppCompatTextView progressTitle = ViewBindings.findChildViewById(rootView, id);
      if (progressTitle == null) {
        break missingId;
      }

      // A root that is not a LinearLayout fails at this cast, after both lookups have succeeded.
      return new DialogProgressBinding((LinearLayout) rootView, circularProgressIndicator,
          progressTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
