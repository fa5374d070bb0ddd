/*
 * Holds one consent record plus the enums that turn action, grant and error states into text and
 * back; ConsentStatusResponse fills it through the fromString parsers. consentUpdateTime defaults
 * to the clock reading at construction, so each record built without one is stamped when it is
 * created.
 */
package com.zenvovo.applexJsEngine.data

/**
 *Consent Data
 */
open class ConsentData(
    val actionType: ActionType = ActionType.None,
    val grantType: GrantType = GrantType.Granted,
    val statesList: List<String>,
    val residenceState: String,
    val documentName: String,
    val documentUrl: String,
    var consentUpdateTime: Long = System.currentTimeMillis(),
    var email: String = "",
    var tenantId: String? = null,
) {

    enum class ConsentScreenState {
        NONE,CONSENT_STATE,CONSENT_AGREEMENT,CONSENT_SUBMIT_STATE
    }

    enum class ConsentStatusError {
        NONE,NOT_SUPPORTED,CONSENT_ERROR,TIMEOUT,UNKNOWN;
        /**
         * NONE gives an empty string; each other constant gives a fixed label whose casing differs
         * from the constant's name.
         */
        val requestConsentStatusErrorName: String
            get() = when (this) {
                NONE -> ""
                NOT_SUPPORTED -> "Not_supported"
                CONSENT_ERROR -> "Consent_Error"
                TIMEOUT -> "Timeout"
                UNKNOWN -> "Unknown"
            }
    }

    enum class ActionType(val actionType: String) {
        None("NONE"),
        CheckNeeded("CHECK_NEEDED"),
        UpdateNeeded("UPDATE_NEEDED"),
        Unknown("unknown");

        /**
         * Returns the same text as the actionType property, so either one passed to fromString
         * gives back this constant.
         */
        fun getRequestActionTypeName(): String {
            return when (this) {
                None -> "NONE"
                CheckNeeded -> "CHECK_NEEDED"
                UpdateNeeded -> "UPDATE_NEEDED"
                Unknown -> "unknown"
            }
        }

        companion object {
            /**
             * Matching is exact and case-sensitive: "NONE" gives None, but "none", "unknown" or
             * the text "null" from a missing field all fall to Unknown.
             */
            fun fromString(value: String): ActionType {
                return when (value) {
                    "NONE" -> None
                    "CHECK_NEEDED" -> CheckNeeded
                    "UPDATE_NEEDED" -> UpdateNeeded
                    else -> Unknown
                }
            }
        }

    }

    enum class GrantType(val grantType: String) {
        NotSet(""),
        Granted("granted"),
        NotGranted("not-granted"),
        Unknown("unknown");

        val requestGrantTypeName: String
            get() = when (this) {
                NotSet -> ""
                Granted -> "granted"
                NotGranted -> "not-granted"
                Unknown -> "unknown"
            }

        companion object {
            /**
             * Only the exact empty string gives NotSet; any unrecognised text, including "null"
             * from a missing field, gives Unknown.
             */
            fun fromString(value: String): GrantType {
                return when (value) {
                    "" -> NotSet
                    "granted" -> Granted
                    "not-granted" -> NotGranted
                    else -> Unknown
                }
            }
        }
    }
}
