/*
 * Checks that an activity's toolbar takes the title bar colour from app data set after the
 * activity is already shown. A plain caller activity supplies the intent from
 * MYTViewLinkActivity.startActivity, and the colour arrives as app data parsed from JSON.
 */
package com.alsanix.android.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;

import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.eo.object.MYTAppData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class MYTAbstractActivityTest {

    @Test
    public void theBoundToolbarTakesTheColoursWhenTheyLoad() throws Exception {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        Intent intent = MYTViewLinkActivity.startActivity(caller, "http://127.0.0.1/page", false);
        MYTViewLinkActivity activity = Robolectric.buildActivity(MYTViewLinkActivity.class, intent).setup().get();

        // The app data is set only after setup, so the toolbar must react to the change rather
        // than read the colour once at creation.
        MYTApplication.getApplicationModel().setAppData(MYTApplication.getJsonMapper()
                .readValue("{\"colors\":{\"title_bar\":\"#123456\"}}", MYTAppData.class));

        // The six-digit colour comes back fully opaque, as 0xFF123456.
        assertEquals(0xFF123456, ((ColorDrawable) activity.mToolbar.getBackground()).getColor());
    }
}
