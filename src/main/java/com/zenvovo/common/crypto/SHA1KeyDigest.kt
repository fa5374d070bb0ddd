/*
 * Supplies SpongyCastle's SHA-1 digest as a KeyDigest.
 */
package com.zenvovo.common.crypto

import org.spongycastle.crypto.digests.SHA1Digest

class SHA1KeyDigest : KeyDigest(SHA1Digest()) {
}
