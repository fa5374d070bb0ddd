/*
 * Sizes and positions a camera-preview overlay to a fixed aspect ratio, 3:4 by default, and hands
 * its mask canvas to a LivenessCaptureController. onMeasure computes the requested size and
 * centering offsets, then moves the view with setX and setY, and the offset getters expose those
 * same values. notifyCanvasUpdate and onSizeChanged both write the canvas into the controller,
 * then call its host's canvas callback with the results of getRegionOfInterest and
 * getDispayWidthScale.
 */
package com.belvaza.face_liveness.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;

import com.belvaza.face_liveness.R;

import app.face.metadata.LivenessCaptureController;
import app.liveness.camera.FaceOverlayView;

/**
 * Feedback overlay shown on top of the camera preview image.
 *
 */
public class FeedbackImageView extends FaceOverlayView {


    public Paint paint;
    public Rect textBounds;

    public final float density;
    public String eventCommand;
    /**
     * Zero until the first aspect-ratio measure, and that zero forces the matching offset to be
     * computed.
     */
    public int lastHeight = 0;
    public int lastWidth = 0;

    public CanvasUpdateListener canvasUpdateListener;
    /**
     * When true the requested size fits inside the available area; when false it covers that area
     * and may overflow it.
     */
    public boolean fitSmallestDimension = false;
    public int aspectWidth;
    public int aspectHeight;
    public int widthOffset = 0;
    public int heightOffset = 0;

    public int getWidthOffset() {
        return widthOffset;
    }

    public int getHeightOffset() {
        return heightOffset;
    }

    // hands the overlay canvas to the capture controller and forwards it to its canvas callback
    public void notifyCanvasUpdate() {
        if (canvasUpdateListener != null) {
            // The listener must be a LivenessCaptureController, or this cast throws
            // ClassCastException. Its hostRef must still hold its owner.
            LivenessCaptureController controller = (LivenessCaptureController) canvasUpdateListener;
            controller.overlayCanvas = maskCanvas;
            controller.hostRef.get().canvasUpdateCallback.onCanvasUpdateCallback(controller.overlayCanvas, getRegionOfInterest(),getDispayWidthScale());
        }
    }

    public void setCanvasUpdateListener(CanvasUpdateListener canvasUpdateListener) {
        this.canvasUpdateListener = canvasUpdateListener;
    }

    public interface CanvasUpdateListener {
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The controller receives a null canvas after every resize, so its host callback must
        // accept null.
        maskCanvas = null;
        System.gc();
        if (canvasUpdateListener != null) {
            LivenessCaptureController controller = (LivenessCaptureController) canvasUpdateListener;
            controller.overlayCanvas = maskCanvas;
            controller.hostRef.get().canvasUpdateCallback.onCanvasUpdateCallback(controller.overlayCanvas, getRegionOfInterest(),getDispayWidthScale());
        }
    }

    public FeedbackImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        density    = this.getContext().getResources().getDisplayMetrics().density;
        eventCommand = getResources().getString(R.string.position_face_in_oval);
        initPaint();

        // initPaint must run first because textBounds is only filled there; the shift is 1.5 times
        // the height of the letter a at 40dp.
        setShiftTop(textBounds.height() * 1.5f);
        aspectHeight = 4;
        aspectWidth = 3;
    }

    public void setFitSmallestDimension(boolean fitSmallestDimension) {
        this.fitSmallestDimension = fitSmallestDimension;
    }

    public void setDrawEventCommand(boolean drawEventCommand) {
    }

    public final void initPaint(){
        paint = new Paint(Paint.LINEAR_TEXT_FLAG);
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(40f * density);
        textBounds = new Rect();
        paint.getTextBounds("a", 0, 1, textBounds);
    }

    public String getEventCommand() {
        return eventCommand;
    }

    public Canvas getCustomCanvas() { return maskCanvas; }

    @Override
    public void onDraw(Canvas canvas) {

        super.onDraw(canvas);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Example, 1080 by 1920 with no padding and aspect 3:4: filling gives 1440 by 1920 with
        // widthOffset -180, while fitSmallestDimension gives 1080 by 1440 with heightOffset 240.
        int viewWidth        = getMeasuredWidth();
        int viewHeight       = getMeasuredHeight();
        int paddingHorizontal = getPaddingLeft() + getPaddingRight();
        int paddingVertical   = getPaddingTop() + getPaddingBottom();
        int maxWidthSize      = viewWidth - paddingHorizontal;
        int maxHeightSize     = viewHeight - paddingVertical;
        int requestedWidth    = maxWidthSize;
        int requestedHeight   = maxHeightSize;

        if ((aspectWidth != 0) && (aspectHeight != 0)) {
            if (maxHeightSize >= maxWidthSize) {
                if (fitSmallestDimension) {
                    requestedWidth  = maxWidthSize;
                    requestedHeight = (maxWidthSize * aspectHeight) / aspectWidth;
                } else {
                    requestedWidth  = (maxHeightSize * aspectWidth) / aspectHeight;
                    requestedHeight = maxHeightSize;
                }
            }else {
                // Landscape swaps the ratio: for 1920 by 1080, fitting gives 1440 by 1080 with
                // widthOffset 240, and filling gives 1920 by 1440 with heightOffset -180.
                if (fitSmallestDimension) {
                    requestedWidth  = (maxHeightSize * aspectHeight) / aspectWidth;
                    requestedHeight = maxHeightSize;
                } else {
                    requestedWidth  = maxWidthSize;
                    requestedHeight = (maxWidthSize * aspectWidth) / aspectHeight;
                }
            }
        } else {
            // A zero aspect part fills the padded area and leaves the offsets and the view
            // position untouched.
            setMeasuredDimension(maxWidthSize, maxHeightSize);
            return;
        }

        // After the first pass, when the requested size equals the available size, the previous
        // offset is kept rather than reset.
        if ((lastHeight == 0) || (requestedHeight != maxHeightSize)) {
            heightOffset = (maxHeightSize - requestedHeight)/2;
            lastHeight = maxHeightSize;
        }
        if ((lastWidth == 0) || (requestedWidth != maxWidthSize)) {
            widthOffset = (maxWidthSize - requestedWidth)/2;
            lastWidth = maxWidthSize;
        }
        // Negative offsets shift the view so an oversize result overflows equally on both sides;
        // integer division drops an odd pixel.
        setX(widthOffset);
        setY(heightOffset);
        // Padding removed before scaling is added back, so the measured size includes it.
        setMeasuredDimension(requestedWidth + paddingHorizontal,
                             requestedHeight + paddingVertical);
    }
}
