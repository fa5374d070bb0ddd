/*
 * Maps a request type string to a new Request object. For the types that need an argument, the
 * first element of args is passed as the single constructor argument. Each call builds a new
 * object, and nothing is cached.
 */
package com.zenvovo.imprivataid.cl;

import com.zenvovo.imprivataid.cl.requests.CancelPushRequest;
import com.zenvovo.imprivataid.cl.requests.CreateTokenRequest;
import com.zenvovo.imprivataid.cl.requests.DataPushResponseRequest;
import com.zenvovo.imprivataid.cl.requests.GetSupportedDevicesRequest;
import com.zenvovo.imprivataid.cl.requests.HealthCheckRequest;
import com.zenvovo.imprivataid.cl.requests.PendingPushRequest;
import com.zenvovo.imprivataid.cl.requests.Request;
import com.zenvovo.imprivataid.cl.requests.RotatePublicKeyRequest;
import com.zenvovo.imprivataid.cl.requests.SendHOTPRequest;
import com.zenvovo.imprivataid.cl.requests.UpdateTokenRequest;
import com.zenvovo.imprivataid.cl.requests.UploadLogsRequest;
import com.zenvovo.imprivataid.cl.requests.ValidateIMSYTokenRequest;
import com.zenvovo.logger.Log;
import com.zenvovo.logger.Workflow;

import java.util.List;

/**
 * Factory for requests
 */
public final class RequestFactory {
    /**
     * Throws IllegalAccessError even when reached through reflection, so no instance can ever be
     * made.
     */
    private RequestFactory() {
        throw new IllegalAccessError(this.getClass().getSimpleName());
    }

    /**
     * For CANCEL_PUSH, PENDING_PUSH, VALIDATE_IMSY_TOKEN, ROTATE_PUBLIC_KEY, UPDATE_TOKEN,
     * SEND_HOTP and DATA_PUSH_RESPONSE, args needs at least one element or get(0) throws
     * IndexOutOfBoundsException. The
     * other types never touch args. An unknown type is logged and returns null.
     */
    public static Request getInstance(String requestType, List<String> args) {
        Request result;
        // Switching on a String calls requestType.hashCode(), so a null type throws
        // NullPointerException before any case is tried.
        switch (requestType) {
            case "CANCEL_PUSH":
                // Only the first element of args is read and any extra elements are ignored. For
                // example, args ["t1", "x"] builds the request from "t1".
                result = new CancelPushRequest(args.get(0));
                break;
            case "GET_FRIENDLY_NAME":
                // The type string GET_FRIENDLY_NAME builds a GetSupportedDevicesRequest. Because
                // args is never read on this path, it may be null here.
                result = new GetSupportedDevicesRequest();
                break;
            case "HEALTH_CHECK":
                result = new HealthCheckRequest();
                break;
            case "PENDING_PUSH":
                result = new PendingPushRequest(args.get(0));
                break;
            case "VALIDATE_IMSY_TOKEN":
                result = new ValidateIMSYTokenRequest(args.get(0));
                break;
            case "UPLOAD_LOGS":
                result = new UploadLogsRequest();
                break;
            case "CREATE_TOKEN":
                result = new CreateTokenRequest();
                break;
            case "ROTATE_PUBLIC_KEY":
                result = new RotatePublicKeyRequest(args.get(0));
                break;
            case "UPDATE_TOKEN":
                result = new UpdateTokenRequest(args.get(0));
                break;
            case "SEND_HOTP":
                result = new SendHOTPRequest(args.get(0));
                break;
            case "DATA_PUSH_RESPONSE":
                result = new DataPushResponseRequest(args.get(0));
                break;
            default:
                Log.e(Workflow.network, "RequestFactory received invalid RequestType: " + requestType);
                // Callers must check for null, since an unknown type returns null after logging
                // instead of throwing.
                result = null;
        }
        return result;
    }
}
