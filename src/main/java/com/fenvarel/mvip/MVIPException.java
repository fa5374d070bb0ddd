package com.fenvarel.mvip;

/**
 * The SDK's one exception: every failure carries an int code from ErrorCodes (or a raw code of the
 * same ranges: 1xxx arguments and suites, 2xxx network, 3xxx files, 4xxx crypto, 5xxx device,
 * 6xxx push transactions).
 */
public class MVIPException extends Exception {

	/**
	 * Counts the responses SecureHttpClient has logged verbosely.
	 */
	public static int verboseCounter = 0;

	private final int code;

	public MVIPException(int code) {
		super("MVIP error " + code);
		this.code = code;
	}

	public int getCode() {
		return code;
	}

	/**
	 * The name of the error code, e.g. "E_NET_IO"; "UNKNOWN" for a raw code that has none.
	 */
	public String getErrorMsg() {
		for (java.lang.reflect.Field field : ErrorCodes.class.getFields()) {
			try {
				if (field.getType() == int.class && field.getInt(null) == code) {
					return field.getName();
				}
			} catch (IllegalAccessException e) {
				// public constants are always accessible
			}
		}
		return "UNKNOWN";
	}

	public static final class ErrorCodes {
		public static final int E_GENERAL_PARAMETER_INVALID = 1001;
		public static final int E_GENERAL_AUTH_SUITE_INVALID = 1002;
		public static final int E_GENERAL_SIGNING_SUITE_INVALID = 1003;

		public static final int E_NET_GENERAL = 2001;
		public static final int E_NET_IO = 2002;
		public static final int E_NET_GOT_REDIRECT = 2003;
		public static final int E_NET_BAD_HTTP_RESULT = 2004;
		public static final int E_NET_NO_RSP_DATA = 2005;
		public static final int E_NET_EOF = 2006;
		public static final int E_NET_INVALID_PARAMETER = 2007;
		public static final int E_FAILED_TO_VERIFY_ROOTCERT = 2008;

		public static final int E_FILE_IO_DIRCREATE = 3002;

		public static final int E_CRYPTO_DECRYPT_PDU_BAD_CIPHER = 4002;
		public static final int E_CRYPTO_DECRYPT_PDU_GENERAL = 4003;
		public static final int E_CYPTO_DECRYPT_PDU_BAD_ARG = 4004;
		public static final int E_CRYPTO_NEW_CREDENTIAL_GENERAL = 4005;

		public static final int E_NO_INTERNET_PERMISSION = 5001;
		public static final int E_NO_READ_PHONE_STATE_PERMISSION = 5002;

		public static final int E_PUSH_MSGRETRIEVAL_FAILURE = 6001;
		public static final int E_PUSH_REQUEST_JSON_FAILURE = 6002;
		public static final int E_SETTOKEN_FAILURE = 6003;

		/**
		 * When set, the provisioner keeps the device clock instead of the server's time.
		 */
		public static boolean ignoreRetrievedServerTime = false;

		private ErrorCodes() {
		}
	}
}
