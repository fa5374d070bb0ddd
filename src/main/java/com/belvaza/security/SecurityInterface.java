/*
 * Passes a string and key to the native EncryptRSA routine from the knomi library and packs its
 * three byte-array outputs into a JSON object as Base64 text. Every failure, from a nonzero status
 * to a missing native library, is logged and yields null, so callers must check for null.
 */
package com.belvaza.security;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import org.json.JSONObject;

/**
 * Interface between the library and the application.
 */

public class SecurityInterface {


    public SecurityInterface(Context appcontext) {

    }

    public JSONObject encryptPayload(String data, String key) {

            if (data == null || "".equals(key))
                return null;

            JSONObject jsonData = new JSONObject();
            try {
                // Each single-slot array is an out-parameter that the native call fills in at
                // index 0.
                byte[][] Iv = new byte[1][];
                int[] Ivlen = new int[1];
                byte[][] Key = new byte[1][];
                int[] Keylen = new int[1];
                byte[][] out_data = new byte[1][];
                int[] out_datalen = new int[1];

                int n_status = 0;
                n_status = EncryptRSA(data, key, Iv, Ivlen, Key, Keylen, out_data, out_datalen);

                // Status 0 is the only success; fields p, iv and key hold the native output, IV
                // and key, encoded without line breaks.
                if (n_status == 0) {
                    jsonData.put("p", Base64.encodeToString(out_data[0], Base64.NO_WRAP));
                    jsonData.put("iv", Base64.encodeToString(Iv[0], Base64.NO_WRAP));
                    jsonData.put("key", Base64.encodeToString(Key[0], Base64.NO_WRAP));
                    return jsonData;
                } else {
                    Log.e("security_interface_tag", "JSONExceptionencryprt: " + n_status);
                    return null;
                }
            } catch (Exception | UnsatisfiedLinkError ex) {
                Log.e("security_interface_tag", "JSONException in loading frames: " + ex.getMessage());
                return null;
            }

        }



    public native int EncryptRSA(String data, String key, byte[][] Iv, int[] Ivlen, byte[][] Key, int[] Keylen, byte[][] out_data, int[] out_datalen);
    static {
        try {
            System.loadLibrary("knomi");
        } catch (Exception | UnsatisfiedLinkError e) {
            Log.e("ServerPackageGenerato", "Scoring library load failure: " + e.getMessage());
        }
    }
}
