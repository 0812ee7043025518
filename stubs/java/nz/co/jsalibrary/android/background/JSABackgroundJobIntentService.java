// Stands in for the unavailable jsalibrary utility library: a service running a job per start.
package nz.co.jsalibrary.android.background;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import nz.co.jsalibrary.android.service.JSAStoppableProcess;

/**
 * Runs the job once for each start intent, on up to maxThreadCount worker threads that end after
 * keepAliveMillis idle (0: when the service is destroyed). The service stops once no job is left.
 */
public class JSABackgroundJobIntentService extends Service {

    private final JSABackgroundJob<?> mJob;
    private final ThreadPoolExecutor mExecutor;
    private volatile boolean mStopped;
    private int mRunningJobs;
    private int mLastStartId;

    public JSABackgroundJobIntentService(JSABackgroundJob<?> job, int maxThreadCount, long keepAliveMillis) {
        mJob = job;
        mExecutor = new ThreadPoolExecutor(maxThreadCount, maxThreadCount, keepAliveMillis, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
        mExecutor.allowCoreThreadTimeOut(keepAliveMillis > 0);
    }

    public static void startService(Context context, Class<? extends JSABackgroundJobIntentService> serviceClass, Bundle extras) {
        context.startService(new Intent(context, serviceClass).putExtras(extras));
    }

    public static void startService(Context context, Class<? extends JSABackgroundJobIntentService> serviceClass) {
        startService(context, serviceClass, new Bundle());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final Bundle extras = intent.getExtras();
        synchronized (this) {
            mRunningJobs++;
            mLastStartId = startId;
        }
        mExecutor.execute(() -> {
            Context context = getApplicationContext();
            Handler uiThreadHandler = new Handler(Looper.getMainLooper());
            JSAStoppableProcess stoppable = () -> mStopped;
            try {
                mJob.execute(context, extras, uiThreadHandler, stoppable);
            } catch (Exception e) {
                mJob.handleException(context, extras, e, uiThreadHandler, stoppable);
            } finally {
                synchronized (this) {
                    if (--mRunningJobs == 0) stopSelf(mLastStartId);
                }
            }
        });
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        mStopped = true;
        mExecutor.shutdown();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
