package com.fenvarel.mvip.vault;

import com.fenvarel.mvip.MVIPException;
import com.fenvarel.mvip.net.AuthSecretResponse;
import com.fenvarel.mvip.net.GetSharedSecretResponseInterface;

/**
 * <pre>
 * Purpose: To serve as an interface for concrete implementation of cryptographic functions like encryption,
 * decryption, HMAC etc
 * 
 */
public interface CryptoOperations {

  public static final int SHA256_SIZE = 32; //256 bit
  public static final int SHA1_SIZE = 20; //160 bit


  /**
   * <pre>
   * Purpose: encrypts data with AES/CBC and PKCS7 padding using a key derived from the given secret and salt.
   *
   * Parameters: data, secret (key), salt
   *
   * Returns: byte array of encrypted data
   * </pre>
   *
   */
  public byte[] encryptAes(byte[] data, byte[] secret, byte[] salt) throws MVIPException;



  /**
   * <pre>
   * Purpose: Decrypts data with AES/CBC and PKCS7 padding using a key derived from the given secret and salt.
   *
   * Parameters: data, secret, salt
   *
   * Returns: byte array of decrypted data
   * </pre>
   *
   */
  public byte[] decryptAes(byte[] cipherText, byte[] key, byte[] salt) throws MVIPException;


  /**
   * <pre>
   * Purpose: Calculates SHA256/SHA1 HMAC digest of the given data with given secret (key)
   *
   * Parameters: key (secret), data, length in bytes of desired digest
   *
   * Returns: byte array of SHA256/SHA1 HMAC digest
   * </pre>
   *
   */
  public byte[] hmac(byte[] key, byte[] data, int hmacLength);



  /**
   * <pre>
   * Purpose: Calculates SHA256/SHA1 HMAC digest for the given list of data chunks with given secret (key)
   *
   * Parameters: key (secret), data chunks, length in bytes of desired digest
   *
   * Returns: byte array of SHA256/SHA1 HMAC digest
   * </pre>
   *
   */
  public byte[] hmacChunks(byte[] key, byte[][] chunks, int hmacLength);



  /**
   * <pre>
   * Purpose: Decrypts data in AuthSecretResponse with given salt with AES with 128 bit block size (16 bytes) and message size padding.
   *
   * Parameters: salt and AuthSecretResponse object
   *
   * Returns: byte array of decrypted cipher text
   * </pre>
   *
   */
  public byte[] decryptPayload(byte[] salt, AuthSecretResponse authSecretResponse) throws MVIPException;



  /**
   * <pre>
   * Purpose: Decrypts the GetSharedSecretResponse object. Digest check is not used after decryption.
   *
   * Parameters: GetSharedSecretResponse object
   *
   * Returns: byte array of decrypted cipher text
   * </pre>
   *
   */
  public byte[] decryptSharedSecret(GetSharedSecretResponseInterface sharedSecretResponse) throws MVIPException;


  /**
   * <pre>
   * Purpose: returns base64 encoded string of the given data
   *
   * Parameters: data byte array
   *
   * Returns: base64 encoded string of the given data
   * </pre>
   *
   */
  public String toBase64(byte[] data);

  
}
