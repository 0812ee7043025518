// Stands in for the unavailable jsalibrary utility library: receives local broadcasts.
package nz.co.jsalibrary.android.broadcast;

import android.content.Intent;

public interface JSABroadcastReceiver {

    /** Called on the main thread. */
    void onReceiveBroadcast(String action, Intent intent);
}
