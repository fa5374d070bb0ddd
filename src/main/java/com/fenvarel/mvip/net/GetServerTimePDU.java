/*
 * Builds the fixed time request and turns the service's reply into milliseconds. populateFrom must
 * run before getServerTimeInMillis, which returns 0 until then.
 */
package com.fenvarel.mvip.net;

import com.fenvarel.mvip.MVIPException;
import com.fenvarel.mvip.MVIPException.ErrorCodes;

import org.xml.sax.InputSource;

import java.io.Reader;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Asks the service for its clock: &lt;GetServerTime/&gt;, answered by
 * &lt;ServerTimeResponse&gt;&lt;ServerTime&gt;UTC seconds&lt;/ServerTime&gt;&lt;/ServerTimeResponse&gt;.
 */
public class GetServerTimePDU {

	private long serverTimeInMillis;

	public String asXML() {
		return "<GetServerTime/>";
	}

	public void populateFrom(Reader reader) throws MVIPException {
		try {
			String seconds = SigningSecretResponse.text(DocumentBuilderFactory.newInstance()
					.newDocumentBuilder().parse(new InputSource(reader)).getDocumentElement(), "ServerTime");
			// The reply gives seconds, so it is scaled to milliseconds: "120" becomes 120000. Any
			// XML or number parsing failure becomes E_NET_NO_RSP_DATA.
			serverTimeInMillis = Long.parseLong(seconds) * 1000L;
		} catch (Exception e) {
			throw new MVIPException(ErrorCodes.E_NET_NO_RSP_DATA);
		}
	}

	public long getServerTimeInMillis() {
		return serverTimeInMillis;
	}
}
