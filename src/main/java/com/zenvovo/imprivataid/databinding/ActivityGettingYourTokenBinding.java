/*
 * Holds typed references to the required views of the activity_getting_your_token layout. Both
 * inflate overloads build the view tree and then hand its root to bind. bind can also wrap a tree
 * that is already inflated: it looks up each child by id and throws if any is absent. Instances
 * come only from bind, so every public field refers to a view that was found, and getRoot returns
 * the same root that was passed in.
 */
package com.zenvovo.imprivataid.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zenvovo.imprivataid.R;

public final class ActivityGettingYourTokenBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Guideline guideline20;

  @NonNull
  public final Guideline guideline50;

  @NonNull
  public final ImageView imageViewTitle;

  @NonNull
  public final ImageView imprLogo;

  @NonNull
  public final ProgressBar progressProvision;

  @NonNull
  public final TextView txtIntro;

  private ActivityGettingYourTokenBinding(@NonNull ConstraintLayout rootView,
      @NonNull Guideline guideline20, @NonNull Guideline guideline50,
      @NonNull ImageView imageViewTitle, @NonNull ImageView imprLogo,
      @NonNull ProgressBar progressProvision, @NonNull TextView txtIntro) {
    this.rootView = rootView;
    this.guideline20 = guideline20;
    this.guideline50 = guideline50;
    this.imageViewTitle = imageViewTitle;
    this.imprLogo = imprLogo;
    this.progressProvision = progressProvision;
    this.txtIntro = txtIntro;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityGettingYourTokenBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityGettingYourTokenBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is always told not to attach, and attaching is done by addView below, so root
    // is always the inflated layout rather than the parent. If attachToParent is true and parent
    // is null, addView throws NullPointerException.
    View root = inflater.inflate(R.layout.activity_getting_your_token, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityGettingYourTokenBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // Each step assigns id before it searches, so when a break leaves the block, id still holds
    // the first missing view's id. For example, a missing guideline_50 breaks with id equal to
    // R.id.guideline_50, and the lookups after it are skipped.
    missingId: {
      id = R.id.guideline_20;
      Guideline guideline20 = ViewBindings.findChildViewById(rootView, id);
      if (guideline20 == null) {
        break missingId;
      }

      id = R.id.guideline_50;
      Guideline guideline50 = ViewBindings.findChildViewById(rootView, id);
      if (guideline50 == null) {
        break missingId;
      }

      id = R.id.image_view_title;
      ImageView imageViewTitle = ViewBindings.findChildViewById(rootView, id);
      if (imageViewTitle == null) {
        break missingId;
      }

      id = R.id.impr_logo;
      ImageView imprLogo = ViewBindings.findChildViewById(rootView, id);
      if (imprLogo == null) {
        break missingId;
      }

      id = R.id.progress_provision;
      ProgressBar progressProvision = ViewBindings.findChildViewById(rootView, id);
      if (progressProvision == null) {
        break missingId;
      }

      id = R.id.txt_intro;
      TextView txtIntro = ViewBindings.findChildViewById(rootView, id);
      if (txtIntro == null) {
        break missingId;
      }

      // The cast assumes the root view is a ConstraintLayout; any other root type throws
      // ClassCastException here even if every child was found.
      return new ActivityGettingYourTokenBinding((ConstraintLayout) rootView, guideline20,
          guideline50, imageViewTitle, imprLogo, progressProvision, txtIntro);
    }
    // getResourceName returns "package:type/entry", for example
    // "com.zenvovo.imprivataid:id/txt_intro".
    String missingId = rootView.getResources().getResourceName(id);
    // Only the first missing view is reported. The exception is unchecked, so callers of bind and
    // inflate need no throws clause.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
