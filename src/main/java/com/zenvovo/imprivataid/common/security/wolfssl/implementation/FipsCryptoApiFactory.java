package com.zenvovo.imprivataid.common.security.wolfssl.implementation;

import com.zenvovo.imprivataid.common.security.wolfssl.interfaces.FipsCryptoApi;
import com.zenvovo.imprivataid.common.security.wolfssl.interfaces.FipsRuntimeException;

/**
 * Factory for creating FIPS compliant cryptographic APIs
 */
public final class FipsCryptoApiFactory {

  // API implementation names
  public final static String API_PROVIDER_WOLFCRYPT = "WolfCrypt";

  private FipsCryptoApiFactory() {

  }

  /**
   * Static factory method. Returns API instance according to provider name
   * @param providerName - API provider name ("WolfCrypt" is the only one supported at the moment)
   */
  public static FipsCryptoApi getApiInstance(final String providerName) {
    // Matching ignores case, so "wolfcrypt" also selects the wolfCrypt implementation. A null name
    // never matches and ends in the exception below.
    if (API_PROVIDER_WOLFCRYPT.equalsIgnoreCase(providerName)) {
      return FipsCryptoApiWolfImpl.getInstance();
    } else {
      throw new FipsRuntimeException("Unsupported API provider: " + providerName);
    }
  }
}
