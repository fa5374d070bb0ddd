/*
 * Binds the activity_offline_token layout, whose root is a RelativeLayout. It gives typed access
 * to a frame holder, logo, text, toolbar, and a nested clock binding. bind looks up each child by
 * id in order, wraps the clock view through ClockBinding.bind, and throws naming the first id not
 * found. The inflate overloads create the tree and then delegate every check to bind.
 */
package com.zenvovo.imprivataid.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zenvovo.imprivataid.R;

public final class ActivityOfflineTokenBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  /**
   * Stores the nested clock binding produced in bind, rather than the raw clock view.
   */
  @NonNull
  public final ClockBinding clock;

  @NonNull
  public final FrameLayout frameOfflineTokenHolder;

  @NonNull
  public final ImageView logo;

  @NonNull
  public final TextView textViewFirstAuth;

  @NonNull
  public final Toolbar toolbar;

  private ActivityOfflineTokenBinding(@NonNull RelativeLayout rootView, @NonNull ClockBinding clock,
      @NonNull FrameLayout frameOfflineTokenHolder, @NonNull ImageView logo,
      @NonNull TextView textViewFirstAuth, @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.clock = clock;
    this.frameOfflineTokenHolder = frameOfflineTokenHolder;
    this.logo = logo;
    this.textViewFirstAuth = textViewFirstAuth;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityOfflineTokenBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityOfflineTokenBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is left to addView so the binding always wraps the inflated root. A true
    // attachToParent with a null parent throws NullPointerException.
    View root = inflater.inflate(R.layout.activity_offline_token, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityOfflineTokenBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // Because id is assigned before each search, a break leaves it naming the first view not
    // found. For example, a missing logo leaves id equal to R.id.logo, and the text and toolbar
    // lookups are skipped.
    missingId: {
      id = R.id.clock;
      View clock = ViewBindings.findChildViewById(rootView, id);
      if (clock == null) {
        break missingId;
      }
      ClockBinding binding_clock = ClockBinding.bind(clock);

      id = R.id.frame_offline_token_holder;
      FrameLayout frameOfflineTokenHolder = ViewBindings.findChildViewById(rootView, id);
      if (frameOfflineTokenHolder == null) {
        break missingId;
      }

      id = R.id.logo;
      ImageView logo = ViewBindings.findChildViewById(rootView, id);
      if (logo == null) {
        break missingId;
      }

      id = R.id.text_view_first_auth;
      TextView textViewFirstAuth = ViewBindings.findChildViewById(rootView, id);
      if (textViewFirstAuth == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // This layout's root must be a RelativeLayout; the cast throws ClassCastException for any
      // other root type.
      return new ActivityOfflineTokenBinding((RelativeLayout) rootView, binding_clock,
          frameOfflineTokenHolder, logo, textViewFirstAuth, toolbar);
    }
    // The name has the form "package:id/entry", for example
    // "com.zenvovo.imprivataid:id/toolbar".
    String missingId = rootView.getResources().getResourceName(id);
    // Unchecked, so callers of bind and inflate need no throws clause; only the first missing view
    // is named.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
