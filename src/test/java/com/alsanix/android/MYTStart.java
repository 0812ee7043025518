package com.alsanix.android;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alsanix.android.ui.MYTHomeActivity;
import com.alsanix.android.ui.MYTSplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.FileOutputStream;
import java.time.Duration;

import stubserver.StubServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as Android would, with Robolectric as the host: the stand-in server, then the
 * launcher, running the services and activities started until the home screen shows (and a moment
 * more for its images); then prints the screen's texts and writes target/screen.png. Run with the
 * command in README.md; the name keeps it out of mvn test.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
public class MYTStart {

    private Activity mActivity;

    @Test
    public void start() throws Exception {
        StubServer server = StubServer.start();
        System.setProperty("myt.server_url", server.baseUrl());
        System.setProperty("myt.content_url", server.baseUrl());
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo());

        mActivity = Robolectric.buildActivity(MYTSplashActivity.class).setup().get();
        long end = System.currentTimeMillis() + 60000;
        while (!(mActivity instanceof MYTHomeActivity)) {
            if (System.currentTimeMillis() > end) {
                throw new IllegalStateException("No home screen after a minute");
            }
            host();
        }
        for (end = System.currentTimeMillis() + 3000; System.currentTimeMillis() < end; ) {
            host();
        }

        View view = mActivity.getWindow().getDecorView();
        print(view);
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        server.stop();
    }

    /** One turn of the host: due main-thread work, then the services and the activity started. */
    @SuppressWarnings("unchecked")
    private void host() throws Exception {
        Thread.sleep(20);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        Application application = RuntimeEnvironment.getApplication();
        Intent intent;
        while ((intent = shadowOf(application).getNextStartedService()) != null) {
            Robolectric.buildService((Class<Service>) Class.forName(intent.getComponent().getClassName()), intent).create().startCommand(0, 1);
        }
        if ((intent = shadowOf(mActivity).getNextStartedActivity()) != null) {
            mActivity = Robolectric.buildActivity((Class<Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup().get();
        }
    }

    private static void print(View view) {
        if (view instanceof TextView && ((TextView) view).length() > 0 && view.getGlobalVisibleRect(new Rect())) {
            System.out.println(((TextView) view).getText());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            print(((ViewGroup) view).getChildAt(i));
        }
    }
}
