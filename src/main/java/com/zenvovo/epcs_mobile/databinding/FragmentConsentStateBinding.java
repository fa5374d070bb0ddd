/*
 * Gives typed access to the eleven named children of the fragment_consent_state layout, whose root
 * is a ConstraintLayout. inflate creates the tree and bind resolves each id in a fixed sequence,
 * building the binding only when all are found and otherwise throwing with the first missing id's
 * resource name. The private constructor stores each view once in a final field, tying the binding
 * to one tree for its whole life.
 */
package com.zenvovo.epcs_mobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputLayout;
import com.zenvovo.epcs_mobile.R;

public final class FragmentConsentStateBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final MaterialButton consentStateCancelBtn;

  @NonNull
  public final MaterialButton consentStateContinueBtn;

  @NonNull
  public final ConstraintLayout consentStateEmailField;

  @NonNull
  public final AppCompatImageView consentStateEmailIcon;

  @NonNull
  public final AppCompatTextView consentStateMessage;

  @NonNull
  public final AppCompatSpinner consentStateSpinner;

  @NonNull
  public final TextInputLayout consentStateSpinnerField;

  @NonNull
  public final AppCompatTextView consentStateSpinnerMessage;

  @NonNull
  public final AppCompatTextView consentStateSubtitle;

  @NonNull
  public final AppCompatTextView consentStateTitle;

  @NonNull
  public final AppCompatImageView zenvovoLogo;

  /**
   * Reached only from bind, after every view passed in has been confirmed non-null.
   */
  private FragmentConsentStateBinding(@NonNull ConstraintLayout rootView,
      @NonNull MaterialButton consentStateCancelBtn,
      @NonNull MaterialButton consentStateContinueBtn,
      @NonNull ConstraintLayout consentStateEmailField,
      @NonNull AppCompatImageView consentStateEmailIcon,
      @NonNull AppCompatTextView consentStateMessage,
      @NonNull AppCompatSpinner consentStateSpinner,
      @NonNull TextInputLayout consentStateSpinnerField,
      @NonNull AppCompatTextView consentStateSpinnerMessage,
      @NonNull AppCompatTextView consentStateSubtitle, @NonNull AppCompatTextView consentStateTitle,
      @NonNull AppCompatImageView zenvovoLogo) {
    this.rootView = rootView;
    this.consentStateCancelBtn = consentStateCancelBtn;
    this.consentStateContinueBtn = consentStateContinueBtn;
    this.consentStateEmailField = consentStateEmailField;
    this.consentStateEmailIcon = consentStateEmailIcon;
    this.consentStateMessage = consentStateMessage;
    this.consentStateSpinner = consentStateSpinner;
    this.consentStateSpinnerField = consentStateSpinnerField;
    this.consentStateSpinnerMessage = consentStateSpinnerMessage;
    this.consentStateSubtitle = consentStateSubtitle;
    this.consentStateTitle = consentStateTitle;
    this.zenvovoLogo = zenvovoLogo;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentConsentStateBinding inflate(@NonNull LayoutInflater inflater) {
    // The single-argument form inflates without a container, so no layout params come from a
    // parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentConsentStateBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so the returned view is the layout root rather than parent, while
    // parent still supplies layout params.
    View root = inflater.inflate(R.layout.fragment_consent_state, parent, false);
    // A true flag with a null parent throws NullPointerException at addView.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentConsentStateBinding bind(@NonNull View rootView) {
    // The first missing child breaks out with its id for the error message.
    int id;
    // Example: if the cancel and continue buttons resolve but consentState_email_field does not,
    // the break leaves id at that field's id, and the remaining eight lookups never run.
    missingId: {
      id = R.id.consentState_cancel_btn;
      MaterialButton consentStateCancelBtn = ViewBindings.findChildViewById(rootView, id);
      if (consentStateCancelBtn == null) {
        break missingId;
      }

      id = R.id.consentState_continue_btn;
      MaterialButton consentStateContinueBtn = ViewBindings.findChildViewById(rootView, id);
      if (consentStateContinueBtn == null) {
        break missingId;
      }

      id = R.id.consentState_email_field;
      ConstraintLayout consentStateEmailField = ViewBindings.findChildViewById(rootView, id);
      if (consentStateEmailField == null) {
        break missingId;
      }

      id = R.id.consentState_email_icon;
      AppCompatImageView consentStateEmailIcon = ViewBindings.findChildViewById(rootView, id);
      if (consentStateEmailIcon == null) {
        break missingId;
      }

      id = R.id.consentState_message;
      AppCompatTextView consentStateMessage = ViewBindings.findChildViewById(rootView, id);
      if (consentStateMessage == null) {
        break missingId;
      }

      id = R.id.consentState_spinner;
      AppCompatSpinner consentStateSpinner = ViewBindings.findChildViewById(rootView, id);
      if (consentStateSpinner == null) {
        break missingId;
      }

      id = R.id.consentState_spinner_field;
      TextInputLayout consentStateSpinnerField = ViewBindings.findChildViewById(rootView, id);
      if (consentStateSpinnerField == null) {
        break missingId;
      }

      id = R.id.consentState_spinner_message;
      AppCompatTextView consentStateSpinnerMessage = ViewBindings.findChildViewById(rootView, id);
      if (consentStateSpinnerMessage == null) {
        break missingId;
      }

      id = R.id.consentState_subtitle;
      AppCompatTextView consentStateSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (consentStateSubtitle == null) {
        break missingId;
      }

      id = R.id.consentState_title;
      AppCompatTextView consentStateTitle = ViewBindings.findChildViewById(rootView, id);
      if (consentStateTitle == null) {
        break missingId;
      }

      id = R.id.zenvovo_Logo;
      AppCompatImageView zenvovoLogo = ViewBindings.findChildViewById(rootView, id);
      if (zenvovoLogo == null) {
        break missingId;
      }

      // Reached only when all eleven lookups are non-null. The cast requires the layout root to be
      // a ConstraintLayout.
      return new FragmentConsentStateBinding((ConstraintLayout) rootView, consentStateCancelBtn,
          consentStateContinueBtn, consentStateEmailField, consentStateEmailIcon,
          consentStateMessage, consentStateSpinner, consentStateSpinnerField,
          consentStateSpinnerMessage, consentStateSubtitle, consentStateTitle, zenvovoLogo);
    }
    // Converts the failing id to its package:type/entry form. An id unknown to these resources
    // throws Resources.NotFoundException instead.
    String missingId = rootView.getResources().getResourceName(id);
    // Reports a missing child as NullPointerException carrying that resource name.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
