/*
 * Shows the stored IMSY token under its own titles. It loads the token through TokensDAO and fills
 * the views if one exists, but starts no provisioning when it is absent. It registers for
 * countdown events only after the base setup has run. At each countdown end it swaps in a new TOTP
 * from TokenManager.
 */
package com.zenvovo.imprivataid.ui.fragment;

import android.os.Bundle;
import android.view.View;

import com.zenvovo.appstorage.dao.TokensDAO;
import com.zenvovo.imprivataid.R;
import com.zenvovo.imprivataid.bl.core.TokenManager;
import com.zenvovo.imprivataid.ui.activities.BaseTokenActivity;
import com.zenvovo.logger.Log;
import com.zenvovo.logger.Workflow;

public class ImsyTokenFragment extends BaseTokenFragment implements BaseTokenActivity.OnCountDownEndListener {

    /**
     * Factory that attaches an argument bundle before returning the fragment.
     */
    public static ImsyTokenFragment newInstance() {
        Bundle args = new Bundle();
        args.putInt("someInt", 1);
        args.putString("someTitle", "");

        ImsyTokenFragment fragment = new ImsyTokenFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected void checkTokenProvision() {
        token = TokensDAO.getImsyToken();
        // With no stored token nothing runs, so the views keep their inflated state.
        if (token != null) {
            Log.i(Workflow.symantecToken, "Imsy recovered from DB");
            updateUI();
        }
    }

    @Override
    protected void countDownEnd() {
        String symantecToken = TokenManager.getInstance().getIMSYTotp();
        // The event can arrive before the view is bound or when no code is available; in either
        // case the text stays unchanged.
        if (txtToken != null && symantecToken != null) {
            txtToken.setText(symantecToken);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Super runs first, so checkTokenProvision happens before this fragment is registered as
        // a countdown listener.
        super.onActivityCreated(savedInstanceState);
        ((BaseTokenActivity) getActivity()).subscribeForCountDownEnd(this);
    }

    @Override
    public void onCountDownEnd() {
        countDownEnd();
    }

    @Override
    protected void setControls() {
        // Runs inside onCreateView after init, so the title views are already bound; the base
        // click handlers are kept and only the titles change.
        super.setControls();
        txtSerialTitle.setText(R.string.serial_symantec_title);
        txtTokenTitle.setText(R.string.token_symantec_title);
    }

    @Override
    protected void updateUI() {
        String symantecToken = TokenManager.getInstance().getIMSYTotp();
        txtToken.setText(symantecToken);
        txtSerial.setVisibility(View.VISIBLE);
        txtToken.setVisibility(View.VISIBLE);
        prSerial.setVisibility(View.INVISIBLE);
        prCode.setVisibility(View.INVISIBLE);

        // checkTokenProvision calls this only with a non-null token; the else branch formats a
        // fixed placeholder string instead.
        if (token != null) {
            txtSerial.setText(formatCredentialId(token.getCredentialId()));
        } else {
            txtSerial.setText(formatCredentialId("IMSY 0000 00000"));
        }


    }

}
