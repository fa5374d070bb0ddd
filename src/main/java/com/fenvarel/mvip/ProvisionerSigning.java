/*
 * Provisions a signing credential by posting a CredentialRequest over its own HTTPS connection.
 * provision validates its inputs and builds the request XML. sendRequest then opens the
 * connection, writes the body, checks the status and buffers the whole reply into the
 * responseReader field, which provision reads next to populate a SigningSecretResponse before
 * createCredential decrypts it into a CredentialSigning. The connection and stream fields are
 * state shared across these steps: closeAll releases the request side after each send, and
 * closeReaders releases the response side when provision ends.
 */
package com.fenvarel.mvip;

import android.content.Context;

import com.fenvarel.mvip.net.GetSharedSecretResponseInterface;
import com.fenvarel.mvip.net.CredentialRequest;
import com.fenvarel.mvip.net.SigningSecretResponse;
import com.fenvarel.mvip.net.HostMatchVerifier;

import com.fenvarel.mvip.vault.AuthSuiteValidator;
import com.fenvarel.mvip.vault.VaultCrypto;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class ProvisionerSigning {
  private static final String[] STRINGS;

  static {
    STRINGS = new String[]{
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode("")
    };
  }

  private HttpsURLConnection connection = null;
  private OutputStream requestStream = null;
  private Writer requestWriter = null;
  private Reader responseReader = null;
  private DataInputStream responseStream = null;

  private String endpoint = null;
  private Context context = null;

  @Deprecated
  public ProvisionerSigning(String endpoint, Context context) {
    this.endpoint = endpoint;
    this.context = context;
  }

  // Reverses the XOR masking applied to the embedded strings
  private static String decode(String encoded) {
    char[] chars = encoded.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int mask;
      switch (i % 5) {
        case 0:
          mask = 71;
          break;
        case 1:
          mask = 55;
          break;
        case 2:
          mask = 100;
          break;
        case 3:
          mask = 16;
          break;
        default:
          mask = 34;
          break;
      }
      chars[i] = (char) (chars[i] ^ mask);
    }
    return new String(chars).intern();
  }

  private CredentialSigning createCredential(GetSharedSecretResponseInterface sharedSecretPDU) throws MVIPException {
    try {
      VaultCrypto vaultCrypto = new VaultCrypto();
      byte[] plainText = vaultCrypto.decryptSharedSecret(sharedSecretPDU);
      sharedSecretPDU.setCipherText(plainText);
      return new CredentialSigning(context, sharedSecretPDU, endpoint);
    } catch (MVIPException t) {
      throw t;
    } catch (Exception t) {
      throw new MVIPException(MVIPException.ErrorCodes.E_CRYPTO_NEW_CREDENTIAL_GENERAL);
    }
  }

  /**
   * Close errors are swallowed and each field is nulled, so a failing close does not skip the
   * later ones and a second call does nothing.
   */
  private void closeAll() {
    if (requestWriter != null) {
      try {
        requestWriter.close();
      } catch (Exception t) {
      }
      requestWriter = null;
    }

    if (requestStream != null) {
      try {
        requestStream.close();
      } catch (Exception t) {
      }
      requestStream = null;
    }

    if (connection != null) {
      try {
        connection.disconnect();
      } catch (Exception t) {
      }
      connection = null;
    }
  }

  private void openConnection(String endpoint) throws IOException {
    URL url = new URL(endpoint);
    // The cast assumes an HTTPS URL; another scheme throws ClassCastException, which sendRequest
    // reports as E_NET_GENERAL.
    connection = (HttpsURLConnection) url.openConnection();

    connection.setDoOutput(true);
    connection.setDoInput(true);
    connection.setAllowUserInteraction(true);
    connection.setRequestMethod(STRINGS[5]);
    // A read stalled beyond 30000 ms, 30 seconds, fails with an IOException.
    connection.setReadTimeout(30000);

    // The verifier is given the URL's own host name as the expected host.
    HostMatchVerifier hnv = new HostMatchVerifier();
    hnv.setExpectedHost(url.getHost());
    connection.setHostnameVerifier(hnv);
  }

  private void sendRequest(String endpoint, String request) throws MVIPException, IOException {
    try {
      openConnection(endpoint);

      connection.setRequestProperty(STRINGS[1], STRINGS[0]);

      connection.setRequestProperty(STRINGS[3], STRINGS[4]);

      // Request properties must be set before this call, since getting the output stream connects.
      requestStream = connection.getOutputStream();
      requestWriter = new OutputStreamWriter(requestStream);

      requestWriter.write(request);
      requestWriter.flush();

      int code = connection.getResponseCode();
      // Only HTTP 2xx codes are accepted as valid
      if (code < 200 || 299 < code) {
        switch (code) {
          // A 302 becomes E_NET_GOT_REDIRECT; any other status outside 200–299, e.g. 404 or 500,
          // becomes E_NET_BAD_HTTP_RESULT.
          case HttpURLConnection.HTTP_MOVED_TEMP:
            throw new MVIPException(MVIPException.ErrorCodes.E_NET_GOT_REDIRECT);

          default:
            throw new MVIPException(MVIPException.ErrorCodes.E_NET_BAD_HTTP_RESULT);
        }
      }
      responseStream = new DataInputStream(connection.getInputStream());
      int contentLength = connection.getContentLength();

      // An unknown length (getContentLength returns -1) or an empty body fails with
      // E_NET_NO_RSP_DATA, so a reply without a length header is rejected.
      if (contentLength > 0) {
        byte[] body = new byte[contentLength];
        // The body is copied into memory because closeAll in the finally block disconnects; the
        // byte-array reader stays readable afterwards. readFully throws EOFException if fewer
        // bytes arrive than announced.
        responseStream.readFully(body);
        ByteArrayInputStream contentStream = new ByteArrayInputStream(body, 0, contentLength);
        responseReader = new InputStreamReader(contentStream, STRINGS[2]);
      } else {
        throw new MVIPException(MVIPException.ErrorCodes.E_NET_NO_RSP_DATA);
      }
    } catch (EOFException e) {
      throw new MVIPException(MVIPException.ErrorCodes.E_NET_EOF);
    } catch (IOException e) {
      throw e;
    } catch (MVIPException t) {
      throw t;
    } catch (Exception t) {
      throw new MVIPException(MVIPException.ErrorCodes.E_NET_GENERAL);
    } finally {
      // Runs on success too, leaving only responseReader and responseStream open for provision.
      closeAll();
    }
  }

  private void closeReaders() {
    if (responseReader != null) {
      try {
        responseReader.close();
      } catch (Exception e) {
      }
      responseReader = null;
    }

    if (responseStream != null) {
      try {
        responseStream.close();
      } catch (Exception e) {
      }
      responseStream = null;
    }
  }

  public CredentialSigning provision(String signUpID, String salt, String credSuite) throws MVIPException {
    // Null and empty values are both rejected, including an endpoint or context left null by the
    // constructor.
    if ((endpoint == null) || (context == null) || (signUpID == null) || (signUpID.isEmpty()) || (salt == null) || (salt.isEmpty())
        || (credSuite == null) || (credSuite.isEmpty())) {
      throw new MVIPException(MVIPException.ErrorCodes.E_GENERAL_PARAMETER_INVALID);
    }

    AuthSuiteValidator authSuiteValidator = new AuthSuiteValidator();
    // A suite failing AuthSuiteValidator is reported as E_GENERAL_PARAMETER_INVALID, not the
    // suite-specific code Provisioner uses.
    if (!authSuiteValidator.isValid(credSuite)) {
      throw new MVIPException(MVIPException.ErrorCodes.E_GENERAL_PARAMETER_INVALID);
    }

    try {
      CredentialRequest credentialReq = new CredentialRequest(salt, signUpID);
      credentialReq.setCredSuite(credSuite);
      String xml = credentialReq.asXML();
      String base64_req_secret = credentialReq.getRequestSecret();

      SigningSecretResponse sharedSecretPDU = new SigningSecretResponse(base64_req_secret, salt);

      sendRequest(endpoint, xml);

      // Reads the reply that sendRequest buffered into the responseReader field, so it must run
      // after sendRequest.
      sharedSecretPDU.populateFrom(responseReader, credSuite);

      CredentialSigning credential = createCredential(sharedSecretPDU);
      return credential;
    } catch (IOException e) {
      throw new MVIPException(MVIPException.ErrorCodes.E_NET_IO);
    } catch (MVIPException t) {
      throw t;
    } catch (Exception t) {
      throw new MVIPException(MVIPException.ErrorCodes.E_NET_GENERAL);
    } finally {
      closeReaders();
    }
  }
}
