/*
 * Checks sharing from a tour's details and from a stop's screen. Each opens a share dialog, picks
 * its second item, and builds the share screen from the intent that pick started. The share
 * button's intent is then inspected. For the tour it is a chooser wrapping a text send. For the
 * stop it is a send aimed at one installed package carrying the stop image, which is later
 * replaced by a photo from the camera flow. The stop test also recreates the screen to show the
 * taken photo survives.
 */
package com.alsanix.android.ui;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.widget.ListView;
import android.widget.TextView;

import com.alsanix.android.MYTTestTours;
import com.alsanix.android.R;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.eo.object.MYTTour;
import com.alsanix.android.eo.object.MYTTourStop;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MYTShareActivityTest {

    /**
     * Returns the intent the share click started, as long as nothing was read from the screen's
     * started activities since the click.
     */
    private static Intent share(MYTShareActivity activity) {
        activity.findViewById(R.id.share_button).performClick();
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Picks Twitter, the second item, in the share dialog that the screen opened.
     */
    private static Intent chooseTwitter(FragmentActivity screen) {
        // The dialog fragment is added through a fragment transaction, which must run before the
        // tag lookup can find it.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("share");
        ListView items = (ListView) dialog.getDialog().findViewById(R.id.listview);
        // Clicks through the list view itself with position 1 and id 1, which runs the item click
        // listener the dialog set.
        items.performItemClick(items.getChildAt(1), 1, 1);
        return shadowOf(screen).getNextStartedActivity();
    }

    @Test
    public void aTourIsSharedFromItsDetailsWithItsImageLinkThroughAChooser() throws Exception {
        MYTTestTours.loadTours();
        MYTTour tour = MYTApplication.getApplicationModel().getTour(MYTTestTours.HARBOUR_WALK);
        MYTTourDetailsActivity details = MYTTourDetailsActivityTest.start(tour);
        details.findViewById(R.id.tourdetails_share_button).performClick();
        MYTShareActivity activity = Robolectric.buildActivity(MYTShareActivity.class, chooseTwitter(details)).setup().get();
        assertEquals("Harbour Walk", ((TextView) activity.findViewById(R.id.share_title_textview)).getText());
        assertEquals("Share with Twitter", ((TextView) activity.findViewById(R.id.share_button)).getText());

        Intent chooser = share(activity);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The send intent itself is carried inside the chooser as EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // A tour shares its title and large thumbnail link as text, with no stream attached.
        assertEquals("Harbour Walk " + tour.mThumbImageLarge, send.getStringExtra(Intent.EXTRA_TEXT));
        assertNull(send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void aStopIsSharedFromItsScreenWithItsImageNotItsVideoOrATakenPhotoThroughTheChosenApp() throws Exception {
        MYTTour tour = MYTTestTours.downloadHarbourWalk();
        MYTTourStop stop = tour.getTourStops().get(0);
        PackageManager packageManager = MYTApplication.getContext().getPackageManager();
        // A package with the Twitter name is installed so the share screen can target it; here the
        // send intent names that package, while the tour test without it gets a chooser.
        PackageInfo twitter = new PackageInfo();
        twitter.packageName = "com.twitter.android";
        shadowOf(packageManager).installPackage(twitter);
        // With the camera feature reported present, the take-picture button is expected to start a
        // capture intent.
        shadowOf(packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        FragmentActivity caller = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        MYTTourStopActivity.startActivity(caller, tour, 0);
        // The stop's start method starts the screen on the caller rather than returning an intent,
        // so the intent is read back from the caller.
        MYTTourStopActivity stopActivity = Robolectric.buildActivity(MYTTourStopActivity.class, shadowOf(caller).getNextStartedActivity()).setup().get();
        shadowOf(stopActivity).clickMenuItem(R.id.menu_share);
        ActivityController<MYTShareActivity> shareScreen = Robolectric.buildActivity(MYTShareActivity.class, chooseTwitter(stopActivity)).setup();
        MYTShareActivity activity = shareScreen.get();

        // Harbour Gate has an image and a video; only the image is offered.
        final ViewPager pager = (ViewPager) activity.findViewById(R.id.share_viewpager);
        // The stop has an image and a video; the one page shows only the image is offered.
        assertEquals(1, pager.getAdapter().getCount());
        Intent send = share(activity);
        assertEquals("com.twitter.android", send.getPackage());
        assertEquals("Harbour Gate", send.getStringExtra(Intent.EXTRA_TEXT));
        Uri image = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(stop.getTourStopImages().get(0).getFilename(), image.getLastPathSegment());

        activity.findViewById(R.id.share_take_picture_button).performClick();
        Intent camera = shadowOf(activity).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Writes an image into the cache file named by the capture URI's last segment, as the
        // camera would, before the result is reported.
        Files.copy(new File("stubs/server/data/tours/101/attachments/5011/gate.png").toPath(), new File(activity.getCacheDir(), output.getLastPathSegment()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        shadowOf(activity).receiveResult(camera, FragmentActivity.RESULT_OK, null);
        // The photo is loaded by background work, so the test waits until the pager has a second
        // page and has moved to it.
        MYTScreens.waitFor(() -> pager.getAdapter().getCount() == 2 && pager.getCurrentItem() == 1);

        image = share(activity).getParcelableExtra(Intent.EXTRA_STREAM);
        // The stream now names share.jpg in the cache, and that file must be non-empty, so sharing
        // uses a file the screen wrote rather than the stop image.
        assertEquals("share.jpg", image.getLastPathSegment());
        assertTrue(new File(activity.getCacheDir(), "share.jpg").length() > 0);

        // The taken photo stays when the screen turns.
        activity = shareScreen.recreate().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, ((ViewPager) activity.findViewById(R.id.share_viewpager)).getAdapter().getCount());
    }
}
