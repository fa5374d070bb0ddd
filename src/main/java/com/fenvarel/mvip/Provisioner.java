/*
 * Provisions an authentication credential from a server endpoint, and can also ask that server for
 * its clock. Each provision call validates its arguments, serializes a CredentialRequest to XML,
 * posts it through SecureHttpClient and decodes the reply into an AuthSecretResponse. The server
 * time comes from the reply's timestamp. When that timestamp is absent, it comes from a separate
 * retrieveServerTime round trip, and it is stored on the response before createCredential decrypts
 * the shared secret into a Credential. Failures surface as MVIPException, with I/O, crypto and
 * other unexpected errors each mapped to their own code.
 */
package com.fenvarel.mvip;

import android.content.Context;

import com.fenvarel.mvip.net.GetServerTimePDU;
import com.fenvarel.mvip.net.GetSharedSecretResponseInterface;
import com.fenvarel.mvip.net.CredentialRequest;
import com.fenvarel.mvip.net.AuthSecretResponse;
import com.fenvarel.mvip.net.SecureHttpClient;
import com.fenvarel.mvip.vault.VaultCrypto;

import java.io.IOException;
import java.io.Reader;

public class Provisioner {
  /**
   * Table of masked constants, unmasked once when the class loads; entries are appended to server
   * timestamps and compared against cred suite parts.
   */
  private static final String[] STRINGS;

  static {
    STRINGS = new String[]{
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode("")
    };
  }

  private String endpoint = null;
  private Context context = null;

  // Reverses the XOR masking applied to the embedded strings
  private static String decode(String encoded) {
    // Each character is XORed with one of five masks chosen by its position modulo 5, so position
    // 7 uses 107 and position 10 wraps back to 51; XOR undoes itself, so one pass masks or
    // unmasks.
    char[] chars = encoded.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int mask;
      switch (i % 5) {
        case 0:
          mask = 51;
          break;
        case 1:
          mask = 38;
          break;
        case 2:
          mask = 107;
          break;
        case 3:
          mask = 45;
          break;
        default:
          mask = 14;
          break;
      }
      chars[i] = (char) (chars[i] ^ mask);
    }
    return new String(chars).intern();
  }

  /**
   *
   * @param context (Required)
   * @param endpoint (Required)
   */
  public Provisioner(Context context, String endpoint) throws MVIPException {
    // Both arguments are checked, so this constructor never stores a null endpoint or context.
    if (endpoint == null) {
      throw new MVIPException(MVIPException.ErrorCodes.E_GENERAL_PARAMETER_INVALID);
    }

    if (context == null) {
      throw new MVIPException(MVIPException.ErrorCodes.E_GENERAL_PARAMETER_INVALID);
    }


    this.endpoint = endpoint;
    this.context = context;
  }

  /**
   * Stores the arguments without validation, so nulls reach requests and credentials unchanged.
   */
  @Deprecated
  public Provisioner(String endpoint, Context context) {
    this.endpoint = endpoint;
    this.context = context;
  }

  /**
   * Leaves context null; createCredential passes that null on to Credential.
   */
  @Deprecated
  public Provisioner(String endpoint) {
    this.endpoint = endpoint;
  }

  /**
   * Returns the current UTC time in milliseconds as reported by the server at the endpoint
   *
   * @return UTC time in milliseconds
   * @throws com.fenvarel.mvip.MVIPException
   */
  public long retrieveServerTime() throws MVIPException {
    // One PDU object builds the request XML and is then populated from the reply, carrying the
    // parsed time back out.
    GetServerTimePDU getServerTimePDU;
    try {
      getServerTimePDU = new GetServerTimePDU();
      String xml = getServerTimePDU.asXML();
      SecureHttpClient client = new SecureHttpClient(endpoint, xml, false);
      Reader responseReader = client.sendRequest();
      getServerTimePDU.populateFrom(responseReader);
      return getServerTimePDU.getServerTimeInMillis();
    } catch (IOException e) {
      throw new MVIPException(MVIPException.ErrorCodes.E_NET_IO);
    } catch (MVIPException t) {
      throw t;
    } catch (Exception t) {
      throw new MVIPException(MVIPException.ErrorCodes.E_NET_GENERAL);
    }
  }

  /**
   * Provision new authentication credential.
   *
   * @param username Username used for authorization
   * @param password Password used for authentication
   * @return A new Credential instance
   * @throws MVIPException
   */
  @Deprecated
  public Credential provision(String username, String password) throws MVIPException {
    if (username == null || password == null) {
      throw new MVIPException(MVIPException.ErrorCodes.E_GENERAL_PARAMETER_INVALID);
    }


    try {
      CredentialRequest req = new CredentialRequest(password, username);
      String xml = req.asXML();
      String base64_req_secret = req.getRequestSecret();
      GetSharedSecretResponseInterface res = new AuthSecretResponse(base64_req_secret, password);
      SecureHttpClient httpClient = new SecureHttpClient(endpoint, xml, false);
      Reader responseReader = httpClient.sendRequest();
      // The decoding suite is fixed to CredSuite.AUTH, and this overload runs no suite validation.
      res.populateFrom(responseReader, CredSuite.AUTH.toString());
      String utcTime = res.getServerUTCTimestamp();
      long srvTimeInMS;
      // A reply without a UTC timestamp triggers a second request for the server time; if
      // ignoreRetrievedServerTime is false, that time is used and the credential returned.
      if (utcTime == null) {
        srvTimeInMS = retrieveServerTime();
        // With ignoreRetrievedServerTime set, the fetched time is discarded and control continues
        // to the timestamp parse below.
        if (!MVIPException.ErrorCodes.ignoreRetrievedServerTime) {
          res.setServerTimeInMillis(srvTimeInMS);
          return createCredential(res);
        }
      }
      // The timestamp text plus a fixed table suffix is parsed as a decimal long; text that does
      // not parse throws NumberFormatException, reported by the generic handler as E_NET_GENERAL.
      srvTimeInMS = Long.parseLong(utcTime + STRINGS[0]);
      res.setServerTimeInMillis(srvTimeInMS);

      return createCredential(res);
    } catch (IOException e) {
      throw new MVIPException(MVIPException.ErrorCodes.E_NET_IO);
    } catch (MVIPException t) {
      throw t;
    } catch (Exception t) {
      throw new MVIPException(MVIPException.ErrorCodes.E_NET_GENERAL);
    }
  }

  /**
   * Provision new authentication credential.
   *
   * @param username   Username used for authorization
   * @param password   Password used for authentication
   * @param credSuite Cred suite
   * @return A new Credential instance
   * @throws MVIPException
   */
  public Credential provision(String username, String password, String credSuite) throws MVIPException {
    if (username == null || password == null) {
      throw new MVIPException(MVIPException.ErrorCodes.E_GENERAL_PARAMETER_INVALID);
    }

    if (credSuite == null) {
      throw new MVIPException(MVIPException.ErrorCodes.E_GENERAL_PARAMETER_INVALID);
    }
    // checkAuthSuite throws on every mismatch itself, so this branch only guards its boolean
    // result.
    if(checkAuthSuite(credSuite)==false) {
      throw new MVIPException(MVIPException.ErrorCodes.E_GENERAL_AUTH_SUITE_INVALID);
    }

    try {
      CredentialRequest req = new CredentialRequest(password, username);
      req.setCredSuite(credSuite);
      String xml = req.asXML();
      Reader responseReader = null;
      SecureHttpClient httpClient = new SecureHttpClient(endpoint, xml, false);
      responseReader = httpClient.sendRequest();
      GetSharedSecretResponseInterface res = new AuthSecretResponse(req.getRequestSecret(), password);
      res.populateFrom(responseReader, credSuite);
      String utcTime = res.getServerUTCTimestamp();
      long srvTimeInMS;
      if (utcTime == null) {
        srvTimeInMS = retrieveServerTime();
        if (!MVIPException.ErrorCodes.ignoreRetrievedServerTime) {
          res.setServerTimeInMillis(srvTimeInMS);
          return createCredential(res);
        }
      }
      srvTimeInMS = Long.parseLong(utcTime + STRINGS[4]);
      res.setServerTimeInMillis(srvTimeInMS);
      return createCredential(res);
    } catch (IOException e) {
      throw new MVIPException(MVIPException.ErrorCodes.E_NET_IO);
    } catch (MVIPException t) {
      throw t;
    } catch (Exception t) {
      throw new MVIPException(MVIPException.ErrorCodes.E_NET_GENERAL);
    }
  }

  /**
   * Splits the suite and requires its first four elements to match the expected entries ignoring
   * case; any mismatch throws E_GENERAL_AUTH_SUITE_INVALID, so a normal return is always true.
   */
  private boolean checkAuthSuite(String credSuite) throws MVIPException {
    String[] elements = credSuite.split("");
    if(elements.length == 0)
      throw new MVIPException(MVIPException.ErrorCodes.E_GENERAL_AUTH_SUITE_INVALID);
    if(elements[0].equalsIgnoreCase(STRINGS[2]) == false)
      throw new MVIPException(MVIPException.ErrorCodes.E_GENERAL_AUTH_SUITE_INVALID);
    if(elements[1].equalsIgnoreCase(STRINGS[3]) == false)
      throw new MVIPException(MVIPException.ErrorCodes.E_GENERAL_AUTH_SUITE_INVALID);
    if(elements[2].equalsIgnoreCase(STRINGS[1]) == false)
      throw new MVIPException(MVIPException.ErrorCodes.E_GENERAL_AUTH_SUITE_INVALID);
    if(elements[3].equalsIgnoreCase("") == false)
      throw new MVIPException(MVIPException.ErrorCodes.E_GENERAL_AUTH_SUITE_INVALID);

    return true;
  }

  /**
   * Decrypts the shared secret with VaultCrypto and writes the plaintext back into the same PDU
   * via setCipherText before Credential reads it. Any non-MVIP failure, including one from the
   * Credential constructor, becomes E_CRYPTO_NEW_CREDENTIAL_GENERAL.
   */
  private Credential createCredential(GetSharedSecretResponseInterface sharedSecretPDU) throws MVIPException {
    try {
      VaultCrypto vaultCrypto = new VaultCrypto();
      byte[] plainText = vaultCrypto.decryptSharedSecret(sharedSecretPDU);
      sharedSecretPDU.setCipherText(plainText);
      return new Credential(context, sharedSecretPDU, endpoint);
    } catch (MVIPException t) {
      throw t;
    } catch (Exception t) {
      throw new MVIPException(MVIPException.ErrorCodes.E_CRYPTO_NEW_CREDENTIAL_GENERAL);
    }
  }

}
