/*
 * Robolectric tests for the tour stop navigation adapter, which lists stops with the selected
 * stop's sub-stops inserted right after it, and for the additional sections adapter. The stop
 * helper reads a stop from XML, links it to an optional parent and saves it in the app database
 * before a test builds its adapter.
 */
package com.alsanix.android.ui.tourstop;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.alsanix.android.R;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.eo.object.MYTTourStop;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.simpleframework.xml.core.Persister;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class MYTTourStopNavigationAdapterTest {

    private static MYTTourStop stop(int id, MYTTourStop parent) throws Exception {
        MYTTourStop stop = new Persister().read(MYTTourStop.class, "<point><id>" + id + "</id><name>Stop " + id + "</name></point>");
        if (parent != null) {
            stop.setParentStop(parent);
        }
        MYTApplication.getDbHelper().getTable(MYTTourStop.class).create(stop);
        return stop;
    }

    @Test
    public void theSelectedStopsSubStopsFollowItAndShiftTheLaterStops() throws Exception {
        List<MYTTourStop> stops = new ArrayList<>();
        for (int id = 1; id <= 3; id++) {
            stops.add(stop(id, null));
        }
        stop(21, stops.get(1));
        stop(22, stops.get(1));
        MYTTourStopNavigationAdapter adapter = new MYTTourStopNavigationAdapter(RuntimeEnvironment.getApplication(), stops);
        // Selecting index 1, stop 2, puts its sub-stops 21 and 22 in rows 2 and 3, so the rows are
        // 1, 2, 21, 22, 3 and the count is 5.
        adapter.setSelectedIndex(1);

        assertEquals(5, adapter.getCount());
        // Row 1 is the selected stop itself, not a sub-stop, and row 4 is stop 3.
        assertNull(adapter.checkIfSubStopClicked(1));
        assertEquals(22, adapter.checkIfSubStopClicked(3).getId());
        assertEquals("Stop 22", ((TextView) adapter.getView(3, null, new FrameLayout(RuntimeEnvironment.getApplication()))).getText());
        assertNull(adapter.checkIfSubStopClicked(4));
        // calculateSelectedIndex maps a row back into the stop list: row 4 less the two sub-stop
        // rows is index 2, while rows above the sub-stops keep their index.
        assertEquals(2, adapter.calculateSelectedIndex(4));
        assertEquals(0, adapter.calculateSelectedIndex(0));
    }

    @Test
    public void subStopRowsShowBeforeTheColoursAreLoaded() throws Exception {
        List<MYTTourStop> subStops = new ArrayList<>();
        // Stop 21 is saved as a sub-stop of a new stop 2, and the adapter is given only stop 21.
        subStops.add(stop(21, stop(2, null)));
        MYTTourStopAdditionalSectionsAdapter adapter = new MYTTourStopAdditionalSectionsAdapter(RuntimeEnvironment.getApplication(), subStops);

        // The row is taken right after the adapter is built and must already show the stop's name.
        View row = adapter.getView(0, null, new FrameLayout(RuntimeEnvironment.getApplication()));
        assertEquals("Stop 21", ((TextView) row.findViewById(R.id.sections_textview)).getText());
    }
}
