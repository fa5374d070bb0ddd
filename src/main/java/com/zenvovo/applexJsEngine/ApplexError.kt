/*
 * Defines one error hierarchy for the engine and turns error maps of code and message strings into
 * typed errors. Timeout, the end-of-session errors, Workflow and ApplianceNotConnected sit under
 * Session. The authentication and processing errors sit under Modality, so callers can catch a
 * whole group by its parent. Network, the two consent errors and Unknown extend the root directly.
 * The companion factory reads a map's "code" and "message" entries and picks the subclass whose
 * CODE constant equals the code, falling back to Unknown.
 */
package com.zenvovo.applexJsEngine

/**
 * Extends Kotlin's Error, which is not an Exception subtype, so a catch of Exception does not
 * catch these. The overridden message is what Throwable.message returns.
 */
open class ApplexError(override val message: String?) : Error() {

    /**
     * Catching Session also catches Timeout, Workflow, ApplianceNotConnected and both EndSession
     * subtypes.
     */
    open class Session(message: String) : ApplexError(message)

    class Timeout(message: String) : Session(message) {
        companion object {
            const val CODE = "ApplexTimeoutError"
        }
    }


    /**
     * Groups AuthCancel and AuthTimeOut, so catching EndSession handles both while they still
     * count as Session errors.
     */
    open class EndSession(message: String) : Session(message)

    class AuthCancel(message: String) : EndSession(message) {
        companion object {
            const val CODE = "AuthCancelled"
        }
    }

    class AuthTimeOut(message: String) : EndSession(message) {
        companion object {
            const val CODE = "AuthTimeOut"
        }
    }

    /**
     * Both codes below build this same class, and only the message is kept, so callers cannot tell
     * the two codes apart afterwards.
     */
    class Workflow(message: String) : Session(message) {
        companion object {
            const val NOT_ASSIGNED_CODE = "WorkflowNotAssigned"
            const val INVALID_CODE = "InvalidWorkflow"
        }
    }

    class ApplianceNotConnected(message: String) : Session(message) {
        companion object {
            const val CODE = "ApplexApplianceNotConnected"
        }
    }

    open class Modality(message: String) : ApplexError(message)

    class Auth(message: String) : Modality(message) {
        companion object {
            const val CODE = "ApplexAuthError"
        }
    }

    class IncorrectCredentials(message: String) : Modality(message) {
        companion object {
            const val CODE = "ApplexInvalidCredentialsError"
        }
    }

    class ModalityAuthResponseType(message: String) : Modality(message) {
        companion object {
            const val CODE = "ApplexModalityAuthResponseTypeError"
        }
    }

    class UnknownModality(message: String) : Modality(message) {
        companion object {
            const val CODE = "ApplexUnknownModalityError"
        }
    }

    class Network(message: String) : ApplexError(message) {
        companion object {
            const val CODE = "ApplexConnectionError"
        }
    }

    class ConsentNotSupported(message: String) : ApplexError(message) {
        companion object {
            const val CODE = "ApplexConsentNotSupportedError"
        }
    }

    class ConsentError(message: String) : ApplexError(message) {
        companion object {
            const val CODE = "ApplexConsentError"
        }
    }

    /**
     * The factory has no case for this class; it is only built directly, with the code put into
     * the message text.
     */
    class FaceLivenessProcessingError(val errorCode: String) :
        Modality("Face liveness processing error: $errorCode")

    class IcpFaceProcessingError(message: String) :
        Modality("ICP face processing error: $message")

    /**
     * The code stays in the message, so code "X" with message "y" gives "X (y)", and a null
     * message gives "X (null)".
     */
    class Unknown(code: String, message: String? = null) : ApplexError("$code ($message)")

    companion object {
        /**
         * Both entries must be Strings: a null map, a missing key or a non-string value such as a
         * numeric code gives null, not Unknown.
         */
        fun create(errorInfo: Map<String, Any>?): ApplexError? {
            val code = errorInfo?.get("code") as? String
            val message = errorInfo?.get("message") as? String

            return if (code != null && message != null)
                createFromCode(code, message)
            else
                null
        }

        /**
         * Codes are matched by exact, case-sensitive string equality, and any unmatched code falls
         * through to Unknown.
         */
        fun createFromCode(code: String, message: String): ApplexError {
            return when (code) {
                Workflow.NOT_ASSIGNED_CODE -> Workflow(message)

                Workflow.INVALID_CODE -> Workflow(message)

                Timeout.CODE ->
                    Timeout(message)

                AuthTimeOut.CODE ->
                    AuthTimeOut(message)

                ApplianceNotConnected.CODE ->
                    ApplianceNotConnected(message)

                Auth.CODE ->
                    Auth(message)

                AuthCancel.CODE ->
                    AuthCancel(message)

                IncorrectCredentials.CODE ->
                    IncorrectCredentials(message)

                ModalityAuthResponseType.CODE ->
                    ModalityAuthResponseType(message)

                UnknownModality.CODE ->
                    UnknownModality(message)

                Network.CODE ->
                    Network(message)

                ConsentNotSupported.CODE ->
                    ConsentNotSupported(message)

                ConsentError.CODE ->
                    ConsentError(message)

                else ->
                    Unknown(code, message)
            }
        }
    }
}
