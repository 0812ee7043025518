// Stands in for the unavailable jsalibrary utility library: a job run off the main thread.
package nz.co.jsalibrary.android.background;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import nz.co.jsalibrary.android.service.JSAStoppableProcess;

public interface JSABackgroundJob<T> {

    T execute(Context context, Bundle extras, Handler uiThreadHandler, JSAStoppableProcess stoppableProcess) throws Exception;

    /** Called instead of a result when execute throws; its return value becomes the result. */
    T handleException(Context context, Bundle extras, Exception e, Handler uiThreadHandler, JSAStoppableProcess stoppableProcess);

    /** A job whose failure gives null unless it overrides handleException. */
    abstract class SimpleBackgroundJob<T> implements JSABackgroundJob<T> {
        @Override
        public T handleException(Context context, Bundle extras, Exception e, Handler uiThreadHandler, JSAStoppableProcess stoppableProcess) {
            return null;
        }
    }
}
