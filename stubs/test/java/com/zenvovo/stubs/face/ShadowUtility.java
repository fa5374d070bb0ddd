/*
 * Stand-in for the native packing library behind Utility and FaceCaptureModel.isPathReallyExist
 * (libknomi): a Robolectric shadow. a() undoes the ROT47 of the two JPEG halves the SDK hands
 * over, joins them again (the halves overlap by one byte and leave out the closing 0xD9 of the
 * JPEG end marker) and embeds the frame metadata as a JPEG comment segment; b() returns the
 * all-'B' environment marker; isPathReallyExist reports whether the path exists (0) or not (-1).
 */
package com.zenvovo.stubs.face;

import com.belvaza.face_liveness.component.Utility;
import com.belvaza.face_liveness.model.FaceCaptureModel;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayOutputStream;
import java.io.File;

@Implements(value = Utility.class, isInAndroidSdk = false)
public class ShadowUtility {

    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected void initlib() {
    }

    @Implementation
    protected void g() {
    }

    @Implementation
    protected void a(byte[] partB, int lenB, byte[] partA, int lenA, int zero, byte[] meta, int metaLen,
                     byte[][] out, int[] outLen) {
        byte[] first = rot47(partA, lenA);
        byte[] second = rot47(partB, lenB);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        jpeg.write(first, 0, 2);                       // SOI
        int segmentLength = metaLen + 2;
        jpeg.write(0xFF);
        jpeg.write(0xFE);                              // COM segment with the metadata
        jpeg.write(segmentLength >> 8);
        jpeg.write(segmentLength & 0xFF);
        jpeg.write(meta, 0, metaLen);
        jpeg.write(first, 2, lenA - 3);                // first half without its overlapping byte
        jpeg.write(second, 0, lenB);
        jpeg.write(0xD9);
        out[0] = jpeg.toByteArray();
        outLen[0] = out[0].length;
    }

    @Implementation
    protected void b(byte[][] out, int[] outLen) {
        out[0] = new byte[]{'B', 'B', 'B', 'B', 'B'};
        outLen[0] = out[0].length;
    }

    private static byte[] rot47(byte[] data, int length) {
        byte[] plain = new byte[length];
        for (int i = 0; i < length; i++) {
            byte b = data[i];
            plain[i] = b >= '!' && b <= '~' ? (byte) (((b + 14) % 94) + 33) : b;
        }
        return plain;
    }

    /** knomi's storage check on the capture model. */
    @Implements(value = FaceCaptureModel.class, isInAndroidSdk = false)
    public static class ShadowFaceCaptureModel {
        @Implementation
        protected static void __staticInitializer__() {
        }

        @Implementation
        protected int isPathReallyExist(String path) {
            return path != null && new File(path).exists() ? 0 : -1;
        }
    }
}
