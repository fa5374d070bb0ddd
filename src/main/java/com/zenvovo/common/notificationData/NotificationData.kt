package com.zenvovo.common.notificationData

import android.util.Base64

import com.zenvovo.common.interfaces.IImprOtpOperations

/**
 * The data of a push: its id, its category and the challenge that the answer proves with the
 * IMPR HOTP.
 *
 * @throws NotificationDataParseException when the id or the category is missing
 */
open class NotificationData(
    id: String?,
    category: String?,
    private val challenge: String?,
    private val otp: IImprOtpOperations
) {
    private val id: String = id ?: throw NotificationDataParseException()

    val category: String = category ?: throw NotificationDataParseException()

    fun getID(): String = id

    /**
     * The IMPR HOTP of the challenge (Base64 in the push); null when the push has no challenge.
     */
    val hotp: String?
        get() = challenge?.let { otp.getIMPRHotp(Base64.decode(it, Base64.DEFAULT)) }
}
