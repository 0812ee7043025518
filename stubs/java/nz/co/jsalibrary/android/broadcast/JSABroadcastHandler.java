// Stands in for the unavailable jsalibrary utility library: hands chosen local broadcasts to a receiver.
package nz.co.jsalibrary.android.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.util.LinkedHashSet;
import java.util.Set;

public class JSABroadcastHandler {

    private final LocalBroadcastManager mBroadcastManager;
    private final Set<String> mActions = new LinkedHashSet<>();
    private final BroadcastReceiver mReceiver;

    public JSABroadcastHandler(Context context, final JSABroadcastReceiver receiver) {
        mBroadcastManager = LocalBroadcastManager.getInstance(context);
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                receiver.onReceiveBroadcast(intent.getAction(), intent);
            }
        };
    }

    public void addAction(String action) {
        mActions.add(action);
    }

    public Set<String> getActions() {
        return mActions;
    }

    /** Registers for the added actions; calling it again while handling does not register twice. */
    public void startHandling() {
        IntentFilter filter = new IntentFilter();
        for (String action : mActions) filter.addAction(action);
        mBroadcastManager.unregisterReceiver(mReceiver);
        mBroadcastManager.registerReceiver(mReceiver, filter);
    }

    public void stopHandling() {
        mBroadcastManager.unregisterReceiver(mReceiver);
    }
}
