/*
 * inflate inflates fragment_liveness and hands the root to bind. bind looks up the two buttons,
 * the container and the label in turn and keeps them in final fields. The first view that is
 * missing stops the lookups and is named in a NullPointerException.
 */
package com.zenvovo.facial_biometric.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.zenvovo.facial_biometric.R;

/**
 * Typed handles to the fragment_liveness views: the camera container, the feedback label and the
 * two buttons.
 */
public final class FragmentLivenessBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final MaterialButton cancelButton;

  @NonNull
  public final MaterialButton choseAuthMethodButton;

  @NonNull
  public final FrameLayout knomiContainer;

  @NonNull
  public final TextView message;

  private FragmentLivenessBinding(@NonNull FrameLayout rootView,
      @NonNull MaterialButton cancelButton, @NonNull MaterialButton choseAuthMethodButton,
      @NonNull FrameLayout knomiContainer, @NonNull TextView message) {
    this.rootView = rootView;
    this.cancelButton = cancelButton;
    this.choseAuthMethodButton = choseAuthMethodButton;
    this.knomiContainer = knomiContainer;
    this.message = message;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentLivenessBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentLivenessBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent only decides whether the root is added to parent afterwards; if it is true
    // and parent is null, addView fails.
    View root = inflater.inflate(R.layout.fragment_liveness, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentLivenessBinding bind(@NonNull View rootView) {
    int id;
    // In this labelled block, each step records the id before its lookup, and break jumps to the
    // throw with id naming the view that was not found.
    missingId: {
      id = R.id.cancelButton;
      MaterialButton cancelButton = ViewBindings.findChildViewById(rootView, id);
      if (cancelButton == null) {
        break missingId;
      }

      id = R.id.choseAuthMethodButton;
      MaterialButton choseAuthMethodButton = ViewBindings.findChildViewById(rootView, id);
      if (choseAuthMethodButton == null) {
        break missingId;
      }

      // For example, if both buttons are found but knomiContainer is not, id holds
      // R.id.knomiContainer at the break, the message ends in "id/knomiContainer", and message is
      // never looked up.
      id = R.id.knomiContainer;
      FrameLayout knomiContainer = ViewBindings.findChildViewById(rootView, id);
      if (knomiContainer == null) {
        break missingId;
      }

      id = R.id.message;
      TextView message = ViewBindings.findChildViewById(rootView, id);
      if (message == null) {
        break missingId;
      }

      // This is reached only when all four lookups succeed, and the root must be a FrameLayout for
      // the cast.
      return new FragmentLivenessBinding((FrameLayout) rootView, cancelButton,
          choseAuthMethodButton, knomiContainer, message);
    }
    // getResourceName turns the int id into its "package:id/name" form for the exception text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
