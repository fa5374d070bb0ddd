/*
 * Sends GET to health; getRetries returns 0, unlike the default of 2.
 */
package com.zenvovo.imprivataid.cl.requests;

public class HealthCheckRequest extends Request {

    public HealthCheckRequest() {
        super("GET", "health");
    }

    public static int getRetries() {
        return 0;
    }
}
