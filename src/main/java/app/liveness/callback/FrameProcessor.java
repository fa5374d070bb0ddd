/*
 * Declares the abstract operations a camera-frame processor subclass must supply: processing and
 * decoding frames, an availability check, output configuration, and receiving supported sizes.
 */
package app.liveness.callback;

import android.content.Context;
import android.util.Size;

import java.util.List;

/**
 * 帧处理器抽象类 (FrameProcessor)
 *
 * Abstract processor for camera frames.
 */
public abstract class FrameProcessor {
    /**
     * Each subclass decides what the boolean results mean, because this class has no
     * implementations.
     */
    abstract public boolean processFrame(byte[] yuvData, Context context, int livenessType, int motionType);

    abstract public boolean decodeFrame(byte[] frame, int motionType, int videoOrientation, Context context);

    abstract public boolean isAvailable(Context context);

    abstract public boolean configureOutput(int livenessType, int motionType, int videoDecEventCallback, String oneBestResult, Context context);

    abstract public void applySupportedSizes(List<Size> sizes, boolean isFront);
}
