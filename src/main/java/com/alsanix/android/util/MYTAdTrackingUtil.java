package com.alsanix.android.util;

/**
 * Stand-in for the ad/attribution tracking service, which is not available here: the build has no
 * attribution, so there are no build attributes.
 */
public class MYTAdTrackingUtil {

    /**
     * Attributes the attribution service gives this install.
     */
    public static class BuildAttributes {
        public String collections_title;
    }

    public static BuildAttributes getBuildAttributes() {
        return null;
    }
}
