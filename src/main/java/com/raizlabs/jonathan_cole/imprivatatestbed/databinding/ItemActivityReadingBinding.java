/*
 * Binds the views of the item_activity_reading layout by inflating it or taking an existing root,
 * finding the progress bar and two text labels by ID, and holding them in final fields next to the
 * ConstraintLayout root. Both inflate overloads end in bind, which is where every instance is
 * built.
 */
package com.raizlabs.jonathan_cole.imprivatatestbed.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.raizlabs.jonathan_cole.imprivatatestbed.R;

public final class ItemActivityReadingBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final TextView readingConfidenceLabel;

  @NonNull
  public final TextView readingNameLabel;

  private ItemActivityReadingBinding(@NonNull ConstraintLayout rootView,
      @NonNull ProgressBar progressBar, @NonNull TextView readingConfidenceLabel,
      @NonNull TextView readingNameLabel) {
    this.rootView = rootView;
    this.progressBar = progressBar;
    this.readingConfidenceLabel = readingConfidenceLabel;
    this.readingNameLabel = readingNameLabel;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemActivityReadingBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemActivityReadingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is told not to attach, so the returned view is the layout root rather than the
    // parent. When attaching is asked for, it is done by hand with addView.
    View root = inflater.inflate(R.layout.item_activity_reading, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemActivityReadingBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup stores its ID in id before searching. A break out of this labelled block
    // therefore leaves id holding the first view that was not found, and that ID is turned into
    // its resource name for the exception message.
    missingId: {
      id = R.id.progressBar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.readingConfidenceLabel;
      TextView readingConfidenceLabel = ViewBindings.findChildViewById(rootView, id);
      if (readingConfidenceLabel == null) {
        break missingId;
      }

      id = R.id.readingNameLabel;
      TextView readingNameLabel = ViewBindings.findChildViewById(rootView, id);
      if (readingNameLabel == null) {
        break missingId;
      }

      // The cast relies on the layout's root element being a ConstraintLayout.
      return new ItemActivityReadingBinding((ConstraintLayout) rootView, progressBar,
          readingConfidenceLabel, readingNameLabel);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
