/*
 * Binds the activity_multiple_token layout, giving typed access to its toolbar, tabs, pager, logo,
 * text, and a nested binding for the clock include. bind finds each child by id in order and stops
 * at the first one missing. The clock view is turned into its own binding before the remaining
 * lookups run. The inflate overloads create the tree and then rely on bind for every check.
 */
package com.zenvovo.imprivataid.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.zenvovo.imprivataid.R;

public final class ActivityMultipleTokenBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Holds the nested binding for the clock, not the clock view itself; callers reach the clock's
   * children through it.
   */
  @NonNull
  public final ClockBinding clock;

  @NonNull
  public final ImageView logo;

  @NonNull
  public final TabLayout slidingTabs;

  @NonNull
  public final TextView textViewFirstAuth;

  @NonNull
  public final Toolbar toolbar;

  @NonNull
  public final ViewPager vpager;

  private ActivityMultipleTokenBinding(@NonNull ConstraintLayout rootView, @NonNull ClockBinding clock,
      @NonNull ImageView logo, @NonNull TabLayout slidingTabs, @NonNull TextView textViewFirstAuth,
      @NonNull Toolbar toolbar, @NonNull ViewPager vpager) {
    this.rootView = rootView;
    this.clock = clock;
    this.logo = logo;
    this.slidingTabs = slidingTabs;
    this.textViewFirstAuth = textViewFirstAuth;
    this.toolbar = toolbar;
    this.vpager = vpager;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMultipleTokenBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMultipleTokenBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches; addView below does, so the returned binding always wraps the
    // inflated root. A true attachToParent with a null parent throws NullPointerException.
    View root = inflater.inflate(R.layout.activity_multiple_token, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMultipleTokenBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // id is set before each lookup, so after a break it names the first view not found. For
    // example, a missing sliding_tabs leaves id equal to R.id.sliding_tabs, and the text, toolbar
    // and pager lookups are skipped.
    missingId: {
      id = R.id.clock;
      View clock = ViewBindings.findChildViewById(rootView, id);
      if (clock == null) {
        break missingId;
      }
      // The raw clock view is wrapped here, and only the resulting binding is passed to the
      // constructor.
      ClockBinding binding_clock = ClockBinding.bind(clock);

      id = R.id.logo;
      ImageView logo = ViewBindings.findChildViewById(rootView, id);
      if (logo == null) {
        break missingId;
      }

      id = R.id.sliding_tabs;
      TabLayout slidingTabs = ViewBindings.findChildViewById(rootView, id);
      if (slidingTabs == null) {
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

      id = R.id.vpager;
      ViewPager vpager = ViewBindings.findChildViewById(rootView, id);
      if (vpager == null) {
        break missingId;
      }

      // Casts the root to ConstraintLayout; if the layout's root is of another type, this throws
      // ClassCastException.
      return new ActivityMultipleTokenBinding((ConstraintLayout) rootView, binding_clock, logo,
          slidingTabs, textViewFirstAuth, toolbar, vpager);
    }
    // The name has the form "package:id/entry", for example "com.zenvovo.imprivataid:id/vpager".
    String missingId = rootView.getResources().getResourceName(id);
    // Reports only the first missing id, as an unchecked exception.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
