/*
 * Exposes the four named children of fragment_icp_face_modality, whose root is a LinearLayout, as
 * final typed fields. inflate builds the tree and bind checks each id in order, returning a
 * binding only when all four are present and otherwise throwing with the first absent id's name.
 */
package com.zenvovo.epcs_mobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zenvovo.epcs_mobile.R;

public final class FragmentIcpFaceModalityBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button cancelButton;

  @NonNull
  public final Button changeModalityButton;

  @NonNull
  public final WebView icpFaceWebview;

  @NonNull
  public final Toolbar topToolbar;

  private FragmentIcpFaceModalityBinding(@NonNull LinearLayout rootView,
      @NonNull Button cancelButton, @NonNull Button changeModalityButton,
      @NonNull WebView icpFaceWebview, @NonNull Toolbar topToolbar) {
    this.rootView = rootView;
    this.cancelButton = cancelButton;
    this.changeModalityButton = changeModalityButton;
    this.icpFaceWebview = icpFaceWebview;
    this.topToolbar = topToolbar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentIcpFaceModalityBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentIcpFaceModalityBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so the layout root itself reaches bind. A true attachToParent needs a
    // non-null parent.
    View root = inflater.inflate(R.layout.fragment_icp_face_modality, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentIcpFaceModalityBinding bind(@NonNull View rootView) {
    // The first missing child breaks out with its id for the error message.
    int id;
    // Example: if cancel_button exists but change_modality_button does not, id holds the second id
    // at the break, and the webview and toolbar are never looked up.
    missingId: {
      id = R.id.cancel_button;
      Button cancelButton = ViewBindings.findChildViewById(rootView, id);
      if (cancelButton == null) {
        break missingId;
      }

      id = R.id.change_modality_button;
      Button changeModalityButton = ViewBindings.findChildViewById(rootView, id);
      if (changeModalityButton == null) {
        break missingId;
      }

      id = R.id.icp_face_webview;
      WebView icpFaceWebview = ViewBindings.findChildViewById(rootView, id);
      if (icpFaceWebview == null) {
        break missingId;
      }

      id = R.id.top_toolbar;
      Toolbar topToolbar = ViewBindings.findChildViewById(rootView, id);
      if (topToolbar == null) {
        break missingId;
      }

      // The cast requires the layout root to be a LinearLayout, unlike the ConstraintLayout roots
      // elsewhere.
      return new FragmentIcpFaceModalityBinding((LinearLayout) rootView, cancelButton,
          changeModalityButton, icpFaceWebview, topToolbar);
    }
    // getResourceName gives the package:type/entry name, or throws Resources.NotFoundException for
    // an unknown id.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
