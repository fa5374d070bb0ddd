/*
 * Holds typed references to the eleven named children of the fragment_consent_agreement layout,
 * whose root is a ConstraintLayout, so callers read widgets from fields instead of looking them up
 * by id. Either inflate overload builds the view tree and passes it to bind, which finds each
 * child in a fixed order and builds an instance only when every one is present; otherwise it
 * throws, naming the first absent id. All fields are final and set once in the private
 * constructor, so a binding always refers to the single tree it was built from, which getRoot
 * returns.
 */
package com.zenvovo.epcs_mobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.zenvovo.epcs_mobile.R;

public final class FragmentConsentAgreementBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final AppCompatTextView consentAgreementBack;

  @NonNull
  public final MaterialButton consentAgreementContinueBtn;

  @NonNull
  public final MaterialButton consentAgreementDeclineBtn;

  @NonNull
  public final ConstraintLayout consentAgreementEmailField;

  @NonNull
  public final AppCompatImageView consentAgreementEmailIcon;

  @NonNull
  public final AppCompatImageView consentAgreementIconBack;

  @NonNull
  public final AppCompatTextView consentAgreementSubtitle;

  @NonNull
  public final AppCompatTextView consentAgreementTitle;

  @NonNull
  public final AppCompatTextView consentAgreementTitleState;

  @NonNull
  public final WebView consentAgreementWebView;

  @NonNull
  public final AppCompatImageView zenvovoLogo;

  /**
   * Private, so instances come only from bind, which has already checked that every argument is
   * non-null.
   */
  private FragmentConsentAgreementBinding(@NonNull ConstraintLayout rootView,
      @NonNull AppCompatTextView consentAgreementBack,
      @NonNull MaterialButton consentAgreementContinueBtn,
      @NonNull MaterialButton consentAgreementDeclineBtn,
      @NonNull ConstraintLayout consentAgreementEmailField,
      @NonNull AppCompatImageView consentAgreementEmailIcon,
      @NonNull AppCompatImageView consentAgreementIconBack,
      @NonNull AppCompatTextView consentAgreementSubtitle,
      @NonNull AppCompatTextView consentAgreementTitle,
      @NonNull AppCompatTextView consentAgreementTitleState, @NonNull WebView consentAgreementWebView,
      @NonNull AppCompatImageView zenvovoLogo) {
    this.rootView = rootView;
    this.consentAgreementBack = consentAgreementBack;
    this.consentAgreementContinueBtn = consentAgreementContinueBtn;
    this.consentAgreementDeclineBtn = consentAgreementDeclineBtn;
    this.consentAgreementEmailField = consentAgreementEmailField;
    this.consentAgreementEmailIcon = consentAgreementEmailIcon;
    this.consentAgreementIconBack = consentAgreementIconBack;
    this.consentAgreementSubtitle = consentAgreementSubtitle;
    this.consentAgreementTitle = consentAgreementTitle;
    this.consentAgreementTitleState = consentAgreementTitleState;
    this.consentAgreementWebView = consentAgreementWebView;
    this.zenvovoLogo = zenvovoLogo;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentConsentAgreementBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root gets no layout params from a container and is attached
    // to nothing.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentConsentAgreementBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates with attachToRoot false. Passing parent still lets the inflater build layout
    // params that suit it, and the call returns the layout's own root rather than the parent,
    // which is what bind must receive.
    View root = inflater.inflate(R.layout.fragment_consent_agreement, parent, false);
    // When attachToParent is true, parent must be non-null, or addView throws
    // NullPointerException. The root is added before its children are checked.
    if (attachToParent) {
      parent.addView(root);
    }
    // If bind throws here after an attach, the root has already been added to parent.
    return bind(root);
  }

  @NonNull
  public static FragmentConsentAgreementBinding bind(@NonNull View rootView) {
    // The first missing child breaks out with its id for the error message.
    int id;
    // The success path returns inside the block, so control reaches the code after it only through
    // a break. For example, if the back text and both buttons are found but the email field is
    // not, id still holds R.id.consentAgreement_email_field at the break, and that is the entry
    // the message names.
    missingId: {
      // This lookup order decides which id is reported when several children are missing; only the
      // earliest in the sequence is named.
      id = R.id.consentAgreement_back;
      AppCompatTextView consentAgreementBack = ViewBindings.findChildViewById(rootView, id);
      if (consentAgreementBack == null) {
        break missingId;
      }

      id = R.id.consentAgreement_continue_btn;
      MaterialButton consentAgreementContinueBtn = ViewBindings.findChildViewById(rootView, id);
      if (consentAgreementContinueBtn == null) {
        break missingId;
      }

      id = R.id.consentAgreement_decline_btn;
      MaterialButton consentAgreementDeclineBtn = ViewBindings.findChildViewById(rootView, id);
      if (consentAgreementDeclineBtn == null) {
        break missingId;
      }

      id = R.id.consentAgreement_email_field;
      ConstraintLayout consentAgreementEmailField = ViewBindings.findChildViewById(rootView, id);
      if (consentAgreementEmailField == null) {
        break missingId;
      }

      id = R.id.consentAgreement_email_icon;
      AppCompatImageView consentAgreementEmailIcon = ViewBindings.findChildViewById(rootView, id);
      if (consentAgreementEmailIcon == null) {
        break missingId;
      }

      id = R.id.consentAgreement_icon_back;
      AppCompatImageView consentAgreementIconBack = ViewBindings.findChildViewById(rootView, id);
      if (consentAgreementIconBack == null) {
        break missingId;
      }

      id = R.id.consentAgreement_subtitle;
      AppCompatTextView consentAgreementSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (consentAgreementSubtitle == null) {
        break missingId;
      }

      id = R.id.consentAgreement_title;
      AppCompatTextView consentAgreementTitle = ViewBindings.findChildViewById(rootView, id);
      if (consentAgreementTitle == null) {
        break missingId;
      }

      id = R.id.consentAgreement_title_State;
      AppCompatTextView consentAgreementTitleState = ViewBindings.findChildViewById(rootView, id);
      if (consentAgreementTitleState == null) {
        break missingId;
      }

      id = R.id.consentAgreement_webView;
      WebView consentAgreementWebView = ViewBindings.findChildViewById(rootView, id);
      if (consentAgreementWebView == null) {
        break missingId;
      }

      id = R.id.zenvovo_Logo;
      AppCompatImageView zenvovoLogo = ViewBindings.findChildViewById(rootView, id);
      if (zenvovoLogo == null) {
        break missingId;
      }

      // Every lookup succeeded. The cast throws ClassCastException if the layout root is not a
      // ConstraintLayout.
      return new FragmentConsentAgreementBinding((ConstraintLayout) rootView,
          consentAgreementBack, consentAgreementContinueBtn, consentAgreementDeclineBtn,
          consentAgreementEmailField, consentAgreementEmailIcon, consentAgreementIconBack,
          consentAgreementSubtitle, consentAgreementTitle, consentAgreementTitleState,
          consentAgreementWebView, zenvovoLogo);
    }
    // getResourceName turns the numeric id into its package:type/entry name; it throws
    // Resources.NotFoundException if these resources do not know the id.
    String missingId = rootView.getResources().getResourceName(id);
    // The message ends with that full resource name, for example the webView entry when only the
    // WebView is absent.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
