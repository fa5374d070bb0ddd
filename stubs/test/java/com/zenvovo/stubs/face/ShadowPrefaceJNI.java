/*
 * Stand-in for the native face image library behind PrefaceJNI (libaw_preface, libaw_preface_jni):
 * a Robolectric shadow of its native methods. It keeps the raw image it is given, encodes it
 * (rotated by the given angle) to JPEG or BMP with the JDK's ImageIO, and reads, changes and
 * writes face profiles (FaceProfile). It finds no faces: getFaceCount is 0.
 */
package com.zenvovo.stubs.face;

import com.belvaza.preface.PrefaceJNI;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;

@Implements(value = PrefaceJNI.class, isInAndroidSdk = false)
public class ShadowPrefaceJNI {
    static final int FORMAT_BMP = 2;
    static final int FORMAT_JPEG = 4;
    private static final int E_INVALID_PARAMETER = 1;
    private static final AtomicLong HANDLES = new AtomicLong(1);
    private static final Map<Long, Library> LIBRARIES = new ConcurrentHashMap<>();
    private static final Map<Long, FaceProfile> PROFILES = new ConcurrentHashMap<>();

    /** One library object: the image last set and the settings for encoding it. */
    static final class Library {
        int[] rgb;
        int width;
        int height;
        int rotation;
        int jpegQuality = 90;
        int lastError;
    }

    @Implementation
    protected static long createNative(Object threadGroup) {
        long handle = HANDLES.getAndIncrement();
        LIBRARIES.put(handle, new Library());
        return handle;
    }

    @Implementation
    protected static long createInternalNative(long internal, Object threadGroup) {
        return createNative(threadGroup);
    }

    @Implementation
    protected static void destroyNative(long p) {
        LIBRARIES.remove(p);
    }

    @Implementation
    protected static int getLastErrorNative(long p) {
        Library lib = LIBRARIES.get(p);
        return lib == null ? 0 : lib.lastError;
    }

    @Implementation
    protected static String getVersionStringNative() {
        // This stub always returns the same fixed text, unlike the native library, whose version
        // string reports its own build.
        return "stand-in";
    }

    @Implementation
    protected static int setClassifierDataFileNative(String path) {
        return path == null || path.isEmpty() ? E_INVALID_PARAMETER : 0;
    }

    @Implementation
    protected static int initClassifierPoolNative(int classifiers) {
        return classifiers > 0 ? 0 : E_INVALID_PARAMETER;
    }

    /**
     * This stub always gives 0 whatever image was set, unlike the native library, which counts the
     * faces it detects in the image.
     */
    @Implementation
    protected static int getFaceCountNative(long p) {
        return 0;
    }

    /** Pixel formats as PrefaceJNI sends them: 1 GREY8, 2 RGB24, 3 BGR24 (bytes R,G,B as the SDK packs them). */
    @Implementation
    protected static int setImageRawNative(long p, byte[] data, int format, int width, int height, int stride, double resolution) {
        Library lib = LIBRARIES.get(p);
        int[] rgb = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                if (format == 1) {
                    int g = data[y * stride + x] & 0xff;
                    rgb[y * width + x] = g << 16 | g << 8 | g;
                } else if (format == 2 || format == 3) {
                    int i = y * stride + x * 3;
                    rgb[y * width + x] = (data[i] & 0xff) << 16 | (data[i + 1] & 0xff) << 8 | (data[i + 2] & 0xff);
                } else {
                    lib.lastError = E_INVALID_PARAMETER;
                    return lib.lastError;
                }
            }
        }
        lib.rgb = rgb;
        lib.width = width;
        lib.height = height;
        lib.rotation = ((int) Math.round(resolution) % 360 + 360) % 360;
        lib.lastError = 0;
        return 0;
    }

    /** Property 1 is the JPEG quality level. */
    @Implementation
    protected static int setImagePropertyNative(long p, int property, double value) {
        if (property != 1 || value < 1 || value > 100) return E_INVALID_PARAMETER;
        LIBRARIES.get(p).jpegQuality = (int) value;
        return 0;
    }

    @Implementation
    protected static byte[] getImageFormattedNative(long p, int format, int rendered) {
        Library lib = LIBRARIES.get(p);
        try {
            lib.lastError = 0;
            return encode(rotated(lib), format, lib.jpegQuality);
        } catch (IOException | RuntimeException e) {
            lib.lastError = E_INVALID_PARAMETER;
            return null;
        }
    }

    @Implementation
    protected static long readProfileNative(long p, byte[] data, int bufferFlags) {
        Library lib = LIBRARIES.get(p);
        FaceProfile profile = data == null ? null : FaceProfile.parse(data);
        if (profile == null) {
            lib.lastError = E_INVALID_PARAMETER;
            return 0;
        }
        lib.lastError = 0;
        long handle = HANDLES.getAndIncrement();
        PROFILES.put(handle, profile);
        return handle;
    }

    static BufferedImage rotated(Library lib) {
        boolean swap = lib.rotation == 90 || lib.rotation == 270;
        int outW = swap ? lib.height : lib.width;
        int outH = swap ? lib.width : lib.height;
        BufferedImage image = new BufferedImage(outW, outH, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < lib.height; y++) {
            for (int x = 0; x < lib.width; x++) {
                int ox = x, oy = y;
                switch (lib.rotation) {
                    case 90: ox = lib.height - 1 - y; oy = x; break;
                    case 180: ox = lib.width - 1 - x; oy = lib.height - 1 - y; break;
                    case 270: ox = y; oy = lib.width - 1 - x; break;
                    default: break;
                }
                image.setRGB(ox, oy, lib.rgb[y * lib.width + x]);
            }
        }
        return image;
    }

    static byte[] encode(BufferedImage image, int format, int jpegQuality) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (format == FORMAT_BMP) {
            ImageIO.write(image, "bmp", out);
        } else if (format == FORMAT_JPEG) {
            Iterator<ImageWriter> writers = ImageIO.getImageWritersByFormatName("jpeg");
            ImageWriter writer = writers.next();
            ImageWriteParam param = writer.getDefaultWriteParam();
            param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
            param.setCompressionQuality(jpegQuality / 100f);
            try (javax.imageio.stream.ImageOutputStream ios = ImageIO.createImageOutputStream(out)) {
                writer.setOutput(ios);
                writer.write(null, new IIOImage(image, null, null), param);
            } finally {
                writer.dispose();
            }
        } else {
            throw new IOException("unsupported format " + format);
        }
        return out.toByteArray();
    }

    static FaceProfile profile(long handle) {
        return PROFILES.get(handle);
    }

    /** The profile half of the library (PrefaceJNI.Profile's natives). */
    @Implements(value = PrefaceJNI.Profile.class, isInAndroidSdk = false)
    public static class ShadowProfile {
        @Implementation
        protected static void profileDestroyNative(long p, long f) {
            PROFILES.remove(f);
        }

        @Implementation
        protected static double profileGetValueNative(long p, long f, int key, int column) {
            double value = PROFILES.get(f).get(key, column);
            LIBRARIES.get(p).lastError = Double.isNaN(value) ? E_INVALID_PARAMETER : 0;
            return Double.isNaN(value) ? 0 : value;
        }

        /** @return the quality codes the new value breaks; this stand-in checks none */
        @Implementation
        protected static int[] profileSetValueNative(long p, long f, int key, int column, double value) {
            LIBRARIES.get(p).lastError = PROFILES.get(f).set(key, column, value) ? 0 : E_INVALID_PARAMETER;
            return new int[0];
        }

        @Implementation
        protected static byte[] profileWriteNative(long p, long f) {
            LIBRARIES.get(p).lastError = 0;
            return PROFILES.get(f).write();
        }

        /** Fills left, top and, as the SDK reads them, width and height of the head box. */
        @Implementation
        protected static int profileGetRoiNative(long p, long f, int width, int height,
                                                 int[] left, int[] top, int[] right, int[] bottom) {
            if (width <= 0 || height <= 0) return E_INVALID_PARAMETER;
            int[] box = PROFILES.get(f).headBox(width, height);
            left[0] = box[0];
            top[0] = box[1];
            right[0] = box[2];
            bottom[0] = box[3];
            return 0;
        }
    }
}
