/*
 * Contract for building a JWT from claims and for returning a token string.
 */
package com.zenvovo.cloud.controller

import java.util.HashMap

interface ICtsServiceDelegate {
    fun buildJWT(claims: HashMap<String, Any>): String
    fun getImprToken(): String
}
