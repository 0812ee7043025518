/*
 * Robolectric tests that drive the tour details screen through downloading a tour, starting it,
 * looking up a stop by keypad number and resetting its quiz. Each test first puts tours into the
 * application model or database that MYTApplication exposes statically, and only then opens the
 * screen through start(), because the screen reads that shared state when it is built.
 * Long-running work, such as the download service, a stored answer or the quiz reset, is either
 * run explicitly through MYTTestTours or awaited with MYTScreens.waitFor before the test asserts
 * on its result.
 */
package com.alsanix.android.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.alsanix.android.MYTTestTours;
import com.alsanix.android.R;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.eo.object.MYTTour;
import com.alsanix.android.eo.object.MYTTourStop;
import com.alsanix.android.local.job.MYTInsertUsersAnswerJob;
import com.alsanix.android.server.MYTServerRequestUtil;
import com.alsanix.android.ui.tourdetails.MYTMapPreviewFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import nz.co.jsalibrary.android.background.JSABackgroundJobAsyncTask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MYTTourDetailsActivityTest {

    /**
     * Launches the details screen from a plain, fully set-up caller activity. The assert checks
     * that the intent startActivity returns is the same one the caller actually started, so the
     * screen is then built from the real launch intent and run through Robolectric's full setup
     * lifecycle.
     */
    static MYTTourDetailsActivity start(MYTTour tour) {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        Intent intent = MYTTourDetailsActivity.startActivity(caller, tour);
        assertEquals(intent, shadowOf(caller).getNextStartedActivity());
        return Robolectric.buildActivity(MYTTourDetailsActivity.class, intent).setup().get();
    }


    /**
     * Only View.VISIBLE counts as shown, so INVISIBLE and GONE both give false. The id must exist
     * in the activity's layout, or the null view throws.
     */
    private static boolean isShown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void showsTheTourDownloadsItWithProgressThenStartsIt() throws Exception {
        MYTTestTours.loadTours();
        final MYTTourDetailsActivity activity = start(MYTApplication.getApplicationModel().getTour(MYTTestTours.HARBOUR_WALK));
        Button download = (Button) activity.findViewById(R.id.tourdetails_download_button);

        assertEquals("Harbour Walk", activity.mToolbar.getTitle());
        assertEquals("Along the waterfront.", ((TextView) activity.findViewById(R.id.tourdetails_description_textview)).getText().toString().trim());
        assertTrue(isShown(activity, R.id.tourdetails_audioview));
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.tourdetails_map_container) instanceof MYTMapPreviewFragment);
        assertFalse(isShown(activity, R.id.tourdetails_keypad_button) || isShown(activity, R.id.tourdetails_reset_quiz_button));

        // The recorder is set up before the click, and the same list and event name are handed to
        // runStartedService. The click alone only swaps the button for the progress bar, and the
        // finished-download state asserted below appears only after the started download service
        // has been run.
        final List<String> broadcasts = new ArrayList<>();
        MYTTestTours.recordBroadcasts(broadcasts, "event_downloaded_tour");
        download.performClick();
        assertTrue(isShown(activity, R.id.tourdetails_progressbar));
        assertFalse(isShown(activity, R.id.tourdetails_download_button));
        MYTTestTours.runStartedService(MYTServerRequestUtil.DownloadTourFileIntentService.class, broadcasts, "event_downloaded_tour");

        assertFalse(isShown(activity, R.id.tourdetails_progressbar));
        assertEquals(activity.getString(R.string.start_tour), download.getText());
        assertTrue(isShown(activity, R.id.tourdetails_keypad_button));
        // The keypad button is checked directly, but the reset button is polled for because it
        // only appears some time after the download finishes.
        MYTScreens.waitFor(() -> isShown(activity, R.id.tourdetails_reset_quiz_button));

        // Once the tour is downloaded, the same button starts the tour. The stop screen opens at
        // index 0, and the application model's current tour becomes Harbour Walk by its version
        // group id.
        download.performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(MYTTourStopActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(0, started.getIntExtra(MYTTourStopActivity.STOP_INDEX_EXTRA, -1));
        assertEquals(MYTTestTours.HARBOUR_WALK, MYTApplication.getApplicationModel().getCurrentTour().mVersionGroupID);
    }

    @Test
    public void theKeypadOpensTheStopOfTheNumberOrSaysThereIsNone() throws Exception {
        MYTTourDetailsActivity activity = start(MYTTestTours.downloadHarbourWalk());
        activity.findViewById(R.id.tourdetails_keypad_button).performClick();
        // Runs the work the click posted, so the keypad's buttons exist before they are pressed.
        shadowOf(Looper.getMainLooper()).idle();

        // The Crane (position 3) is a sub-stop, so only the top-level stops have numbers.
        activity.findViewById(R.id.button_three).performClick();
        // Entering 3 shows the invalid-stop text and starts no activity, which is why
        // getNextStartedActivity gives null.
        activity.findViewById(R.id.button_view_stop).performClick();
        assertTrue(isShown(activity, R.id.invalid_stop_text_view));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Delete clears the 3, and then 4 opens stop index 2. Reading the current tour's stop list
        // confirms that index 2 is Harbour View, so the keypad number and the list index differ
        // here.
        activity.findViewById(R.id.button_delete).performClick();
        activity.findViewById(R.id.button_four).performClick();
        activity.findViewById(R.id.button_view_stop).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(2, started.getIntExtra(MYTTourStopActivity.STOP_INDEX_EXTRA, -1));
        assertEquals("Harbour View", MYTApplication.getApplicationModel().getCurrentTour().getTourStops().get(2).getName());
    }

    @Test
    public void theQuizResetClearsTheAnswersOnceConfirmed() throws Exception {
        MYTTour tour = MYTTestTours.downloadHarbourWalk();
        Context context = RuntimeEnvironment.getApplication();
        // An answer for stop 1015 is stored before the screen opens, through the same job class
        // the app uses. get() blocks until the job ends, and it must return true.
        Bundle answer = MYTInsertUsersAnswerJob.buildBundle(1015, 4012);
        assertTrue(new JSABackgroundJobAsyncTask<>(new MYTInsertUsersAnswerJob(), context, answer).execute().get());
        final MYTTourDetailsActivity activity = start(tour);
        // The reset button is polled for because it is not shown straight away once the screen is
        // set up.
        MYTScreens.waitFor(() -> isShown(activity, R.id.tourdetails_reset_quiz_button));

        activity.findViewById(R.id.tourdetails_reset_quiz_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The confirmation is a DialogFragment found by the tag "reset_quiz". The reset happens
        // only on its positive button.
        DialogFragment question = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("reset_quiz");
        ((AlertDialog) question.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // refresh reloads the stop row in place and returns the number of rows read, 1 here. The
        // test polls because the clearing happens after the click returns, until the reloaded stop
        // has no selected answers.
        final MYTTourStop stop = MYTApplication.getDbHelper().getTable(MYTTourStop.class).queryForId(1015);
        MYTScreens.waitFor(() -> MYTApplication.getDbHelper().getTable(MYTTourStop.class).refresh(stop) == 1 && stop.getSelectedAnswerIds().isEmpty());
    }
}
