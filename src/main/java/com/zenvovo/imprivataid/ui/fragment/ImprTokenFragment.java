package com.zenvovo.imprivataid.ux.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.zenvovo.imprivataid.ux.activities.GettingYourTokenActivity;
import com.zenvovo.imprivataid.ux.activities.TokenActivity;

import unnamed.LogCategory;
import unnamed.Logger;
import unnamed.TokenManager;
import unnamed.TokenStore;

public class ImprTokenFragment extends TokenFragment implements TokenActivity.OnImprListener {


    /**
     * The "someInt" argument is 0 here and 1 in ImsyTokenFragment; the title is left empty.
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
        // A stored token is shown at once. Without one, GettingYourTokenActivity is started to
        // provision it, unlike the Imsy fragment, which starts nothing.
        token = TokenStore.loadImprToken();
        if (token != null) {
            Logger.log(LogCategory.imprToken, "Impr recovered from DB");
            updateUI();
        } else {
            Logger.log(LogCategory.provision, "Starting token provision..");
            Intent i = new Intent(getActivity(), GettingYourTokenActivity.class);
            startActivity(i);
        }
    }

    @Override
    protected void countDownEnd() {
        String imprToken = TokenManager.getInstance().getImprOtp();
        if (imprToken != null && txtToken != null) {
            txtToken.setText(imprToken);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        ((TokenActivity) getActivity()).setImprListener(this);
        // The listener is registered above, before super loads the token and may close the drawer.
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onChevronClick() {
        closeDrawer(350L);
    }

    @Override
    public void onCountDownEnd() {
        countDownEnd();
    }

    @Override
    protected void updateUI() {
        // Precondition: token is non-null. Only the stored-token branch of checkTokenProvision
        // calls this.
        final String imprToken = TokenManager.getInstance().getImprOtp();
        txtToken.setText(imprToken);
        txtSerial.setVisibility(View.VISIBLE);
        txtToken.setVisibility(View.VISIBLE);
        prSerial.setVisibility(View.INVISIBLE);
        prCode.setVisibility(View.INVISIBLE);

        txtSerial.setText(formatCredentialId(token.getCredentialId()));
    }

}
