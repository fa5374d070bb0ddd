/*
 * Inherits all of BLEAuthService unchanged under a separate class name.
 */
package com.zenvovo.imprivataid.otpgenerator.services;

public class BLEAuthServiceDev extends BLEAuthService {

}
