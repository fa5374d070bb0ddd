package com.belvaza.face_liveness.api.interfaces;

import android.graphics.Canvas;
import android.graphics.RectF;

/**
 * Lets the host draw on the overlay canvas around the area of interest.
 */
public interface CanvasUpdateCallback {
    void onCanvasUpdateCallback(Canvas canvas, RectF areaOfInterest, float displayWidthScale);
}
