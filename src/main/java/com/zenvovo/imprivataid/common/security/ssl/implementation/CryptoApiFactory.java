package com.zenvovo.imprivataid.common.security.ssl.implementation;

import com.zenvovo.imprivataid.common.security.ssl.interfaces.CryptoApi;
import com.zenvovo.imprivataid.common.security.ssl.interfaces.CryptoApiRuntimeException;

/**
 * This class provides a factory to return the required version of the CryptoApi.
 */
public final class CryptoApiFactory {
    /**
     * The factory compares against this name, and CryptoApiOpenSSLImpl.getProviderName returns it,
     * so the two always match.
     */
    public static final String API_PROVIDER_OPENSSL = "OpenSSL";
    private CryptoApiFactory() { }

    /**
     * This method gets a specific CryptoApi object based on the provided identifier.
     * At this moment only the OpenSSL version is supported.
     * @param typeApi The api type defining which specific CryptoApi to return.
     * @return Device specific CryptoApi object.
     */
    public static CryptoApi getApiInstance(String typeApi) {
        // A switch on a String throws NullPointerException for a null typeApi before the default
        // case is reached. Any other unknown name gets CryptoApiRuntimeException.
        switch(typeApi)
        {
            case API_PROVIDER_OPENSSL:
                return CryptoApiOpenSSLImpl.getInstance();
            default:
                throw new CryptoApiRuntimeException("Unsupported API provider: " + typeApi);
        }
    }
}
