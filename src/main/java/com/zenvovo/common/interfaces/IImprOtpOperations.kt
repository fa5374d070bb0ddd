/*
 * Contract for producing a challenge-based HOTP and a TOTP, both as strings.
 */
package com.zenvovo.common.interfaces

interface IImprOtpOperations {
    fun getIMPRHotp(challenge: ByteArray): String

    fun getIMPRTotp(): String
}
