/*
 * Sizes a camera preview texture view so the preview's aspect ratio is kept, and sets a matrix
 * that rotates and scales the buffer image. A caller sets previewWidth and previewHeight, and
 * until both are non-zero the measuring and transform logic do nothing special. onMeasure fits the
 * preview to the padded layout box, either filling it or fitting inside it, and records the
 * centring offsets. updateTransform uses the display rotation, rotationAngle and scaleFactor to
 * build the matrix. The zoom and focus flags are stored here only for other code to read.
 */
package com.belvaza.cameracommon.views;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;
import android.view.WindowManager;

public class AspectTextureView extends TextureView {
    /**
     * Half the gap between the padded layout size and the fitted preview size, set in onMeasure; a
     * fitted size larger than the layout gives a negative value.
     */
    public int widthOffset = 0;
    public int heightOffset = 0;
    public boolean fitSmallestDimension = false;
    public boolean forceFullScreen = false;
    /**
     * Stays 0 until setZoomFactor is given a value of at least 1.
     */
    public float zoomFactor = 0.0f;

    /**
     * Extra uniform scale that updateTransform multiplies into the matrix around the view centre.
     */
    public float scaleFactor = 1.0f;

    /**
     * Padded layout height seen by the last onMeasure pass that recomputed heightOffset; 0 means
     * no pass has done so yet.
     */
    public int lastMeasuredHeight;


    public int lastMeasuredWidth;
    /**
     * Preview buffer size; a 0 in either field turns off aspect fitting and the transform, which
     * also keeps both from dividing by zero.
     */
    public int previewHeight = 0;
    public int previewWidth = 0;
    /**
     * Degrees applied only when the display is rotated 90 or 270 degrees.
     */
    public int rotationAngle;
    public boolean useFocusArea = false;
    public boolean useZoom = false;

    /**
     * {@inheritDoc}
     */
    public AspectTextureView(Context context) {
        super(context);
    }

    /**
     * {@inheritDoc}
     */
    public AspectTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * {@inheritDoc}
     */
    public AspectTextureView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    /**
     * w and h are the view size in pixels, and the matrix built here replaces any earlier
     * transform.
     */
    public  void updateTransform(int w, int h) {

        if (previewWidth == 0 || previewHeight == 0) {
            return;
        }
        WindowManager wm = (WindowManager) this.getContext().getSystemService(Context.WINDOW_SERVICE);
        int rotation = wm.getDefaultDisplay().getRotation();
        Matrix matrix = new Matrix();
        RectF viewRect = new RectF(0, 0, w, h);
        RectF bufferRect = new RectF(0, 0, previewWidth, previewHeight);
        float centerX = viewRect.centerX();
        float centerY = viewRect.centerY();
        float ratio = 1.0f;

        // For a sideways display the view rect is mapped onto the preview rect centred on the
        // view, then rotated. The image is also scaled to cover the view, e.g. w=1920, h=1080 with
        // preview 1280x720 gives max(0.84, 2.67) = 2.67.
        if (Surface.ROTATION_90 == rotation || Surface.ROTATION_270 == rotation) {
            bufferRect = new RectF(0, 0, previewWidth, previewHeight);
            bufferRect.offset(centerX - bufferRect.centerX(), centerY - bufferRect.centerY());
            matrix.setRectToRect(viewRect, bufferRect, Matrix.ScaleToFit.FILL);
            matrix.postRotate(rotationAngle, centerX, centerY);
            float scale = Math.max((float) h / previewWidth, (float) w / previewHeight);
            ratio = scale;
        } else if (Surface.ROTATION_180 == rotation) {
            matrix.postRotate(180, centerX, centerY);
        }
        // The scale step is skipped when both factors are 1, so an upright display with
        // scaleFactor 1 gets an identity or 180-degree matrix.
        if (ratio != 1.0f || scaleFactor != 1.0f) {
            float finalScale = scaleFactor * ratio;
            matrix.postScale(finalScale, finalScale, centerX, centerY);
        }
        setTransform(matrix);
    }


    public int getHeightOffset() {
        return heightOffset;
    }

    public int getRotationAngle() {
        return rotationAngle;
    }

    public boolean getUseFocusArea() {
        return useFocusArea;
    }

    /**
     * Get use zoom state
     *
     * @return use zoom state
     */
    public boolean getUseZoom() {
        return useZoom;
    }

    /**
     * Get width offset
     *
     * @return width offset
     */
    public int getWidthOffset() {
        return widthOffset;
    }

    /**
     * Get zoom factor
     *
     * @return zoom factor
     */
    public float getZoomFactor() {
        return zoomFactor;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width;
        int height;
        int width_with_padding;
        int height_with_padding;

        width_with_padding = getMeasuredWidth() - (getPaddingLeft() + getPaddingRight());
        height_with_padding = getMeasuredHeight() - (getPaddingTop() + getPaddingBottom());

        if (previewHeight == 0 || previewWidth == 0) {
            setMeasuredDimension(width_with_padding, height_with_padding);
            return;
        }

        // A square layout counts as portrait.
        boolean portrait = height_with_padding >= width_with_padding;
        //compute what dimension is maximum.
        if (portrait) {
            // Integer division truncates each result. For example, a 1080x2000 layout with preview
            // 1280x720 gives 1080x1920 when fitSmallestDimension is set, and 2000 tall by
            // 720*2000/1280 = 1125 wide when it is not.
            if (fitSmallestDimension) {
                //fit width of the layout.
                width = width_with_padding;
                height = (previewWidth * width) / previewHeight;
            } else {
                //fit height of the layout.
                height = height_with_padding;
                width = (previewHeight * height) / previewWidth;
            }
        } else {
            if (fitSmallestDimension) {
                //fit height of the layout.
                height = height_with_padding;
                width = (previewWidth * height) / previewHeight;
            } else {
                //fit width of the layout.
                width = width_with_padding;
                height = (previewHeight * width) / previewWidth;
            }
        }

        // Whenever the fitted size leaves a gap, the short side is stretched to the layout and the
        // other side is recomputed. With the 1080x1920 example above, width already fills, so
        // height becomes 2000 and width becomes 1125, which overflows the layout instead of
        // leaving bars.
        if (forceFullScreen) {
            if ((width < width_with_padding) || (height < height_with_padding)) {
                if (portrait) {
                    if (width >= width_with_padding) {
                        height = height_with_padding;
                        width = (previewHeight * height) / previewWidth;
                    } else {
                        width = width_with_padding;
                        height = (previewWidth * width) / previewHeight;
                    }
                } else {
                    if (width >= width_with_padding) {
                        height = height_with_padding;
                        width = (previewWidth * height) / previewHeight;
                    } else {
                        width = width_with_padding;
                        height = (previewHeight * width) / previewWidth;
                    }
                }
            }

        }

        // Once a height has been recorded, a pass whose fitted height equals the layout height
        // leaves heightOffset at its earlier value. The width block below follows the same rule.
        if (lastMeasuredHeight == 0 || height != height_with_padding) {
            heightOffset = (height_with_padding - height) / 2;
            lastMeasuredHeight = height_with_padding;
        }

        if (lastMeasuredWidth == 0 || width != width_with_padding) {
            widthOffset = (width_with_padding - width) / 2;
            lastMeasuredWidth = width_with_padding;
        }

        // Only the vertical offset is applied here to centre the view; widthOffset is just stored
        // for getWidthOffset.
        setY(heightOffset);
        //set preview size
        setMeasuredDimension(width + getPaddingLeft() + getPaddingRight(), height + getPaddingTop() + getPaddingBottom());

    }

    /**
     * Set fit smallest dimension
     *
     * @param fitSmallest fit smallest dimension
     */
    public void setFitSmallestDimension(boolean fitSmallest) {
        fitSmallestDimension = fitSmallest;
    }


    /**
     * Set force full screen
     *
     * @param fullScreen full screen
     */
    public void setForceFullScreen(boolean fullScreen) {
        forceFullScreen = fullScreen;
    }

    /**
     * Set rotationAngle
     *
     * @param rotation rotation angle
     */
    public void setRotationAngle(int rotation) {
        rotationAngle = rotation;
    }

    /**
     * Set scale factor
     *
     * @param scale scale factor
     */
    public void setScaleFactor(float scale) {
        scaleFactor = scale;
    }

    /**
     * Set use focus area
     *
     * @param state use focus area state
     */
    public void setUseFocusArea(boolean state) {
        useFocusArea = state;
    }

    /**
     * Set use zoom
     *
     * @param state use zoom state
     */
    public void setUseZoom(boolean state) {
        useZoom = state;
    }

    /**
     * Set zoom factor
     *
     * @param factor zoom factor
     */
    public void setZoomFactor(float factor) {
        // Values below 1 are ignored, so the last accepted factor stays.
        if (factor >= 1.0f) {
            zoomFactor = factor;
        }
    }


}
