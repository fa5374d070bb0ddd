/*
 * Wraps an algorithm name string that only this module can read.
 */
package com.zenvovo.common.crypto

open class KeyAlgorithm(internal val value: String)
