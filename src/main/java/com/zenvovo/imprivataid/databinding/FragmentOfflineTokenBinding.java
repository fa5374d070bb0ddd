/*
 * Binds the offline token layout to public fields. The layout is a constraint layout holding a
 * token text view, a title, a description, an image view and an inner constraint layout. inflate
 * creates the layout and hands its root to bind. bind finds the five children by id and throws,
 * naming the first one it could not find.
 */
package com.zenvovo.imprivataid.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zenvovo.imprivataid.R;

public final class FragmentOfflineTokenBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView OfflineTokenView;

  @NonNull
  public final AppCompatImageView offlineCloudIcon;

  @NonNull
  public final TextView offlineTokenDescription;

  /**
   * Both this holder and the root are ConstraintLayouts. The lookup never matches the root itself,
   * so this holder must be a descendant of the root with its own id.
   */
  @NonNull
  public final ConstraintLayout offlineTokenHolder;

  @NonNull
  public final TextView offlineTokenTitle;

  /**
   * Private, so every instance comes from bind with all five views present.
   */
  private FragmentOfflineTokenBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView OfflineTokenView, @NonNull AppCompatImageView offlineCloudIcon,
      @NonNull TextView offlineTokenDescription, @NonNull ConstraintLayout offlineTokenHolder,
      @NonNull TextView offlineTokenTitle) {
    this.rootView = rootView;
    this.OfflineTokenView = OfflineTokenView;
    this.offlineCloudIcon = offlineCloudIcon;
    this.offlineTokenDescription = offlineTokenDescription;
    this.offlineTokenHolder = offlineTokenHolder;
    this.offlineTokenTitle = offlineTokenTitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentOfflineTokenBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentOfflineTokenBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so the returned view is the layout root; attaching is done by hand
    // below when asked.
    View root = inflater.inflate(R.layout.fragment_offline_token, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentOfflineTokenBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.OfflineTokenView;
      TextView OfflineTokenView = ViewBindings.findChildViewById(rootView, id);
      if (OfflineTokenView == null) {
        break missingId;
      }

      id = R.id.offline_cloud_icon;
      // The variable's type sets the expected class. A plain ImageView under this id throws
      // ClassCastException here instead of being reported as missing.
      AppCompatImageView offlineCloudIcon = ViewBindings.findChildViewById(rootView, id);
      if (offlineCloudIcon == null) {
        break missingId;
      }

      id = R.id.offline_token_description;
      TextView offlineTokenDescription = ViewBindings.findChildViewById(rootView, id);
      if (offlineTokenDescription == null) {
        break missingId;
      }

      id = R.id.offline_token_holder;
      ConstraintLayout offlineTokenHolder = ViewBindings.findChildViewById(rootView, id);
      if (offlineTokenHolder == null) {
        break missingId;
      }

      id = R.id.offline_token_title;
      TextView offlineTokenTitle = ViewBindings.findChildViewById(rootView, id);
      if (offlineTokenTitle == null) {
        break missingId;
      }

      return new FragmentOfflineTokenBinding((ConstraintLayout) rootView, OfflineTokenView,
          offlineCloudIcon, offlineTokenDescription, offlineTokenHolder, offlineTokenTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // Example: if only offline_token_title is absent, four lookups succeed, the fifth breaks with
    // id still set, and the message ends with "id/offline_token_title".
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
