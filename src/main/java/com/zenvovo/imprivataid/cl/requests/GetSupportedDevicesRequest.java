/*
 * Sends GET for supported-devices.csv under the CTS host; getRetries gives DEFAULT_RETRIES, which
 * is 2.
 */
package com.zenvovo.imprivataid.cl.requests;

public class GetSupportedDevicesRequest extends Request {

    public GetSupportedDevicesRequest() {
        super("GET", "supported-devices.csv");
    }

    public static int getRetries() {
        return DEFAULT_RETRIES;
    }
}
