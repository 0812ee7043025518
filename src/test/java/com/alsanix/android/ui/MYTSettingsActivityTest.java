/*
 * Walks the settings screen the way a user reaches it: the app is started from its launcher,
 * settings are opened from the home menu, and the settings fragment is found in its container.
 * Tests change preferences directly or by tapping their list rows. They then check the app model,
 * the locale, analytics logs, permission requests, started services and the activities each change
 * starts. The home and settings activities are kept in fields because the language test needs
 * both.
 */
package com.alsanix.android.ui;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;

import com.alsanix.android.R;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.core.MYTApplicationModel;
import com.alsanix.android.ui.settings.MYTSettingsFragment;
import com.alsanix.android.util.MYTGeoFenceUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MYTSettingsActivityTest {

    private MYTHomeActivity mHome;
    private MYTSettingsActivity mSettings;

    /** The settings opened from the home screen's menu. */
    private MYTSettingsFragment openSettings() throws Exception {
        // Every test starts the whole app again, so the launcher loads the app data from the test
        // server before settings open.
        mHome = MYTScreens.startApp();
        shadowOf(mHome).clickMenuItem(R.id.menu_settings);
        mSettings = MYTScreens.next(mHome);
        return (MYTSettingsFragment) mSettings.getFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** Taps the preference's row. */
    private static void click(MYTSettingsFragment fragment, String key) {
        // Rows are matched by preference key, not by position; every matching row is clicked, and
        // a key with no row clicks nothing and does not fail.
        ListView list = (ListView) fragment.getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getCount(); i++) {
            if (key.equals(((Preference) list.getItemAtPosition(i)).getKey())) {
                shadowOf(list).performItemClick(i);
            }
        }
        // Runs the tasks the click posted before the caller checks the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String startedActivity(Activity activity) {
        // Robolectric's next started activity is taken off its list, so repeated calls on one
        // activity return later starts in order.
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void aNewLanguageRebuildsTheSettingsAndTheHomeScreen() throws Exception {
        MYTSettingsFragment fragment = openSettings();

        ((ListPreference) fragment.findPreference("language_preference")).setValue("fr");
        // Idling runs the work the new value triggers before the locale and restarts are checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("fr", MYTApplication.getContext().getResources().getConfiguration().locale.getLanguage());
        // The settings restart at once, the home screen on the language broadcast (started last).
        assertTrue(mSettings.isFinishing());
        assertTrue(mHome.isFinishing());
        // Each screen started a fresh copy of itself, and the class read from each shows which one
        // was rebuilt.
        assertEquals(MYTHomeActivity.class.getName(), startedActivity(mHome));
        assertEquals(MYTSettingsActivity.class.getName(), startedActivity(mSettings));
    }

    @Test
    public void textSizeAutoPlayAndLocationOnceAllowedThenOff() throws Exception {
        MYTSettingsFragment fragment = openSettings();
        MYTApplicationModel model = MYTApplication.getApplicationModel();

        ((ListPreference) fragment.findPreference("text_size_preference")).setValue("2");
        // Only the end of the last MYTAnalytics log line is compared: the event name, the screen
        // path and the value logged for the new text size.
        assertTrue(ShadowLog.getLogsForTag("MYTAnalytics").get(ShadowLog.getLogsForTag("MYTAnalytics").size() - 1).msg
                .endsWith("settings_text_size / /app/1/settings/text_size / 20"));

        click(fragment, "auto_play_stop_audio_preference");
        assertTrue(model.getGlobalAutoPlayStopAudioForGeofence());

        click(fragment, "location_preference");
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(mSettings).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(mSettings.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The permission result is not delivered by itself here; granting the permission and
        // calling back with the recorded request code completes the flow the screen began.
        mSettings.onRequestPermissionsResult(shadowOf(mSettings).getLastRequestedPermission().requestCode,
                new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, new int[] {PackageManager.PERMISSION_GRANTED});
        assertTrue(model.getGlobalTourGeofencesEnabled());
        assertTrue(((CheckBoxPreference) fragment.findPreference("location_preference")).isChecked());

        // Switched off, the fences are registered again, without the current tour's.
        shadowOf(mSettings.getApplication()).clearStartedServices();
        click(fragment, "location_preference");
        assertFalse(model.getGlobalTourGeofencesEnabled());
        assertEquals(MYTGeoFenceUtil.MonitorGeofencesIntentService.class.getName(), shadowOf(mSettings.getApplication()).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void aCouponIsRefusedAndCheckingForUpdatesLoadsAgainIntoANewHomeScreen() throws Exception {
        MYTSettingsFragment fragment = openSettings();

        click(fragment, "enter_coupon");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.coupon_code_edittext)).setText("FREE");
        ((EditText) dialog.findViewById(R.id.coupon_email_edittext)).setText("me@example.com");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The coupon check reports through a toast after background work, so the test waits for
        // any toast before comparing its text.
        MYTScreens.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("This coupon was not found", ShadowToast.getTextOfLatestToast());

        click(fragment, "check_for_updates");
        // Checking for updates goes back through the launcher, whose home intent must clear the
        // task so the older screens go away.
        MYTSplashActivity splash = MYTScreens.next(mSettings);
        Intent home = MYTScreens.nextIntent(splash);
        assertEquals(MYTHomeActivity.class.getName(), home.getComponent().getClassName());
        // Equality, not a bit test, so no flag other than these two may be set.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, home.getFlags());
    }
}
