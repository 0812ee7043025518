package com.alsanix.android.core;

import android.util.Pair;

/**
 * App-wide constants.
 */
public class MYTConstants {

    /**
     * Width and height of the header image on a tablet in portrait; the header keeps this ratio.
     */
    public static final Pair<Float, Float> IMAGE_HEADER_TABLET_PORTRAIT = new Pair<>(1536f, 768f);

    /**
     * Languages the app's own texts come in. R.array.supported_language_names holds their names
     * in the same order.
     */
    public static final String[] SUPPORTED_LANGUAGE_CODES = {"en", "fr", "de"};
}
