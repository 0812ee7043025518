// Stands in for the unavailable jsalibrary utility library: sends local broadcasts.
package nz.co.jsalibrary.android.broadcast;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

public class JSABroadcastSender {

    public static void sendBroadcast(Context context, String action) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(action));
    }
}
