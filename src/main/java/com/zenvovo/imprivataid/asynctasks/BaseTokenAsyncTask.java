/*
 * Builds the RS256-signed token that identifies this device to CTS, for subclasses to call from
 * their background step. getWebToken gathers the device public key, push registration, Bluetooth
 * UUID, version range and application and device details into one claims map. It then signs header
 * and claims with the device private key. It reads the application singleton, so
 * MyApplication.onCreate must have run first. When the public key cannot be read it throws
 * NullPointerException, which the provisioning and update tasks catch.
 */
package com.zenvovo.imprivataid.asynctasks;

import android.util.Base64;

import com.zenvovo.imprivataid.MyApplication;
import com.zenvovo.imprivataid.R;

import io.jsonwebtoken.JwtBuilder;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;

import java.io.IOException;
import java.security.PrivateKey;
import java.util.HashMap;
import java.util.Map;

import unnamed.AppLog;
import unnamed.BluetoothState;
import unnamed.DeviceInfo;
import unnamed.DeviceInfoProvider;
import unnamed.KeyManager;
import unnamed.LogCategory;
import unnamed.Setting;
import unnamed.SettingStore;

import org.spongycastle.asn1.ASN1Sequence;
import org.spongycastle.asn1.x509.SubjectPublicKeyInfo;

/**
 * Base async task that builds the signed web token sent to CTS
 */
public class BaseTokenAsyncTask<Params, Progress, Result> extends BaseAsyncTask<Params, Progress, Result> {

    /**
     * Generates the token to be used with CTS
     * @return token
     */
    protected String getWebToken() {

        Map<String, Object> webTokenHeader = new HashMap<>();
        Map<String, Object> pushInfoMap = new HashMap<>();
        Map<String, Object> webTokenClaims = new HashMap<>();
        Map<String, Object> applicationInfoMap = new HashMap<>();

        // The header names RS256 to match the signature applied at the end.
        webTokenHeader.put("typ", "JWT");
        webTokenHeader.put("alg", "RS256");

        /*
            Create the devicePublicKey claim from the encoded public key,
            Base64 encoded for the claim.
         */
        try {
            // Parses the encoded public key as a DER sequence and re-encodes it as
            // SubjectPublicKeyInfo, so the claim holds the standard public key structure as one
            // unwrapped Base64 line.
            ASN1Sequence aSequence = ASN1Sequence.getInstance(KeyManager.getEncodedPublicKey());
            if (aSequence == null) {
                AppLog.error(LogCategory.provision, "Provision failed: ASN1Sequence is null from the encoded public key.");
                throw new NullPointerException("Provision failed: ASN1Sequence is null from the encoded public key.");
            }
            SubjectPublicKeyInfo subjectPublicKeyInfo = new SubjectPublicKeyInfo(aSequence);
            byte[] encoded = subjectPublicKeyInfo.getEncoded();

            webTokenClaims.put("devicePublicKey", Base64.encodeToString(encoded, Base64.NO_WRAP));
        } catch (IOException e) {
            // On IOException no token is built. The failure reaches the caller in the same way as
            // the null sequence case above.
            AppLog.error(LogCategory.provision, "We failed while we tried to access the public key.", e);
            NullPointerException failure = new NullPointerException("Provision failed: the encoded public key could not be read.");
            // initCause keeps the IOException, so the caller's log shows the underlying read
            // error.
            failure.initCause(e);
            throw failure;
        }


        /*
         * Push Info
         */
        Setting tokenID = SettingStore.find("tokenID");
        // Without a stored push registration id the pushInfo claim is still sent, as an empty map.
        if (tokenID != null) {
            AppLog.info(LogCategory.app, "GCM Token is being updated.");
            AppLog.debug(LogCategory.app, "GCM Token id: " + tokenID.getValue());
            pushInfoMap.put("type", "gcm");
            pushInfoMap.put("appId", "YOUR_PUSH_APP_ID");
            pushInfoMap.put("pushDeviceId", tokenID.getValue());
        } else {
            AppLog.error(LogCategory.app, "GCM token is not being updated.");
        }
        webTokenClaims.put("pushInfo", pushInfoMap);

        /*
         * BLE UUID
         */
        if(BluetoothState.getInstance().isLeSupported()) {
            // The stored authentication service UUID is sent only when the device supports
            // Bluetooth LE.
            webTokenClaims.put("bluetoothUuid", MyApplication.getInstance().getAuthServiceUuid().toString());
        }
        else {
            // Otherwise the claim is the nil UUID, so every token carries the bluetoothUuid key.
            webTokenClaims.put("bluetoothUuid", "00000000-0000-0000-0000-000000000000");
        }

        /*
         * Versioning
         */
        webTokenClaims.put("maximumVersion", 1);
        // Minimum and maximum both 1 tie the token to a single version.
        webTokenClaims.put("minimumVersion", 1);

        /*
            Application Info Claims
         */
        DeviceInfo deviceInfo = DeviceInfoProvider.getDeviceInfo();

        // The application name comes from the app_name string resource; the other fields come from
        // DeviceInfoProvider.
        applicationInfoMap.put("applicationName", MyApplication.getInstance().getApplicationContext().getResources().getString(R.string.app_name));
        applicationInfoMap.put("applicationVersion", DeviceInfoProvider.getAppVersion(MyApplication.getInstance().getApplicationContext()));
        applicationInfoMap.put("deviceType", deviceInfo.getDeviceType().toString());
        applicationInfoMap.put("deviceModel", deviceInfo.getDeviceModel().getValue());
        applicationInfoMap.put("deviceLanguage", deviceInfo.getLanguage().getValue());
        applicationInfoMap.put("osName", deviceInfo.getOsName().getValue());
        applicationInfoMap.put("osVersion", deviceInfo.getOsVersion().getValue());

	    webTokenClaims.put("applicationInfo",applicationInfoMap);

        /*
        Finally sign the web token with the device's private key
         */
        byte[] cipherKey = KeyManager.getCipherKey();
        PrivateKey privateKey = KeyManager.getPrivateKey(cipherKey);
        // The cipher key is wiped as soon as the private key is obtained, before signing, so its
        // raw bytes are not kept for the rest of the method.
        KeyManager.wipe(cipherKey);

        JwtBuilder builder = Jwts.builder();
        builder.setHeader(webTokenHeader);
        builder.setClaims(webTokenClaims);
        builder.signWith(SignatureAlgorithm.RS256, privateKey);

        // compact signs header and claims and returns them as the dot-separated compact token
        // string.
        return builder.compact();
    }
}
