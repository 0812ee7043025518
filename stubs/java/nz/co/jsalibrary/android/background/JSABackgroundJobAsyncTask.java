// Stands in for the unavailable jsalibrary utility library: runs a job in an AsyncTask.
package nz.co.jsalibrary.android.background;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import nz.co.jsalibrary.android.service.JSAStoppableProcess;

/** Started with execute(); the job sees the task's cancellation as its stop signal. */
public class JSABackgroundJobAsyncTask<T> extends AsyncTask<Bundle, Void, T> {

    private final JSABackgroundJob<T> mJob;
    private final Context mContext;
    private final Bundle mExtras;

    public JSABackgroundJobAsyncTask(JSABackgroundJob<T> job, Context context, Bundle extras) {
        mJob = job;
        mContext = context.getApplicationContext();
        mExtras = extras;
    }

    @Override
    protected T doInBackground(Bundle... params) {
        Handler uiThreadHandler = new Handler(Looper.getMainLooper());
        JSAStoppableProcess stoppable = this::isCancelled;
        try {
            return mJob.execute(mContext, mExtras, uiThreadHandler, stoppable);
        } catch (Exception e) {
            return mJob.handleException(mContext, mExtras, e, uiThreadHandler, stoppable);
        }
    }
}
