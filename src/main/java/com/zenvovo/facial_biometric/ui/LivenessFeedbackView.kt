/*
 * Draws a dimmed overlay with a face-shaped cut-out and outline onto a canvas supplied by the
 * face-liveness SDK, and turns the SDK's feedback and device-position callbacks into message
 * strings for an optional listener. The three callbacks share state: the latest canvas, the area
 * of interest and the outline colour. Canvas updates store any new canvas or area and redraw.
 * Feedback results are dropped if they equal the last one, and otherwise are handled on the UI
 * thread, where they pick a message and may change the colour and trigger a redraw. Each redraw
 * clears the canvas, fills it with translucent black, punches out the filled mask and then draws
 * the tinted outline mask.
 */
package com.zenvovo.facial_biometric.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.RectF

import androidx.fragment.app.FragmentActivity

import com.belvaza.face_liveness.api.FaceLiveness
import com.belvaza.face_liveness.api.interfaces.CanvasUpdateCallback
import com.belvaza.face_liveness.api.interfaces.DevicePositionCallback
import com.belvaza.face_liveness.api.interfaces.FeedbackCallback
import com.belvaza.face_liveness.api.interfaces.FeedbackCallback.FeedbackResult
import com.zenvovo.facial_biometric.R
import com.zenvovo.logger.Log
import com.zenvovo.logger.Workflow

class LivenessFeedbackView(
    val fragment: LivenessFragment,
    private val feedbackListener: ILivenessFeedbackViewCallback?
) : FeedbackCallback, DevicePositionCallback, CanvasUpdateCallback {

    /**
     * The `!!` throws if the fragment is not attached to an activity when this object is
     * constructed.
     */
    private val activity: FragmentActivity = fragment.activity!!

    /**
     * 0xC0 is 192 of 255, so the dim layer is about 75% opaque.
     */
    private val backgroundAlpha: Int = 0xC0

    private val textSizeBase: Float = 40f
    private val densityMultiplier: Float = activity.resources.displayMetrics.density

    private var positionState: Float = 0f

    private var ovalPaint: Paint? = null
    private var commandPaint: Paint? = null
    private var porterDuffPaint: Paint? = null

    private var areaOfInterest: RectF? = null
    private var canvas: Canvas? = null
    /**
     * Set only after a result has been handled, so a repeat of the same result is ignored at
     * entry; the check relies on FeedbackResult's equals.
     */
    private var lastFeedbackResult: FeedbackResult? = null
    /**
     * Stays TRANSPARENT until a compliant result arrives. It is passed into every redraw, so
     * canvas-driven redraws keep the current colour.
     */
    private var ovalColor: Int = Color.TRANSPARENT

    /**
     * Decoded once, at construction. The filled shape cuts the hole in the dim layer and the
     * outline shape is drawn over its edge, both stretched to the same rectangle.
     */
    private val maskFilled: Bitmap = BitmapFactory.decodeResource(activity.resources, R.drawable.shape_filled)
    private val maskOutLine: Bitmap = BitmapFactory.decodeResource(activity.resources, R.drawable.shape_outline)
    private val maskProportion: Float = 0.6977f

    interface ILivenessFeedbackViewCallback {
        fun reportFeedback(feedback: String)
    }

    override fun onFeedbackResultCallback(feedbackResult: FeedbackResult?) {
        if (feedbackResult == null || feedbackResult == lastFeedbackResult) {
            return
        }

        // The message lookup, the listener call and any redraw all run on the activity's UI
        // thread. The last result is recorded only after the update completes.
        activity.runOnUiThread {
            updateFeedback(feedbackResult)
            lastFeedbackResult = feedbackResult
        }
    }

    override fun onDevicePositionCallback(positionState: Float) {
        // Every value is reported, with no deduplication, so the listener can receive an empty
        // string repeatedly while the device stays level.
        reportValues(positionState)
        this.positionState = positionState
    }

    /**
     * Redraws only when a new non-null canvas or a new non-null area arrives; null arguments keep
     * the stored values. For example, the same canvas with a null area returns without drawing,
     * while a new canvas with a null area redraws using the stored area.
     */
    override fun onCanvasUpdateCallback(canvas: Canvas?, areaOfInterest: RectF?, displayWidthScale: Float) {
        var isCanvasUpdated = false

        if (canvas != null &&
            canvas != this.canvas
        ) {
            this.canvas = canvas
            isCanvasUpdated = true
        }

        if (areaOfInterest != null &&
            areaOfInterest != this.areaOfInterest
        ) {
            this.areaOfInterest = areaOfInterest
        } else if (!isCanvasUpdated) {
            return
        }

        // Uses the stored fields, which may still be null before both have arrived; the draw
        // method then skips.
        updateFaceLocationDisplay(this.canvas, this.areaOfInterest, ovalColor)
    }

    private fun updateFeedback(feedbackResult: FeedbackResult) {
        updateTextDirections(feedbackResult)
        // Only a compliant result shows the outline in green; every other result makes it
        // transparent.
        val newColor = if (feedbackResult.isCompliant)
            Color.GREEN
        else
            Color.TRANSPARENT
        // Redraws only when the colour actually changes, so repeated non-compliant results do not
        // repaint.
        if (newColor != ovalColor) {
            ovalColor = newColor
            updateFaceLocationDisplay(canvas, areaOfInterest, newColor)
        }
    }

    /**
     * Called lazily on the first redraw. The 0xC0 alpha set here is the value paintRaceTrack saves
     * and reapplies.
     */
    private fun initializePaint() {
        ovalPaint = Paint(Paint.LINEAR_TEXT_FLAG).apply {
            color = Color.TRANSPARENT
            style = Paint.Style.STROKE
            strokeWidth = 8.0f
            alpha = 0xC0
        }

        commandPaint = Paint(Paint.LINEAR_TEXT_FLAG).apply {
            color = Color.WHITE
            style = Paint.Style.FILL
            textSize = textSizeBase * densityMultiplier
        }

        var textBounds = Rect()
        commandPaint?.getTextBounds("aaaaaaaaaaaaaaaa", 0, 1, textBounds)
    }

    private fun updateTextDirections(feedbackResult: FeedbackResult?) {

        if (feedbackResult == null || feedbackResult.feedback == null)
            return

        // Stays empty only until a branch assigns it; every branch that falls through assigns a
        // message.
        var label = ""
        when (feedbackResult.feedback) {
            // Position faults that are not distance faults share the single centring message.
            FaceLiveness.AutoFeedback.NO_FACE_DETECTED,
            FaceLiveness.AutoFeedback.FACE_ON_LEFT,
            FaceLiveness.AutoFeedback.FACE_ON_RIGHT,
            FaceLiveness.AutoFeedback.FACE_TOO_HIGH,
            FaceLiveness.AutoFeedback.FACE_TOO_LOW ->
                label = activity.getString(R.string.feedback_message__center_your_face_in_frame)

            FaceLiveness.AutoFeedback.MULTIPLE_FACES_DETECTED ->
                label = activity.getString(R.string.feedback_message__only_one_person_at_time)
            FaceLiveness.AutoFeedback.FACE_TOO_FAR ->
                label = activity.getString(R.string.feedback_message__move_phone_closer_to_your_face)
            FaceLiveness.AutoFeedback.FACE_TOO_CLOSE ->
                label = activity.getString(R.string.feedback_message__move_phone_further_from_your_face)
            FaceLiveness.AutoFeedback.FACIAL_SHADOWING,
            FaceLiveness.AutoFeedback.INSUFFICIENT_LIGHTING,
            FaceLiveness.AutoFeedback.LIGHT_TOO_BRIGHT,
            FaceLiveness.AutoFeedback.TOO_MUCH_BLUR,
            FaceLiveness.AutoFeedback.BACKGROUND_TOO_BRIGHT,
            FaceLiveness.AutoFeedback.BACKGROUND_TOO_DARK,
            FaceLiveness.AutoFeedback.UNNATURAL_LIGHTING_COLOR,
            FaceLiveness.AutoFeedback.GLARE ->
                label = activity.getString(R.string.feedback_message__move_to_area_where_your_face_is_lit_evenly)
            FaceLiveness.AutoFeedback.FOREHEAD_COVERING,
            FaceLiveness.AutoFeedback.LEFT_EYE_OBSTRUCTED,
            FaceLiveness.AutoFeedback.RIGHT_EYE_OBSTRUCTED,
            FaceLiveness.AutoFeedback.HEAVY_FRAMES,
            FaceLiveness.AutoFeedback.DARK_GLASSES ->
                label = activity.getString(R.string.feedback_message__remove_glasses_or_other_facial_coverings)
            FaceLiveness.AutoFeedback.INVALID_POSE,
            FaceLiveness.AutoFeedback.SMILE_PRESENT,
            FaceLiveness.AutoFeedback.LEFT_EYE_CLOSED,
            FaceLiveness.AutoFeedback.RIGHT_EYE_CLOSED ->
                label = activity.getString(R.string.feedback_message__keep_your_expression_natural_with_both_eyes_open)
            FaceLiveness.AutoFeedback.COMPLIANT_IMAGE ->
                label = activity.getString(R.string.feedback_message__your_face_is_positioned_properly)
            else -> {
                Log.w(Workflow.facialBio, "FacialBio feedback. Un-monitored feedback: \"${feedbackResult.feedback}\"")
                return
            }
        }

        feedbackListener?.reportFeedback(label)
    }

    private fun updateFaceLocationDisplay(canvas: Canvas?, areaOfInterest: RectF?, ovalColor: Int?) {
        // Any missing input skips drawing entirely and leaves the canvas as it is.
        if (canvas == null || areaOfInterest==null || ovalColor == null) {
            Log.d("IM-6464: skip updateFaceLocationDisplay: canvas: ${canvas}, areaOfInterest: ${areaOfInterest}")
            return
        }

        Log.d("IM-6464: updateFaceLocationDisplay: areaOfInterest: ${areaOfInterest}")
        // A zero width or height switches to proportions derived from the canvas size.
        val correctedAreaOfInterest = if (areaOfInterest.width() == 0f || areaOfInterest.height() == 0f) {
            fallbackAreaOfInterest(canvas).also{ Log.d("IM-6464: updateFaceLocationDisplay: read hardcoded values areaOfInterest: ${it}")}
        } else areaOfInterest

        Log.d("IM-6464: updateFaceLocationDisplay: canvasSize: [${canvas.width},${canvas.height}]")

        if (ovalPaint == null) {
            initializePaint()
        }

        val maskAreaOfInterests = getMaskAreaOfInterests(correctedAreaOfInterest)
        // Clearing the whole canvas first stops the translucent fills from building up across
        // redraws.
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)

        paintRaceTrack(canvas, maskAreaOfInterests, ovalColor, backgroundAlpha)
    }

    /**
     * Fallback area of interest scaled from fixed reference proportions,
     * used when the reported area of interest is empty.
     */
    private fun fallbackAreaOfInterest(canvas: Canvas): RectF {
        val onCanvasWidthSizeCorrection = 1.0f
        val onCanvasHeightSizeCorrection = 1.021f
        // Worked example: on a 1616 by 2155 canvas this gives left 292, top about 71.5, right 1323
        // and bottom about 1688.7, because the height correction is 1.021.
        return RectF(
            292.0f * canvas.width * onCanvasWidthSizeCorrection / 1616,
            70.0f * (canvas.height * onCanvasHeightSizeCorrection) / 2155,
            1323.0f * canvas.width * onCanvasWidthSizeCorrection / 1616,
            1654.0f * (canvas.height * onCanvasHeightSizeCorrection) / 2155)
    }

    private fun paintRaceTrack(canvas: Canvas, maskAoi: RectF, color: Int, backgroundAlpha: Int){

        // Saves the paint's alpha before it is overwritten for the dim fill.
        val alpha = ovalPaint?.alpha

        ovalPaint?.color = Color.BLACK
        // Alpha is set after colour because setting a Paint's colour also replaces its alpha.
        ovalPaint?.alpha = backgroundAlpha
        ovalPaint?.style = Paint.Style.FILL

        // Dims the entire canvas before the face area is cut out.
        canvas.drawRect(
            0f,
            0f,
            canvas.width.toFloat(),
            canvas.height.toFloat(),
            ovalPaint!!
        )

        if(porterDuffPaint == null) porterDuffPaint = Paint()

        porterDuffPaint?.alpha = alpha!!
        porterDuffPaint?.color = Color.BLACK
        porterDuffPaint?.style = Paint.Style.FILL
        // DST_OUT erases the already-drawn dim layer wherever the mask bitmap is opaque, which
        // opens the face window.
        porterDuffPaint?.xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_OUT)

        canvas.drawBitmap(
            maskFilled,
            null,
            maskAoi,
            porterDuffPaint
        )

        ovalPaint?.alpha = alpha!!
        ovalPaint?.color = color
        ovalPaint?.style = Paint.Style.FILL
        // The SRC_IN colour filter recolours the outline bitmap's opaque pixels green while
        // keeping the bitmap's shape.
        ovalPaint?.colorFilter = PorterDuffColorFilter(Color.GREEN, PorterDuff.Mode.SRC_IN)

        canvas.drawBitmap(
            maskOutLine,
            null,
            maskAoi,
            ovalPaint
        )

        // The filter is cleared so it does not affect the next full-canvas fill that uses this
        // paint.
        ovalPaint?.colorFilter = (null)
    }

    /**
     * Keeps the area's left, top and width, and derives the height from the width divided by
     * maskProportion; the area's own height is ignored. For example, a width of 300 gives a height
     * of about 430.
     */
    private fun getMaskAreaOfInterests(aoi: RectF): RectF {
        val l = aoi.left
        val r = aoi.left + aoi.width()
        val h = (r - l) / maskProportion
        val t = aoi.top
        val b = aoi.top + h
        return RectF(l, t, r, b)
    }

    private fun reportValues(positionIndicator: Float) {
        val compliance = getPositionFeedback(positionIndicator)

        feedbackListener?.reportFeedback(compliance)
    }

    private fun getPositionFeedback(positionIndicator: Float): String {
        // The dead zone is exclusive. A value of exactly ±0.05 or beyond yields the wrong-position
        // message, and anything strictly inside yields an empty string.
        return if (positionIndicator.toDouble() > -0.05 && positionIndicator.toDouble() < 0.05) {
            ""
        } else {
            activity.getString(R.string.feedback_message__wrong_device_position)
        }
    }
}
