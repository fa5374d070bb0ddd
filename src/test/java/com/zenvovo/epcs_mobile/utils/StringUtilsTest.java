/*
 * Checks that compressAndBase64 and unBase64AndDecompress round-trip a SAML request and a tiny
 * text, and that a truncated stream fails instead of decoding.
 */
package com.zenvovo.epcs_mobile.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;

import android.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class StringUtilsTest {

    @Test
    public void samlRequestSurvivesDeflateAndBase64() throws Exception {
        String request = "<samlp:AuthnRequest ID=\"_a1b2c3\" Version=\"2.0\">"
                + "<saml:Issuer>https://emr.example/sp</saml:Issuer></samlp:AuthnRequest>";
        String encoded = StringUtilsKt.compressAndBase64(request);
        assertNotEquals(request, encoded);
        assertEquals(request, decompressed(encoded));
        // Deflated, a short text takes more bytes than it has characters.
        assertEquals("<a/>", decompressed(StringUtilsKt.compressAndBase64("<a/>")));
        // Keeps the first 10 decoded bytes and re-encodes them; the exception from decompression
        // reaches the test wrapped in ExecutionException by Future.get.
        String truncated = Base64.encodeToString(Arrays.copyOf(Base64.decode(encoded, Base64.NO_WRAP), 10), Base64.NO_WRAP);
        assertThrows(ExecutionException.class, () -> decompressed(truncated));
    }

    private static String decompressed(String encoded) throws Exception {
        // On a thread of its own, so that a decompression that never ends fails the test.
        ExecutorService thread = Executors.newSingleThreadExecutor();
        try {
            // get() gives up after 10 s with TimeoutException, and shutdownNow in finally
            // interrupts the worker whether or not it finished.
            return thread.submit(() -> StringUtilsKt.unBase64AndDecompress(encoded)).get(10, TimeUnit.SECONDS);
        } finally {
            thread.shutdownNow();
        }
    }
}
