/*
 * Image view that paints a full-size ARGB bitmap over its children and works out a face region of
 * interest. rebuildMask frees any old bitmap, allocates a new one sized from the target size or
 * the view size, and places regionOfInterest from the preface ROI. onSizeChanged triggers the
 * rebuild, dispatchDraw paints the bitmap, and onDetachedFromWindow recycles it.
 * prefaceRuleOfInterest, scaleX and scaleY are read directly during the rebuild, so they need
 * values before the first size change.
 */
package app.liveness.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;

import androidx.appcompat.widget.AppCompatImageView;

public class FaceOverlayView extends AppCompatImageView {
    public Bitmap maskBitmap;
    public Canvas maskCanvas;
    /**
     * Face box in mask pixel coordinates, replaced on every rebuild.
     */
    public RectF regionOfInterest;
    /**
     * When both target sizes are zero, the mask takes the view's own width and height.
     */
    public int targetWidth;
    public int targetHeight;
    public RectF prefaceRuleOfInterest;
    public float scaleFactor = 1.0f;
    public float shiftTop = 0.0f;
    /**
     * These divide the mask size when rebuildMask scales the preface ROI.
     */
    public float scaleX;
    public float scaleY;

    public void setScaleFactor(float scaleFactor) {
        this.scaleFactor = scaleFactor;
    }

    public float getDispayWidthScale() {
        return 1;
    }

    public float getShiftTop() {
        return this.shiftTop;
    }

    public void setShiftTop(float shiftTop) {
        this.shiftTop = shiftTop;
    }

    public enum DistanceState {
        NEAR,
        DISTANT,
        GOOD
    }

    // Recreates the mask bitmap and places the region of interest from the preface ROI.
    public final void rebuildMask() {
        Bitmap bitmap = this.maskBitmap;
        if (bitmap != null) {
            this.maskCanvas = null;
            bitmap.recycle();
            this.maskBitmap = null;
        }
        System.gc();
        getWidth();
        getHeight();

        int maskHeightPx = this.targetHeight;
        int maskWidthPx;
        if (maskHeightPx == 0 && this.targetWidth == 0) {
            maskHeightPx = getHeight();
            maskWidthPx = getWidth();
        } else {
            maskWidthPx = this.targetWidth;
        }
        System.gc();
        this.maskBitmap = Bitmap.createBitmap(maskWidthPx, maskHeightPx, Bitmap.Config.ARGB_8888);

        this.maskCanvas = new Canvas(this.maskBitmap);
        float mMaskWidth = (float) this.maskCanvas.getWidth();
        float mMaskHeight = (float) this.maskCanvas.getHeight();
        setMaxWidth(maskWidthPx);
        setMaxHeight(maskHeightPx);
        getDisplay().getRealMetrics(new DisplayMetrics());
        // With the default scaleFactor of 1 this is 0, so the preface size adds no extra margin.
        float mScaleFactor = Math.abs(1 - this.scaleFactor);
        // Example: mask 1000 wide, scaleX 2, preface width 0.5 and scaleFactor 1 give 1000/2*0.5 +
        // 0 = 250 pixels.
        float roiWidth = mMaskWidth / scaleX * prefaceRuleOfInterest.width()
                + prefaceRuleOfInterest.width() * mScaleFactor;
        float roiHeight = mMaskHeight / scaleY * prefaceRuleOfInterest.height()
                + mScaleFactor * prefaceRuleOfInterest.height();
        // The box is centred at 40% of the mask height, above the middle. With mask height 2000,
        // scaleY 2 and preface height 0.6, roiHeight is 600, centerY 800, top 500 and bottom 1100.
        float centerY = mMaskHeight * 0.4f;
        float halfHeight = roiHeight / 2.0f;
        float top = centerY - halfHeight;
        // A top under 50, including a negative one, snaps to 0, while the bottom stays at centerY
        // + halfHeight, so the box grows taller.
        if (top < 50.0f)
            top = 0.0f;
        float left = Math.max(0.0f, mMaskWidth / 2.0f - roiWidth / 2.0f);
        // The box is centred horizontally, left is kept at 0 or more and right at two pixels short
        // of the edge; the 250-wide example gives left 375 and right 625.
        float right = Math.min(roiWidth + left, mMaskWidth - 2.0f);

        this.regionOfInterest = new RectF(left, top, right, centerY + halfHeight);
    }
    
    public FaceOverlayView(Context context) {
        super(context);
    }
    
    public FaceOverlayView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }
    
    public FaceOverlayView(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
    }
    
    public void setDrawOvalFrame(boolean drawOval) {
    }
    
    public void setDrawState(DistanceState distanceState) {
        throw null;
    }
    
    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        Bitmap bitmap = this.maskBitmap;
        if (bitmap != null) {
            this.maskCanvas = null;
            bitmap.recycle();
            this.maskBitmap = null;
        }
        rebuildMask();
    }

    @Override
    public void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // Drawing after super places the mask over the child views, which relies on onSizeChanged
        // having built it.
        canvas.drawBitmap(this.maskBitmap, 0.0f, 0.0f, null);
    }

    public final RectF getRegionOfInterest() {
        // Returns a copy, so callers cannot move the stored box.
        return new RectF(this.regionOfInterest);
    }

    public void setPauseRendering(boolean pauseRendering) {
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        Bitmap bitmap = this.maskBitmap;
        // The isRecycled check keeps a bitmap from being recycled twice.
        if (bitmap != null && !bitmap.isRecycled()) {
            this.maskCanvas = null;
            this.maskBitmap.recycle();
            this.maskBitmap = null;
        }
    }

    public void setPrefaceROI(RectF rectF) {
        this.prefaceRuleOfInterest = rectF;
    }
}
