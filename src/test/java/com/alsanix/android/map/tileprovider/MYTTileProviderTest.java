/*
 * Checks that the tile provider returns the bytes of a tile file from the tour's storage folder,
 * under tiles, named zoom_x_y plus the tour's tile extension. A tile with no file, or a provider
 * built with no tour, gives TileProvider.NO_TILE.
 */
package com.alsanix.android.map.tileprovider;

import com.alsanix.android.eo.object.MYTTour;
import com.alsanix.android.util.MYTFileUtil;
import com.google.android.gms.maps.model.TileProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertSame;

@RunWith(RobolectricTestRunner.class)
public class MYTTileProviderTest {

    @Test
    public void givesTheDownloadedTourTileAndNoTileWhereThePackageHasNone() throws Exception {
        // Folder 7 matches the tour's mVersionGroupID set below, so the provider looks where this
        // file is written.
        File tiles = new File(MYTFileUtil.getTourStorageFolder(7), "tiles");
        tiles.mkdirs();
        byte[] png = {1, 2, 3};
        FileOutputStream out = new FileOutputStream(new File(tiles, "15_100_200.png"));
        out.write(png);
        out.close();
        MYTTour tour = new MYTTour();
        tour.mVersionGroupID = 7;
        tour.mTileFileExtension = ".png";

        assertArrayEquals(png, new MYTTileProvider(tour).getTile(100, 200, 15).data);
        // Swapping x and y names 15_200_100.png, which was never written, so no tile comes back.
        assertSame(TileProvider.NO_TILE, new MYTTileProvider(tour).getTile(200, 100, 15));
        assertSame(TileProvider.NO_TILE, new MYTTileProvider(null).getTile(100, 200, 15));
    }
}
