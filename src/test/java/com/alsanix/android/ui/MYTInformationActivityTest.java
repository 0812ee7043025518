/*
 * Opens the first English information page through the shared screen test base, once the sample
 * app data is loaded. It checks the page's title and HTML body, then follows the page's child row
 * into a second information screen built from the intent that the tap started.
 */
package com.alsanix.android.ui;

import android.widget.ListView;

import com.alsanix.android.R;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.eo.object.MYTAppPage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MYTInformationActivityTest extends MYTScreenTestBase {

    @Test
    public void aPageShowsItsBodyAndOpensItsChildPageInAnotherInformationScreen() throws Exception {
        MYTAppPage about = MYTApplication.getApplicationModel().getAppPages("en").get(0);
        MYTInformationActivity activity = start(MYTInformationActivity.class, MYTInformationActivity.startActivity(mCaller, about));

        assertEquals("About", activity.mToolbar.getTitle().toString());
        assertTrue(webViewHtml(activity).contains("Sample tours of the old town."));

        // Row 0 is the list's header.
        shadowOf((ListView) activity.findViewById(R.id.listview)).performItemClick(1);
        // The tap only records a started intent; building it into a new activity shows the child
        // page opens in the same kind of screen with its own title and body.
        MYTInformationActivity child = start(MYTInformationActivity.class, shadowOf(activity).getNextStartedActivity());

        assertEquals("Opening hours", child.mToolbar.getTitle().toString());
        assertTrue(webViewHtml(child).contains("Every day, 9 to 5."));
    }
}
