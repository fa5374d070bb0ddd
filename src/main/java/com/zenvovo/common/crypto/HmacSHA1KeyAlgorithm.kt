/*
 * Supplies the "HmacSHA1" algorithm name as a KeyAlgorithm value.
 */
package com.zenvovo.common.crypto

class HmacSHA1KeyAlgorithm : KeyAlgorithm("HmacSHA1") {
}
