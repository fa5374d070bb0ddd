/*
 * Binds the views of the alert_dialog_zenvovo layout, whose root is a LinearLayout, into final
 * fields for a title, a message, approve, deny and cancel controls, and their icons and labels.
 * The inflate overloads inflate the layout and pass its root to bind. bind finds each child in
 * field order and builds the binding through the private constructor. The icon and label of the
 * approve and deny controls are bound as separate fields, so callers can change them directly. A
 * missing child ends bind with an exception that names its resource.
 */
package com.zenvovo.imprivataid.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zenvovo.imprivataid.R;
import com.zenvovo.imprivataid.ui.customviews.AutoResizeTextView;

/**
 * Holds the views of alert_dialog_zenvovo; all ten are required. The approve and deny controls
 * are LinearLayouts, and only cancel is a Button.
 */
public final class AlertDialogZenvovoBinding implements ViewBinding {
    /**
     * bind casts the root to LinearLayout; a layout with a different top element fails there with
     * a ClassCastException.
     */
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final RelativeLayout alertDialogBodyHolder;

    @NonNull
    public final LinearLayout alertDialogBtnApprove;

    @NonNull
    public final Button alertDialogBtnCancel;

    /**
     * Spelled Denny here and in the ids alert_dialog_btn_denny and imv_denny, while the label id
     * is txt_btn_deny; code must use each spelling as it stands.
     */
    @NonNull
    public final LinearLayout alertDialogBtnDenny;

    /**
     * Typed as AutoResizeTextView; because the lookup's result is cast at this assignment, a
     * layout using another view class under this id fails with a ClassCastException inside bind.
     */
    @NonNull
    public final AutoResizeTextView alertDialogMsg;

    @NonNull
    public final TextView alertDialogTitle;

    @NonNull
    public final ImageView imvApprove;

    @NonNull
    public final ImageView imvDenny;

    @NonNull
    public final AutoResizeTextView txtBtnApprove;

    @NonNull
    public final AutoResizeTextView txtBtnDeny;

    /**
     * Private; bind passes all ten children after checking each one.
     */
    private AlertDialogZenvovoBinding(@NonNull LinearLayout rootView,
            @NonNull RelativeLayout alertDialogBodyHolder,
            @NonNull LinearLayout alertDialogBtnApprove, @NonNull Button alertDialogBtnCancel,
            @NonNull LinearLayout alertDialogBtnDenny, @NonNull AutoResizeTextView alertDialogMsg,
            @NonNull TextView alertDialogTitle, @NonNull ImageView imvApprove,
            @NonNull ImageView imvDenny, @NonNull AutoResizeTextView txtBtnApprove,
            @NonNull AutoResizeTextView txtBtnDeny) {
        this.rootView = rootView;
        this.alertDialogBodyHolder = alertDialogBodyHolder;
        this.alertDialogBtnApprove = alertDialogBtnApprove;
        this.alertDialogBtnCancel = alertDialogBtnCancel;
        this.alertDialogBtnDenny = alertDialogBtnDenny;
        this.alertDialogMsg = alertDialogMsg;
        this.alertDialogTitle = alertDialogTitle;
        this.imvApprove = imvApprove;
        this.imvDenny = imvDenny;
        this.txtBtnApprove = txtBtnApprove;
        this.txtBtnDeny = txtBtnDeny;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static AlertDialogZenvovoBinding inflate(@NonNull LayoutInflater inflater) {
        // No parent and no attachment; the caller decides where the returned root goes.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static AlertDialogZenvovoBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // attachToRoot is false so inflate returns the layout root rather than the parent, which
        // bind needs; the parent, when given, only supplies layout parameters.
        View root = inflater.inflate(R.layout.alert_dialog_zenvovo, parent, false);
        if (attachToParent) {
            // A true attachToParent requires a non-null parent, or addView throws a
            // NullPointerException.
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static AlertDialogZenvovoBinding bind(@NonNull View rootView) {
        // id holds the first required view that could not be found
        int id;
        // Each lookup records its id before searching, so a break leaves id naming the view that
        // was not found.
        missingId: {
            id = R.id.alert_dialog_body_holder;
            RelativeLayout alertDialogBodyHolder = ViewBindings.findChildViewById(rootView, id);
            if (alertDialogBodyHolder == null) {
                break missingId;
            }

            id = R.id.alert_dialog_btn_approve;
            LinearLayout alertDialogBtnApprove = ViewBindings.findChildViewById(rootView, id);
            if (alertDialogBtnApprove == null) {
                break missingId;
            }

            id = R.id.alert_dialog_btn_cancel;
            Button alertDialogBtnCancel = ViewBindings.findChildViewById(rootView, id);
            if (alertDialogBtnCancel == null) {
                break missingId;
            }

            id = R.id.alert_dialog_btn_denny;
            LinearLayout alertDialogBtnDenny = ViewBindings.findChildViewById(rootView, id);
            if (alertDialogBtnDenny == null) {
                break missingId;
            }

            id = R.id.alert_dialog_msg;
            AutoResizeTextView alertDialogMsg = ViewBindings.findChildViewById(rootView, id);
            if (alertDialogMsg == null) {
                break missingId;
            }

            id = R.id.alert_dialog_title;
            TextView alertDialogTitle = ViewBindings.findChildViewById(rootView, id);
            if (alertDialogTitle == null) {
                break missingId;
            }

            id = R.id.imv_approve;
            ImageView imvApprove = ViewBindings.findChildViewById(rootView, id);
            if (imvApprove == null) {
                break missingId;
            }

            id = R.id.imv_denny;
            ImageView imvDenny = ViewBindings.findChildViewById(rootView, id);
            if (imvDenny == null) {
                break missingId;
            }

            id = R.id.txt_btn_approve;
            AutoResizeTextView txtBtnApprove = ViewBindings.findChildViewById(rootView, id);
            if (txtBtnApprove == null) {
                break missingId;
            }

            id = R.id.txt_btn_deny;
            AutoResizeTextView txtBtnDeny = ViewBindings.findChildViewById(rootView, id);
            if (txtBtnDeny == null) {
                break missingId;
            }

            // Reached only when every lookup returned a view.
            return new AlertDialogZenvovoBinding((LinearLayout) rootView, alertDialogBodyHolder,
                    alertDialogBtnApprove, alertDialogBtnCancel, alertDialogBtnDenny,
                    alertDialogMsg, alertDialogTitle, imvApprove, imvDenny, txtBtnApprove,
                    txtBtnDeny);
        }
        // The resource name, not the raw integer, goes into the message. With several children
        // missing, only the first in lookup order is reported; for example,
        // alert_dialog_btn_cancel is named ahead of txt_btn_deny.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
