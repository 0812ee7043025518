// Stands in for the unavailable jsalibrary utility library: screen sizes and unit conversion.
package nz.co.jsalibrary.android.util;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.TypedValue;

public class JSADimensionUtil {

    public static int getPixelsForDips(float dips, Context context) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dips, context.getResources().getDisplayMetrics()));
    }

    public static int getDefaultDisplayWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static float getDefaultDisplayWidthDips(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return metrics.widthPixels / metrics.density;
    }
}
