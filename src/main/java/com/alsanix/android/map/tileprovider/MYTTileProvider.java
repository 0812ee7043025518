/*
 * Serves tiles for a Google Maps tile overlay from files stored with a tour. getTile builds a file
 * name from zoom, x, y and the tour's tile extension, then returns the whole file as the tile
 * image. Any I/O failure, a missing file included, gives NO_TILE.
 */
package com.alsanix.android.map.tileprovider;

import com.alsanix.android.eo.object.MYTTour;
import com.alsanix.android.util.MYTFileUtil;
import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * The map tiles of a downloaded tour, from its folder's tiles/<zoom>_<x>_<y><extension>. Without
 * a tour, or where its package has no such tile, there is none.
 */
public class MYTTileProvider implements TileProvider {

    /**
     * Tile edge in pixels reported to the map along with the image bytes.
     */
    private static final int TILE_SIZE = 256;

    private final MYTTour mTour;

    public MYTTileProvider(MYTTour tour) {
        mTour = tour;
    }

    @Override
    public Tile getTile(int x, int y, int zoom) {
        if (mTour == null || mTour.mTileFileExtension == null) {
            return NO_TILE;
        }
        try {
            // For example, zoom 15, x 29, y 12 and extension ".png" give tiles/15_29_12.png.
            File file = new File(MYTFileUtil.getTourStorageFolder(mTour.mVersionGroupID), "tiles/" + zoom + "_" + x + "_" + y + mTour.mTileFileExtension);
            // A missing file has length 0. Opening it on the next line then throws
            // FileNotFoundException, which the IOException catch turns into NO_TILE.
            byte[] data = new byte[(int) file.length()];
            DataInputStream in = new DataInputStream(new FileInputStream(file));
            try {
                in.readFully(data);
            } finally {
                in.close();
            }
            return new Tile(TILE_SIZE, TILE_SIZE, data);
        } catch (IOException e) {
            return NO_TILE;
        }
    }
}
