package com.alsanix.android.eo.object;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * A line drawn on a downloaded tour's map, read from the package's polyline XML files.
 */
@DatabaseTable(tableName = "POLYLINE_TABLE")
@Root(name = "polyline", strict = false)
public class MYTPolyline {

    public static final String TOUR_ID_COLUMN = "tour_id";

    @DatabaseField(columnName = "id", id = true)
    @Element(name = "id")
    public int mID;

    /**
     * The tour's mID, which deletes filter on.
     */
    @DatabaseField(columnName = TOUR_ID_COLUMN)
    private int mTourID;

    /**
     * Points as "latitude,longitude" pairs separated by spaces.
     */
    @DatabaseField(columnName = "points")
    @Element(name = "points")
    private String mPoints;

    /**
     * A colour such as "#FF0000"; the map's default when null.
     */
    @DatabaseField(columnName = "color")
    @Element(name = "color", required = false)
    private String mColor;

    public MYTPolyline() {
        // used by ORMLite and simple-xml
    }

    public void setTour(MYTTour tour) {
        mTourID = tour.mID;
    }

    public void setTourID(int tourId) {
        mTourID = tourId;
    }

    public String getPoints() {
        return mPoints;
    }

    public String getColor() {
        return mColor;
    }
}
