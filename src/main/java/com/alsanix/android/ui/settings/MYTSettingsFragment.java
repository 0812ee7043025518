/*
 * Shows the settings preference screen and links each preference to the application model,
 * analytics and the hosting activity. In onCreate it loads the XML, sets up the update-check and
 * coupon click handlers, and sets the location and auto-play checkboxes from the model. Between
 * onStart and onStop it listens both to the model, where an app-data-loaded event rebuilds the
 * language list and may remove the language and coupon entries, and to shared preferences. A
 * preference change is reported to analytics, written to the model, restarts the activity for a
 * new language, or asks the host for location permission. The host must implement FragmentListener
 * and passes permission results back through handleLocationPermissionResult.
 */
package com.alsanix.android.ui.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.text.TextUtils;
import android.widget.Toast;

import com.alsanix.android.R;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.core.MYTConstants;
import com.alsanix.android.ui.MYTSettingsActivity;
import com.alsanix.android.ui.MYTSplashActivity;
import com.alsanix.android.util.MYTGoogleAnalyticsUtil;
import com.alsanix.android.util.MYTUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import nz.co.jsalibrary.android.event.JSAOnEventListener;
import nz.co.jsalibrary.android.event.events.JSAPropertyChangeEvent;
import nz.co.jsalibrary.android.util.JSALogUtil;
import nz.co.jsalibrary.android.util.JSANetworkUtil;

/**
 * Fragment for the Settings screen
 */
public class MYTSettingsFragment extends PreferenceFragment
        implements SharedPreferences.OnSharedPreferenceChangeListener, JSAOnEventListener<JSAPropertyChangeEvent> {
    /**
     * This key is shared by the XML checkbox, the change handler and the permission result
     * handler.
     */
    private static final String PREFERENCE_LOCATION = "location_preference";

    private FragmentListener mFragmentListener;

    /**
     * Parallel lists: the name at index i labels the code at index i in the language list
     * preference. updateView rebuilds both.
     */
    private ArrayList<String> mSupportedLanguageCodes = new ArrayList<String>();
    private ArrayList<String> mSupportedLanguageNames = new ArrayList<String>();

    public static MYTSettingsFragment newInstance() {
        Bundle args = new Bundle();

        MYTSettingsFragment fragment = new MYTSettingsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Casting the context throws ClassCastException if the host does not implement
        // FragmentListener.
        mFragmentListener = (FragmentListener)context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.settings);

        // Reads the listener again from the activity, but only after an instanceof check.
        if (getActivity() instanceof FragmentListener) {
            mFragmentListener = (FragmentListener) getActivity();
        }

        Preference checkForUpdatesPreference = findPreference("check_for_updates");
        // An update check starts only when there is a network connection and no collection
        // download or parse is running. Otherwise a toast explains why. The handler returns true
        // in every case, so the click is always consumed.
        checkForUpdatesPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                if (!JSANetworkUtil.isNetworkConnected(getActivity())) {
                    Toast.makeText(getActivity(), getString(R.string.no_network), Toast.LENGTH_SHORT).show();
                }
                else if (MYTApplication.getApplicationModel().isDownloadingCollections()) {
                    Toast.makeText(getActivity(), getString(R.string.collection_updates_downloading), Toast.LENGTH_SHORT).show();
                }
                else if (MYTApplication.getApplicationModel().isParsingCollectionItems()) {
                    Toast.makeText(getActivity(), getString(R.string.collections_being_loaded), Toast.LENGTH_SHORT).show();
                }
                else {
                    sendGAEvent("settings_check_for_updates", "/app/%s/settings/check_for_updates", 0);
                    MYTSplashActivity.startActivityForUpdates(getActivity());
                }

                return true;
            }
        });

        Preference enterCoupon = findPreference("enter_coupon");
        enterCoupon.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                mFragmentListener.showEnterCouponDialog();
                return true;
            }
        });

        // The checkboxes are set from the model here, before onStart registers the change
        // listener, so setting them does not trigger any change handling.
        CheckBoxPreference preference = (CheckBoxPreference) findPreference(PREFERENCE_LOCATION);
        preference.setChecked(MYTApplication.getApplicationModel().getGlobalTourGeofencesEnabled());

        CheckBoxPreference autoPlayStopAudioPreference = (CheckBoxPreference) findPreference("auto_play_stop_audio_preference");
        autoPlayStopAudioPreference.setChecked(MYTApplication.getApplicationModel().getGlobalAutoPlayStopAudioForGeofence());
    }

    @Override
    public void onStart() {
        super.onStart();

        // Registration here is paired with unregistration in onStop. updateView runs afterwards so
        // the list reflects the app data that is already loaded.
        MYTApplication.getApplicationModel().registerListener(this);
        this.getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        updateView();
    }

    @Override
    public void onStop() {
        super.onStop();

        MYTApplication.getApplicationModel().unregisterListener(this);
        this.getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    /**
     * Rebuilds both language lists from the built-in codes and the name array, which are taken to
     * match in length and order. It then appends any language from the app data that is not
     * already listed, using the Locale display name in the default locale. For example, built-in
     * en and fr plus app data fr and de gives en, fr, de.
     */
    private void updateView() {
        //update language list
        mSupportedLanguageCodes.clear();
        mSupportedLanguageNames.clear();

        //add all listed languages
        String[] menuCodes = MYTConstants.SUPPORTED_LANGUAGE_CODES;
        mSupportedLanguageCodes.addAll(Arrays.asList(menuCodes));
        String[] menuNames = this.getResources().getStringArray(R.array.supported_language_names);
        mSupportedLanguageNames.addAll(Arrays.asList(menuNames));

        if (MYTApplication.getApplicationModel().getAppData() != null) {
            List<String> infoPagesCodes = MYTApplication.getApplicationModel().getAppData().getSupportedLanguages();

            for(String infoPagesCode : infoPagesCodes) {
                //check for duplicates
                boolean duplicateFound = false;

                // Codes added earlier in this loop are already in the list, so repeated codes
                // within the app data are skipped as well.
                for (String supportedLanguageCode : mSupportedLanguageCodes ) {
                    if (supportedLanguageCode.equals(infoPagesCode)) {
                        duplicateFound = true;
                    }
                }

                if (!duplicateFound) {
                    mSupportedLanguageCodes.add(infoPagesCode);
                    Locale locale = new Locale(infoPagesCode);
                    mSupportedLanguageNames.add(locale.getDisplayLanguage());
                }
            }
        }

        // remove the language option if there is a forced language
        if (MYTApplication.getApplicationModel().getAppData() != null &&
                !TextUtils.isEmpty(MYTApplication.getApplicationModel().getAppData().mForcedLanguage)) {
            // A forced language removes the choice entirely. Otherwise the list entries are filled
            // in.
            removeLanguagePreference();
        }
        else {
            setLanguageListPreferenceData();
        }

        // remove the coupons option if there are no coupons in the app
        if (MYTApplication.getApplicationModel().getAppData() != null && !MYTApplication.getApplicationModel().getAppData().hasAppCoupons()) {
            // The option is removed only once app data exists and reports no coupons. A later call
            // never adds it back.
            removeCouponsPreference();
        }
    }

    @Override
    public void onEvent(JSAPropertyChangeEvent event) {
        // Only the app-data-loaded event is handled. Every other property change is ignored.
        switch(event.getPropertyName()) {
            case "event_app_data_loaded":
                updateView();
                break;
            default:
                break;
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (key.equals("text_size_preference")) {
            // The stored value is a string index, and parseInt throws NumberFormatException if it
            // is not numeric.
            String selectedSizeIndex = sharedPreferences.getString(key, String.valueOf(R.integer.normal_text));
            final int sizeId = Integer.parseInt(selectedSizeIndex);

            // The size in dp becomes the analytics value.
            long value = calculateTextSize(sizeId);

            sendGAEvent("settings_text_size", "/app/%s/settings/text_size", value);
        }
        else if (key.equals("language_preference")) {
            // The analytics event is sent before the restart so it is not lost.
            sendGAEvent("settings_change_language", "/app/%s/settings/change_language", 0);

            //update default language to match ListPreference selection
            MYTUtil.setAppLanguage();

            //restart activity
            restartActivity();
        }
        else if (key.equals(PREFERENCE_LOCATION)) {
            handleLocationEnabled(sharedPreferences, key);
        }
        else if (key.equals("auto_play_stop_audio_preference")) {
            // Defaults to false if the key has no value.
            boolean autoPlayAudio = sharedPreferences.getBoolean(key, false);
            MYTApplication.getApplicationModel().setGlobalAutoPlayStopAudioForGeofence(autoPlayAudio);
        }
    }

    /**
     * Only switching location on asks for permission. Switching it off tells the application model,
     * so the current tour's fences are dropped.
     */
    private void handleLocationEnabled(SharedPreferences sharedPreferences, String key) {

        boolean locationEnabled = sharedPreferences.getBoolean(key, false);

        if (locationEnabled) {
            // Ask for permission to access location
            mFragmentListener.checkLocationPermission(true);
        } else {
            MYTApplication.getApplicationModel().setGlobalTourGeofencesEnabled(false);
        }
    }

    /**
     * The %s in the label is replaced with the app_id string. Every event uses the app_settings
     * category.
     */
    private void sendGAEvent(String action, String label, long value) {
        String category = "app_settings";
        MYTGoogleAnalyticsUtil.sendEvent(category, action, String.format(label, getString(R.string.app_id)), value);
    }

    /**
     * Picks medium unless the index matches the small or large integer resource. It then converts
     * the dimension's pixels to dp, and the long cast truncates. For example, 24px at density 1.5
     * gives 16.
     */
    private long calculateTextSize(final int sizeId) {
        //calculate dimension for text size
        int sizeDimenResource = R.dimen.application_text_medium;

        if (sizeId == getResources().getInteger(R.integer.small_text)) {
            sizeDimenResource = R.dimen.application_text_small;
        }

        if (sizeId == getResources().getInteger(R.integer.large_text)) {
            sizeDimenResource = R.dimen.application_text_large;
        }

        // This pixel value is only logged and is then overwritten by the dp conversion.
        long dimension = (long) getResources().getDimension(sizeDimenResource);

        if (MYTApplication.isDebugging()) {
            JSALogUtil.i("text_size_preference : dimension : " + dimension);
        }

        // converting PX to DP
        dimension = (long) (getResources().getDimension(sizeDimenResource)
                / getResources()
                .getDisplayMetrics().density);

        if (MYTApplication.isDebugging()) {
            JSALogUtil.i("text_size_preference : dimension : density : " + dimension);
        }

        return dimension;
    }

    /**
     * Entries and values come from the parallel lists, so their order must match. The value is
     * forced only when the preferred code is "_".
     */
    private void setLanguageListPreferenceData() {
        ListPreference listPreference = (ListPreference) findPreference("language_preference");

        String[] languageNameEntries = mSupportedLanguageNames.toArray(new String[mSupportedLanguageNames.size()]);
        String[] languageCodeEntries = mSupportedLanguageCodes.toArray(new String[mSupportedLanguageCodes.size()]);

        listPreference.setEntries(languageNameEntries);
        listPreference.setEntryValues(languageCodeEntries);

        if (MYTApplication.getApplicationModel().getPreferredLanguageCode().equals("_"))
            listPreference.setValue("_");
    }

    private void restartActivity() {
        MYTSettingsActivity.restartActivity(getActivity());
    }

    /**
     * The null check makes the call harmless after the language entry has already been removed by
     * an earlier updateView.
     */
    private void removeLanguagePreference() {
        PreferenceScreen preferenceScreen = (PreferenceScreen) findPreference("preferenceScreen");

        //check for language preference, so we remove it
        ListPreference languagePreference = (ListPreference) findPreference("language_preference");

        if (languagePreference != null) {
            preferenceScreen.removePreference(languagePreference);
        }
    }

    /**
     * The host calls this after the permission request. If permission is denied and the listener
     * is registered, unchecking the box also triggers the change handler, which turns geofences
     * off in the model.
     */
    public void handleLocationPermissionResult(boolean granted) {
        // Update the location preference
        CheckBoxPreference locationPreference = (CheckBoxPreference) findPreference(PREFERENCE_LOCATION);
        locationPreference.setChecked(granted);

        // Update the application model
        MYTApplication.getApplicationModel().setGlobalTourGeofencesEnabled(granted);
    }

    private void removeCouponsPreference() {
        // Get the preference screen
        PreferenceScreen preferenceScreen = (PreferenceScreen) findPreference("preferenceScreen");

        // Get the coupon preference
        Preference couponPreference = (Preference) findPreference("enter_coupon");

        // If it exists, remove it
        if (couponPreference != null) {
            preferenceScreen.removePreference(couponPreference);
        }
    }

    /**
     * The host must provide this. The fragment calls it for location permission requests and for
     * the coupon dialog.
     */
    public interface FragmentListener {
        void checkLocationPermission(boolean isApplicationPreferenceChange);
        void showEnterCouponDialog();
    }

}
