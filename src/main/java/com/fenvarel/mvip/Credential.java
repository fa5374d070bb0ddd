package com.fenvarel.mvip;

import android.content.Context;
import android.util.Base64;

import com.fenvarel.mvip.MVIPException.ErrorCodes;
import com.fenvarel.mvip.net.GetSharedSecretResponseInterface;
import com.fenvarel.mvip.vault.OtpGenerator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An authentication (AUTH suite) credential: its id, its shared secret, and the offset between
 * the server's clock and the device's, from which its time-based security codes are computed.
 * toJSON and the JSONObject constructor carry it to and from storage.
 */
public class Credential implements CredentialInterface {

	static final String VERSION = "1";
	static final String TYPE = "AUTH";

	private static final String KEY_ID = "id";
	private static final String KEY_SUITE = "suite";
	private static final String KEY_SECRET = "secret";
	private static final String KEY_TIME_OFFSET = "timeOffset";
	private static final String KEY_VERSION = "version";

	/** The length of one time step of the security code. */
	private static final long TIME_STEP_MILLIS = 30_000L;
	private static final int SECURITY_CODE_LENGTH = 6;

	private final String credentialId;
	private final String suite;
	private final byte[] secret;
	/** The server's time less the device's, in milliseconds. */
	private final long serverTimeOffset;

	/**
	 * A new credential from the service's answer, whose cipher text is already the decrypted
	 * shared secret.
	 */
	public Credential(Context context, GetSharedSecretResponseInterface response, String serverUrl) {
		credentialId = response.getCredentialId();
		suite = response.getSuite();
		secret = response.getCipherText();
		serverTimeOffset = response.getServerTimeInMillis() - System.currentTimeMillis();
	}

	public Credential(Context context, JSONObject json) throws MVIPException {
		try {
			credentialId = json.getString(KEY_ID);
			suite = json.getString(KEY_SUITE);
			secret = Base64.decode(json.getString(KEY_SECRET), Base64.NO_WRAP);
			serverTimeOffset = json.getLong(KEY_TIME_OFFSET);
		} catch (JSONException | IllegalArgumentException e) {
			throw new MVIPException(ErrorCodes.E_GENERAL_PARAMETER_INVALID);
		}
	}

	@Override
	public String getSecurityCode(Context context) throws MVIPException {
		long timeStep = (System.currentTimeMillis() + serverTimeOffset) / TIME_STEP_MILLIS;
		return OtpGenerator.generateOtp(suite, secret, Long.toHexString(timeStep).toUpperCase());
	}

	@Override
	public JSONObject toJSON(Context context) throws MVIPException {
		try {
			return new JSONObject()
					.put(KEY_ID, credentialId)
					.put(KEY_SUITE, suite)
					.put(KEY_SECRET, Base64.encodeToString(secret, Base64.NO_WRAP))
					.put(KEY_TIME_OFFSET, serverTimeOffset)
					.put(KEY_VERSION, VERSION);
		} catch (JSONException e) {
			throw new MVIPException(ErrorCodes.E_GENERAL_PARAMETER_INVALID);
		}
	}

	@Override
	public int getSecuritycodeLength() {
		return SECURITY_CODE_LENGTH;
	}

	@Override
	public String getCredentialId() {
		return credentialId;
	}

	@Override
	public String getCredentialType() {
		return TYPE;
	}

	@Override
	public String getVersion() {
		return VERSION;
	}
}
