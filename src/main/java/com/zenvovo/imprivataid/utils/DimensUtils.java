/*
 * Sizes views and text as fractions of the screen, using display measurements taken once, when the
 * single shared instance is first created. The height and width setters scale the stored screen
 * size in pixels and write the truncated result into the view's layout params. The aspect and font
 * setters build on the height value.
 */
package com.zenvovo.imprivataid.utils;

import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenvovo.imprivataid.TheApp;

public class DimensUtils {

    private static DimensUtils instance;

    private float heightFix;
    private float widthFix;

    private DimensUtils() {
        final DisplayMetrics metrics = TheApp.getAppContext().getResources().getDisplayMetrics();
        final float heightPixels = metrics.heightPixels;
        final float widthPixels = metrics.widthPixels;
        final float heightDp = heightPixels / metrics.density;
        final float widthDp = widthPixels / metrics.density;

        // Converting dp back with the same density gives roughly the raw pixel size: 1920 px at
        // density 3 is 640 dp, then 1920 px again.
        heightFix = TypedValue.
                applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP,
                        heightDp,
                        metrics);
        widthFix = TypedValue.
                applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP,
                        widthDp,
                        metrics);
    }

    public static DimensUtils getInstance() {
        if (instance == null) {
            instance = new DimensUtils();
        }
        return instance;
    }

    public void setAspectProportion(final View view, final double proportion) {
        // Width becomes (height/width)*proportion of the screen width, which equals the height, so
        // the view ends up square: on 1920x1080 with 0.1, both sides are 192 px.
        double aspectProportion = heightFix / widthFix;
        setHeightProportion(view, proportion);
        setWidthProportion(view, aspectProportion * proportion);
    }

    public void setFontSize(final TextView tv, final double fontSize) {
        // Screen height in whole dp times the factor, truncated: 640 dp * 0.03 gives 19 dp.
        int fontSizeInDp = (int) (convertPixelsToDp(heightFix) * fontSize);
        if (tv != null) {
            tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSizeInDp);
        }
    }

    public void setHeightProportion(final View view, final double proportion) {
        Double viewHeight = heightFix * proportion;
        // The view must already have layout params. The value is truncated, and requestLayout
        // applies it.
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.height = viewHeight.intValue();
        view.requestLayout();
    }

    public void setWidthProportion(final View view, final double proportion) {
        Double viewWidth = widthFix * proportion;
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.width = viewWidth.intValue();
        view.requestLayout();
    }

    private int convertPixelsToDp(float px) {
        Resources resources = TheApp.getAppContext().getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        return (int) (px / metrics.density);
    }
}
