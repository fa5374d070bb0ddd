/*
 * Implements the crypto operations with Bouncy Castle. Generic data and shared-secret responses
 * use password-derived AES-CBC keys with PKCS7 padding. Auth-secret payloads use unpadded AES-CBC
 * keyed by the salt, with a trailing length byte. HMAC is computed with SHA1 or SHA256 over one or
 * many chunks, and data can be Base64-encoded. decryptPayload reuses hmacChunks and bytesEqual to
 * check an optional SHA1 digest, while encrypt uses the JCE Cipher with a random IV. No instance
 * state is kept; each call builds its own generator, cipher and MAC.
 */
package com.fenvarel.mvip.vault;

import com.fenvarel.mvip.MVIPException;
import com.fenvarel.mvip.net.AuthSecretResponse;
import com.fenvarel.mvip.net.GetSharedSecretResponseInterface;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.BufferedBlockCipher;
import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.Mac;
import org.bouncycastle.crypto.PBEParametersGenerator;
import org.bouncycastle.crypto.digests.GeneralDigest;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.engines.AESLightEngine;
import org.bouncycastle.crypto.generators.PKCS5S2ParametersGenerator;
import org.bouncycastle.crypto.macs.HMac;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PKCS7Padding;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.bouncycastle.util.encoders.Base64;

public class VaultCrypto implements CryptoOperations {

  /**
   * Placed between the Base64 IV and the Base64 cipher text in encrypt's output.
   */
  public static final String separator = "";
  /**
   * AES block size in bytes, used as the length of encrypt's random IV.
   */
  public static final int blockSize = 16; //128 bits

  /**
   * Index 0 is the transformation for Cipher.getInstance and index 1 the key algorithm for
   * SecretKeySpec, both used only by encrypt.
   */
  private static final String[] decodedStrings;

  // strings are stored XOR-encoded and decoded once at class load
  static {
    String[] encoded = { "", "" };
    char[] key = { 75, 8, 55, 14, 124 };
    decodedStrings = new String[encoded.length];
    for (int n = 0; n < encoded.length; n++) {
      char[] chars = encoded[n].toCharArray();
      for (int i = 0; i < chars.length; i++) {
        chars[i] = (char) (chars[i] ^ key[i % key.length]);
      }
      decodedStrings[n] = new String(chars).intern();
    }
  }


  /**
   * <pre>
   * Purpose: Provide concrete implementation of BouncyCastle based cryptographic functions to support
   * retrieving of key material, HMAC, AES encryption and decryption and base64 encoding.
   * 
   */
  public VaultCrypto() { }


  @Override
  public byte[] encryptAes(byte[] data, byte[] secret, byte[] salt) throws MVIPException {

    byte[] result = null;

    try {

      PBEParametersGenerator generator = new PKCS5S2ParametersGenerator();
      // decryptAes uses the same generator, iteration count and sizes, so only the same secret and
      // salt pair derives the same key.
      int iterationCount = 10;

      generator.init(secret, salt, iterationCount);

      CipherParameters params = (CipherParameters) generator.generateDerivedParameters(128, 128);

      PaddedBufferedBlockCipher cipher = new PaddedBufferedBlockCipher(new CBCBlockCipher(new AESLightEngine()), new PKCS7Padding());

      cipher.init(true, (KeyParameter) ((ParametersWithIV) params).getParameters());

      // getOutputSize includes PKCS7 padding: 20 data bytes give 32, and 16 give 32 because a full
      // extra block is added.
      result = new byte[cipher.getOutputSize(data.length)];

      // doFinal writes the padded last block after the bytes processBytes reported, which fills
      // the buffer exactly.
      cipher.doFinal(result, cipher.processBytes(data, 0, data.length, result, 0));
      
    } catch (InvalidCipherTextException ex) {

      // Cipher-text errors map to 4006 and all other failures to 4007.
      throw new MVIPException(4006);

    } catch (Exception ex) {

      throw new MVIPException(4007);
    }

    return result;
  }


  @Override
  public byte[] decryptAes(byte[] cipherText, byte[] secret, byte[] salt) throws MVIPException {

    byte[] result = null;

    try {

      PBEParametersGenerator generator = new PKCS5S2ParametersGenerator();
      int iterationCount = 10;
      generator.init(secret, salt, iterationCount);

      CipherParameters params = (CipherParameters) generator.generateDerivedParameters(128, 128);

      PaddedBufferedBlockCipher cipher = new PaddedBufferedBlockCipher(new CBCBlockCipher(new AESLightEngine()), new PKCS7Padding());

      cipher.init(false, (KeyParameter) ((ParametersWithIV) params).getParameters());

      // output buffer for the plain text
      result = new byte[cipher.getOutputSize(cipherText.length)];

      // decipher processing
      int bytesOut = cipher.processBytes(cipherText, 0, cipherText.length, result, 0);
      // The buffer is sized for the worst case, so the count of bytes actually written is kept for
      // trimming.
      bytesOut += cipher.doFinal(result, bytesOut);
      // Trimming drops the room left by the padding, e.g. 32 cipher bytes with 5 padding bytes
      // yield 27 bytes.
      result = java.util.Arrays.copyOf(result, bytesOut);

    } catch (InvalidCipherTextException ex) {

      // Bad padding, the usual sign of a wrong secret or salt, gives 4002; other failures, such as
      // a null argument, give 4003.
      throw new MVIPException(4002);

    } catch (Exception ex) {

      throw new MVIPException(4003);
    }

    return result;
  }

  
  @Override
  public byte[] hmac(byte[] key, byte[] data, int hmacLength) {

    GeneralDigest digest;

    // Only 32 and 20 select a digest; any other length returns null rather than throwing, so
    // callers must check the result.
    if (hmacLength == CryptoOperations.SHA256_SIZE) {

      digest = new SHA256Digest();

    } else if (hmacLength == CryptoOperations.SHA1_SIZE) {

      digest = new SHA1Digest();

    } else {

      return null;
    }

    Mac h_mac = new HMac(digest);

    h_mac.init(new KeyParameter(key));
    h_mac.update(data, 0, data.length);

    // getMacSize equals the digest output, 32 or 20 bytes, so the result length matches
    // hmacLength.
    byte[] result = new byte[h_mac.getMacSize()];

    h_mac.doFinal(result, 0);

    return result;
  }

  
  @Override
  public byte[] hmacChunks(byte[] key, byte[][] chunks, int hmacLength) {

    GeneralDigest digest;

    if (hmacLength == CryptoOperations.SHA256_SIZE) {

      digest = new SHA256Digest();

    } else if (hmacLength == CryptoOperations.SHA1_SIZE) {

      digest = new SHA1Digest();

    } else {

      return null;
    }

    Mac h_mac = new HMac(digest);

    h_mac.init(new KeyParameter(key));

    // Feeding the chunks in order gives the same MAC as hmac over their concatenation; a null
    // chunk throws NullPointerException.
    for (int i = 0; i < chunks.length; i++) {

      byte[] data = chunks[i];
      h_mac.update(data, 0, data.length);

    }

    byte[] result = new byte[h_mac.getMacSize()];

    h_mac.doFinal(result, 0);

    return result;
  }

  
  @Override
  public byte[] decryptPayload(byte[] salt, AuthSecretResponse authSecretResponse) throws MVIPException {

    if (salt == null) {

      throw new MVIPException(MVIPException.ErrorCodes.E_GENERAL_PARAMETER_INVALID);
    }

    if (authSecretResponse == null) {

      throw new MVIPException(MVIPException.ErrorCodes.E_GENERAL_PARAMETER_INVALID);
    }

    if (authSecretResponse.getCipherText() == null) {

      throw new MVIPException(MVIPException.ErrorCodes.E_GENERAL_PARAMETER_INVALID);
    }

    BufferedBlockCipher objectid = new BufferedBlockCipher(new CBCBlockCipher(new AESLightEngine()));

    // With no padding the output has exactly the cipher text's length, which must be a multiple of
    // 16 for doFinal to succeed.
    byte[] outputBuffer = new byte[authSecretResponse.getCipherText().length];
    byte[] kp = new byte[16];
    // The AES key is the first 16 salt bytes; a shorter salt makes arraycopy throw an unchecked
    // exception.
    System.arraycopy(salt, 0, kp, 0, 16);

    try {

      objectid.init(false, new ParametersWithIV(new KeyParameter(kp), authSecretResponse.getIV()));
      objectid.doFinal(outputBuffer, objectid.processBytes(authSecretResponse.getCipherText(), 0, authSecretResponse.getCipherText().length, outputBuffer, 0));

    } catch (InvalidCipherTextException e) {

      throw new MVIPException(MVIPException.ErrorCodes.E_CRYPTO_DECRYPT_PDU_BAD_CIPHER);
    }

    // the last byte holds the padding length
    int lastByte = outputBuffer[outputBuffer.length - 1];
    // The last plaintext byte gives how many trailing bytes to drop, e.g. 32 bytes ending in 0x05
    // leave 27.
    byte[] result = new byte[outputBuffer.length - lastByte];
    System.arraycopy(outputBuffer, 0, result, 0, result.length);

    // The digest is HMAC-SHA1 keyed with the whole salt over the unpadded plaintext, and a
    // mismatch is reported like a decryption failure.
    if (authSecretResponse.hasDigest()) {

      byte[] digestResult = hmacChunks(salt, new byte[][] { result },
          CryptoOperations.SHA1_SIZE);

      if (!bytesEqual(digestResult, authSecretResponse.getCipherDigest())) {

        throw new MVIPException(MVIPException.ErrorCodes.E_CRYPTO_DECRYPT_PDU_BAD_CIPHER);
      }
    }

    return result;
  }




  @Override
  public byte[] decryptSharedSecret(GetSharedSecretResponseInterface sharedSecretResponse) throws MVIPException {

    try {

      PBEParametersGenerator generator = new PKCS5S2ParametersGenerator();

      String codeAsPassword = sharedSecretResponse.getActivationCode(); // code is actually the password value
      byte[] password;

      if (codeAsPassword == null) {

        throw new MVIPException(MVIPException.ErrorCodes.E_CRYPTO_DECRYPT_PDU_GENERAL);
      }

      // getBytes uses the platform default charset, so the password bytes depend on it for
      // non-ASCII codes.
      password = codeAsPassword.getBytes();

      generator.init(password, sharedSecretResponse.getSalt(), sharedSecretResponse.getIterationCount());

      int keySizeInBits = sharedSecretResponse.getPBEKeySizeInBits();

      // The same size is used for key and IV bits: 128 gives an AES-128 key and a 16-byte IV,
      // while 256 gives a 32-byte IV that CBC init rejects.
      ParametersWithIV cipherParams = (ParametersWithIV) generator.generateDerivedParameters(keySizeInBits, keySizeInBits);

      PaddedBufferedBlockCipher cipher = new PaddedBufferedBlockCipher(new CBCBlockCipher(new AESLightEngine()), new PKCS7Padding());

      cipher.init(false, cipherParams);

      byte[] input = sharedSecretResponse.getCipherText();

      byte[] cipherBytes = new byte[cipher.getOutputSize(input.length)];

      int bytesOut = cipher.processBytes(input, 0, input.length, cipherBytes, 0);
      bytesOut += cipher.doFinal(cipherBytes, bytesOut);

      return java.util.Arrays.copyOf(cipherBytes, bytesOut);

    } catch (InvalidCipherTextException ice) {

      throw new MVIPException(MVIPException.ErrorCodes.E_CRYPTO_DECRYPT_PDU_BAD_CIPHER);

    } catch (IllegalArgumentException iae) {

      // Catches the CBC init rejection of an IV that is not 16 bytes.
      throw new MVIPException(MVIPException.ErrorCodes.E_CYPTO_DECRYPT_PDU_BAD_ARG);

    } catch (Exception e) {

      // This also catches the MVIPException thrown for a null activation code and rethrows it with
      // the same code.
      throw new MVIPException(MVIPException.ErrorCodes.E_CRYPTO_DECRYPT_PDU_GENERAL);
    }
  }


  /**
   * Two references to the same array, including both null, are equal; one null or a length
   * mismatch is unequal. c stays 1 only while bytes match, e.g. {1,2} against {1,3} returns false
   * at index 1.
   */
  public static boolean bytesEqual(byte[] a, byte[] b) {

    if (a == b) return true;

    if (a == null || b == null) return false;

    if (b.length != a.length) return false;

    byte c = 1;

    for (int i = 0; i < a.length; i++) {

      if ((c &= (a[i] == b[i] ? (byte) 1 : (byte) 0)) == 0) {

        return false;
      }
    }

    return c == 1;
  }

  
  @Override
  public String toBase64(byte[] data) {

    byte[] output = org.bouncycastle.util.encoders.Base64.encode(data);

    // Base64 output is ASCII, so the default charset does not change the string.
    return new String(output);
  }



  /**
   * Encrypts the text with a random IV; returns the Base64 IV followed by the Base64 cipher text.
   */
  public String encrypt(String plainText, byte[] password) throws MVIPException {

    byte[] iv = new byte[blockSize];

    try {

      SecureRandom randomSecureRandom = new SecureRandom();

      // A fresh random IV makes the same text encrypt differently on each call.
      randomSecureRandom.nextBytes(iv);

      // The password bytes are the key itself, so a length the algorithm rejects makes init fail
      // and ends in 4006.
      SecretKeySpec key = new SecretKeySpec(password, decodedStrings[1]);

      IvParameterSpec ivParameterSpec = new IvParameterSpec(iv);

      Cipher cipher = Cipher.getInstance(decodedStrings[0]);

      cipher.init(Cipher.ENCRYPT_MODE, key, ivParameterSpec);

      byte[] dataEncodedBytes = cipher.doFinal(plainText.getBytes());

      // The IV part is always 24 characters, since 16 bytes encode to 24 Base64 characters, so a
      // reader can split there.
      return new String(Base64.encode(iv)) + separator + new String(Base64.encode(dataEncodedBytes));

    } catch (Exception e) {

      throw new MVIPException(4006);
    }

  }


}
