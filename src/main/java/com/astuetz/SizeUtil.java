package com.astuetz;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

public class SizeUtil {

	private Context context;

	private float dpHeight;
	private float dpWidth;

	private float heigthFix;
	private float widthFix;

	public SizeUtil(Context context) {
		this.context = context;
		// this adjusts the screen size for the different phones such as
		// galaxy, nexus etc

		Resources resources = this.context.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();

		// Dividing by density gives the screen height in dp, and applyDimension multiplies it
		// back, so heigthFix ends near heightPixels (1920 px at density 3 gives 640 dp, then 1920
		// px).
		this.dpHeight = metrics.heightPixels / metrics.density;
		this.dpWidth = metrics.widthPixels / metrics.density;

		// scale the whole gui flat out

		heigthFix = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpHeight, this.context.getResources()
				.getDisplayMetrics());

		widthFix = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpWidth, this.context.getResources()
				.getDisplayMetrics());
	}

	// for any height elements the proportion needs to be specified (double)
	// 1.0 is the full screen height
	public void setHeightProportion(View view, double proportion) {
		// should probably return a view object

		Double theDouble = (heigthFix * proportion);
		int asInt = theDouble.intValue();
		// The view must already have LayoutParams; requestLayout makes the new size take effect.
		view.getLayoutParams().height = asInt;
		view.requestLayout();
	}

	protected void setWidthProportion(View view, double proportion) {
		// should probably return a view object

		Double theDouble = (widthFix * proportion);
		int asInt = theDouble.intValue();
		view.getLayoutParams().width = asInt;
		view.requestLayout();
	}

	protected void setAspectProportion(View view, double proportion) {

		// Scaling width by height/width makes the width come out equal to the height, giving a
		// square in pixels.
		double aspectRatio = heigthFix / widthFix;
		setHeightProportion(view, proportion);
		setWidthProportion(view, proportion * aspectRatio);

	}

	// set font size view is any font element
	protected int setFontSize(TextView view, double fontSize) {

		// convert screenheight into dp
		int dpHeight = convertPixelsToDp(heigthFix);

		// The dp height is truncated first (640 dp × 0.05 gives 32). The size is returned even
		// when view is null.
		int abc = (int) (dpHeight * fontSize);

		if (view != null)
			view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, abc);

		return abc;

	}

	/**
	 * This method converts device specific pixels to density independent
	 * pixels.
	 * 
	 * @param px
	 *            A value in px (pixels) unit. Which we need to convert into dp
	 * @return An int value to represent dp equivalent to px value
	 */
	private int convertPixelsToDp(float px) {
		Resources resources = context.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		float dp = px / metrics.density;
		return (int) dp;
	}

	/**
	 * It is a method converting a square shaped drawable into a new square
	 * drawable, with the given size as proportion relative to the screen height
	 * 
	 * @param drawable
	 *            The drawable to scale
	 * @return rescaled drawable
	 */
	public Drawable scaleImageSquare(Drawable drawable, double size) {

		double aspectRatio = heigthFix / widthFix;

		// Null or non-bitmap drawables are returned unchanged.
		if (drawable == null || (!(drawable instanceof BitmapDrawable))) {
			return drawable;
		} else {
			Bitmap map = ((BitmapDrawable) drawable).getBitmap();
			int h = (int) Math.round(heigthFix * size);
			// Because the aspect ratio cancels widthFix, w equals h up to rounding, so the result
			// is square.
			int w = (int) Math.round((widthFix * size) * aspectRatio);
			Bitmap result = Bitmap.createScaledBitmap(map, w, h, false);
			return new BitmapDrawable(context.getResources(), result);
		}
	}

	/**
	 * It is a method converting any shaped drawable into a new drawable, which
	 * can down scale or up scale the image, depending on the input image size.
	 * The new width will be chosen to the given size relative to the screen
	 * height, the new height keeps the aspect ratio of the image.
	 * 
	 * @param drawable
	 *            The drawable to scale
	 * @return rescaled drawable
	 */
	public Drawable scaleImageHeight(Drawable drawable, double size) {

		if (drawable == null || (!(drawable instanceof BitmapDrawable))) {
			return drawable;
		} else {

			Bitmap map = ((BitmapDrawable) drawable).getBitmap();
			double ratio = map.getWidth() / map.getHeight();
			double width = map.getWidth();
			double height = map.getHeight();
			double diagonal = Math.hypot(width, height);
			double h = Math.round(heigthFix * size);
			double w = Math.round(heigthFix * size); // assume squares
			w = (int) Math.round(widthFix * ratio * size * 2.);

			// The new width is h; the new height keeps the bitmap's ratio (a 200×100 bitmap with h
			// 500 becomes 500×250).
			Bitmap result = Bitmap.createScaledBitmap(map, (int) h, (int) (height / width * h), false);
			return new BitmapDrawable(context.getResources(), result);
		}
	}


	/**
	 * Scales the given value in pixels of a 1080 pixel wide design template
	 * relative to the screen height
	 * 
	 * @param pixels
	 *            The absolute value in pixels
	 * @return the scaled value
	 */
	public int pixelsToPercent(int pixels) {

		final int widthPixels = 1080;

		// Float division keeps the fraction before heigthFix is applied: 540 gives 50, which is
		// half the height, and values below 11 are not lost.
		return (int) (pixels * 100.f / widthPixels * heigthFix / 100.f);
	}
	
	
}
