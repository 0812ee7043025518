// Stands in for the unavailable jsalibrary utility library: device state.
package nz.co.jsalibrary.android.util;

import android.content.Context;
import android.content.res.Configuration;

public class JSADeviceUtil {

    public static boolean isOrientationLandscape(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }
}
