/*
 * Wraps the eleven named children of the fragment_modality layout, with a ConstraintLayout root,
 * in final typed fields. The inflate overloads create the tree and defer to bind, which resolves
 * ids in a set order and either constructs the binding with every view or throws naming the first
 * id it could not find. Because the fields are final and assigned once, a binding never points at
 * views from another tree.
 */
package com.zenvovo.epcs_mobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.zenvovo.epcs_mobile.R;

public final class FragmentModalityBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final MaterialButton authCancel;

  @NonNull
  public final TextInputEditText authEditText;

  @NonNull
  public final TextInputLayout authField;

  @NonNull
  public final AppCompatImageView authIcon;

  @NonNull
  public final AppCompatTextView authSubtitle;

  @NonNull
  public final AppCompatTextView authTitle;

  @NonNull
  public final MaterialButton choseAuthMethod;

  @NonNull
  public final MaterialButton continueBtn;

  @NonNull
  public final ConstraintLayout fragmentModalityEmailField;

  @NonNull
  public final AppCompatImageView fragmentModalityEmailIcon;

  @NonNull
  public final AppCompatImageView zenvovoLogo;

  private FragmentModalityBinding(@NonNull ConstraintLayout rootView,
      @NonNull MaterialButton authCancel, @NonNull TextInputEditText authEditText,
      @NonNull TextInputLayout authField, @NonNull AppCompatImageView authIcon,
      @NonNull AppCompatTextView authSubtitle, @NonNull AppCompatTextView authTitle,
      @NonNull MaterialButton choseAuthMethod, @NonNull MaterialButton continueBtn,
      @NonNull ConstraintLayout fragmentModalityEmailField,
      @NonNull AppCompatImageView fragmentModalityEmailIcon,
      @NonNull AppCompatImageView zenvovoLogo) {
    this.rootView = rootView;
    this.authCancel = authCancel;
    this.authEditText = authEditText;
    this.authField = authField;
    this.authIcon = authIcon;
    this.authSubtitle = authSubtitle;
    this.authTitle = authTitle;
    this.choseAuthMethod = choseAuthMethod;
    this.continueBtn = continueBtn;
    this.fragmentModalityEmailField = fragmentModalityEmailField;
    this.fragmentModalityEmailIcon = fragmentModalityEmailIcon;
    this.zenvovoLogo = zenvovoLogo;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentModalityBinding inflate(@NonNull LayoutInflater inflater) {
    // No container means no parent layout params and no attaching.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentModalityBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToRoot false returns the layout root itself, which bind needs, while
    // parent, if given, shapes its layout params.
    View root = inflater.inflate(R.layout.fragment_modality, parent, false);
    // parent must be non-null when this is true; otherwise addView throws NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentModalityBinding bind(@NonNull View rootView) {
    // The first missing child breaks out with its id for the error message.
    int id;
    // Example: with auth_cancel, auth_edit_text and auth_field present but auth_icon absent, the
    // break leaves id at R.id.auth_icon, and that entry is what the message reports.
    missingId: {
      id = R.id.auth_cancel;
      MaterialButton authCancel = ViewBindings.findChildViewById(rootView, id);
      if (authCancel == null) {
        break missingId;
      }

      id = R.id.auth_edit_text;
      TextInputEditText authEditText = ViewBindings.findChildViewById(rootView, id);
      if (authEditText == null) {
        break missingId;
      }

      id = R.id.auth_field;
      TextInputLayout authField = ViewBindings.findChildViewById(rootView, id);
      if (authField == null) {
        break missingId;
      }

      id = R.id.auth_icon;
      AppCompatImageView authIcon = ViewBindings.findChildViewById(rootView, id);
      if (authIcon == null) {
        break missingId;
      }

      id = R.id.auth_subtitle;
      AppCompatTextView authSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (authSubtitle == null) {
        break missingId;
      }

      id = R.id.auth_title;
      AppCompatTextView authTitle = ViewBindings.findChildViewById(rootView, id);
      if (authTitle == null) {
        break missingId;
      }

      id = R.id.chose_auth_method;
      MaterialButton choseAuthMethod = ViewBindings.findChildViewById(rootView, id);
      if (choseAuthMethod == null) {
        break missingId;
      }

      id = R.id.continue_btn;
      MaterialButton continueBtn = ViewBindings.findChildViewById(rootView, id);
      if (continueBtn == null) {
        break missingId;
      }

      id = R.id.fragment_modality_email_field;
      ConstraintLayout fragmentModalityEmailField = ViewBindings.findChildViewById(rootView, id);
      if (fragmentModalityEmailField == null) {
        break missingId;
      }

      id = R.id.fragment_modality_email_icon;
      AppCompatImageView fragmentModalityEmailIcon = ViewBindings.findChildViewById(rootView, id);
      if (fragmentModalityEmailIcon == null) {
        break missingId;
      }

      id = R.id.zenvovo_Logo;
      AppCompatImageView zenvovoLogo = ViewBindings.findChildViewById(rootView, id);
      if (zenvovoLogo == null) {
        break missingId;
      }

      // All children were found. The cast throws ClassCastException if the root is not a
      // ConstraintLayout.
      return new FragmentModalityBinding((ConstraintLayout) rootView, authCancel, authEditText,
          authField, authIcon, authSubtitle, authTitle, choseAuthMethod, continueBtn,
          fragmentModalityEmailField, fragmentModalityEmailIcon, zenvovoLogo);
    }
    // Looks up the readable package:type/entry name for the failing id. An id these resources do
    // not define throws Resources.NotFoundException.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
