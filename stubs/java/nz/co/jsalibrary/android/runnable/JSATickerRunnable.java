// Stands in for the unavailable jsalibrary utility library: a ticker on the main thread.
package nz.co.jsalibrary.android.runnable;

import android.os.Handler;
import android.os.Looper;

/** Calls tick() on the main thread every interval from start() until stop(). */
public abstract class JSATickerRunnable implements Runnable {

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final long mIntervalMillis;

    public JSATickerRunnable(long intervalMillis) {
        mIntervalMillis = intervalMillis;
    }

    public abstract void tick();

    public void start() {
        stop();
        mHandler.postDelayed(this, mIntervalMillis);
    }

    public void stop() {
        mHandler.removeCallbacks(this);
    }

    @Override
    public void run() {
        mHandler.postDelayed(this, mIntervalMillis);
        tick();
    }
}
