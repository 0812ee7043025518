/*
 * Creates one ORMLite table for each class in TABLES when the database file is first made. On any
 * version change it drops them all and builds them again, so stored rows are lost. getTable hands
 * out a class's DAO and turns ORMLite's checked SQLException into an unchecked
 * IllegalStateException. MYTApplication builds the one instance in its onCreate.
 */
package com.alsanix.android.eo;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.alsanix.android.eo.database.model.MYTDbCategory;
import com.alsanix.android.eo.database.model.MYTDbCollection;
import com.alsanix.android.eo.database.model.MYTDbCollectionItem;
import com.alsanix.android.eo.database.model.MYTDbMediaObject;
import com.alsanix.android.eo.database.model.MYTDbPotentialAction;
import com.alsanix.android.eo.database.model.MYTDbGeoFence;
import com.alsanix.android.eo.object.MYTPolyline;
import com.alsanix.android.eo.object.MYTTour;
import com.alsanix.android.eo.object.MYTTourStop;
import com.alsanix.android.eo.object.MYTTourStopAttachment;
import com.alsanix.android.eo.object.MYTTourStopQuizAnswer;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

/**
 * The app's SQLite database: one ORMLite table per stored class.
 */
public class MYTDbHelper extends OrmLiteSqliteOpenHelper {

    private static final String DATABASE_NAME = "mytours.db";
    /**
     * Raising this makes onUpgrade run on the next open, dropping every table in TABLES.
     */
    private static final int DATABASE_VERSION = 1;

    /**
     * A stored class missing from this list gets no table from either onCreate or onUpgrade.
     */
    private static final Class<?>[] TABLES = {MYTTour.class, MYTTourStop.class, MYTTourStopAttachment.class,
            MYTPolyline.class, MYTTourStopQuizAnswer.class, MYTDbCollection.class, MYTDbCollectionItem.class,
            MYTDbMediaObject.class, MYTDbPotentialAction.class, MYTDbCategory.class, MYTDbCategory.ItemCategory.class,
            MYTDbGeoFence.class};

    public MYTDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            for (Class<?> table : TABLES) {
                TableUtils.createTable(connectionSource, table);
            }
        } catch (SQLException e) {
            // Rethrown unchecked because the overridden callback cannot throw SQLException.
            throw new IllegalStateException("Unable to create the database", e);
        }
    }

    /**
     * Everything stored can be fetched again, so an upgrade starts from empty tables.
     */
    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        try {
            for (Class<?> table : TABLES) {
                // ignoreErrors is true, so a table that doesn't exist yet, such as one newly added
                // to TABLES, is skipped instead of aborting the upgrade.
                TableUtils.dropTable(connectionSource, table, true);
            }
        } catch (SQLException e) {
            throw new IllegalStateException("Unable to upgrade the database", e);
        }
        // Every table comes back empty.
        onCreate(database, connectionSource);
    }

    /**
     * The DAO of a stored class; ORMLite keeps one per class.
     */
    public <T> Dao<T, Integer> getTable(Class<T> clazz) {
        try {
            return getDao(clazz);
        } catch (SQLException e) {
            // Unchecked, so callers need no try/catch around DAO lookup.
            throw new IllegalStateException("No table for " + clazz.getSimpleName(), e);
        }
    }
}
