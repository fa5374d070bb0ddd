/*
 * Wraps the main fragment layout in a binding with one public field per child. The layout is a
 * relative layout whose children include a token text view, a serial number text view, two
 * progress bars, two title texts and four linear layout holders. inflate builds the layout and
 * passes its root to bind. bind checks the ten ids in turn and either returns a complete binding
 * or throws, naming the first id it could not find.
 */
package com.zenvovo.imprivataid.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zenvovo.imprivataid.R;

public final class FragmentMainBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TextView OTPTokenView;

  @NonNull
  public final LinearLayout credentialHolder;

  @NonNull
  public final LinearLayout otpHolder;

  /**
   * progressCode and progressSerial are only bound here; nothing in this class shows or hides
   * them, so their visibility is whatever the layout and callers set.
   */
  @NonNull
  public final ProgressBar progressCode;

  @NonNull
  public final ProgressBar progressSerial;

  @NonNull
  public final TextView serialNumber;

  @NonNull
  public final LinearLayout serialTokenHolder;

  @NonNull
  public final LinearLayout tokenHolder;

  @NonNull
  public final TextView txtSerialTitle;

  @NonNull
  public final TextView txtTokenTitle;

  /**
   * Private and called only from bind, once all ten children have been found, so no field is ever
   * null.
   */
  private FragmentMainBinding(@NonNull RelativeLayout rootView, @NonNull TextView OTPTokenView,
      @NonNull LinearLayout credentialHolder, @NonNull LinearLayout otpHolder,
      @NonNull ProgressBar progressCode, @NonNull ProgressBar progressSerial,
      @NonNull TextView serialNumber, @NonNull LinearLayout serialTokenHolder,
      @NonNull LinearLayout tokenHolder, @NonNull TextView txtSerialTitle,
      @NonNull TextView txtTokenTitle) {
    this.rootView = rootView;
    this.OTPTokenView = OTPTokenView;
    this.credentialHolder = credentialHolder;
    this.otpHolder = otpHolder;
    this.progressCode = progressCode;
    this.progressSerial = progressSerial;
    this.serialNumber = serialNumber;
    this.serialTokenHolder = serialTokenHolder;
    this.tokenHolder = tokenHolder;
    this.txtSerialTitle = txtSerialTitle;
    this.txtTokenTitle = txtTokenTitle;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentMainBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as calling the three-argument inflate with no parent and no attaching.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating without attaching keeps root as the layout root. With attachToRoot true, the
    // inflater would return parent instead, and bind would search the wrong view.
    View root = inflater.inflate(R.layout.fragment_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentMainBinding bind(@NonNull View rootView) {
    // After a break, id still names the lookup that failed; the code after the block turns it into
    // a resource name for the message.
    int id;
    missingId: {
      id = R.id.OTPTokenView;
      // Lookups run in field order, so that order decides which id is reported when several views
      // are absent.
      TextView OTPTokenView = ViewBindings.findChildViewById(rootView, id);
      if (OTPTokenView == null) {
        break missingId;
      }

      id = R.id.credential_holder;
      LinearLayout credentialHolder = ViewBindings.findChildViewById(rootView, id);
      if (credentialHolder == null) {
        break missingId;
      }

      id = R.id.otp_holder;
      LinearLayout otpHolder = ViewBindings.findChildViewById(rootView, id);
      if (otpHolder == null) {
        break missingId;
      }

      id = R.id.progress_code;
      ProgressBar progressCode = ViewBindings.findChildViewById(rootView, id);
      if (progressCode == null) {
        break missingId;
      }

      id = R.id.progress_serial;
      ProgressBar progressSerial = ViewBindings.findChildViewById(rootView, id);
      if (progressSerial == null) {
        break missingId;
      }

      id = R.id.serial_number;
      TextView serialNumber = ViewBindings.findChildViewById(rootView, id);
      if (serialNumber == null) {
        break missingId;
      }

      id = R.id.serial_token_holder;
      LinearLayout serialTokenHolder = ViewBindings.findChildViewById(rootView, id);
      if (serialTokenHolder == null) {
        break missingId;
      }

      id = R.id.token_holder;
      LinearLayout tokenHolder = ViewBindings.findChildViewById(rootView, id);
      if (tokenHolder == null) {
        break missingId;
      }

      id = R.id.txt_serial_title;
      TextView txtSerialTitle = ViewBindings.findChildViewById(rootView, id);
      if (txtSerialTitle == null) {
        break missingId;
      }

      id = R.id.txt_token_title;
      TextView txtTokenTitle = ViewBindings.findChildViewById(rootView, id);
      if (txtTokenTitle == null) {
        break missingId;
      }

      // Throws ClassCastException if the layout's top element is not a RelativeLayout; nothing
      // checks this earlier.
      return new FragmentMainBinding((RelativeLayout) rootView, OTPTokenView, credentialHolder,
          otpHolder, progressCode, progressSerial, serialNumber, serialTokenHolder, tokenHolder,
          txtSerialTitle, txtTokenTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // Example: if otp_holder is missing, the lookups for OTPTokenView and credential_holder
    // succeed, the third one breaks, and the message ends with "id/otp_holder".
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
