package com.alsanix.android.ui.tourstop;

import com.alsanix.android.eo.object.MYTTour;

/**
 * A tour's introduction audio, streamed by {@link com.alsanix.android.ui.widgets.MYTTourDetailsMediaMixin}.
 */
public interface MYTTourDetailsAudioTrack {

    String getAudioUrl();

    MYTTour getTour();
}
