package com.alsanix.android.ui.home;

import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.alsanix.android.MYTTestServer;
import com.alsanix.android.R;
import com.alsanix.android.eo.object.MYTTour;
import com.alsanix.android.local.job.MYTLoadConfigJob;
import com.alsanix.android.ui.dialog.MYTMapTourSelectionDialogFragment;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MYTMapFragmentTest {

    public static class HostActivity extends FragmentActivity implements MYTMapFragment.FragmentListener {

        MYTTour mShownTour;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            FrameLayout container = new FrameLayout(this);
            container.setId(R.id.parent_container);
            setContentView(container);
            getSupportFragmentManager().beginTransaction().add(R.id.parent_container, MYTMapFragment.newInstance(0)).commitNow();
        }

        @Override
        public void showTour(MYTTour tour) {
            mShownTour = tour;
        }

        @Override
        public void closeMap() {
        }
    }

    @Test
    public void nearToursClusterAndTappingTheClusterOffersThemToOpen() throws Exception {
        MYTTestServer.get();
        new MYTLoadConfigJob().execute(RuntimeEnvironment.getApplication(), null, MYTTestServer.HANDLER, MYTTestServer.NOT_STOPPED);
        HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        final List<GoogleMap> maps = new ArrayList<>();
        ((MapView) activity.findViewById(R.id.map)).getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                maps.add(googleMap);
            }
        });
        shadowOf(Looper.getMainLooper()).idle();

        // Harbour Walk and Museum Trail lie 50 m apart, Botanic Garden a kilometre away.
        GoogleMap map = maps.get(0);
        assertEquals(2, map.getMarkers().size());
        Marker cluster = map.getMarkers().get(0).getTitle().equals("2 stops") ? map.getMarkers().get(0) : map.getMarkers().get(1);
        map.clickMarker(cluster);
        map.clickInfoWindow(cluster);
        shadowOf(Looper.getMainLooper()).idle();

        MYTMapTourSelectionDialogFragment dialog = (MYTMapTourSelectionDialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(MYTMapTourSelectionDialogFragment.TAG);
        ListView list = (ListView) dialog.getView().findViewById(R.id.listview);
        assertEquals(2, list.getAdapter().getCount());
        shadowOf(list).performItemClick(1);
        assertEquals("Museum Trail", activity.mShownTour.mName);
    }
}
