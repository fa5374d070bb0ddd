/*
 * Parses one XML shared-secret answer into fields that a later decryption step reads back through
 * the getters. populateFrom rejects the document unless its RequestId text equals the secret given
 * to the constructor. It then fills the fields in turn and lets a subclass read more elements
 * through populateExtras. The server time in milliseconds is never parsed here; a caller stores it
 * with setServerTimeInMillis. Any parse or decode failure surfaces as an MVIPException.
 */
package com.fenvarel.mvip.net;

import android.util.Base64;

import com.fenvarel.mvip.MVIPException;
import com.fenvarel.mvip.MVIPException.ErrorCodes;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import java.io.Reader;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * A shared-secret answer, read from its XML:
 * <pre>
 * &lt;SharedSecretResponse&gt;&lt;RequestId/&gt;&lt;CredentialId/&gt;&lt;ServerTime/&gt;?&lt;Salt/&gt;
 * &lt;IterationCount/&gt;&lt;KeySize/&gt;&lt;CipherText/&gt;...&lt;/SharedSecretResponse&gt;
 * </pre>
 * (binary values in Base64). RequestId must echo the request's secret.
 */
public class SigningSecretResponse implements GetSharedSecretResponseInterface {

	private final String requestSecret;
	private final String activationCode;

	private String suite;
	private String credentialId;
	private String serverUTCTimestamp;
	/**
	 * Stays 0 until setServerTimeInMillis is called; populateFrom never touches it.
	 */
	private long serverTimeInMillis;
	private byte[] salt;
	private int iterationCount;
	private int keySizeInBits;
	private byte[] cipherText;

	/**
	 * @param requestSecret  the secret of the request answered (Base64)
	 * @param activationCode the password the shared secret is encrypted under
	 */
	public SigningSecretResponse(String requestSecret, String activationCode) {
		this.requestSecret = requestSecret;
		this.activationCode = activationCode;
	}

	@Override
	public void populateFrom(Reader reader, String suite) throws MVIPException {
		Element root;
		try {
			Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new InputSource(reader));
			root = document.getDocumentElement();
			// A missing RequestId gives null, which never equals the secret, so it fails the same
			// way as a wrong one.
			if (!requestSecret.equals(text(root, "RequestId"))) {
				throw new MVIPException(ErrorCodes.E_GENERAL_PARAMETER_INVALID);
			}
			this.suite = suite;
			credentialId = text(root, "CredentialId");
			// Optional: stays null when the element is absent, since nothing here parses or checks
			// it.
			serverUTCTimestamp = text(root, "ServerTime");
			// A missing Salt, IterationCount, KeySize or CipherText passes null on, and the decode
			// or parseInt then throws, which ends as E_NET_NO_RSP_DATA below.
			salt = Base64.decode(text(root, "Salt"), Base64.DEFAULT);
			iterationCount = Integer.parseInt(text(root, "IterationCount"));
			keySizeInBits = Integer.parseInt(text(root, "KeySize"));
			cipherText = Base64.decode(text(root, "CipherText"), Base64.DEFAULT);
		} catch (MVIPException e) {
			// Rethrown as is, so the RequestId mismatch keeps its own error code instead of being
			// turned into E_NET_NO_RSP_DATA by the next catch.
			throw e;
		} catch (Exception e) {
			throw new MVIPException(ErrorCodes.E_NET_NO_RSP_DATA);
		}
		// Runs outside the try, so only after every field above is set, and its exceptions are not
		// mapped to E_NET_NO_RSP_DATA.
		populateExtras(root);
	}

	/** Reads what a subclass's answer adds. */
	void populateExtras(Element root) throws MVIPException {
	}

	/** The text of the first element of that name; null when there is none. */
	static String text(Element root, String name) {
		NodeList nodes = root.getElementsByTagName(name);
		// getElementsByTagName searches all descendants, not only direct children; trim turns text
		// such as " 1000 " into "1000" before parseInt sees it.
		return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent().trim();
	}

	@Override
	public String getServerUTCTimestamp() {
		return serverUTCTimestamp;
	}

	@Override
	public void setServerTimeInMillis(long serverTimeInMillis) {
		this.serverTimeInMillis = serverTimeInMillis;
	}

	@Override
	public long getServerTimeInMillis() {
		return serverTimeInMillis;
	}

	@Override
	public void setCipherText(byte[] clearText) {
		cipherText = clearText;
	}

	@Override
	public byte[] getCipherText() {
		return cipherText;
	}

	@Override
	public String getActivationCode() {
		return activationCode;
	}

	@Override
	public byte[] getSalt() {
		return salt;
	}

	@Override
	public int getIterationCount() {
		return iterationCount;
	}

	@Override
	public int getPBEKeySizeInBits() {
		return keySizeInBits;
	}

	@Override
	public String getCredentialId() {
		return credentialId;
	}

	@Override
	public String getSuite() {
		return suite;
	}
}
