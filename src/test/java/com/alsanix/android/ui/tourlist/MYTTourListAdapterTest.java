/*
 * Checks the status text and progress bar that MYTTourListAdapter gives rows for a folder, a
 * downloaded tour, a tour being downloaded and one not yet downloaded. The rows are built from
 * tours parsed from JSON, plus a download percentage stored in the application model.
 */
package com.alsanix.android.ui.tourlist;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alsanix.android.R;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.eo.object.MYTTour;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class MYTTourListAdapterTest {

    private static MYTTour tour(String json) throws Exception {
        // Tours are written as single-quoted JSON and converted to double quotes, which JSON
        // needs, before parsing.
        return MYTApplication.getJsonMapper().readValue(json.replace('\'', '"'), MYTTour.class);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void rowsShowAFolderAndEachTourDownloadState() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The folder has two sub-tours, so its status reads "2 tours".
        MYTTour folder = tour("{'id':10,'group':true,'name':'Old Town','tours':[{'id':101},{'id':102}]}");
        MYTTour downloaded = tour("{'id':101,'version_group_id':7,'name':'Harbour Walk','version':2}");
        downloaded.mDownloaded = true;
        // The tour is marked downloaded, with its current version set to the JSON version 2. Its
        // row reads "Downloaded", and its progress bar is gone.
        downloaded.mCurrentVersion = 2;
        MYTTour downloading = tour("{'id':103,'version_group_id':9,'name':'Botanic Garden'}");
        downloading.setDownloading(true);
        // The 42 percent is stored in the shared application model for this tour. The row shows
        // "Downloading 42%" with the progress bar at 42.
        MYTApplication.getApplicationModel().setDownloadPercentage(42, downloading);
        // 5242880 bytes is 5 × 1048576, so the row offers "Download (5 MB)".
        MYTTour notDownloaded = tour("{'id':102,'version_group_id':8,'name':'Museum Trail','size':5242880}");

        MYTTourListAdapter adapter = new MYTTourListAdapter(context, Arrays.asList(folder, downloaded, downloading, notDownloaded));
        FrameLayout parent = new FrameLayout(context);
        View[] rows = new View[4];
        for (int i = 0; i < rows.length; i++) {
            // A null convertView makes the adapter build a new row for each position.
            rows[i] = adapter.getView(i, null, parent);
        }

        assertEquals("Old Town", text(rows[0], R.id.title_textview));
        assertEquals("2 tours", text(rows[0], R.id.status_textview));
        assertEquals("Downloaded", text(rows[1], R.id.status_textview));
        assertEquals(View.GONE, rows[1].findViewById(R.id.progressbar).getVisibility());
        assertEquals("Downloading 42%", text(rows[2], R.id.status_textview));
        ProgressBar progressBar = (ProgressBar) rows[2].findViewById(R.id.progressbar);
        assertEquals(View.VISIBLE, progressBar.getVisibility());
        assertEquals(42, progressBar.getProgress());
        assertEquals("Download (5 MB)", text(rows[3], R.id.status_textview));
    }
}
