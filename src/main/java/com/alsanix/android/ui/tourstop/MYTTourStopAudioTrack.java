package com.alsanix.android.ui.tourstop;

import com.alsanix.android.eo.object.MYTTourStop;
import com.alsanix.android.eo.object.MYTTourStopAttachment;

/**
 * A stop's audio, as played by {@link com.alsanix.android.ui.widgets.MYTMediaMixin}.
 */
public interface MYTTourStopAudioTrack {

    String getAudioFilePath();

    MYTTourStopAttachment getAudioAttachment();

    MYTTourStop getTourStop();
}
