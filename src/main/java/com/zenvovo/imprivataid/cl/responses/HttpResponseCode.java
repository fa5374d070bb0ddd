/*
 * Maps numeric HTTP status codes to enum constants with readable names, and falls back to
 * unknownError for any code not listed. Lookup is a linear scan over values(). The fallback
 * overwrites unknownError's code with the unmatched number, so that one shared constant carries
 * whichever unknown code was seen last.
 */
package com.zenvovo.imprivataid.cl.responses;

import com.zenvovo.logger.Log;
import com.zenvovo.logger.Workflow;

import java.util.Locale;

public enum HttpResponseCode {
	ok(	200,	"OK"),
	created(201, "Created"),
	succeeded(204, "Succeeded"),

	badRequest(	400, "BadRequest"),
	unauthorized(401, "Unauthorized"),

	notFound(	404, "NotFound"),
	methodNotAllowed(405, "MethodNotAllowed"),
	notAcceptable(406, "NotAcceptable"),

	requestTimeout(408, "RequestTimeout"),

	requestEntityTooLarge(413, "RequestEntityTooLarge"),
	unsupportedMediaType(415, "UnsupportedMediaType"),

	tooManyRequests(429, "TooManyRequests"),

	internalServerError(500, "InternalServerError"),

	notImplemented(	501, "NotImplemented"),
	badGateway(		502, "BadGateway"),
	serviceUnavailable(503, "ServiceUnavailable"),
	gatewayTimeout(	504, "GatewayTimeout"),

	badOptions(		601, "BadOptions"),

	unknownError(0, "UnknownError/Unsupported");

	
	private HttpResponseCode(int code, String meaning) {
		this.code = code;
		this.meaning = meaning;
	}
	
	/**
	 * Returns the first constant whose current code equals the argument. For example, 404 returns
	 * notFound, while 999 logs an error and returns unknownError with its code set to 999. A
	 * second fromInt(999) then matches unknownError inside the loop itself.
	 */
	public static HttpResponseCode fromInt(int code) {
		
		for (HttpResponseCode errCode : HttpResponseCode.values()) {
			if(errCode.code == code) {
				return errCode;
			}
		}
		Log.e(Workflow.network, "Unsupported HTTP error code: " + code + ". Defaulting to 900");
		HttpResponseCode.unknownError.setCode(code);
		return HttpResponseCode.unknownError;
	}
	
	public int getCode() { return code; }	
		
	public String getMeaning() { return meaning; }	

	@Override
	public String toString() {
		return String.format(Locale.US, "Http response code: %d (%s)", code, meaning);
	}
	
	private void setCode(int code) {
		this.code = code;
		
	}

	/**
	 * Not final because setCode changes it on unknownError, and every holder of that constant sees
	 * the change.
	 */
	private int code;
	private String 	meaning;
}
