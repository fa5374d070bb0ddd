/*
 * Implements FipsCryptoApi on top of wolfCrypt's FIPS calls: random bytes, AES-CBC with PKCS#7
 * padding, RSA public-key encryption, RSA decryption with a PKCS#8 private key, and HMAC. A single
 * shared instance with no fields serves every caller. Each operation creates its own native
 * wolfCrypt objects, checks the setup and crypto calls for negative return codes, and raises
 * FipsRuntimeException with text from errCodeToStrWolfCrypt. The native structures are freed in
 * finally blocks, so no native state outlives a call. The encrypt, decrypt and HMAC methods return
 * an empty array for null or empty data, and they reject a missing key before any native object is
 * created.
 */
package com.zenvovo.imprivataid.common.security.wolfssl.implementation;

import com.zenvovo.imprivataid.common.security.wolfssl.interfaces.FipsCryptoApi;
import com.zenvovo.imprivataid.common.security.wolfssl.interfaces.FipsRuntimeException;
import com.wolfssl.wolfcrypt.Aes;
import com.wolfssl.wolfcrypt.Fips;
import com.wolfssl.wolfcrypt.Hmac;
import com.wolfssl.wolfcrypt.Rng;
import com.wolfssl.wolfcrypt.Rsa;
import com.wolfssl.wolfcrypt.WolfCryptError;

import java.io.IOException;
import java.util.Arrays;

import org.spongycastle.asn1.pkcs.PrivateKeyInfo;

/**
 * FIPS compliant cryptographic operations implementation implemented with wolfSSL API.
 */
public final class FipsCryptoApiWolfImpl implements FipsCryptoApi {

  // Singleton.
  private static FipsCryptoApi instance = new FipsCryptoApiWolfImpl();

  /**
   * Private, so getInstance is the only way to get an instance; the class has no instance fields,
   * so callers sharing it share no mutable state.
   */
  private FipsCryptoApiWolfImpl() {

  }

  public static FipsCryptoApi getInstance() {
    return instance;
  }

  /**
   * Max block size for PKCS#7 padding
   */
  private static final int MAX_PKCS7_PADDING_SIZE = 256;

  /**
   * Add pad block to the specified binary array according to the chain block size
   */
  private static byte[] addPaddingPKCS7(final byte[] bytes, final int blockSize) {
    // Null yields an empty array, not a padding-only block.
    if (bytes == null) {
      return new byte[0];
    }

    if ((blockSize < 1) || (blockSize > MAX_PKCS7_PADDING_SIZE)) {
      throw new IllegalArgumentException("Invalid block size: " + blockSize);
    }

    // The padding is always at least one byte, so removal can tell it apart from data. For
    // example, 20 bytes with block 16 give 16 - 4 = 12 pad bytes, 32 in all; 32 bytes give a full
    // extra block of 16.
    final int paddingSize = blockSize - bytes.length % blockSize;

    // copyOf zero-extends to the padded length, then fill overwrites the tail with the pad count
    // as every pad byte.
    final byte[] bytesPadded = Arrays.copyOf(bytes, bytes.length + paddingSize);
    Arrays.fill(bytesPadded, bytes.length, bytesPadded.length, (byte) paddingSize);

    return bytesPadded;
  }

  /**
   * Remove padding block from array
   */
  private static byte[] removePaddingPKCS7(final byte[] bytes) {
    if ((bytes == null) || (bytes.length == 0)) {
      return new byte[0];
    }

    // The mask reads the last byte as unsigned (0..255), so high pad values do not turn negative.
    final int paddingSize = bytes[bytes.length - 1] & 0xFF;
    // A pad count of zero, or one longer than the data, cannot come from addPaddingPKCS7.
    if ((paddingSize > bytes.length) || (paddingSize == 0)) {
      // DO NOT print padding size, PT or CT in the exception message - it may reduce security.
      throw new IllegalArgumentException("Pad block corrupted");
    }

    // Every pad byte must equal the count; a tail of 03 03 03 strips three bytes, while 01 02 03
    // is rejected.
    for (int i = 1; i <= paddingSize; ++i) {
      if ((bytes[bytes.length - i] & 0xFF) != paddingSize) {
        // DO NOT print padding size, PT or CT in the exception message.
        throw new IllegalArgumentException("Pad block corrupted");
      }
    }

    return Arrays.copyOf(bytes, bytes.length - paddingSize);
  }

  /**
   * Maps the native return code to wolfCrypt's error enum so the message carries both code and
   * description.
   */
  private static String errCodeToStrWolfCrypt(final int errCode) {
    final WolfCryptError err = WolfCryptError.fromInt(errCode);
    return "WolfCrypt error code: " + err.getCode() + ", description: " + err.getDescription();
  }

  /**
   * Random number generator implementation
   */
  @Override
  public void rngGenerateBytesFips(final byte[] bytes) {
    // Stays null if the constructor throws, letting finally skip the cleanup.
    Rng rng = null;
    try {
      rng = new Rng();

      int result;
      // The generator must be initialised before RNG_GenerateBlock_fips; a negative result means
      // failure.
      result = Fips.InitRng_fips(rng);
      if (result < 0) {
        throw new FipsRuntimeException("Failed to initilaze random number generator. " + errCodeToStrWolfCrypt(result));
      }

      result = Fips.RNG_GenerateBlock_fips(rng, bytes, bytes.length);
      if (result < 0) {
        throw new FipsRuntimeException("Failed to generate random bytes. " + errCodeToStrWolfCrypt(result));
      }

    } finally {
      // Frees wolfCrypt's RNG state first, then releases the Java-held native struct.
      if (rng != null) {
        Fips.FreeRng_fips(rng);
        rng.releaseNativeStruct();
      }
    }
  }

  /**
   * AES operations implementation
   */
  @Override
  public byte[] aesEncryptFips(final byte[] bytes, final byte[] keyBytes, final byte[] ivBytes) {
    // Empty plaintext gives empty output with no padding block, matching aesDecryptFips, which
    // also returns empty for empty input.
    if ((bytes == null) || (bytes.length == 0)) {
      return new byte[0];
    }

    if ((keyBytes == null) || (keyBytes.length == 0)) {
      throw new IllegalArgumentException("Invalid AES key");
    }

    // The IV must be exactly one 16-byte AES block; only the key's non-emptiness is checked here,
    // and its length goes to AesSetKey_fips unchanged.
    if ((ivBytes == null) || (ivBytes.length != 16)) {
      throw new IllegalArgumentException("Invalid IV");
    }

    byte[] result = null;

    final Aes aes = new Aes();
    try {
      int ret;
      // direction 0 = encryption
      ret = Fips.AesSetKey_fips(aes, keyBytes, keyBytes.length, ivBytes, 0);
      if (ret < 0) {
        throw new FipsRuntimeException("Failed to set AES key. " + errCodeToStrWolfCrypt(ret));
      }

      // AES block size is 16 bytes
      final byte[] bytesPadded = addPaddingPKCS7(bytes, 16);

      // CBC gives one output block per input block, so the ciphertext is exactly as long as the
      // padded plaintext.
      result = new byte[bytesPadded.length];
      ret = Fips.AesCbcEncrypt_fips(aes, result, bytesPadded, bytesPadded.length);
      if (ret < 0) {
        throw new FipsRuntimeException("Failed to encrypt using AES in CBC mode. " + errCodeToStrWolfCrypt(ret));
      }
    } finally {
      // Runs on success and on every exception, so the native AES object is never left allocated.
      aes.releaseNativeStruct();
    }

    return result;
  }

  @Override
  public byte[] aesDecryptFips(final byte[] bytes, final byte[] keyBytes, final byte[] ivBytes) {
    if ((bytes == null) || (bytes.length == 0)) {
      return new byte[0];
    }

    if ((keyBytes == null) || (keyBytes.length == 0)) {
      throw new IllegalArgumentException("Invalid AES key");
    }

    if ((ivBytes == null) || (ivBytes.length != 16)) {
      throw new IllegalArgumentException("Invalid IV");
    }

    final Aes aes = new Aes();
    try {
      int ret;
      // direction 1 = decryption
      ret = Fips.AesSetKey_fips(aes, keyBytes, keyBytes.length, ivBytes, 1);
      if (ret < 0) {
        throw new FipsRuntimeException("Failed to set AES key. " + errCodeToStrWolfCrypt(ret));
      }

      // The buffer matches the ciphertext length; the padding is stripped only after decryption.
      final byte[] result = new byte[bytes.length];
      ret = Fips.AesCbcDecrypt_fips(aes, result, bytes, bytes.length);
      if (ret < 0) {
        throw new FipsRuntimeException("Failed to decrypt using AES in CBC mode. " + errCodeToStrWolfCrypt(ret));
      }

      // With a wrong key or IV the pad check usually fails, so the caller sees
      // IllegalArgumentException rather than FipsRuntimeException.
      return removePaddingPKCS7(result);

    } finally {
      aes.releaseNativeStruct();
    }
  }

  /**
   * RSA public key encryption / private key decryption implementation
   */
  @Override
  public byte[] rsaPublicEncryptFips(final byte[] bytes, final byte[] publicKeyX509) {
    if ((bytes == null) || (bytes.length == 0)) {
      return new byte[0];
    }

    if ((publicKeyX509 == null) || (publicKeyX509.length == 0)) {
      throw new IllegalArgumentException("Invalid RSA public key");
    }

    Rsa rsa = null;
    Rng rng = null;
    try {
      // A single-element array holding the starting offset 0 into the DER key buffer, as the
      // decode call takes it.
      final long[] idx = new long[1];
      idx[0] = 0;

      rsa = new Rsa();
      int ret;
      ret = Fips.InitRsaKey_fips(rsa, null);
      if (ret < 0) {
        throw new FipsRuntimeException("Failed to initialize RSA key. " + errCodeToStrWolfCrypt(ret));
      }

      ret = Fips.RsaPublicKeyDecode_fips(publicKeyX509, idx, rsa, publicKeyX509.length);
      if (ret < 0) {
        throw new FipsRuntimeException("Failed to decode RSA public key. " + errCodeToStrWolfCrypt(ret));
      }

      // A positive result is the output size in bytes, which equals the modulus length (256 for a
      // 2048-bit key) and sizes outEncrypted.
      ret = Fips.RsaEncryptSize_fips(rsa);
      if (ret < 0) {
        throw new FipsRuntimeException("Failed to get ciphertext size. " + errCodeToStrWolfCrypt(ret));
      }

      final byte[] outEncrypted = new byte[ret];

      // RSA public encryption takes a random generator for its randomised padding, so one is set
      // up per call.
      rng = new Rng();
      ret = Fips.InitRng_fips(rng);
      if (ret < 0) {
        throw new FipsRuntimeException("Failed to initilaze random number generator. " + errCodeToStrWolfCrypt(ret));
      }
      ret = Fips.RsaPublicEncrypt_fips(bytes, bytes.length, outEncrypted, outEncrypted.length, rsa, rng);
      if (ret < 0) {
        throw new FipsRuntimeException("Failed to encrypt by using RSA public key. " + errCodeToStrWolfCrypt(ret));
      }

      // The whole buffer is returned, so the ciphertext length always equals the key's modulus
      // size.
      return outEncrypted;

    } finally {
      // Either object may still be null if an earlier step threw, so each is freed independently.
      if (rsa != null) {
        Fips.FreeRsaKey_fips(rsa);
        rsa.releaseNativeStruct();
      }
      if (rng != null) {
        Fips.FreeRng_fips(rng);
        rng.releaseNativeStruct();
      }
    }
  }

  @Override
  public byte[] rsaPrivateDecryptFips(final byte[] bytes, final byte[] privateKeyPKCS8) {
    if ((bytes == null) || (bytes.length == 0)) {
      return new byte[0];
    }

    if ((privateKeyPKCS8 == null) || (privateKeyPKCS8.length == 0)) {
      throw new FipsRuntimeException("Invalid RSA private key");
    }

    Rsa rsa = null;
    try {
      final long[] idx = {0};

      // result buffer size must be equal to or greater than the RSA key (n)
      // if the modulus size of the private key base on something bigger than 1024/2048, a new static buffer with another size may be needed
      final byte[] result = new byte[256];

      // Parses the PKCS#8 wrapper, which holds an algorithm identifier around the inner RSA key.
      final PrivateKeyInfo pkInfo = PrivateKeyInfo.getInstance(privateKeyPKCS8);

      // Convert from PKCS#8 implicitEncoded to PKCS#1 explicitEncoded
      final byte[] bcEncoded;
      try {
        // The inner RSAPrivateKey structure is re-encoded as DER, giving the PKCS#1 form that
        // RsaPrivateKeyDecode_fips reads.
        bcEncoded = pkInfo.parsePrivateKey().toASN1Primitive().getEncoded();
      } catch (IOException e) {
        throw new FipsRuntimeException("Failed to convert private key from PKCS#8 to PKCS#1", e);
      }

      rsa = new Rsa();
      int ret = 0;
      ret = Fips.InitRsaKey_fips(rsa, null);
      if (ret < 0) {
        throw new FipsRuntimeException("Failed to initialize RSA key. " + errCodeToStrWolfCrypt(ret));
      }

      ret = Fips.RsaPrivateKeyDecode_fips(bcEncoded, idx, rsa, bcEncoded.length);
      if (ret < 0) {
        throw new FipsRuntimeException("Failed to decode RSA private key. " + errCodeToStrWolfCrypt(ret));
      }

      // On success ret is the plaintext length, not just a status.
      ret = Fips.RsaPrivateDecrypt_fips(bytes, bytes.length, result, result.length, rsa);
      if (ret < 0) {
        throw new FipsRuntimeException("Failed to decrypt by using RSA private key. " + errCodeToStrWolfCrypt(ret));
      }

      // Trims the fixed buffer to the real plaintext; a 32-byte secret gives ret 32 and a 32-byte
      // copy.
      return Arrays.copyOf(result, ret);
    } finally {
      if (rsa != null) {
        Fips.FreeRsaKey_fips(rsa);
        rsa.releaseNativeStruct();
      }
    }
  }

  /**
   * HMAC hashing implementation
   */
  @Override
  public byte[] hmacGenerateFips(final byte[] bytes, final byte[] key, final String hashAlg) {
    if ((bytes == null) || (bytes.length == 0)) {
      return new byte[0];
    }

    if ((key == null) || (key.length == 0)) {
      throw new IllegalArgumentException("Invalid key");
    }

    // wolfCrypt hash type ids: 1 = SHA-1, 2 = SHA-256, 4 = SHA-512
    final int hmacType;
    // Each output buffer is sized to the digest length: 20, 32 or 64 bytes.
    final byte[] result;
    // Matching is exact and case-sensitive, so "hmacsha256" reaches the unsupported branch.
    if (hashAlg.equals("HmacSHA1")) {
      result = new byte[20];
      hmacType = 1;
    } else if (hashAlg.equals("HmacSHA256")) {
      result = new byte[32];
      hmacType = 2;
    } else if (hashAlg.equals("HmacSHA512")) {
      result = new byte[64];
      hmacType = 4;
    } else {
      throw new IllegalArgumentException("Unsupported algorithm: " + hashAlg);
    }

    Hmac hmac = null;
    try {
      hmac = new Hmac();

      int ret;
      // Key, update and final must run in this order; HmacFinal_fips writes the digest into the
      // pre-sized result.
      ret = Fips.HmacSetKey_fips(hmac, hmacType, key, key.length);
      if (ret < 0) {
        throw new FipsRuntimeException("Failed to set HMAC key. " + errCodeToStrWolfCrypt(ret));
      }

      ret = Fips.HmacUpdate_fips(hmac, bytes, bytes.length);
      if (ret < 0) {
        throw new FipsRuntimeException("Failed to update HMAC data. " + errCodeToStrWolfCrypt(ret));
      }

      ret = Fips.HmacFinal_fips(hmac, result);
      if (ret < 0) {
        throw new FipsRuntimeException("Failed to compute HMAC value. " + errCodeToStrWolfCrypt(ret));
      }
    } finally {
      if (hmac != null) {
        hmac.releaseNativeStruct();
      }
    }

    return result;
  }

  @Override
  public String getProviderName() {
    // Returns the same constant the factory matches, so passing it back to getApiInstance selects
    // this implementation.
    return FipsCryptoApiFactory.API_PROVIDER_WOLFCRYPT;
  }
}
