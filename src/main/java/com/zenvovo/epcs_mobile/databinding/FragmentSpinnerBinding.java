/*
 * Binds the four named children of fragment_spinner, whose root is a ConstraintLayout, to final
 * typed fields. inflate produces the tree and bind resolves each id in sequence, constructing the
 * binding only when all four exist and otherwise throwing with the first missing id's resource
 * name.
 */
package com.zenvovo.epcs_mobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.zenvovo.epcs_mobile.R;

public final class FragmentSpinnerBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final MaterialButton cancelBtn;

  @NonNull
  public final CircularProgressIndicator circularProgressIndicator;

  @NonNull
  public final FrameLayout progressIndicatorBackgroundLayout;

  @NonNull
  public final AppCompatTextView title;

  private FragmentSpinnerBinding(@NonNull ConstraintLayout rootView,
      @NonNull MaterialButton cancelBtn,
      @NonNull CircularProgressIndicator circularProgressIndicator,
      @NonNull FrameLayout progressIndicatorBackgroundLayout, @NonNull AppCompatTextView title) {
    this.rootView = rootView;
    this.cancelBtn = cancelBtn;
    this.circularProgressIndicator = circularProgressIndicator;
    this.progressIndicatorBackgroundLayout = progressIndicatorBackgroundLayout;
    this.title = title;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentSpinnerBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so no layout params are applied and nothing is attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSpinnerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so the returned view is the layout root, not parent.
    View root = inflater.inflate(R.layout.fragment_spinner, parent, false);
    // A null parent with this flag set throws NullPointerException at addView.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentSpinnerBinding bind(@NonNull View rootView) {
    // The first missing child breaks out with its id for the error message.
    int id;
    // Example: if cancel_btn is found but circular_progress_indicator is not, id holds the
    // indicator's id at the break, and the background layout and title are skipped.
    missingId: {
      id = R.id.cancel_btn;
      MaterialButton cancelBtn = ViewBindings.findChildViewById(rootView, id);
      if (cancelBtn == null) {
        break missingId;
      }

      id = R.id.circular_progress_indicator;
      CircularProgressIndicator circularProgressIndicator = ViewBindings.findChildViewById(rootView, id);
      if (circularProgressIndicator == null) {
        break missingId;
      }

      id = R.id.progress_indicator_background_layout;
      FrameLayout progressIndicatorBackgroundLayout = ViewBindings.findChildViewById(rootView, id);
      if (progressIndicatorBackgroundLayout == null) {
        break missingId;
      }

      id = R.id.title;
      AppCompatTextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // Reached only when all four lookups succeed. The cast fails with ClassCastException for a
      // non-ConstraintLayout root.
      return new FragmentSpinnerBinding((ConstraintLayout) rootView, cancelBtn,
          circularProgressIndicator, progressIndicatorBackgroundLayout, title);
    }
    // Converts the id to its package:type/entry name, or throws Resources.NotFoundException if
    // these resources do not define it.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
