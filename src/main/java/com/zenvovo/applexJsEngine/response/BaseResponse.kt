/*
 * Empty common supertype for the response classes, holding no members.
 */
package com.zenvovo.applexJsEngine.response

open class BaseResponse {
}
