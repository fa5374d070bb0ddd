package com.zenvovo.epcs_mobile.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StringUtilsTest {

    @Test
    public void samlRequestSurvivesDeflateAndBase64() {
        String request = "<samlp:AuthnRequest ID=\"_a1b2c3\" Version=\"2.0\">"
                + "<saml:Issuer>https://emr.example/sp</saml:Issuer></samlp:AuthnRequest>";
        String encoded = StringUtilsKt.compressAndBase64(request);
        assertNotEquals(request, encoded);
        assertEquals(request, StringUtilsKt.unBase64AndDecompress(encoded));
    }
}
