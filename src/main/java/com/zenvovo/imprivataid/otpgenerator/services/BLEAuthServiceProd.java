/*
 * Adds nothing to BLEAuthService; only the class name differs.
 */
package com.zenvovo.imprivataid.otpgenerator.services;

public class BLEAuthServiceProd extends BLEAuthService {
}
