/*
 * Combines the serial number, OTP, encryption and signing contracts into one interface.
 */
package com.zenvovo.common.interfaces

interface IImprTokenOperations :
    IImprSnOperations,
    IImprOtpOperations,
    IImprCryptoOperations,
    IImprSignOperations
