/*
 * Shows the stored IMPR token. On activity creation it registers for countdown events, then loads
 * the token through TokensDAO. It either shows the code and formatted credential id, or starts
 * GettingYourTokenActivity when no token is stored. Each countdown end replaces the displayed code
 * with a new TOTP from TokenManager.
 */
package com.zenvovo.imprivataid.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.zenvovo.appstorage.dao.TokensDAO;
import com.zenvovo.imprivataid.bl.core.TokenManager;
import com.zenvovo.imprivataid.ui.activities.BaseTokenActivity;
import com.zenvovo.imprivataid.ui.activities.GettingYourTokenActivity;
import com.zenvovo.logger.Log;
import com.zenvovo.logger.Workflow;

public class ImprTokenFragment extends BaseTokenFragment implements BaseTokenActivity.OnCountDownEndListener {


    /**
     * Factory that attaches an argument bundle before returning the fragment.
     */
    public static ImprTokenFragment newInstance() {
        Bundle args = new Bundle();
        args.putInt("someInt", 0);
        args.putString("someTitle", "");

        ImprTokenFragment fragment = new ImprTokenFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected void checkTokenProvision() {
        token = TokensDAO.getImprToken();
        // updateUI is only reached with a non-null token, since it reads the credential id.
        if (token != null) {
            Log.i(Workflow.imprToken, "Impr recovered from DB");
            updateUI();
        } else {
            Log.i(Workflow.provision, "Starting token provision..");
            Intent i = new Intent(getActivity(), GettingYourTokenActivity.class);
            startActivity(i);
        }
    }

    @Override
    protected void countDownEnd() {
        String imprToken = TokenManager.getInstance().getIMPRTotp();
        // The event can arrive before the view is bound or when no code is available; in either
        // case the text stays unchanged.
        if (imprToken != null && txtToken != null) {
            txtToken.setText(imprToken);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        ((BaseTokenActivity) getActivity()).subscribeForCountDownEnd(this);
        // The subscription comes before super, so the listener is already registered when
        // checkTokenProvision and checkFTUX run; the host must be a BaseTokenActivity.
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCountDownEnd() {
        countDownEnd();
    }

    @Override
    protected void updateUI() {
        final String imprToken = TokenManager.getInstance().getIMPRTotp();
        txtToken.setText(imprToken);
        txtSerial.setVisibility(View.VISIBLE);
        txtToken.setVisibility(View.VISIBLE);
        prSerial.setVisibility(View.INVISIBLE);
        prCode.setVisibility(View.INVISIBLE);

        // A 12-character id such as "ABCD12345678" is shown as "ABCD 1234 5678".
        txtSerial.setText(formatCredentialId(token.getCredentialId()));
    }

}
