package com.belvaza.preface;

import face.quality.Bounds;
import imaging.face.core.Column;
import face.quality.CompressionParameter;
import face.quality.EncodingFormat;
import face.quality.ImageQualityCode;
import face.quality.ImagingException;
import face.quality.Markers;
import face.quality.PixelFormat;
import face.quality.PrefaceError;
import imaging.face.core.Row;

/**
 * Manages the Preface library.
 */
public class PrefaceJNI implements Markers {
    public long handle;
    public boolean owned;

    /**
     * Destroys internal reference to native library instance
     */
    public void destroy() {
        // Only an owning wrapper frees the native instance. A wrapper built from an internal
        // handle with owner false leaves that to the real owner. The handle is zeroed either way,
        // so a second destroy call or the finalizer does nothing.
        if (handle != 0 && owned) {
            destroyNative(handle);
        }
        handle = 0;
    }

    /**
     * Sets the classifier data file for the Preface library.
     *
     * @param classifier_data_filepath The file path to the classifier data file
     * @throws ImagingException on internal error
     */
    public void setClassifierDataFile(
            final String classifier_data_filepath)
            throws ImagingException{
        PrefaceError error = PrefaceError.fromCode(
                setClassifierDataFileNative(classifier_data_filepath));
        // Only positive codes count as errors, and zero or negative codes pass as success. This
        // code is the return value of the static call, not this instance's last error.
        if (error.getCode() > 0) {
            throw new ImagingException(error);
        }
    }

    /**
     * Loads the native libraries and creates a new Preface library instance.
     *
     * @throws ImagingException on internal error
     */
    public PrefaceJNI() throws ImagingException {
        this.owned = true;

        // Every construction loads both libraries again. Once the same class loader has loaded a
        // library, loading it again has no effect.
        String jniLibFile;
        // When set, the property must hold a full path to the library file, since System.load
        // takes an absolute path. Without it, loadLibrary searches java.library.path for the
        // platform file name built from "aw_preface".
        jniLibFile = System.getProperty("com.belvaza.preface.PrefaceJNI.libPath");
        if (jniLibFile != null) {
            System.load(jniLibFile);
        } else {
            System.loadLibrary("aw_preface");
        }

        // The bridge library is loaded only after the core library above, and this property is
        // handled the same way, taking a full path.
        jniLibFile = System.getProperty("com.belvaza.preface.PrefaceJNI.jniLibPath");
        if (jniLibFile != null) {
            System.load(jniLibFile);
        } else {
            System.loadLibrary("aw_preface_jni");
        }

        // The current thread group is handed to the native side as a plain Object.
        handle = createNative(Thread.currentThread().getThreadGroup());

        // This is checked before the zero-handle test so a native error surfaces as
        // ImagingException carrying its code. Only a zero handle with no error code reaches the
        // RuntimeException below.
        PrefaceError error = getLastError();
        if (error.getCode() > 0) {
            throw new ImagingException(error);
        }

        if (handle == 0) {
            throw new RuntimeException("Could not create library object");
        }
    }

    /**
     * Creates a Preface library instance from an internal handle.
     *
     * @param internal internal handle
     * @param owner whether this instance destroys the native instance
     */
    public PrefaceJNI(
            final long internal,
            boolean owner) {

        // With owner false, destroy only zeroes the handle and never frees the native instance.
        this.owned = owner;

        // This constructor loads no libraries, so they must already be loaded, for example by the
        // other constructor. Otherwise the native call throws UnsatisfiedLinkError. No error code
        // and no zero handle is checked here, so a zero handle is kept as it is.
        handle = createInternalNative(internal, Thread.currentThread().getThreadGroup());
    }

    /**
     * Fetches the Face at a specific index
     * @param index index of the face
     * @return the face
     * @throws ImagingException on internal error
     */
    public ImageTag getFace(int index)
            throws ImagingException {
        // The error is read from this instance afterwards, so a failed lookup throws before any
        // Face is built.
        long faceHandle = getFaceNative(handle, index);

        PrefaceError error = getLastError();
        if (error.getCode() > 0) {
            throw new ImagingException(error);
        }

        // The face owns its native handle and frees it on destroy or finalize, provided this
        // instance has not been destroyed first.
        return new Face(this, faceHandle, true);
    }

    public byte[] getImageFormatted(EncodingFormat format, boolean unseat)
            throws ImagingException {
        // The boolean is sent as 1 or 0 in the native parameter named rendered.
        byte[] data = getImageFormattedNative(handle, format.getCode(), (unseat ? 1 : 0));

        PrefaceError error = getLastError();
        if (error.getCode() > 0) {
            throw new ImagingException(error);
        }

        return data;
    }

    /**
     * Populates the Preface library instance with raw buffer data.
     *
     * @param data   Raw image buffer data
     * @param format Raw image buffer format definition
     * @param width  Raw image buffer width
     * @param height Raw image buffer height
     * @param stride Raw image buffer stride
     * @param resolution Raw image buffer pixels per unit
     * @return Result of the native call
     * @throws ImagingException on internal error
     */
    public int setImageRaw(final byte[] data,
                                       PixelFormat format,
                                       int width,
                                       int height,
                                       int stride,
                                       double resolution)
            throws ImagingException {
        // Codes follow the declaration order of PixelFormat: ordinal n is sent as n + 1. For
        // example, the third constant (ordinal 2) is sent as 3. Reordering or inserting constants
        // in PixelFormat changes the code the native side receives.
        int f = 0;

        // Maps the pixel format ordinal to the native format code
        switch (format.ordinal()) {
            case 0:
                f = 1;
                break;

            case 1:
                f = 2;
                break;

            case 2:
                f = 3;
                break;

            case 3:
                f = 4;
                break;

            case 4:
                f = 5;
                break;

            case 5:
                f = 6;
                break;
        }

        // The native result is returned to the caller only when no positive error code is pending
        // on this instance.
        int res = setImageRawNative(this.handle, data, f, width, height, stride, resolution);
        PrefaceError error = getLastError();
        if (error.getCode() > 0) {
            throw new ImagingException(error);
        }

        return res;
    }


    public ImageMarker readProfile(byte[] importData, int bufferFlags) throws ImagingException {
        long profileHandle;
        // The error check below runs before any Profile is built, so a failed read returns no
        // wrapper.
        profileHandle = readProfileNative(handle, importData, bufferFlags);

        PrefaceError error = getLastError();
        if (error.getCode() > 0) {
            throw new ImagingException(error);
        }

        // The profile owns its native handle and frees it on destroy or finalize, provided this
        // instance has not been destroyed first.
        return new Profile(this, profileHandle, true);
    }

    /**
     * Gets the library's last error
     *
     * @return The last encountered error instance
     * @throws ImagingException on internal error
     */
    public PrefaceError getLastError() throws ImagingException {
        // This reads the error state of this instance, and the handle is passed as it is, even
        // when it is zero.
        return PrefaceError.fromCode(getLastErrorNative(handle));
    }

    /**
     * Sets an image compression parameter to a specific value
     * @param parameter the compression parameter
     * @param value the value to set
     * @throws ImagingException on internal error
     */
    public void setImageProperty(CompressionParameter parameter, double value) throws ImagingException {
        // As with pixel formats, ordinal n of CompressionParameter is sent as n + 1, e.g. ordinal
        // 1 goes out as 2. Reordering that enum changes which native property is set.
        int fault = 0;
        // Maps the parameter ordinal to the native property code
        switch (parameter.ordinal()) {
            case 0:
                fault = 1;
                break;
            case 1:
                fault = 2;
                break;
            case 2:
                fault = 3;
                break;
        }

        // The native call returns its error code directly, so getLastError is not consulted here.
        PrefaceError error = PrefaceError.fromCode(setImagePropertyNative(handle, fault, value));
        if (error.getCode() > 0) {
            throw new ImagingException(error);
        }
    }

    /**
     * Initializes the classifier pool
     * @param classifiers number of classifiers
     */
    public void initClassifierPool(int classifiers) throws ImagingException {
        // The pool call returns its error code directly, and only positive values throw.
        PrefaceError error = PrefaceError.fromCode(initClassifierPoolNative(classifiers));
        if (error.getCode() > 0) {
            throw new ImagingException(error);
        }
    }

    // NATIVE INTERFACE

    /**
     * Returns the native handle of a PrefaceJNI instance.
     *
     * @param p The PrefaceJNI instance to fetch the handle from
     * @return Internally used handle number
     */
    public static long getHandle(PrefaceJNI p) {
        // Face and Profile call this to capture the parent handle at construction.
        return p.handle;
    }

    /**
     * Sets the classifier data file for the Preface library.
     *
     * @param filepath The file path to the classifier data file
     * @return Error code
     */
    public static native int setClassifierDataFileNative(final String filepath);

    /**
     * Gets the version of the Preface library
     *
     * @return the version string
     */
    public static native String getVersionStringNative();

    /**
     * Creates a new Preface library instance
     *
     * @return A new Preface library instance
     */
    public static native long createNative(Object inst);

    /**
     * Creates a new Preface library instance for internal usage
     *
     * @return A new Preface library instance
     */
    public static native long createInternalNative(long internal, Object inst);

    /**
     * Destroys a Preface library instance
     *
     * @param p The Preface library instance
     */
    public static native void destroyNative(long p);

    /**
     * Fetches the last error of a library instance.
     *
     * @param p The Preface library instance
     * @return Error code
     */
    public static native int getLastErrorNative(long p);

    /**
     * Returns the number of found faces
     *
     * @param p The Preface library instance
     * @return number of faces
     */
    public static native int getFaceCountNative(long p);

    /**
     * Gets a specific face instance on a library instance from
     * a provided index.
     *
     * @param p The Preface library instance
     * @param index The index of the desired face
     * @return The desired Preface face
     */
    public static native long getFaceNative(long p, int index);

    /**
     * Returns the image in the desired format.
     *
     * @param p The Preface library instance
     * @param format Desired image format
     * @param rendered Flag passed to the native call
     * @return Image in the desired image format
     */
    public static native byte[] getImageFormattedNative(long p, int format, int rendered);

    /**
     * Sets image Raw data to be imported
     *
     * @param p The Preface library instance
     * @param data Raw image data to be imported
     * @param format Type of image data to be imported
     * @param width Width of the Image Data to be imported
     * @param height Height of the Image Data to be imported
     * @param stride Bytes Per Row of the Image Data to be imported
     * @param resolution Resolution of the image data
     * @return Result of the native call
     */
    public static native int setImageRawNative(long p, final byte[] data, int format, int width, int height, int stride, double resolution);

    /**
     * Reads a profile from the given data.
     *
     * @param p The Preface library instance
     * @param data Data bytes to import
     * @param bufferFlags Flags for the imported buffer
     * @return Handle of the read profile
     */
    public static native long readProfileNative(long p, final byte[] data, int bufferFlags);

    /**
     * Sets an image property to a value
     *
     * @param p Preface library instance
     * @param property Property code
     * @param value Property value
     * @return Error code
     */
    public static native int setImagePropertyNative(long p, int property, double value);

    /**
     * Initializes the classifier pool
     *
     * @return Error code
     */
    public static native int initClassifierPoolNative(int classifiers);

    /**
     * FACE INTERFACE
     */

    public static class Face implements ImageTag {

        public PrefaceJNI jni;
        public long handle;
        public long parentHandle;
        public boolean owned;

        /**
         * Destroys a Preface Face instance
         *
         * @param p The Preface library instance
         * @param f The Preface Face instance
         */
        public static native void faceDestroyNative(long p, long f);

        /**
         * Returns the face image in the desired format.
         *
         * @param p The Preface library instance
         * @param f The Preface Face instance
         * @param format Desired image format
         * @param rendered Flag passed to the native call
         * @return Image in the desired image format
         */
        public static native byte[] faceGetImageNative(long p, long f, int format, int rendered);

        /**
         * Destroys internal reference to native face instance
         */
        public void destroy() throws ImagingException {
            if (handle == 0) {
                return;
            }
            // This checks the parent's current handle, not the parentHandle snapshot. A face whose
            // library instance is already destroyed is therefore never freed through that
            // instance. Objects that become unreachable together are finalized in no fixed order,
            // so this also covers the parent being finalized first.
            if (jni.handle == 0) {
                return;
            }
            if (!owned) {
                return;
            }

            // Freeing takes the captured parent handle together with the face handle.
            faceDestroyNative(parentHandle, handle);
            // The early returns above leave the handle unchanged, so every later call takes the
            // same early return.
            handle = 0;
        }

        public Face(PrefaceJNI original,
                    long handle,
                    boolean owned) {
            this.jni = original;
            this.handle = handle;
            // The parent handle is captured once, here. Every native call of this face passes this
            // copy, even after the parent's own field changes; destroy compares against the
            // parent's live field instead.
            this.parentHandle = PrefaceJNI.getHandle(jni);
            this.owned = owned;
        }

        public byte[] getImage(EncodingFormat format, boolean unseat) throws ImagingException {

            // The boolean is sent as 1 or 0 in the native parameter named rendered.
            byte[] data = faceGetImageNative(parentHandle, handle, format.getCode(), (unseat ? 1 : 0));

            // A face has no error state of its own, so the error is read from the parent library
            // instance.
            PrefaceError error = jni.getLastError();
            if (error.getCode() > 0) {
                throw new ImagingException(error);
            }

            return data;
        }

        @Override
        public void finalize() throws Throwable {
            try {
                // destroy zeroes the handle after freeing, so the finalizer of an already
                // destroyed face does nothing. super.finalize runs in finally even if destroy
                // throws.
                if (handle != 0) {
                    destroy();
                }
            } finally {
                super.finalize();
            }
        }
    }

    /**
     * PROFILE INTERFACE
     */

    public static class Profile implements ImageMarker {

        public PrefaceJNI jni;
        public long handle;
        public long parentHandle;
        public boolean owned;

        /**
         * Destroys a Preface Profile instance
         *
         * @param p The Preface library instance
         * @param f The Preface Profile instance
         */
        public static native void profileDestroyNative(long p, long f);

        /**
         * Sets a profile value and returns the resulting result codes.
         *
         * @param p  The Preface library instance
         * @param f  The Preface Profile instance
         * @param key Data row code
         * @param rowOffsetJ2K Data column code
         * @param data  Value to set
         * @return Result codes
         */
        public static native int[] profileSetValueNative(long p, long f, int key, int rowOffsetJ2K, double data);

        /**
         * Returns a profile value.
         *
         * @param p  The Preface library instance
         * @param f  The Preface Profile instance
         * @param key Data row code
         * @param rowOffsetJ2K Data column code
         * @return The value
         */
        public static native double profileGetValueNative(long p, long f, int key, int rowOffsetJ2K);

        /**
         * Writes the profile and returns the resulting bytes
         *
         * @param p  The Preface library instance
         * @param f  The Preface Profile instance
         * @return Written data
         */
        public static native byte[] profileWriteNative(long p, long f);


        /**
         * Gets the region of interest, written into the given one-element arrays
         *
         * @param p  The Preface library instance
         * @param f  The Preface Profile instance
         * @return Error code
         */
        public static native int profileGetRoiNative(long p, long f, int width, int height, int[] left, int[] top, int[] right, int[] bottom);

        /**
         * Destroys internal reference to native profile instance
         */
        public void destroy() throws ImagingException {
            if (handle == 0) {
                return;
            }
            // This checks the parent's current handle, not the parentHandle snapshot. A profile
            // whose library instance is already destroyed is never freed through it, whichever
            // object the finalizer reaches first.
            if (jni.handle == 0) {
                return;
            }
            if (!owned) {
                return;
            }

            profileDestroyNative(parentHandle, handle);
            // The early returns above leave the handle unchanged, so every later call takes the
            // same early return.
            handle = 0;
        }

        public Profile(PrefaceJNI original,
                       long handle,
                       boolean owned) {
            this.jni = original;
            this.handle = handle;
            // The parent handle is captured once, here. Every native call of this profile passes
            // this copy, while destroy compares against the parent's live field.
            this.parentHandle = PrefaceJNI.getHandle(jni);
            this.owned = owned;
        }

        public double getValue(Row row, Column column) throws ImagingException {
            // The row and column codes go to the native parameters key and rowOffsetJ2K, in that
            // order.
            double result = profileGetValueNative(parentHandle, handle, row.getCode(), column.getCode());

            // A profile has no error state of its own, so the error is read from the parent
            // library instance.
            PrefaceError error = jni.getLastError();
            if (error.getCode() > 0) {
                throw new ImagingException(error);
            }

            return result;
        }

        public Bounds getRoi(int width, int height) throws ImagingException {
            // These one-element arrays act as out parameters that the native call writes into.
            int[] left = new int[1];
            int[] top = new int[1];
            int[] right = new int[1];
            int[] bottom = new int[1];

            // The region call also returns its error directly instead of going through
            // getLastError. On error no Bounds is built.
            PrefaceError error = PrefaceError.fromCode(profileGetRoiNative(parentHandle, handle, width, height, left, top, right, bottom));
            if (error.getCode() > 0) {
                throw new ImagingException(error);
            }

            // Each field takes the single value the native call wrote into its array.
            Bounds roi = new Bounds();
            roi.left = left[0];
            roi.top = top[0];
            roi.right = right[0];
            roi.bottom = bottom[0];

            return roi;
        }

        public byte[] write() throws ImagingException {
            byte[] data = profileWriteNative(parentHandle, handle);

            PrefaceError error = jni.getLastError();
            if (error.getCode() > 0) {
                throw new ImagingException(error);
            }

            return data;
        }

        public ImageQualityCode[] setValue(Row row, Column column, double value) throws ImagingException {

            // The row and column codes go to the native parameters key and rowOffsetJ2K, in that
            // order.
            int[] results = profileSetValueNative(parentHandle, handle, row.getCode(), column.getCode(), value);

            // The error is checked before any mapping, so on error no codes are returned at all.
            PrefaceError error = jni.getLastError();
            if (error.getCode() > 0) {
                throw new ImagingException(error);
            }

            // The result has the same length as the native array, and an empty native array gives
            // an empty result. Codes with no case below, such as 2, 7 or 54, stay null, so callers
            // must allow null entries.
            ImageQualityCode[] ims = new ImageQualityCode[results.length];
            for (int i = 0; i < results.length; i++) {
                ims[i] = null;
                // Native codes are matched by value and have gaps, and they have no tie to
                // ImageQualityCode ordinals. Reordering that enum therefore leaves this mapping
                // unchanged, but a new native code needs its own case.
                switch (results[i]) {
                    case 0:
                        ims[i] = ImageQualityCode.EYE_SEPARATION_INVALID;
                        break;
                    case 1:
                        ims[i] = ImageQualityCode.EYE_AXIS_ANGLE_INVALID;
                        break;
                    case 3:
                        ims[i] = ImageQualityCode.EYE_AXIS_ANGLE_PARTIALLY_CONSTRAINED;
                        break;
                    case 4:
                        ims[i] = ImageQualityCode.HEAD_HEIGHT_TO_IMAGE_HEIGHT_RATIO_INVALID;
                        break;
                    case 5:
                        ims[i] = ImageQualityCode.HEAD_HEIGHT_TO_IMAGE_HEIGHT_RATIO_UNCONSTRAINED;
                        break;
                    case 6:
                        ims[i] = ImageQualityCode.IMAGE_WIDTH_TO_HEAD_WIDTH_RATIO_INVALID;
                        break;
                    case 8:
                        ims[i] = ImageQualityCode.IMAGE_WIDTH_TO_HEAD_WIDTH_RATIO_PARTIALLY_CONSTRAINED;
                        break;
                    case 9:
                        ims[i] = ImageQualityCode.EYE_AXIS_LOCATION_RATIO_INVALID;
                        break;
                    case 11:
                        ims[i] = ImageQualityCode.EYE_AXIS_LOCATION_RATIO_PARTIALLY_CONSTRAINED;
                        break;
                    case 12:
                        ims[i] = ImageQualityCode.CENTERLINE_LOCATION_RATIO_INVALID;
                        break;
                    case 14:
                        ims[i] = ImageQualityCode.CENTERLINE_LOCATION_RATIO_PARTIALLY_CONSTRAINED;
                        break;
                    case 15:
                        ims[i] = ImageQualityCode.BACKGROUND_PAD_TYPE_INVALID;
                        break;
                    case 18:
                        ims[i] = ImageQualityCode.JPEG_QUALITY_LEVEL_INVALID;
                        break;
                    case 20:
                        ims[i] = ImageQualityCode.JPEG_QUALITY_LEVEL_NOT_FULLY_CONSTRAINED;
                        break;
                    case 21:
                        ims[i] = ImageQualityCode.J2K_ROI_FOREGROUND_COMPRESSION_RATIO_INVALID;
                        break;
                    case 22:
                        ims[i] = ImageQualityCode.J2K_ROI_FOREGROUND_COMPRESSION_RATIO_UNCONSTRAINED;
                        break;
                    case 23:
                        ims[i] = ImageQualityCode.J2K_ROI_FOREGROUND_COMPRESSION_RATIO_PARTIALLY_CONSTRAINED;
                        break;
                    case 24:
                        ims[i] = ImageQualityCode.J2K_ROI_BACKGROUND_COMPRESSION_RATIO_INVALID;
                        break;
                    case 25:
                        ims[i] = ImageQualityCode.J2K_ROI_BACKGROUND_COMPRESSION_RATIO_UNCONSTRAINED;
                        break;
                    case 27:
                        ims[i] = ImageQualityCode.J2K_ROI_BACKGROUND_COMPRESSION_RATIO_PARTIALLY_CONSTRAINED;
                        break;
                    case 28:
                        ims[i] = ImageQualityCode.IMAGE_FORMAT_INVALID;
                        break;
                    case 30:
                        ims[i] = ImageQualityCode.IMAGE_FORMAT_PARTIALLY_CONSTRAINED;
                        break;
                    case 31:
                        ims[i] = ImageQualityCode.FILE_SIZE_INVALID;
                        break;
                    case 32:
                        ims[i] = ImageQualityCode.FILE_SIZE_UNCONSTRAINED;
                        break;
                    case 33:
                        ims[i] = ImageQualityCode.FILE_SIZE_CONSTRAINED;
                        break;
                    case 34:
                        ims[i] = ImageQualityCode.J2K_COMPRESSION_RATIO_INVALID;
                        break;
                    case 36:
                        ims[i] = ImageQualityCode.J2K_COMPRESSION_RATIO_PARTIALLY_CONSTRAINED;
                        break;
                    case 37:
                        ims[i] = ImageQualityCode.FILE_SIZE_AND_J2K_COMPRESSION_RATIO_BOTH_CONSTRAINED;
                        break;
                    case 38:
                        ims[i] = ImageQualityCode.FILE_SIZE_AND_J2K_COMPRESSION_RATIO_BOTH_UNCONSTRAINED;
                        break;
                    case 39:
                        ims[i] = ImageQualityCode.HEIGHT_TO_WIDTH_RATIO_INVALID;
                        break;
                    case 40:
                        ims[i] = ImageQualityCode.IMAGE_WIDTH_INVALID;
                        break;
                    case 41:
                        ims[i] = ImageQualityCode.IMAGE_HEIGHT_INVALID;
                        break;
                    case 42:
                        ims[i] = ImageQualityCode.GEOMETRY_UNDER_CONSTRAINED;
                        break;
                    case 43:
                        ims[i] = ImageQualityCode.GEOMETRY_OVER_CONSTRAINED;
                        break;
                    case 44:
                        ims[i] = ImageQualityCode.NUMBER_OF_CHANNELS_INVALID;
                        break;
                    case 45:
                        ims[i] = ImageQualityCode.CONDITIONAL_PADDING_INVALID;
                        break;
                    case 46:
                        ims[i] = ImageQualityCode.DEGREE_OF_CLUTTER_INVALID;
                        break;
                    case 47:
                        ims[i] = ImageQualityCode.BACKGROUND_TYPE_INVALID;
                        break;
                    case 48:
                        ims[i] = ImageQualityCode.PERCENT_BACKGROUND_GRAY_INVALID;
                        break;
                    case 49:
                        ims[i] = ImageQualityCode.PERCENT_BACKGROUND_UNIFORMITY_INVALID;
                        break;
                    case 50:
                        ims[i] = ImageQualityCode.FACIAL_DYNAMIC_RANGE_INVALID;
                        break;
                    case 51:
                        ims[i] = ImageQualityCode.PERCENT_FACIAL_BRIGHTNESS_INVALID;
                        break;
                    case 52:
                        ims[i] = ImageQualityCode.PERCENT_FACIAL_SATURATION_INVALID;
                        break;
                    case 53:
                        ims[i] = ImageQualityCode.BRIGHTNESS_SCORE_INVALID;
                        break;
                    case 55:
                        ims[i] = ImageQualityCode.FOCUS_LIKELIHOOD_INVALID;
                        break;
                    case 56:
                        ims[i] = ImageQualityCode.SMILE_LIKELIHOOD_INVALID;
                        break;
                    case 57:
                        ims[i] = ImageQualityCode.ESTIMATED_AGE_INVALID;
                        break;
                    case 58:
                        ims[i] = ImageQualityCode.AGE_CHILD_CONFIDENCE_INVALID;
                        break;
                    case 59:
                        ims[i] = ImageQualityCode.AGE_YOUTH_CONFIDENCE_INVALID;
                        break;
                    case 60:
                        ims[i] = ImageQualityCode.AGE_ADULT_CONFIDENCE_INVALID;
                        break;
                    case 61:
                        ims[i] = ImageQualityCode.AGE_SENIOR_CONFIDENCE_INVALID;
                        break;
                    case 62:
                        ims[i] = ImageQualityCode.MALE_CONFIDENCE_INVALID;
                        break;
                    case 63:
                        ims[i] = ImageQualityCode.FEMALE_CONFIDENCE_INVALID;
                        break;
                    case 64:
                        ims[i] = ImageQualityCode.CAUCASIAN_CONFIDENCE_INVALID;
                        break;
                    case 65:
                        ims[i] = ImageQualityCode.AFRICAN_AMERICAN_CONFIDENCE_INVALID;
                        break;
                    case 66:
                        ims[i] = ImageQualityCode.ASIAN_CONFIDENCE_INVALID;
                        break;
                    case 67:
                        ims[i] = ImageQualityCode.POSE_ANGLE_YAW_INVALID;
                        break;
                    case 68:
                        ims[i] = ImageQualityCode.POSE_ANGLE_PITCH_INVALID;
                        break;
                    case 69:
                        ims[i] = ImageQualityCode.DEGREE_OF_ILLUMINATION_ASYMMETRY_INVALID;
                        break;
                    case 70:
                        ims[i] = ImageQualityCode.SHADOW_LIKELIHOOD_INVALID;
                        break;
                    case 71:
                        ims[i] = ImageQualityCode.LEFT_EYE_CLOSED_INVALID;
                        break;
                    case 72:
                        ims[i] = ImageQualityCode.RIGHT_EYE_CLOSED_INVALID;
                        break;
                    case 73:
                        ims[i] = ImageQualityCode.LEFT_EYE_VALID_INVALID;
                        break;
                    case 74:
                        ims[i] = ImageQualityCode.RIGHT_EYE_VALID_INVALID;
                        break;
                    case 75:
                        ims[i] = ImageQualityCode.LEFT_EYE_COVERED_BY_FRAMES_LIKELIHOOD_INVALID;
                        break;
                    case 76:
                        ims[i] = ImageQualityCode.RIGHT_EYE_COVERED_BY_FRAMES_LIKELIHOOD_INVALID;
                        break;
                    case 77:
                        ims[i] = ImageQualityCode.LEFT_EYE_COVERED_BY_HAIR_LIKELIHOOD_INVALID;
                        break;
                    case 78:
                        ims[i] = ImageQualityCode.RIGHT_EYE_COVERED_BY_HAIR_LIKELIHOOD_INVALID;
                        break;
                    case 79:
                        ims[i] = ImageQualityCode.GLASSES_LIKELIHOOD_INVALID;
                        break;
                    case 80:
                        ims[i] = ImageQualityCode.DARK_GLASSES_LIKELIHOOD_INVALID;
                        break;
                    case 81:
                        ims[i] = ImageQualityCode.GLARE_LIKELIHOOD_INVALID;
                        break;
                    case 82:
                        ims[i] = ImageQualityCode.HEAVY_FRAMES_INVALID;
                        break;
                    case 83:
                        ims[i] = ImageQualityCode.EYE_CONTRAST_INVALID;
                        break;
                    case 97:
                        ims[i] = ImageQualityCode.CORRECTABLE_FACIAL_DYNAMIC_RANGE_INVALID;
                        break;
                    case 98:
                        ims[i] = ImageQualityCode.CORRECTABLE_FACIAL_BRIGHTNESS_INVALID;
                        break;
                    case 99:
                        ims[i] = ImageQualityCode.CORRECTABLE_EYE_CONTRAST_INVALID;
                        break;
                    case 100:
                        ims[i] = ImageQualityCode.CORRECTABLE_BRIGHTNESS_SCORE_INVALID;
                        break;
                    case 101:
                        ims[i] = ImageQualityCode.CORRECTABLE_EYE_AXIS_ANGLE_INVALID;
                        break;
                    case 102:
                        ims[i] = ImageQualityCode.TOO_FEW_GEOMETRIC_CONSTRAINTS;
                        break;
                    case 104:
                        ims[i] = ImageQualityCode.IMAGE_WIDTH_OUT_OF_RANGE;
                        break;
                    case 105:
                        ims[i] = ImageQualityCode.IMAGE_HEIGHT_OUT_OF_RANGE;
                        break;
                    case 106:
                        ims[i] = ImageQualityCode.NUMBER_OF_CHANNELS_OUT_OF_RANGE;
                        break;
                    case 107:
                        ims[i] = ImageQualityCode.EYE_SEPARATION_OUT_OF_RANGE;
                        break;
                    case 108:
                        ims[i] = ImageQualityCode.EYE_AXIS_LOCATION_RATIO_OUT_OF_RANGE;
                        break;
                    case 109:
                        ims[i] = ImageQualityCode.CENTERLINE_LOCATION_RATIO_OUT_OF_RANGE;
                        break;
                    case 110:
                        ims[i] = ImageQualityCode.HEAD_HEIGHT_TO_IMAGE_HEIGHT_RATIO_OUT_OF_RANGE;
                        break;
                    case 111:
                        ims[i] = ImageQualityCode.IMAGE_WIDTH_TO_HEAD_WIDTH_RATIO_OUT_OF_RANGE;
                        break;
                    case 112:
                        ims[i] = ImageQualityCode.HEIGHT_TO_WIDTH_RATIO_OUT_OF_RANGE;
                        break;
                    case 113:
                        ims[i] = ImageQualityCode.POSE_ANGLE_YAW_OUT_OF_RANGE;
                        break;
                    case 114:
                        ims[i] = ImageQualityCode.POSE_ANGLE_PITCH_OUT_OF_RANGE;
                        break;
                    case 115:
                        ims[i] = ImageQualityCode.DEGREE_OF_ILLUMINATION_OUT_OF_RANGE;
                        break;
                    case 116:
                        ims[i] = ImageQualityCode.FACIAL_DYNAMIC_RANGE_OUT_OF_RANGE;
                        break;
                    case 117:
                        ims[i] = ImageQualityCode.PERCENT_FACIAL_BRIGHTNESS_OUT_OF_RANGE;
                        break;
                    case 118:
                        ims[i] = ImageQualityCode.BRIGHTNESS_SCORE_OUT_OF_RANGE;
                        break;
                    case 119:
                        ims[i] = ImageQualityCode.PERCENT_FACIAL_SATURATION_OUT_OF_RANGE;
                        break;
                    case 120:
                        ims[i] = ImageQualityCode.SMILE_LIKELIHOOD_OUT_OF_RANGE;
                        break;
                    case 121:
                        ims[i] = ImageQualityCode.SHADOW_LIKELIHOOD_OUT_OF_RANGE;
                        break;
                    case 122:
                        ims[i] = ImageQualityCode.SHARPNESS_LIKELIHOOD_OUT_OF_RANGE;
                        break;
                    case 123:
                        ims[i] = ImageQualityCode.UNNATURAL_COLOR_LIKELIHOOD_OUT_OF_RANGE;
                        break;
                    case 124:
                        ims[i] = ImageQualityCode.EYE_AXIS_ANGLE_OUT_OF_RANGE;
                        break;
                    case 125:
                        ims[i] = ImageQualityCode.EYE_CONTRAST_OUT_OF_RANGE;
                        break;
                    case 126:
                        ims[i] = ImageQualityCode.GLASSES_LIKELIHOOD_OUT_OF_RANGE;
                        break;
                    case 127:
                        ims[i] = ImageQualityCode.DARK_GLASSES_LIKELIHOOD_OUT_OF_RANGE;
                        break;
                    case 128:
                        ims[i] = ImageQualityCode.HEAVY_FRAMES_LIKELIHOOD_OUT_OF_RANGE;
                        break;
                    case 129:
                        ims[i] = ImageQualityCode.GLARE_LIKELIHOOD_OUT_OF_RANGE;
                        break;
                    case 130:
                        ims[i] = ImageQualityCode.FRAME_COVERED_RIGHT_EYE_LIKELIHOOD_OUT_OF_RANGE;
                        break;
                    case 131:
                        ims[i] = ImageQualityCode.HAIR_COVERED_RIGHT_EYE_LIKELIHOOD_OUT_OF_RANGE;
                        break;
                    case 132:
                        ims[i] = ImageQualityCode.DEGREE_OF_RIGHT_EYE_CLOSED_OUT_OF_RANGE;
                        break;
                    case 133:
                        ims[i] = ImageQualityCode.DEGREE_OF_RIGHT_EYE_VALID_OUT_OF_RANGE;
                        break;
                    case 134:
                        ims[i] = ImageQualityCode.FRAME_COVERED_LEFT_EYE_LIKELIHOOD_OUT_OF_RANGE;
                        break;
                    case 135:
                        ims[i] = ImageQualityCode.HAIR_COVERED_LEFT_EYE_LIKELIHOOD_OUT_OF_RANGE;
                        break;
                    case 136:
                        ims[i] = ImageQualityCode.DEGREE_OF_LEFT_EYE_CLOSED_OUT_OF_RANGE;
                        break;
                    case 137:
                        ims[i] = ImageQualityCode.DEGREE_OF_LEFT_EYE_VALID_OUT_OF_RANGE;
                        break;
                    case 138:
                        ims[i] = ImageQualityCode.OFF_ANGLE_GAZE_LIKELIHOOD_OUT_OF_RANGE;
                        break;
                    case 139:
                        ims[i] = ImageQualityCode.RED_EYE_LIKELIHOOD_OUT_OF_RANGE;
                        break;
                    case 140:
                        ims[i] = ImageQualityCode.FOREHEAD_COVERING_LIKELIHOOD_OUT_OF_RANGE;
                        break;
                    case 141:
                        ims[i] = ImageQualityCode.ESTIMATED_AGE_OUT_OF_RANGE;
                        break;
                    case 142:
                        ims[i] = ImageQualityCode.AGE_CHILD_CONFIDENCE_OUT_OF_RANGE;
                        break;
                    case 143:
                        ims[i] = ImageQualityCode.AGE_YOUTH_CONFIDENCE_OUT_OF_RANGE;
                        break;
                    case 144:
                        ims[i] = ImageQualityCode.AGE_ADULT_CONFIDENCE_OUT_OF_RANGE;
                        break;
                    case 145:
                        ims[i] = ImageQualityCode.AGE_SENIOR_CONFIDENCE_OUT_OF_RANGE;
                        break;
                    case 146:
                        ims[i] = ImageQualityCode.MALE_CONFIDENCE_OUT_OF_RANGE;
                        break;
                    case 147:
                        ims[i] = ImageQualityCode.FEMALE_CONFIDENCE_OUT_OF_RANGE;
                        break;
                    case 148:
                        ims[i] = ImageQualityCode.CAUCASIAN_CONFIDENCE_OUT_OF_RANGE;
                        break;
                    case 149:
                        ims[i] = ImageQualityCode.AFRICAN_AMERICAN_CONFIDENCE_OUT_OF_RANGE;
                        break;
                    case 150:
                        ims[i] = ImageQualityCode.ASIAN_CONFIDENCE_OUT_OF_RANGE;
                        break;
                    case 151:
                        ims[i] = ImageQualityCode.PERCENT_BACKGROUND_GRAY_OUT_OF_RANGE;
                        break;
                    case 152:
                        ims[i] = ImageQualityCode.PERCENT_BACKGROUND_UNIFORMITY_OUT_OF_RANGE;
                        break;
                    case 153:
                        ims[i] = ImageQualityCode.DEGREE_OF_CLUTTER_OUT_OF_RANGE;
                        break;
                    case 154:
                        ims[i] = ImageQualityCode.BACKGROUND_TYPE_OUT_OF_RANGE;
                        break;
                    case 155:
                        ims[i] = ImageQualityCode.PERCENT_COLOR_BALANCED_OUT_OF_RANGE;
                        break;
                    case 156:
                        ims[i] = ImageQualityCode.BACKGROUND_PAD_TYPE_OUT_OF_RANGE;
                        break;
                    case 157:
                        ims[i] = ImageQualityCode.CONDITIONAL_PADDING_OUT_OF_RANGE;
                        break;
                    case 158:
                        ims[i] = ImageQualityCode.JPEG_QUALITY_LEVEL_OUT_OF_RANGE;
                        break;
                    case 159:
                        ims[i] = ImageQualityCode.J2K_ROI_FOREGROUND_COMPRESSION_RATIO_OUT_OF_RANGE;
                        break;
                    case 160:
                        ims[i] = ImageQualityCode.J2K_ROI_BACKGROUND_COMPRESSION_RATIO_OUT_OF_RANGE;
                        break;
                    case 161:
                        ims[i] = ImageQualityCode.IMAGE_FORMAT_OUT_OF_RANGE;
                        break;
                    case 162:
                        ims[i] = ImageQualityCode.FILE_SIZE_OUT_OF_RANGE;
                        break;
                    case 163:
                        ims[i] = ImageQualityCode.CORRECTABLE_EYE_AXIS_ANGLE_OUT_OF_RANGE;
                        break;
                    case 164:
                        ims[i] = ImageQualityCode.CORRECTABLE_FACIAL_DYNAMIC_RANGE_OUT_OF_RANGE;
                        break;
                    case 165:
                        ims[i] = ImageQualityCode.CORRECTABLE_PERCENT_FACIAL_BRIGHTNESS_OUT_OF_RANGE;
                        break;
                    case 166:
                        ims[i] = ImageQualityCode.CORRECTABLE_EYE_CONTRAST_OUT_OF_RANGE;
                        break;
                    case 167:
                        ims[i] = ImageQualityCode.CORRECTABLE_BRIGHTNESS_SCORE_OUT_OF_RANGE;
                        break;
                    case 179:
                        ims[i] = ImageQualityCode.MASK_LIKELIHOOD_INVALID;
                        break;
                    case 180:
                        ims[i] = ImageQualityCode.BACKGROUND_PAD_TYPE_PARTIALLY_CONSTRAINED;
                        break;
                }
            }

            return ims;
        }

        @Override
        public void finalize() throws Throwable {
            try {
                // destroy zeroes the handle after freeing, so the finalizer of an already
                // destroyed profile does nothing. super.finalize still runs in finally.
                if (handle != 0) {
                    destroy();
                }
            } finally {
                super.finalize();
            }
        }
    }

    @Override
    public void finalize() throws Throwable {
        try {
            // After destroy the handle is zero and this is skipped. A non-owning wrapper also just
            // zeroes its handle here without freeing anything.
            if (handle != 0) {
                destroy();
            }
        } finally {
            super.finalize();
        }
    }
}
