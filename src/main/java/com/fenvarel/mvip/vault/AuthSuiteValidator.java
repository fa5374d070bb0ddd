package com.fenvarel.mvip.vault;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads an OCRA suite such as "OCRA-1:HOTP-SHA1-6:T30S": its HMAC algorithm, its number of digits
 * and its data input. isValid and isSupported keep the parts of the last suite they accepted.
 */
public class AuthSuiteValidator {

  private static final Pattern SUITE =
      Pattern.compile("OCRA-1:HOTP-(SHA1|SHA256|SHA512)-(0|[4-9]|10):(.+)", Pattern.CASE_INSENSITIVE);

  private String algorithm;
  private String digits;

  public AuthSuiteValidator() { }

  /**
   * True when the suite has the OCRA form.
   */
  public boolean isValid(String suite) {
    if (suite == null) {
      return false;
    }
    Matcher matcher = SUITE.matcher(suite);
    if (!matcher.matches()) {
      return false;
    }
    algorithm = matcher.group(1);
    digits = matcher.group(2);
    return true;
  }

  /**
   * True when the suite is valid and gives a security code (a truncation of at least 4 digits).
   */
  public boolean isSupported(String suite) {
    return isValid(suite) && !"0".equals(digits);
  }

  /**
   * The HMAC algorithm of the last suite accepted, e.g. "SHA1".
   */
  public String getAlgorithm() {
    return algorithm;
  }

  /**
   * The number of digits of the last suite accepted, e.g. "6".
   */
  public String getDigits() {
    return digits;
  }

  /**
   * True when there is no data input to append to the suite (a null or empty salt).
   */
  public boolean hasKeyMaterial(String temporalSalt) {
    return temporalSalt == null || temporalSalt.isEmpty();
  }
}
