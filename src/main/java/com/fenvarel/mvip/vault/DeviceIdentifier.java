/*
 * Builds a per-install device identifier. The constructor reads the Android release version and
 * the secure Android ID, then loads a random 14-digit ID from a file in the app's files directory,
 * creating it first if absent. The stored ID is XOR-masked and Base64-encoded. Every string
 * constant comes from a table unmasked at class load by a cyclic five-value XOR.
 * encryptIdentifiers joins the Android ID and stored ID and folds four bytes of caller data into
 * them, while static helpers handle hex, SHA-256 and the release version; failures surface as
 * MVIPException codes.
 */
package com.fenvarel.mvip.vault;

import android.content.ContentResolver;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Log;

import com.fenvarel.mvip.MVIPException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bouncycastle.crypto.digests.SHA256Digest;

public class DeviceIdentifier {
	
	private static final String RESERVED_VALUE = decode("");
	private static final String SECOND_RESERVED_VALUE = decode("");
	
	/**
	 * Table read by index throughout: 0 is the version pattern, 1 and 18 are XOR keys, 2 is the
	 * settings key, 3 to 8 are release prefixes, 16 is the ID file name and 22 the telephony
	 * service name; the rest are log tags and messages.
	 */
	private static final String[] STRINGS = {
		decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
		decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
		decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
		decode(""), decode(""), decode(""), decode(""), decode(""), decode("")
	};
	
	/**
	 * Filled from Settings.Secure in the constructor and may be null, in which case
	 * encryptIdentifiers leaves it out.
	 */
	private String androidId = null;
    /**
     * Starts empty and is replaced by loadOrCreateId's result, or later by setDeviceId.
     */
    private String deviceId = "";
    
	// Reverses the XOR encoding of the string table, cycling through a five value key
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			// The key repeats every five characters: position 7 uses 7 % 5 = 2, key 27, and
			// position 5 reuses 54.
			switch (i % 5) {
				case 0: key = 54; break;
				case 1: key = 20; break;
				case 2: key = 27; break;
				case 3: key = 5; break;
				default: key = 125; break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		// Interning returns the pooled instance, so equal decoded strings share one object.
		return new String(chars).intern();
	}
    
	public DeviceIdentifier(Context context) throws MVIPException {
		super();
		
		String androidReleaseVersion = getReleaseVersion();
		
		ContentResolver cr = context.getContentResolver();
		androidId = Settings.Secure.getString(cr, STRINGS[2]);
		
		// The outcome of the prefix checks is not used; only a failure while checking rejects the platform
		if (androidReleaseVersion != null) {
			try {
				boolean isBodyGuardVersion = androidReleaseVersion.startsWith(STRINGS[5]) ||
		    			androidReleaseVersion.startsWith(STRINGS[6]) ||
		    			androidReleaseVersion.startsWith(STRINGS[4]) ||
		    			androidReleaseVersion.startsWith(STRINGS[7]) ||
		    			androidReleaseVersion.startsWith(STRINGS[8]) ||
		    			androidReleaseVersion.startsWith(STRINGS[3]);
			} catch (Exception e) {
				throw new MVIPException(5013);
			}
		}
		// The ID file is touched only after the platform checks, so a rejected platform throws
		// before anything is created.
		deviceId = loadOrCreateId(context);
	}
	
	/**
	 * Indexed by a nibble from 0 to 15 in toHex, so it must hold at least sixteen digits.
	 */
	protected static final char[] hexDigits = decode("").toCharArray();
	
	// hexValue maps a single hex digit to its value, or -1 if it is not a hex digit
	private static int hexValue(final char c) {
		if ('0' <= c && c <= '9') {
			return c - '0';
		}
		if ('A' <= c && c <= 'F') {
			return c - 'A' + 10;
		}
		if ('a' <= c && c <= 'f') {
			return c - 'a' + 10;
		}
		return -1;
	}
	
	/**
	 * Negates negative values so the decimal text has no sign, then keeps the first 14 digits:
	 * 9223372036854775807 gives 92233720368547.
	 */
	private String generateRandomId() {
		SecureRandom rand = new SecureRandom();
		long num = rand.nextLong();
		if (num < 0) num = -num;
		String strRandNumLong = Long.toString(num);
		
		String strRandNumShort = new String(strRandNumLong).substring(0, 14);
		
		return strRandNumShort;
	}
	
	private String loadOrCreateId(Context context) throws MVIPException {
		String id = "";
		File filesDir = context.getFilesDir();
		if (!filesDir.exists()) {
			// mkdir creates only the final directory, not missing parents.
			if (!filesDir.mkdir()) {
				throw new MVIPException(MVIPException.ErrorCodes.E_FILE_IO_DIRCREATE);
			}
		}
		
		File fileIdMVIP = new File(filesDir, STRINGS[16]);
		
		// The ID for package files exists, if it does then read it, if it does not then create it
		if (fileIdMVIP.exists() == false) {
			Log.i(STRINGS[12], STRINGS[14]);
			
			PrintWriter pwProfile = null;
			try {
				id = generateRandomId();
				
				// Write the ID to disk, or create the file if it is not there
				pwProfile = new PrintWriter(fileIdMVIP);
				// An empty ID would leave the file created but empty, which the read branch later
				// turns into an empty ID.
				if(id == null || id.isEmpty()) {}
				else {
					pwProfile.write(encryptForStorage(id));
				}
				pwProfile.flush();
				
			} catch (FileNotFoundException e) {
				Log.d(STRINGS[13], STRINGS[17]);
				// A file that cannot be opened maps to 3005; any other failure, including
				// encoding, maps to 3001.
				throw new MVIPException(3005);
			} catch (Exception e) {
				throw new MVIPException(3001);
			}
			finally {
				if (pwProfile != null) pwProfile.close();
			}
		} else {
			
			Log.i(STRINGS[9], STRINGS[15]);
			
			BufferedReader buffReader = null;
			try {
				buffReader = new BufferedReader(new FileReader(fileIdMVIP));	
				// Only the first line is read; a 14-byte ID encodes to 20 Base64 characters, well
				// inside one line of Base64.DEFAULT output.
				String strIdMVIP = buffReader.readLine();
				if(strIdMVIP == null || strIdMVIP.isEmpty()) {
					// profile is empty, set it to default
					id = "";
				} else {
					
				    id = decryptFromStorage(strIdMVIP);
				}
				
			} catch (FileNotFoundException e) {
				Log.d(STRINGS[10], STRINGS[11]);
				throw new MVIPException(3005);
			} catch (Exception e) {
				throw new MVIPException(3001);				
			}
			finally {
				// Make sure the input buffer is properly closed
				if (buffReader != null) try { buffReader.close(); } catch (IOException e) { }
			}
		}
		return id;
	}
	
	/**
	 * Counts the set bits across all of text to choose a position in data, then XORs text's first
	 * four bytes into four consecutive bytes there; both inputs need at least four bytes.
	 */
	private byte[] mixBytes(String data, byte[] text) {
		int count = 0;
		for (int i = 0; i < text.length; ++i) {
			for (int j = 0; j < 8; j++) {
				int bit = (text[i] >> j) & 0x01;
				
				if (bit == 1) {
					count++;
				}
			}
		}
		
		byte[] bytes = data.getBytes();
		// With 13 set bits and 8 data bytes, index is 5, but only 3 bytes remain, so the next step
		// moves it to 4 and bytes 4 to 7 are changed.
		int index = count % bytes.length;
		
		if ((bytes.length - index) < 4) {
			index = bytes.length - 4;
		}
		ByteBuffer buf = ByteBuffer.allocate(4);
		
		byte[] intBytes = new byte[4];
		System.arraycopy(text, 0, intBytes, 0, 4);
		
		buf.put(intBytes);
		byte[] boogers = buf.array();
		
		bytes[index] = (byte) (bytes[index] ^ boogers[0]);
		bytes[index+1] = (byte) (bytes[index+1] ^ boogers[1]);
		bytes[index+2] = (byte) (bytes[index+2] ^ boogers[2]);
		bytes[index+3] = (byte) (bytes[index+3] ^ boogers[3]);
		
		return bytes;
	}
	
	/**
	 * The key wraps around: with a 3-byte key, data byte 4 is XORed with key byte 1.
	 */
	private byte[] xorBytes(byte[] data, byte[] text) {
		byte[] results = new byte[data.length];
		for (int i = 0; i < data.length; i++) {
			results[i] = (byte) (data[i] ^ (text[i % text.length]));
		}
		
		return results;
	}
	
	/**
	 * Returns null for null or empty input; otherwise two characters per byte, high nibble first,
	 * so 0xAB gives hexDigits[10] then hexDigits[11].
	 */
	public static String toHex(byte[] data) {
    	if ((data == null) || (data.length == 0)) return null;
    	char[] chars = new char[2*data.length];
    	for (int i = 0; i < data.length; i++) {
    		int db = (data[i] & 0x00FF);
    		chars[2*i] = hexDigits[(db>>>4)];
    		chars[2*i+1] = hexDigits[db&0x0F];
    	}
		return new String(chars);
    }
	
	/**
	 * Null or empty input gives null, odd length or a non-hex character throws; "1F" becomes 1 *
	 * 16 + 15 = 31.
	 */
	public static byte[] fromHex(String digits) {
    	if ((digits == null) || (digits.length() == 0)) return null;
    	int ndig = digits.length();
    	if ((ndig % 2) != 0) throw new IllegalArgumentException(STRINGS[20] + digits);
    	byte[] data = new byte[ndig/2];
    	for (int i = 0; i < ndig; i+=2) {
    		int indexHi = hexValue(digits.charAt(i));
    		int indexLo = hexValue(digits.charAt(i+1));
    		if ((indexHi == -1) || (indexLo == -1)) throw new IllegalArgumentException(STRINGS[19] + digits);
    		data[i/2] = (byte) (indexHi * 0x10 + indexLo);
    	}
    	return data;
    }
	
	// getReleaseVersion returns the first match of the version pattern in the release string,
	// or the whole release string when nothing matches.
	private final static String patchNumber = STRINGS[0];
	public static String getReleaseVersion() {
		String androidReleaseDate = android.os.Build.VERSION.RELEASE;
		String strippedAndroidVersionNum = androidReleaseDate;
		
		Pattern androidVersionPattern = Pattern.compile(patchNumber);
		Matcher androidVersionMatcher = androidVersionPattern.matcher(androidReleaseDate);
		
		if (androidVersionMatcher.find()) {
			strippedAndroidVersionNum = androidVersionMatcher.group();
		}
		
		return strippedAndroidVersionNum;
	}
	
	/**
	 * Hashes the platform-default bytes of data and returns the 32-byte digest as 64 hex
	 * characters via toHex.
	 */
	public static String sha256Hex(String data) {    	
    	SHA256Digest digest = new SHA256Digest();
    	digest.update(data.getBytes(), 0, data.getBytes().length);
    	byte[] sha256hash = new byte[32];
    	digest.doFinal(sha256hash, 0);
    	
    	return toHex(sha256hash);
    }
	
	/**
	 * XORs the ID's bytes with the key from entry 18, then Base64-encodes so the result is text
	 * that can be written to the file.
	 */
	private String encryptForStorage(String data) {
		byte[] key = STRINGS[18].getBytes();
		
		byte[] encrypted = xorBytes(data.getBytes(), key);

		return Base64.encodeToString(encrypted, Base64.DEFAULT /* flags */);
	}
	
	/**
	 * Works in the reverse order of encryptForStorage: Base64-decode first, then XOR with the key
	 * bytes from entry 1.
	 */
	private String decryptFromStorage(String data) {
		byte[] key = STRINGS[1].getBytes();

		byte[] encryptedData = Base64.decode(data, Base64.DEFAULT /* flags */);
		byte[] unmixedBytes = xorBytes(encryptedData, key);

		return new String(unmixedBytes);
	}
	
	/**
	 * Replaces the ID loaded from the file for later encryptIdentifiers calls; the file itself is
	 * not rewritten.
	 */
	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	/**
	 * Concatenates the Android ID then the stored ID, skipping null or empty ones, and mixes the
	 * caller's bytes into that text with mixBytes.
	 */
	public String[] encryptIdentifiers(byte[] data) {
		
		StringBuilder publicIdentifiers = new StringBuilder();
    	StringBuilder privateIdentifiers = new StringBuilder();
		
		if ((androidId != null) && !androidId.equals("")) {
    		privateIdentifiers.append(androidId);
    		publicIdentifiers.append("");
    	}
    	
    	if ((deviceId != null) && !deviceId.equals("")) {
    		privateIdentifiers.append(deviceId);
    		publicIdentifiers.append("");
    	}
    	
    	byte[] encryptedData = mixBytes(privateIdentifiers.toString(), data);
    	
    	byte[] outEncryptedData = new byte[encryptedData.length];
    	// A separate array is copied, so the returned string does not depend on the buffer
    	// mixBytes built.
    	System.arraycopy(encryptedData, 0, outEncryptedData, 0, encryptedData.length);
    	
    	String[] results = new String[2];
    	results[0] = publicIdentifiers.toString();
    	// The mixed bytes are turned back into a string with the platform default charset.
    	results[1] = new String(outEncryptedData);
		
		return results;
	}
	
	public String getDeviceId() {
		return deviceId;
	}
	
	/**
	 * Returns the empty string when no TelephonyManager is available or an unexpected error is
	 * only logged.
	 */
	public String readPhoneDeviceId(Context context) throws MVIPException {
    	String phoneId = "";
		// Trying to read the phone's device ID in the current context
    	try {
    		TelephonyManager tm = (TelephonyManager) context.getSystemService(STRINGS[22]);
    		if (tm != null) {
    			phoneId = tm.getDeviceId();
    		}    		    		
    	}
    	catch (SecurityException eSec) {
    		Log.e(STRINGS[23], eSec.getMessage());
    		// A missing phone-state permission is the one failure passed to the caller, as its own
    		// error code.
    		throw new MVIPException(MVIPException.ErrorCodes.E_NO_READ_PHONE_STATE_PERMISSION);
    	}
    	catch (Exception ex) {
    		Log.d(STRINGS[21], ex.getMessage());
    	}
    	
    	return phoneId;
	}
}
