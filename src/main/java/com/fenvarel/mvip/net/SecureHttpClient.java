/*
 * Sends one request body over HTTPS and returns the whole response, buffered in memory, as a
 * character Reader. sendRequest drives the work: it validates its inputs, calls openConnection
 * (which calls configureSsl), sets request properties chosen by textMode, writes the body, checks
 * the status code, reads the body fully, and runs closeResources in its finally block. The
 * connection and stream fields are state shared by these private methods, and each is nulled once
 * released. The request method, property names and values, protocol name and charset names all
 * come from the static decodedStrings table, which is filled when the class loads.
 */
package com.fenvarel.mvip.net;

import com.fenvarel.mvip.MVIPException;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

/**
 * SecureHttpClient is a Facade for sending HTTP(S) requests
 * 
 * Its sendRequest() method sends an arbitrary text via HTTP(S)
 * to a target URL and returns a Reader instance that can be used
 * to read binary or text response content.
 * 
 * Since the responsibility of this class is to manage connection
 * and transmit/read a BLOCK of info, the entire response is read
 * and re-interpreted as a byte stream.
 * 
 */

public class SecureHttpClient {

	/**
	 * Cleared once the body has been written, so a second sendRequest on the same instance fails
	 * the null check with E_NET_INVALID_PARAMETER.
	 */
	private String url = null;
	private String body = null;
	/**
	 * Selects the request properties, the write path and the read path inside sendRequest.
	 */
	private boolean textMode = false;

	/**
	 * Held in fields rather than locals so closeResources can release whichever handles were
	 * opened before a failure.
	 */
	private Writer writer = null;
	private OutputStream outputStream = null;
	/**
	 * closeResources never closes this one, because it wraps an in-memory copy of the response and
	 * stays readable after the connection is gone.
	 */
	private Reader reader = null;
	private BufferedReader bufferedReader = null;
	private DataInputStream dataInput = null;
	private HttpsURLConnection connection = null;

	/**
	 * Static, so setting it affects every instance; only text-mode requests read it.
	 */
	static public boolean verboseFlag = false;

	/**
	 * Arguments are stored unchecked; a null URL or body is rejected only when sendRequest runs.
	 */
	public SecureHttpClient(String targetURL, String requestBody, boolean isTextDataOnly) {
		url = targetURL;
		body = requestBody;
		textMode = isTextDataOnly;
	}

	private void openConnection(String urlAddr) throws IOException, MVIPException {

		// This local shadows the url field, and a malformed address throws MalformedURLException,
		// which sendRequest reports as E_NET_IO.
		URL url = new URL(urlAddr);

		// For a non-HTTPS URL this cast throws ClassCastException, which sendRequest reports as
		// E_NET_GENERAL.
		connection = (HttpsURLConnection) url.openConnection();
		connection.setDoOutput(true);
		connection.setDoInput(true);
		connection.setAllowUserInteraction(true);
		connection.setRequestMethod(decodedStrings[12]);
		// 30000 ms allows each read 30 seconds before a SocketTimeoutException, which sendRequest
		// maps to E_NET_IO.
		connection.setReadTimeout(30000);
		// The verifier is given the host parsed from this same URL.
		HostMatchVerifier hmv = new HostMatchVerifier();
		hmv.setExpectedHost(url.getHost());
		connection.setHostnameVerifier(hmv);

		// Must come after connection is assigned, since configureSsl dereferences it, and before
		// any data is sent, because the socket opens lazily at getOutputStream.
		configureSsl();
	}

	/**
	 * Each handle is closed on its own with errors swallowed, so one failing close does not skip
	 * the rest; nulling the fields makes a repeated call do nothing.
	 */
	private void closeResources() {

		if (writer != null) {
			try {
				writer.close();
			} catch (Exception e) { /* ignore */
			}
			writer = null;
		}

		if (outputStream != null) {
			try {
				outputStream.close();
			} catch (Exception e) { /* ignore */
			}
			outputStream = null;
		}

		if (connection != null) {
			try {
				connection.disconnect();
			} catch (Exception e) { /* ignore */
			}
			connection = null;
		}

		if (bufferedReader != null) {
			try {
				bufferedReader.close();
			} catch (Exception e) { /* ignore */
			}
			bufferedReader = null;
		}

		if (dataInput != null) {
			try {
				dataInput.close();
			} catch (Exception e) { /* ignore */
			}
			dataInput = null;
		}
	}

	private void configureSsl() throws MVIPException {

		try {
			// The protocol name comes from table entry 11; passing nulls to init selects the
			// default key managers, trust managers and random source.
			SSLContext sslContext = SSLContext.getInstance(decodedStrings[11]);
			sslContext.init(null, null, null);
			connection.setSSLSocketFactory(sslContext.getSocketFactory());
		} catch (Exception e) {
			// Any failure here, such as an unrecognised protocol name, is reported as this single
			// error code.
			throw new MVIPException(MVIPException.ErrorCodes.E_FAILED_TO_VERIFY_ROOTCERT);
		}

	}

	/**
	 * Send a request to the target url; expect a text or binary response
	 * 
	 * @return Reader instance that is used to read the response
	 * 
	 */
	public Reader sendRequest() throws MVIPException, IOException {

		try {

			// Both checks run before any network activity, so a bad instance fails without opening
			// a connection.
			if (url == null) {
				throw new MVIPException(MVIPException.ErrorCodes.E_NET_INVALID_PARAMETER);
			}
			if (body == null) {
				throw new MVIPException(MVIPException.ErrorCodes.E_NET_INVALID_PARAMETER);
			}

			openConnection(url);
			connection.setDoOutput(true);
			connection.setRequestProperty(decodedStrings[1], decodedStrings[9]);
			// Set before getOutputStream, because that call is where the connection is actually
			// opened.
			connection.setConnectTimeout(30000);
			// Text mode sets the pairs from entries 10/5 and 2/3, and adds 4/7 only when
			// verboseFlag is on; the other mode sets just 4/7.
			if (textMode) {
				connection.setRequestProperty(decodedStrings[10], decodedStrings[5]);
				connection.setRequestProperty(decodedStrings[2], decodedStrings[3]);
				if (verboseFlag) {
					// Bumped once for each verbose text-mode request.
					MVIPException.verboseCounter++;
					connection.setRequestProperty(decodedStrings[4], decodedStrings[7]);
				}
			} else {
				connection.setRequestProperty(decodedStrings[4], decodedStrings[7]);
			}

			outputStream = connection.getOutputStream();

			// Text mode writes bytes encoded with the charset named by entry 8; the other mode
			// goes through an OutputStreamWriter using the platform default charset and flushes
			// it.
			if (textMode) {
				OutputStream os = outputStream;
				os.write(body.getBytes(decodedStrings[8]));
			}
			if (!textMode) {
				writer = new OutputStreamWriter(outputStream);
				writer.write(body);
				writer.flush();
			}

			url = null;

			// Reading the status sends the request. For example, 302 yields E_NET_GOT_REDIRECT,
			// 404 or 500 yields E_NET_BAD_HTTP_RESULT, and any code from 200 to 299, including
			// 204, passes.
			int statusCode = connection.getResponseCode();
			if (statusCode < 200 || 299 < statusCode) {
				if (statusCode == 302) {
					throw new MVIPException((MVIPException.ErrorCodes.E_NET_GOT_REDIRECT));
				}

				throw new MVIPException(MVIPException.ErrorCodes.E_NET_BAD_HTTP_RESULT);
			}

			byte[] responseData = null;
			dataInput = new DataInputStream(connection.getInputStream());

			if (textMode) {
				bufferedReader = new BufferedReader(new InputStreamReader(dataInput, decodedStrings[0]));
				StringBuilder response = new StringBuilder();
				while (true) {

					// readLine drops line terminators and the lines are appended with no
					// separator, so a body of "ab\ncd" becomes "abcd".
					String buf = bufferedReader.readLine();
					if (buf == null)
						break;
					response.append("" + buf);
				}

				String responseText = response.toString();
				// A body that is empty or holds only line breaks yields E_NET_NO_RSP_DATA;
				// toString never returns null, so only the empty test matters.
				if (responseText == null || responseText.equals(""))
					throw new MVIPException(MVIPException.ErrorCodes.E_NET_NO_RSP_DATA);
				// Encoded with the platform default charset, then decoded again below with the
				// charset named by entry 6.
				responseData = responseText.getBytes();
			} else {

				// getContentLength returns -1 when the length is not declared, so such responses
				// are rejected. With a length of 512, a 512-byte array is allocated and readFully
				// throws EOFException if fewer bytes arrive, which becomes E_NET_IO.
				int length = connection.getContentLength();
				if (length <= 0) {
					throw new MVIPException(MVIPException.ErrorCodes.E_NET_NO_RSP_DATA);
				}
				responseData = new byte[length];
				dataInput.readFully(responseData);

			}

			// The full body is copied into memory first, so the returned reader does not depend on
			// the network stream closed in finally.
			ByteArrayInputStream inputStream = new ByteArrayInputStream(responseData, 0, responseData.length);

			reader = new InputStreamReader(inputStream, decodedStrings[6]);

		} catch (MVIPException e) {
			// Errors raised above pass through unchanged; the catches below translate everything
			// else into error codes.
			throw e;
		} catch (IOException e) {
			// Covers malformed URLs, timeouts, short reads and unsupported charset names.
			throw new MVIPException(MVIPException.ErrorCodes.E_NET_IO);
		} catch (SecurityException e) {
			throw new MVIPException(MVIPException.ErrorCodes.E_NO_INTERNET_PERMISSION);
		} catch (Exception e) {
			// Catches everything not matched above, including the ClassCastException from a
			// non-HTTPS URL.
			throw new MVIPException(MVIPException.ErrorCodes.E_NET_GENERAL);
		} finally {
			// Runs on both success and failure, releasing the connection before the caller sees
			// either the reader or the exception.
			closeResources();
		}

		return reader;
	}

	/**
	 * Holds 13 entries, indices 0 to 12, filled once in the static initializer below and read only
	 * afterwards.
	 */
	private static final String[] decodedStrings;
	static {
		final String[] strings = new String[13];
		// value1 refers to the same array as value0, so each character is rewritten in place.
		char[] value0 = "".toCharArray();
		char[] value1 = value0;
		// The loop has no condition of its own; it ends through the len check, just as a plain x <
		// len test would.
		for (int x = 0, len = value1.length;; x++) {
			if (len <= x) {
				break;
			}
			// The XOR key depends on the position modulo 5: positions 0, 5 and 10 use 0x7e; 1 and
			// 6 use 0x44; 2 and 7 use 0x51; 3 and 8 use 0x67; 4 and 9 use 0x17.
			switch (x % 5) {
			case 0:
			{
				value1[x] = (char) (value0[x] ^ 0x7e);
			}
				break;
			case 1:
			{
				value1[x] = (char) (value0[x] ^ 0x44);
			}
				break;
			case 2:
			{
				value1[x] = (char) (value0[x] ^ 0x51);
			}
				break;
			case 3:
			{
				value1[x] = (char) (value0[x] ^ 0x67);
			}
				break;
			default:
				value1[x] = (char) (value0[x] ^ 0x17);
				break;
			}

		}
		// Interned, so every lookup of this entry returns the canonical String instance.
		strings[0] = String.valueOf(value1).intern();

		{
			// Entries 1 through 12 repeat the same five-key scheme, each in its own block so the
			// local array names do not clash.
			char[] value2 = "".toCharArray();
			char[] value3 = value2;

			for (int x = 0, len = value3.length;; x++) {
				if (len <= x) {
					break;
				}
				switch (x % 5) {
				case 0:
				{
					value3[x] = (char) (value2[x] ^ 0x7e);
				}
					break;
				case 1:
				{
					value3[x] = (char) (value2[x] ^ 0x44);
				}
					break;
				case 2:
				{
					value3[x] = (char) (value2[x] ^ 0x51);
				}
					break;
				case 3:
				{
					value3[x] = (char) (value2[x] ^ 0x67);
				}
					break;
				default:
					value3[x] = (char) (value2[x] ^ 0x17);
					break;
				}
			}
			strings[1] = String.valueOf(value3).intern();
		}

		{
			char[] value4 = "".toCharArray();
			char[] value5 = value4;
			for (int x = 0, len = value5.length;; x++) {
				if (len <= x) {
					break;
				}
				switch (x % 5) {
				case 0:
				{
					value5[x] = (char) (value4[x] ^ 0x7e);
				}
					break;
				case 1:
				{
					value5[x] = (char) (value4[x] ^ 0x44);
				}
					break;
				case 2:
				{
					value5[x] = (char) (value4[x] ^ 0x51);
				}
					break;
				case 3:
				{
					value5[x] = (char) (value4[x] ^ 0x67);
				}
					break;
				default:
					value5[x] = (char) (value4[x] ^ 0x17);
					break;
				}
			}
			strings[2] = String.valueOf(value5).intern();
		}

		{
			char[] value6 = "".toCharArray();
			char[] value7 = value6;
			for (int x = 0, len = value7.length;; x++) {
				if (len <= x) {
					break;
				}
				switch (x % 5) {
				case 0:
				{
					value7[x] = (char) (value6[x] ^ 0x7e);
				}
					break;
				case 1:
				{
					value7[x] = (char) (value6[x] ^ 0x44);
				}
					break;
				case 2:
				{
					value7[x] = (char) (value6[x] ^ 0x51);
				}
					break;
				case 3:
				{
					value7[x] = (char) (value6[x] ^ 0x67);
				}
					break;
				default:
					value7[x] = (char) (value6[x] ^ 0x17);
					break;
				}
			}
			strings[3] = String.valueOf(value7).intern();
		}

		{
			char[] value8 = "".toCharArray();
			char[] value9 = value8;
			for (int x = 0, len = value9.length;; x++) {
				if (len <= x) {
					break;
				}
				switch (x % 5) {
				case 0:
				{
					value9[x] = (char) (value8[x] ^ 0x7e);
				}
					break;
				case 1:
				{
					value9[x] = (char) (value8[x] ^ 0x44);
				}
					break;
				case 2:
				{
					value9[x] = (char) (value8[x] ^ 0x51);
				}
					break;
				case 3:
				{
					value9[x] = (char) (value8[x] ^ 0x67);
				}
					break;
				default:
					value9[x] = (char) (value8[x] ^ 0x17);
					break;
				}
			}
			strings[4] = String.valueOf(value9).intern();
		}

		{
			char[] value10 = "".toCharArray();
			char[] value11 = value10;
			for (int x = 0, len = value11.length;; x++) {
				if (len <= x) {
					break;
				}
				switch (x % 5) {
				case 0:
				{
					value11[x] = (char) (value10[x] ^ 0x7e);
				}
					break;
				case 1:
				{
					value11[x] = (char) (value10[x] ^ 0x44);
				}
					break;
				case 2:
				{
					value11[x] = (char) (value10[x] ^ 0x51);
				}
					break;
				case 3:
				{
					value11[x] = (char) (value10[x] ^ 0x67);
				}
					break;
				default:
					value11[x] = (char) (value10[x] ^ 0x17);
					break;
				}
			}
			strings[5] = String.valueOf(value11).intern();
		}

		{
			char[] value12 = "".toCharArray();
			char[] value13 = value12;
			for (int x = 0, len = value13.length;; x++) {
				if (len <= x) {
					break;
				}
				switch (x % 5) {
				case 0:
				{
					value13[x] = (char) (value12[x] ^ 0x7e);
				}
					break;
				case 1:
				{
					value13[x] = (char) (value12[x] ^ 0x44);
				}
					break;
				case 2:
				{
					value13[x] = (char) (value12[x] ^ 0x51);
				}
					break;
				case 3:
				{
					value13[x] = (char) (value12[x] ^ 0x67);
				}
					break;
				default:
					value13[x] = (char) (value12[x] ^ 0x17);
					break;
				}
			}
			strings[6] = String.valueOf(value13).intern();
		}

		{
			char[] value14 = "".toCharArray();
			char[] value15 = value14;
			for (int x = 0, len = value15.length;; x++) {
				if (len <= x) {
					break;
				}
				switch (x % 5) {
				case 0:
				{
					value15[x] = (char) (value14[x] ^ 0x7e);
				}
					break;
				case 1:
				{
					value15[x] = (char) (value14[x] ^ 0x44);
				}
					break;
				case 2:
				{
					value15[x] = (char) (value14[x] ^ 0x51);
				}
					break;
				case 3:
				{
					value15[x] = (char) (value14[x] ^ 0x67);
				}
					break;
				default:
					value15[x] = (char) (value14[x] ^ 0x17);
					break;
				}
			}
			strings[7] = String.valueOf(value15).intern();
		}

		{
			char[] value16 = "".toCharArray();
			char[] value17 = value16;
			for (int x = 0, len = value17.length;; x++) {
				if (len <= x) {
					break;
				}
				switch (x % 5) {
				case 0:
				{
					value17[x] = (char) (value16[x] ^ 0x7e);
				}
					break;
				case 1:
				{
					value17[x] = (char) (value16[x] ^ 0x44);
				}
					break;
				case 2:
				{
					value17[x] = (char) (value16[x] ^ 0x51);
				}
					break;
				case 3:
				{
					value17[x] = (char) (value16[x] ^ 0x67);
				}
					break;
				default:
					value17[x] = (char) (value16[x] ^ 0x17);
					break;
				}
			}
			strings[8] = String.valueOf(value17).intern();
		}

		{
			char[] value18 = "".toCharArray();
			char[] value19 = value18;
			for (int x = 0, len = value19.length;; x++) {
				if (len <= x) {
					break;
				}
				switch (x % 5) {
				case 0:
				{
					value19[x] = (char) (value18[x] ^ 0x7e);
				}
					break;
				case 1:
				{
					value19[x] = (char) (value18[x] ^ 0x44);
				}
					break;
				case 2:
				{
					value19[x] = (char) (value18[x] ^ 0x51);
				}
					break;
				case 3:
				{
					value19[x] = (char) (value18[x] ^ 0x67);
				}
					break;
				default:
					value19[x] = (char) (value18[x] ^ 0x17);
					break;
				}
			}
			strings[9] = String.valueOf(value19).intern();
		}

		{
			char[] value20 = "".toCharArray();
			char[] value21 = value20;
			for (int x = 0, len = value21.length;; x++) {
				if (len <= x) {
					break;
				}
				switch (x % 5) {
				case 0:
				{
					value21[x] = (char) (value20[x] ^ 0x7e);
				}
					break;
				case 1:
				{
					value21[x] = (char) (value20[x] ^ 0x44);
				}
					break;
				case 2:
				{
					value21[x] = (char) (value20[x] ^ 0x51);
				}
					break;
				case 3:
				{
					value21[x] = (char) (value20[x] ^ 0x67);
				}
					break;
				default:
					value21[x] = (char) (value20[x] ^ 0x17);
					break;
				}
			}
			strings[10] = String.valueOf(value21).intern();
		}

		{
			char[] value22 = "".toCharArray();
			char[] value23 = value22;
			for (int x = 0, len = value23.length;; x++) {
				if (len <= x) {
					break;
				}
				switch (x % 5) {
				case 0:
				{
					value23[x] = (char) (value22[x] ^ 0x7e);
				}
					break;
				case 1:
				{
					value23[x] = (char) (value22[x] ^ 0x44);
				}
					break;
				case 2:
				{
					value23[x] = (char) (value22[x] ^ 0x51);
				}
					break;
				case 3:
				{
					value23[x] = (char) (value22[x] ^ 0x67);
				}
					break;
				default:
					value23[x] = (char) (value22[x] ^ 0x17);
					break;
				}
			}
			strings[11] = String.valueOf(value23).intern();
		}

		{
			char[] value24 = "".toCharArray();
			char[] value25 = value24;
			for (int x = 0, len = value25.length;; x++) {
				if (len <= x) {
					break;
				}
				switch (x % 5) {
				case 0:
				{
					value25[x] = (char) (value24[x] ^ 0x7e);
				}
					break;
				case 1:
				{
					value25[x] = (char) (value24[x] ^ 0x44);
				}
					break;
				case 2:
				{
					value25[x] = (char) (value24[x] ^ 0x51);
				}
					break;
				case 3:
				{
					value25[x] = (char) (value24[x] ^ 0x67);
				}
					break;
				default:
					value25[x] = (char) (value24[x] ^ 0x17);
					break;
				}
			}
			strings[12] = String.valueOf(value25).intern();
		}

		// The field is assigned only after all 13 entries are set, so no code in the class sees a
		// partly filled table.
		decodedStrings = strings;
	}
}
