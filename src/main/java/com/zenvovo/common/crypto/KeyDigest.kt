/*
 * Wraps a SpongyCastle Digest that only this module can read.
 */
package com.zenvovo.common.crypto

import org.spongycastle.crypto.Digest

open class KeyDigest(internal val digest: Digest)
