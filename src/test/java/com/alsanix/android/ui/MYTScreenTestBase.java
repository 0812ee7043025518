package com.alsanix.android.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.alsanix.android.MYTTestServer;
import com.alsanix.android.R;
import com.alsanix.android.local.job.MYTLoadConfigJob;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * Screens started as the app starts them, once the sample app data is loaded.
 */
public abstract class MYTScreenTestBase {

    /** The screen that calls a start method. */
    protected Activity mCaller;

    @Before
    public void loadAppData() throws Exception {
        MYTTestServer.get();
        new MYTLoadConfigJob().execute(RuntimeEnvironment.getApplication(), null, MYTTestServer.HANDLER, MYTTestServer.NOT_STOPPED);
        mCaller = Robolectric.buildActivity(Activity.class).setup().get();
    }

    protected static <T extends Activity> T start(Class<T> activityClass, Intent intent) {
        T activity = Robolectric.buildActivity(activityClass, intent).setup().get();
        idle();
        return activity;
    }

    /** Runs the main thread's due tasks and the next frame. */
    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /** For results of background work, which reach the main thread. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        MYTScreens.waitFor(condition);
    }

    protected static String webViewHtml(Activity activity) {
        return shadowOf((WebView) activity.findViewById(R.id.webview)).getLastLoadDataWithBaseURL().data;
    }
}
