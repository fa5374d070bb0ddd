package com.zenvovo.applexJsEngine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Handler;
import android.os.Looper;

import com.zenvovo.applexJsEngine.response.BaseResponse;
import com.zenvovo.applexJsEngine.response.EndSessionResponse;
import com.zenvovo.applexJsEngine.response.ErrorResponse;
import com.zenvovo.applexJsEngine.response.ModalityResponse;
import com.zenvovo.applexJsEngine.response.StartSessionResponse;
import com.zenvovo.stubs.webview.ApplexStandInBundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;

@RunWith(RobolectricTestRunner.class)
public class ApplexSamlAuthenticatorTest {

    private static final String SAML_REQUEST = "<samlp:AuthnRequest xmlns:samlp=\"urn:oasis:names:tc:SAML:2.0:protocol\" "
            + "ID=\"_req42\" AssertionConsumerServiceURL=\"https://emr.example/acs\"><saml:Issuer "
            + "xmlns:saml=\"urn:oasis:names:tc:SAML:2.0:assertion\">https://emr.example/sp</saml:Issuer></samlp:AuthnRequest>";

    private final List<BaseResponse> replies = new ArrayList<>();
    private final List<EndSessionResponse> ends = new ArrayList<>();

    private BaseResponse reply(int index) {
        shadowOf(Looper.getMainLooper()).idle();
        return replies.get(index);
    }

    @Test
    public void signInRunsThroughBothFactorsToASamlResponseForTheRequest() {
        // the phone is online
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);

        ApplexSamlAuthenticator authenticator = new ApplexSamlAuthenticator(new Handler(Looper.getMainLooper()), new JsEngine());
        String bundle = ApplexStandInBundle.build("{\"email\": \"dr.who@emr.example\", \"tenantId\": \"t1\", "
                + "\"modalities\": [\"Password\", \"IdToken\"], \"password\": \"s3cret\", \"tokenCode\": \"123456\", \"factors\": 2}");
        List<String> initialized = new ArrayList<>();
        authenticator.setup("applex.test", bundle, RuntimeEnvironment.getApplication(),
                end -> { ends.add(end); return Unit.INSTANCE; }, () -> { initialized.add("yes"); return Unit.INSTANCE; });
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, initialized.size());

        authenticator.startSession("applex.test", SAML_REQUEST, r -> { replies.add(r); return Unit.INSTANCE; });
        StartSessionResponse start = (StartSessionResponse) reply(0);
        assertEquals("dr.who@emr.example", start.getEmail());
        assertEquals(Modality.Type.PASSWORD, start.getCurrModality());

        authenticator.authWithModality(Modality.Companion.password("wrong"), r -> { replies.add(r); return Unit.INSTANCE; });
        assertTrue(reply(1) instanceof ErrorResponse);

        authenticator.authWithModality(Modality.Companion.password("s3cret"), r -> { replies.add(r); return Unit.INSTANCE; });
        assertEquals(Modality.Type.PIN, ((ModalityResponse) reply(2)).getCurrModality());

        authenticator.authWithModality(Modality.Companion.pin("123456"), r -> { replies.add(r); return Unit.INSTANCE; });
        shadowOf(Looper.getMainLooper()).idle();
        EndSessionResponse end = ends.get(0);
        assertEquals("https://emr.example/acs", end.getResponseUrl());
        assertEquals("_req42", end.getTransactionId());
        assertTrue(end.getSamlAssertion().contains("InResponseTo=\"_req42\""));
        assertNull(end.getError());
    }
}
