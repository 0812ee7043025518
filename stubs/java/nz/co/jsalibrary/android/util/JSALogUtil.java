// Stands in for the unavailable jsalibrary utility library: logging tagged with the calling class.
package nz.co.jsalibrary.android.util;

import android.util.Log;

public class JSALogUtil {

    /** Logs the calling method as "Class.method()". */
    public static void currentMethod() {
        StackTraceElement caller = caller();
        Log.d(tag(caller), tag(caller) + "." + caller.getMethodName() + "()");
    }

    /** Logs the calling method followed by the message. */
    public static void currentMethod(Object message) {
        StackTraceElement caller = caller();
        Log.d(tag(caller), tag(caller) + "." + caller.getMethodName() + "(): " + message);
    }

    public static void e(String message) {
        Log.e(tag(caller()), message);
    }

    public static void i(String message) {
        Log.i(tag(caller()), message);
    }

    private static StackTraceElement caller() {
        for (StackTraceElement element : new Throwable().getStackTrace()) {
            if (!element.getClassName().equals(JSALogUtil.class.getName())) return element;
        }
        throw new IllegalStateException("no caller");
    }

    private static String tag(StackTraceElement caller) {
        String className = caller.getClassName();
        return className.substring(className.lastIndexOf('.') + 1);
    }
}
