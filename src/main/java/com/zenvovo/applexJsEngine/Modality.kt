package com.zenvovo.applexJsEngine

/**
 * Class representing a desired authentication modality, provided by the SDK user.
 * It holds its type in the [type] field and the text
 * that is required for the [type] in the [value] field.
 */

class Modality(val type: Type, val value: CharSequence) {
    enum class Type {
        PASSWORD,
        FACE,
        PIN;

        /**
         * FACE carries an image id rather than typed text.
         */
        fun isText() = this == PASSWORD || this == PIN

        companion object {
            /**
             * This mapping is the inverse of requestModalityName. "IdToken" maps to PIN. Any other
             * string throws IllegalArgumentException.
             */
            fun fromString(value: String) = when (value) {
                "Password" -> PASSWORD
                "Face" -> FACE
                "IdToken" -> PIN
                else -> throw IllegalArgumentException("Unknown modality type: $value")
            }
        }

        /**
         * Exhaustive when, so a new type must be added here and in fromString.
         */
        val requestModalityName
            get() = when (this) {
                PASSWORD -> "Password"
                PIN -> "IdToken"
                FACE -> "Face"
            }
    }

    companion object {
        fun password(value: CharSequence): Modality = Modality(Type.PASSWORD, value)
        fun pin(value: CharSequence): Modality = Modality(Type.PIN, value)
        fun face(imageId: CharSequence): Modality = Modality(Type.FACE, imageId)
    }
}
