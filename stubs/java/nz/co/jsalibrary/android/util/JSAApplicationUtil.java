// Stands in for the unavailable jsalibrary utility library: facts about the installed app.
package nz.co.jsalibrary.android.util;

import android.content.Context;
import android.content.pm.PackageManager;

public class JSAApplicationUtil {

    /** The manifest's versionName, or "unknown" when it cannot be read. */
    public static String getAppVersionName(Context context) {
        try {
            String versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return versionName != null ? versionName : "unknown";
        } catch (PackageManager.NameNotFoundException e) {
            return "unknown";
        }
    }
}
