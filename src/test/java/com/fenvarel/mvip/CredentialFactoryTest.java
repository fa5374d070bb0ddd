/*
 * Checks credential provisioning without a working server. Argument checks must happen before any
 * request, and a request that cannot complete reports an error code to its listener. A shared
 * secret sent encrypted under the activation code must decrypt, and the answer to another request
 * must be refused; hex parsing is checked too. encrypt() rebuilds the sending side with Bouncy
 * Castle, so the XML answers below carry real ciphertext, and the decrypted response is turned
 * into a Credential and read back through its JSON.
 */
package com.fenvarel.mvip;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.util.Base64;

import com.fenvarel.mvip.net.AuthSecretResponse;
import com.fenvarel.mvip.net.CredentialRequest;
import com.fenvarel.mvip.vault.DeviceIdentifier;
import com.fenvarel.mvip.vault.VaultCrypto;

import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.generators.PKCS5S2ParametersGenerator;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PKCS7Padding;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.StringReader;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class CredentialFactoryTest {

    /**
     * Every credential call gets Robolectric's application as its context.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void provisioningEndsInTheListenerWithTheNetworkErrorCode() throws Exception {
        // AtomicReferences carry the listener's arguments out of the lambda, which may run on
        // another thread.
        AtomicReference<MVIPException> error = new AtomicReference<>();
        AtomicReference<CredentialInterface> credential = new AtomicReference<>();
        // as the app's push handler calls it, with the values of a PROV_SYMANTEC push
        CredentialFactory.createCustomCredential(context, (exception, credObj) -> {
            error.set(exception);
            credential.set(credObj);
        }, "A1B2C3D4", "VSST", "https://localhost:9/vip/prov", CredSuite.AUTH);

        // Polls for up to 10 seconds, idling the main looper each round so a result posted there
        // reaches the listener; if none arrives, error.get() stays null and the assertion below
        // fails with a NullPointerException.
        long deadline = System.currentTimeMillis() + 10_000;
        while (error.get() == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // the request stops where the SDK's encoded strings are empty, and fails as an I/O error
        assertEquals(MVIPException.ErrorCodes.E_NET_IO, error.get().getCode());
        // A failed provisioning hands the listener no credential.
        assertNull(credential.get());
    }

    @Test
    public void argumentsAreCheckedBeforeAnyRequest() {
        // The listener fails the test if it is ever called, since every case below must be
        // rejected before any request starts.
        NetworkListener listener = (exception, credObj) -> fail("no request expected");
        // Each pair is the code and then the second argument: a null code, an empty code, and an
        // empty second argument.
        String[][] bad = {{null, "VSST"}, {"", "VSST"}, {"A1B2C3D4", ""}};
        for (String[] args : bad) {
            try {
                CredentialFactory.createCustomCredential(context, listener, args[0], args[1],
                        "https://localhost:9/vip/prov", CredSuite.AUTH);
                // Reached only if a bad pair was accepted; the message names that pair.
                fail("accepted " + args[0] + "/" + args[1]);
            } catch (MVIPException e) {
                assertEquals(MVIPException.ErrorCodes.E_GENERAL_PARAMETER_INVALID, e.getCode());
            }
        }
    }

    @Test
    public void sharedSecretIsDecryptedWithTheActivationCodeAndKeptByTheCredential() throws Exception {
        // A 20-byte secret, which PKCS#7 pads to two 16-byte blocks, 32 bytes of ciphertext.
        byte[] secret = "12345678901234567890".getBytes();
        byte[] salt = "salt-of-16-bytes".getBytes();
        // The request's secret serves as the RequestId; answerToAnotherRequestIsRefused shows that
        // a mismatched id is refused.
        CredentialRequest request = new CredentialRequest("A1B2C3D4", "VSST");
        request.setCredSuite(CredSuite.AUTH.toString());
        AuthSecretResponse response = new AuthSecretResponse(request.getRequestSecret(), "A1B2C3D4");
        // Salt, IterationCount and KeySize match what encrypt() uses, 16 bytes, 1000 rounds and
        // 128 bits, so the same key can be derived from the code; encrypt() takes its IV from that
        // derivation, not from the IV element.
        response.populateFrom(new StringReader("<SharedSecretResponse>"
                + "<RequestId>" + request.getRequestSecret() + "</RequestId>"
                + "<CredentialId>VSST12345678</CredentialId><ServerTime>1766000000</ServerTime>"
                + "<Salt>" + b64(salt) + "</Salt><IterationCount>1000</IterationCount><KeySize>128</KeySize>"
                + "<CipherText>" + b64(encrypt(secret, "A1B2C3D4", salt)) + "</CipherText>"
                + "<IV>" + b64(new byte[16]) + "</IV></SharedSecretResponse>"), CredSuite.AUTH.toString());

        // Decrypts the CipherText under a key derived from the activation code the response was
        // built with.
        byte[] clearText = new VaultCrypto().decryptSharedSecret(response);
        assertArrayEquals(secret, clearText);
        VaultCrypto vault = new VaultCrypto();
        // A round trip through VaultCrypto's own AES helpers with the same code and salt must give
        // back the secret.
        assertArrayEquals(secret, vault.decryptAes(vault.encryptAes(secret, "A1B2C3D4".getBytes(), salt), "A1B2C3D4".getBytes(), salt));

        // The response now carries the clear secret in place of the ciphertext, and the XML's
        // ServerTime scaled by 1000 to milliseconds, before a Credential is built from it.
        response.setCipherText(clearText);
        response.setServerTimeInMillis(1_766_000_000_000L);
        // A Credential built from the response is written to JSON and read back, so the checks
        // below cover the stored form.
        Credential stored = new Credential(context, new Credential(context, response, "https://localhost:9/vip/prov")
                .toJSON(context));
        assertEquals("VSST12345678", stored.getCredentialId());
        assertEquals(CredSuite.AUTH.toString(), stored.toJSON(context).getString("suite"));
        // The secret is kept as single-line Base64, the same form b64 produces.
        assertEquals(b64(secret), stored.toJSON(context).getString("secret"));

        // Same ciphertext, but this response is built with another activation code, so the derived
        // key differs.
        AuthSecretResponse wrongCode = new AuthSecretResponse(request.getRequestSecret(), "ZZZZZZZZ");
        wrongCode.populateFrom(new StringReader("<SharedSecretResponse>"
                + "<RequestId>" + request.getRequestSecret() + "</RequestId><CredentialId>VSST1</CredentialId>"
                + "<Salt>" + b64(salt) + "</Salt><IterationCount>1000</IterationCount><KeySize>128</KeySize>"
                + "<CipherText>" + b64(encrypt(secret, "A1B2C3D4", salt)) + "</CipherText>"
                + "<IV>" + b64(new byte[16]) + "</IV></SharedSecretResponse>"), CredSuite.AUTH.toString());
        try {
            new VaultCrypto().decryptSharedSecret(wrongCode);
            fail("decrypted with the wrong activation code");
        } catch (MVIPException e) {
            // The failed decryption surfaces as this error code.
            assertEquals(MVIPException.ErrorCodes.E_CRYPTO_DECRYPT_PDU_BAD_CIPHER, e.getCode());
        }
    }

    @Test
    public void answerToAnotherRequestIsRefused() {
        // The response is bound to request-1 before it parses anything.
        AuthSecretResponse response = new AuthSecretResponse("request-1", "A1B2C3D4");
        try {
            response.populateFrom(new StringReader("<SharedSecretResponse><RequestId>request-2</RequestId>"
                    + "</SharedSecretResponse>"), CredSuite.AUTH.toString());
            fail("accepted another request's answer");
        } catch (MVIPException e) {
            assertEquals(MVIPException.ErrorCodes.E_GENERAL_PARAMETER_INVALID, e.getCode());
        }
    }

    @Test
    public void hexDigitsParseAndOddInputIsRefused() {
        // Upper and lower case hex digits both parse, two digits per byte.
        assertArrayEquals(new byte[]{0x00, (byte) 0xff, 0x1a}, DeviceIdentifier.fromHex("00fF1a"));
        assertNull(DeviceIdentifier.fromHex(""));
        try {
            // Three digits cannot form whole bytes, so the odd length is refused with
            // IllegalArgumentException.
            DeviceIdentifier.fromHex("abc");
            fail("odd length accepted");
        } catch (IllegalArgumentException expected) {
            // the message prefix is one of the SDK's encoded strings
        }
    }

    private static String b64(byte[] data) {
        // NO_WRAP keeps the Base64 on one line, so it fits inside an XML element and compares
        // equal to the stored secret.
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    /** What the service does: AES-CBC, PKCS#7, under a PBKDF2 key and IV from the activation code. */
    private static byte[] encrypt(byte[] secret, String activationCode, byte[] salt) throws Exception {
        // PKCS5S2 is PBKDF2; with the given salt and 1000 iterations it stretches the activation
        // code's bytes.
        PKCS5S2ParametersGenerator generator = new PKCS5S2ParametersGenerator();
        generator.init(activationCode.getBytes(), salt, 1000);
        // Asking for a 128-bit key and a 128-bit IV derives 32 bytes: the first 16 become the AES
        // key, the next 16 the IV.
        ParametersWithIV params = (ParametersWithIV) generator.generateDerivedParameters(128, 128);
        PaddedBufferedBlockCipher cipher = new PaddedBufferedBlockCipher(new CBCBlockCipher(new AESEngine()), new PKCS7Padding());
        cipher.init(true, params);
        // getOutputSize leaves room for the padded output, 32 bytes for the 20-byte secret.
        byte[] out = new byte[cipher.getOutputSize(secret.length)];
        int length = cipher.processBytes(secret, 0, secret.length, out, 0);
        // processBytes writes the full blocks it can and holds the rest; doFinal pads and writes
        // what remains, and length adds up both, so copyOf trims any spare room.
        length += cipher.doFinal(out, length);
        return java.util.Arrays.copyOf(out, length);
    }
}
