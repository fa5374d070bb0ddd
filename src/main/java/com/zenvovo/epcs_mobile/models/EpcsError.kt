/*
 * Defines an error hierarchy carrying a name, numeric code and message. It also converts engine
 * ApplexError values into the matching subclass.
 */
package com.zenvovo.epcs_mobile.models

import com.zenvovo.applexJsEngine.ApplexError

open class EpcsError (
    val name: String,
    val code: Int,
    val message: String
) {
    class Session (message: String)       : EpcsError("SessionError",       9, message)
    class Connection (message: String)    : EpcsError("ConnectionError",    10, message)
    class ModalityAuth (message: String)  : EpcsError("ModalityAuthError",  11, message)
    class Unknown (message: String)       : EpcsError("UnknownError",       0, message)

    companion object {
        /**
         * Network maps to Connection (10), Modality to ModalityAuth (11), Session to Session (9),
         * and anything else to Unknown (0). A null message falls back to fixed text.
         */
        fun createFromApplexError(applexError: ApplexError): EpcsError = when(applexError) {
            is ApplexError.Network  -> Connection(applexError.message ?: "Connection error")
            is ApplexError.Modality -> ModalityAuth(applexError.message ?: "Modality auth error")
            is ApplexError.Session  -> Session(applexError.message ?: "Session error")
            else                    -> Unknown(applexError.message ?: "Unknown error $applexError")
        }
    }
}
