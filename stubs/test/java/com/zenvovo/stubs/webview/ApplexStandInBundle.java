// Builds the text of the stand-in EPCS sign-in bundle (applex-bundle.js beside this class's
// package in stubs/test/resources) with its configuration in front, for the S3 stand-in to serve.
package com.zenvovo.stubs.webview;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public final class ApplexStandInBundle {

    private ApplexStandInBundle() {
    }

    /**
     * @param configJson the bundle's configuration, e.g. {"email": ..., "tenantId": ...,
     *                   "modalities": ["Password", "IdToken"], "password": ..., "tokenCode": ...,
     *                   "factors": 2, "faceKey": ..., "consent": {...}}
     */
    public static String build(String configJson) {
        try (InputStream in = ApplexStandInBundle.class.getResourceAsStream("applex-bundle.js")) {
            return "var config = " + configJson + ";\n" + new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
