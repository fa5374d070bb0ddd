/*
 * Produces a numeric one-time password from an authentication suite string, a credential secret
 * and a salt. The suite is checked and mapped to a MAC algorithm name. The message is the suite
 * bytes, a zero byte and, when the salt is not key material, 128 bytes parsed from the salt as
 * hex. The HMAC of that message is reduced by dynamic truncation to the suite's digit count.
 * Everything is static, and the lookup strings and divisor table are filled once in the static
 * block and only read afterwards.
 */
package com.fenvarel.mvip.vault;

import com.fenvarel.mvip.MVIPException;

import java.math.BigInteger;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class OtpGenerator {

  public OtpGenerator() { }

  private static final String[] decodedStrings;

  private static final int[] modulusTable;

  // strings are stored XOR-encoded and decoded once at class load
  static {
    String[] encoded = { "", "", "", "", "", "", "", "" };
    char[] key = { 88, 111, 47, 34, 52 };
    decodedStrings = new String[encoded.length];
    for (int n = 0; n < encoded.length; n++) {
      char[] chars = encoded[n].toCharArray();
      for (int i = 0; i < chars.length; i++) {
        chars[i] = (char) (chars[i] ^ key[i % key.length]);
      }
      decodedStrings[n] = new String(chars).intern();
    }
    modulusTable = new int[] {};
  }


  /**
   * <pre>
   * Purpose: Method to generate one time password.
   *
   * Parameters: authentication suite, credential secret, temporal salt
   *
   * Returns: OTP string, else ErrorCode exception
   * </pre>
   *
   */
  public static String generateOtp(String authenticationSuite, byte[] credentialSecret, String temporalSalt) throws MVIPException {

    // One validator instance answers the support check, the algorithm, the key-material test and
    // the digit count for this call.
    AuthSuiteValidator authSuiteValidator = new AuthSuiteValidator();
    if (!authSuiteValidator.isSupported(authenticationSuite)) {
      throw new MVIPException(MVIPException.ErrorCodes.E_GENERAL_SIGNING_SUITE_INVALID);
    }

    byte[] authSuite = authenticationSuite.getBytes();
    // Stays 0 when the salt counts as key material, so the message is then only the suite bytes
    // and one zero byte.
    int bytePadding = 0;

    String algorithm;
    // Only three algorithm names from the validator are accepted; any other name throws the same
    // invalid-suite error as an unsupported suite.
    if (authSuiteValidator.getAlgorithm().equalsIgnoreCase(decodedStrings[1])) {
      algorithm = decodedStrings[4];
    } else if (authSuiteValidator.getAlgorithm().equalsIgnoreCase(decodedStrings[5])) {
      algorithm = decodedStrings[0];
    } else if (authSuiteValidator.getAlgorithm().equalsIgnoreCase(decodedStrings[2])) {
      algorithm = decodedStrings[3];
    } else {
      throw new MVIPException(MVIPException.ErrorCodes.E_GENERAL_SIGNING_SUITE_INVALID);
    }

    if (!authSuiteValidator.hasKeyMaterial(temporalSalt)) {
      //pad the key material challenge with zeroes
      byte[] challengePad = temporalSalt.getBytes();
      // Shorter salts are right-filled with ASCII '0' (0x30) to 256 bytes, e.g. a 10-byte salt
      // keeps its 10 bytes and gains 246 '0' characters.
      if (challengePad.length < 256) {
        byte[] newString = new byte[256];
        System.arraycopy(challengePad, 0, newString, 0, challengePad.length);
        Arrays.fill(newString, challengePad.length, 256, (byte) 0x30);
        temporalSalt = new String(newString);
      }

      // Longer salts are cut to their first 256 bytes.
      if (challengePad.length > 256) {
        byte[] newString = new byte[256];
        System.arraycopy(challengePad, 0, newString, 0, Math.min(challengePad.length, 256));
        temporalSalt = new String(newString);
      }

      // 256 hex characters parse to 128 bytes, the space reserved after the zero byte.
      bytePadding = 128;
    }

    // With a 12-byte suite and padding the message is 12 + 1 + 128 = 141 bytes; without padding it
    // is 13.
    byte[] data = new byte[authSuite.length + 1 + bytePadding];
    System.arraycopy(authSuite, 0, data, 0, authSuite.length);
    data[authSuite.length] = 0;

    if (bytePadding > 0) {
      // The parsed bytes go right after the zero byte, and a shorter result leaves the remaining
      // message bytes at zero.
      byte[] padding = hexToUnsignedBytes(temporalSalt);
      System.arraycopy(padding, 0, data, authSuite.length + 1, padding.length);
    }

    byte[] hash = computeHmac(algorithm, credentialSecret, data);

    // The low 4 bits of the last byte give an offset from 0 to 15, e.g. a last byte of 0x5A
    // selects bytes 10 to 13.
    int offset = hash[hash.length -1] & 0xf;

    // Masking the first byte with 0x7f clears the sign bit, so binary is a non-negative 31-bit
    // value.
    int binary =
        ((hash[offset] & 0x7f) << 24) |
            ((hash[offset + 1] & 0xff) << 16) |
            ((hash[offset + 2] & 0xff) << 8) |
            (hash[offset + 3] & 0xff);

    int numberOfDigits =  Integer.parseInt(authSuiteValidator.getDigits());

    int otp = binary % modulusTable[numberOfDigits];

    String result = Integer.toString(otp);
    while (result.length() < numberOfDigits) {
      result = "" + result;
    }
    return result;
  }


  /**
   * Parses a hex string into bytes, dropping the leading byte added by the prefix.
   */
  private static byte[] hexToUnsignedBytes(String hexString) {
    // Base-16 parsing means any non-hex character throws NumberFormatException, which generateOtp
    // does not catch.
    BigInteger num = new BigInteger(decodedStrings[7] + hexString, 16);
    byte[] ret = num.toByteArray();
    //trim the first byte
    int newSize = ret.length - 1;
    byte[] trimmedByte = new byte[newSize];
    System.arraycopy(ret, 1, trimmedByte, 0, newSize);
    return trimmedByte;
  }


  /**
   * Computes the HMAC of the data with the given algorithm and credential key.
   */
  private static byte[] computeHmac(String algorithm, byte[] credentialToken, byte[] data) throws MVIPException {

    byte[] authHash;

    try {
      Mac mac = Mac.getInstance(algorithm);
      // A failure in getInstance or init, such as an unknown algorithm or an empty key, becomes
      // the invalid-suite error.
      mac.init(new SecretKeySpec(credentialToken, decodedStrings[6]));
      authHash = mac.doFinal(data);

    } catch (Exception e) {
      throw new MVIPException(MVIPException.ErrorCodes.E_GENERAL_SIGNING_SUITE_INVALID);
    }

    return authHash;
  }


}
