/*
 * Writes audit log lines for ConfirmID signing under the epcs workflow: info lines for requests
 * received and successes, and a warning for failures.
 */
package com.zenvovo.cloud.controller

import android.net.Uri
import com.zenvovo.logger.Log
import com.zenvovo.logger.Workflow

/**
 * The audit trail of EPCS signing: each SAML request received and the response sent back.
 */
class ConfirmIdAuth {

    fun logSigningRequest(rawSamlRequest: String) {
        // Logs only the request's length, not its content.
        Log.i(Workflow.epcs, "ConfirmID signing request received (${rawSamlRequest.length} characters)")
    }

    fun logSuccessResponse(url: Uri, audience: String, responseUrl: String) {
        // Of the uri, only its host is logged.
        Log.i(Workflow.epcs, "ConfirmID signing succeeded: audience $audience, response to $responseUrl (${url.host})")
    }

    fun logFailureResponse(audience: String, responseUrl: String, code: String, message: String, transactionId: String) {
        Log.w(Workflow.epcs, "ConfirmID signing failed: audience $audience, response to $responseUrl, " +
                "code $code ($message), transaction $transactionId")
    }
}
