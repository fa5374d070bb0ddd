package com.zenvovo.common.notificationData

/**
 * A push whose data lacks what its type needs. Unchecked: the parsers' callers don't declare it.
 */
class NotificationDataParseException : RuntimeException()
