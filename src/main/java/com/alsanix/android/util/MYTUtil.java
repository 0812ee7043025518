/*
 * Holds app-wide helpers for showing dialog fragments, choosing and applying the UI language,
 * launching browser, email and dialer activities, handling two timestamp formats and picking
 * distance units by country. Language choice reads the stored preference from the application
 * model. setAppLanguage builds on getPreferredMenuLanguage, while the info-page choice uses the
 * device-language mapping and the app data's supported languages. The date formatters are shared
 * static instances used by every parse and format call. Two enums map id strings to display string
 * and icon resources.
 */
package com.alsanix.android.util;

import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;

import com.alsanix.android.R;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.core.MYTConstants;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import nz.co.jsalibrary.android.broadcast.JSABroadcastSender;

@SuppressWarnings("WeakerAccess")
public class MYTUtil {

    /**
     * Every dialog shown through the two-argument overload gets this tag.
     */
    public static final String DEFAULT_FRAGMENT_TAG = "dialog";

    /**
     * The Z in this pattern reads and writes numeric zone offsets such as +1200. Locale.US keeps
     * the digits and symbols ASCII whatever the device locale.
     */
    public static final SimpleDateFormat COLLECTION_DATE_FORMATTER =
            new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);

    public static final SimpleDateFormat APP_DATE_FORMATTER =
            new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);

    /**
     * Kilometres in one mile; convertKMToMI divides by it.
     */
    public static final float MILES_TO_KM = 1.60934F;

    public static void showDialogFragment(FragmentActivity activity, DialogFragment dialog) {
        showDialogFragment(activity, dialog, DEFAULT_FRAGMENT_TAG);
    }

    public static void showDialogFragment(FragmentActivity activity, DialogFragment dialog, String tag) {
        FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
        ft.add(dialog, tag);
        // commitAllowingStateLoss lets the dialog be added even after the activity has saved its
        // state, where commit() would throw IllegalStateException. In that case the addition may
        // be lost if the activity is later restored.
        ft.commitAllowingStateLoss();
    }

    /**
     * Whether the default locale's display name starts with a right-to-left character.
     */
    @Deprecated
    public static boolean isRTL() {
        return isRTL(Locale.getDefault());
    }

    /**
     * Whether the locale's display name starts with a right-to-left character.
     */
    @Deprecated
    public static boolean isRTL(Locale locale) {
        // getDisplayName() renders the name in the default locale's language, so the result
        // depends on that locale as well as on the one passed in.
        return Character.getDirectionality(locale.getDisplayName().charAt(0)) == Character.DIRECTIONALITY_RIGHT_TO_LEFT;
    }

    /**
     * Returns the preferred language code if it is one of the supported menu
     * languages, otherwise the language of the default locale.
     */
    public static String getPreferredMenuLanguage() {
        String preferredLanguageCode = MYTApplication.getApplicationModel().getPreferredLanguageCode();

        // The stored value "_" skips the search and goes straight to the device language. Both
        // fallbacks use the raw Locale language, without the iw-to-he or Chinese script mapping
        // that getDeviceLanguage applies.
        if (!preferredLanguageCode.equals("_")) {
            for (String languageCode : MYTConstants.SUPPORTED_LANGUAGE_CODES) {
                if (languageCode.equals(preferredLanguageCode)) {
                    return preferredLanguageCode;
                }
            }
            // fallback if no match
            return Locale.getDefault().getLanguage();
        } else {
            return Locale.getDefault().getLanguage();
        }
    }

    public static String getPreferredInfoPageLanguage() {
        String preferredLanguageCode = MYTApplication.getApplicationModel().getPreferredLanguageCode();

        // The device language is used when the preference is "_" or no app data is loaded.
        // Otherwise the preference must appear in the app data's supported languages; if it does
        // not, the primary language is returned. For example, preference de with supported en and
        // fr and primary en gives en.
        if (preferredLanguageCode.equals("_")) {
            return getDeviceLanguage();

        } else if (MYTApplication.getApplicationModel().getAppData() == null) {
            return getDeviceLanguage();

        } else {
            List<String> supportedLanguages = MYTApplication.getApplicationModel().getAppData().getSupportedLanguages();
            for (String languageCode : supportedLanguages) {
                if (languageCode.equals(preferredLanguageCode)) {
                    return preferredLanguageCode;
                }
            }
            // fallback if no match
            return MYTApplication.getApplicationModel().getAppData().mPrimaryLanguage;
        }
    }

    public static void setAppLanguage() {
        String language = getPreferredMenuLanguage();
        String country = "";

        // The Locale built here carries no script, so the script codes become a country. zh-Hans
        // becomes zh_CN and zh-Hant becomes zh_TW, plain zh keeps the device country, and any
        // other code gets an empty country.
        if (language.equals("zh")){
            country = Locale.getDefault().getCountry();
        }
        else if (language.equals("zh-Hans")) {
            language = "zh";
            country = "CN";
        }
        else if (language.equals("zh-Hant")) {
            language = "zh";
            country = "TW";
        }

        Locale locale = new Locale(language, country);

        Resources res = MYTApplication.getContext().getResources(); // this will only pull the app context resources
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();
        conf.locale = locale;
        res.updateConfiguration(conf, dm);

        // The broadcast is sent after updateConfiguration, so receivers already see the new locale
        // in the application resources.
        JSABroadcastSender.sendBroadcast(MYTApplication.getContext(), "language_preference");
    }

    private static String getDeviceLanguage() {
        String language = Locale.getDefault().getLanguage();

        // Locale reports Hebrew with the legacy code "iw"
        if (language.equals("iw")) {
            language = "he";
        }

        // Locale.toString() joins language and country with an underscore. So zh, zh_CN and zh_SG
        // give zh-Hans, zh_TW, zh_HK and zh_MO give zh-Hant, and other locales keep the language
        // code, e.g. fr_FR yields fr.
        String locale = Locale.getDefault().toString();
        switch (locale) {
            case "zh":
            case "zh_CN":
            case "zh_SG":
            case "zh_Hans":
            case "zh_Hans_CN":
            case "zh_Hans_HK":
            case "zh_Hans_MO":
            case "zh_Hans_SG":
                language = "zh-Hans";
                break;

            case "zh_HK":
            case "zh_Hant":
            case "zh_Hant_HK":
            case "zh_Hant_MO":
            case "zh_Hant_TW":
            case "zh_MO":
            case "zh_TW":
                language = "zh-Hant";
                break;

            default:
                break;
        }

        return language;
    }

    public static void openUrlInBrowser(String url) {
        try {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // The activity is started from the application context, which Android allows only with
            // FLAG_ACTIVITY_NEW_TASK; without it, startActivity throws AndroidRuntimeException.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            MYTApplication.getContext().startActivity(i);
        } catch (Exception e) {
            e.printStackTrace();
            MYTRaygunUtil.sendException(e);
        }
    }

    public static void startEmailIntent(String email) {
        try {
            // ACTION_SENDTO with a mailto URI narrows the handlers to apps that send email;
            // fromParts encodes the address as the scheme-specific part.
            Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", email, null));
            emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            MYTApplication.getContext().startActivity(emailIntent);
        } catch(Exception e) {
            e.printStackTrace();
            MYTRaygunUtil.sendException(e);
        }
    }

    public static void startPhoneIntent(String phoneNumber) {
        try {
            // ACTION_DIAL opens the dialer with the number filled in but does not place the call,
            // so no call permission is needed.
            Intent phoneIntent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", phoneNumber, null));
            phoneIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            MYTApplication.getContext().startActivity(phoneIntent);
        } catch(Exception e) {
            e.printStackTrace();
            MYTRaygunUtil.sendException(e);
        }
    }

    /**
     * @return True if the device is a tablet, else False.
     */
    public static boolean isTablet() {
        return MYTApplication.getIsTablet(MYTApplication.getContext());
    }

    public static String formatCollectionTime(long millis) {
        return COLLECTION_DATE_FORMATTER.format(millis);
    }

    public static long parseCollectionTime(@NonNull String dateString) {
        try {
            // Returns milliseconds since the epoch. A string that does not match the pattern is
            // reported and yields 0.
            Date date = COLLECTION_DATE_FORMATTER.parse(dateString);
            return date.getTime();
        } catch (ParseException e) {
            e.printStackTrace();
            MYTRaygunUtil.sendException(e);
        }

        return 0;
    }

    public static long parseAppTime(@NonNull String dateString) {
        try {
            // The handling matches parseCollectionTime, but this pattern has no fractional
            // seconds. A string carrying milliseconds therefore fails to parse here and yields 0.
            Date date = APP_DATE_FORMATTER.parse(dateString);
            return date.getTime();
        } catch (ParseException e) {
            e.printStackTrace();
            MYTRaygunUtil.sendException(e);
        }

        return 0;
    }

    public static float convertKMToMI(float km) {
        // For 10 km this gives 10 / 1.60934, about 6.21 miles.
        return km / MILES_TO_KM;
    }

    @NonNull
    public static DistanceUnits getDefaultDistanceUnits() {
        return getDistanceUnitsForLocale(Locale.getDefault());
    }

    @NonNull
    public static DistanceUnits getDistanceUnitsForLocale(@NonNull Locale locale) {
        // US, LR, MM, GB and UK give IMPERIAL. Every other country gives METRIC, including the
        // empty country of a locale that has none.
        String country = locale.getCountry();

        if ("US".equals(country)) {
            return DistanceUnits.IMPERIAL;
        }

        if ("LR".equals(country)) {
            return DistanceUnits.IMPERIAL;
        }

        if ("MM".equals(country)) {
            return DistanceUnits.IMPERIAL;
        }

        if ("UK".equals(country)) {
            return DistanceUnits.IMPERIAL;
        }

        if ("GB".equals(country)) {
            return DistanceUnits.IMPERIAL;
        }

        return DistanceUnits.METRIC;
    }

    public enum DistanceUnits {
        IMPERIAL,
        METRIC
    }

    /**
     * Tour categories keyed by the id strings that getById matches, each with a short title string
     * and an icon drawable. FOUR_WHEEL_DRIVE's id is 4wd rather than its constant name, so valueOf
     * cannot stand in for getById.
     */
    public enum TourType {
        CYCLING ("cycling", R.string.cycling, R.drawable.ic_tour_type_bicycle),
        CANOEING ("canoeing", R.string.canoeing, R.drawable.ic_tour_type_canoe),
        DRIVING ("driving", R.string.driving, R.drawable.ic_tour_type_driving),
        FOUR_WHEEL_DRIVE ("4wd", R.string.four_wheel_drive, R.drawable.ic_tour_type_4wd),
        HORSE_TRAIL ("horse_trail", R.string.horse_trail, R.drawable.ic_tour_type_horse),
        HISTORIC_HOUSE ("historic_house", R.string.historic_house, R.drawable.ic_tour_type_historic_house),
        ABORIGINAL_SITE ("aboriginal_site", R.string.aboriginal_site, R.drawable.ic_tour_type_aboriginal),
        SCAVENGER_HUNT ("scavenger_hunt", R.string.scavenger_hunt, R.drawable.ic_tour_type_find_me),
        MUSEUM ("museum", R.string.museum, R.drawable.ic_tour_type_museum),
        GALLERY ("gallery", R.string.gallery, R.drawable.ic_tour_type_gallery),
        WALKING ("walking", R.string.walking, R.drawable.ic_tour_type_walking);

        @NonNull
        private final String mId;

        @StringRes
        private final int mShortTitle;

        @DrawableRes
        private final int mIcon;

        TourType(@NonNull String id, @StringRes int displayTitle, @DrawableRes int icon) {
            mId = id;
            mShortTitle = displayTitle;
            mIcon = icon;
        }

        @NonNull
        public String getId() {
            return mId;
        }

        @StringRes
        public int getShortTitle() {
            return mShortTitle;
        }

        @DrawableRes
        public int getIcon() {
            return mIcon;
        }

        @NonNull
        public static TourType getById(@NonNull String id) {
            // Searches all values for an exact, case-sensitive match. An unknown id throws
            // IllegalArgumentException instead of returning null, so callers handling outside data
            // must be ready to catch it.
            for (TourType type : TourType.values()) {
                if (type.getId().equals(id)) {
                    return type;
                }
            }
            throw new IllegalArgumentException("Unknown TourType for id: " + id);
        }
    }

    /**
     * Walking grades keyed by grade_1 to grade_5, each with a grade title and an icon. getById
     * here follows the same exact-match-or-throw rule as TourType.getById.
     */
    public enum WalkingTourSubType {
        GRADE_1 ("grade_1", R.string.grade_1, R.drawable.ic_grade_1),
        GRADE_2 ("grade_2", R.string.grade_2, R.drawable.ic_grade_2),
        GRADE_3 ("grade_3", R.string.grade_3, R.drawable.ic_grade_3),
        GRADE_4 ("grade_4", R.string.grade_4, R.drawable.ic_grade_4),
        GRADE_5 ("grade_5", R.string.grade_5, R.drawable.ic_grade_5);

        @NonNull
        private final String mId;

        @StringRes
        private final int mGradeTitle;

        @DrawableRes
        private final int mIcon;

        WalkingTourSubType(@NonNull String id, @StringRes int gradeTitle, @DrawableRes int icon) {
            mId = id;
            mGradeTitle = gradeTitle;
            mIcon = icon;
        }

        @NonNull
        public String getId() {
            return mId;
        }

        @StringRes
        public int getGradeTitle() {
            return mGradeTitle;
        }

        @DrawableRes
        public int getIcon() {
            return mIcon;
        }

        @NonNull
        public static WalkingTourSubType getById(@NonNull String id) {
            for (WalkingTourSubType type : WalkingTourSubType.values()) {
                if (type.getId().equals(id)) {
                    return type;
                }
            }
            throw new IllegalArgumentException("Unknown WalkingTourSubType for id: " + id);
        }
    }
}
