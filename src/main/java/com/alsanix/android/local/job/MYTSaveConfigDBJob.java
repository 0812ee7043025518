/*
 * Saves a newly received list of top-level tours into the local database while carrying over state
 * from tours already stored. execute reads the tours packed by buildBundle and loads the stored
 * tours that have no parent_tour, ordered by position. If any exist, mergeTourData matches each
 * new tour to a stored one. It then copies keys and download state, and for downloaded tours map
 * settings, onto the new tour, points stored polylines and stops at it, and evicts cached images
 * whose URLs changed. Stored tours left in the list go to handleLeftOverTours. Finally the new
 * tours are sorted and written recursively with createOrUpdate.
 */
package com.alsanix.android.local.job;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.eo.object.MYTPolyline;
import com.alsanix.android.eo.object.MYTTour;
import com.alsanix.android.eo.object.MYTTourStop;
import com.alsanix.android.util.MYTRaygunUtil;
import com.nostra13.universalimageloader.cache.disc.DiskCache;
import com.nostra13.universalimageloader.cache.memory.MemoryCache;

import java.io.File;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import nz.co.jsalibrary.android.background.JSABackgroundJob;
import nz.co.jsalibrary.android.service.JSAStoppableProcess;
import nz.co.jsalibrary.android.util.JSAArrayUtil;
import nz.co.jsalibrary.android.util.JSALogUtil;

public class MYTSaveConfigDBJob extends JSABackgroundJob.SimpleBackgroundJob<Boolean> {

    /**
     * Key for the tour array that buildBundle stores and execute reads.
     */
    private static final String TOURS_EXTRA = "tours_extra";

    public static Bundle buildBundle(final List<MYTTour> tours) {
        final Bundle b = new Bundle();
        b.putParcelableArray(TOURS_EXTRA, tours.toArray(new MYTTour[]{}));
        return b;
    }

    @Override
    public Boolean execute(final Context context, final Bundle extras, final Handler uiThreadHandler,
                           final JSAStoppableProcess stoppableProcess) throws Exception {
        Boolean result = false;

        // When the array is missing, result stays false and nothing is written.
        final MYTTour[] newToursArray = (MYTTour[]) extras.getParcelableArray(TOURS_EXTRA);
        if (newToursArray != null) {
            result = true;

            // Arrays.asList is backed by the array, so the merge can change the tours in place and
            // the sort can reorder them, but no tour can be added or removed.
            final List<MYTTour> newTours = Arrays.asList(newToursArray);
            final Dao<MYTTour, Integer> toursTable = MYTApplication.getDbHelper().getTable(MYTTour.class);
            // Only top-level tours are loaded. Sub-tours are reached through their group tours
            // during matching.
            final List<MYTTour> existingTours = toursTable.queryBuilder()
                    .orderBy("position", true)
                    .where().isNull("parent_tour")
                    .query();

            // merge existing tour data to new tours if there are existing tours
            if (MYTApplication.isDebugging()) {
                JSALogUtil.currentMethod("Tours in database? " + (!JSAArrayUtil.isEmpty(existingTours)));
            }
            // With nothing stored, for example on a first sync, the new tours are inserted without
            // any merge.
            if (!JSAArrayUtil.isEmpty(existingTours)) {
                mergeTourData(existingTours, newTours);
            }

            // Sorts by MYTTour's natural ordering after the merge has copied primary keys, so
            // createOrUpdate updates matched rows instead of inserting duplicates.
            Collections.sort(newTours);
            insertOrUpdateTours(newTours, toursTable);

        }

        return result;
    }

    @Override
    public Boolean handleException(final Context context, final Bundle extras,
                                   final Exception ex, final Handler uiThreadHandler,
                                   final JSAStoppableProcess stoppableProcess) {
        MYTRaygunUtil.sendException(ex);
        // Reports the exception and returns null, not false.
        return null;
    }

    /**
     * Writes each tour with createOrUpdate and then recurses into a group's mRelatedSubTours. A
     * row that fails is logged and reported, and the loop continues with that tour's sub-tours and
     * the next tour.
     */
    public void insertOrUpdateTours(Collection<MYTTour> tours, Dao<MYTTour, Integer> toursTable) {
        for (MYTTour tour : tours) {
            try {
                toursTable.createOrUpdate(tour);
            } catch (Exception e) {
                Log.e("MYT", "Unable to insert new tour (" + tour.mName + ":" + tour.mID + ") into database.", e);
                MYTRaygunUtil.sendException(e);
            }
            if (tour.isGroup() && !JSAArrayUtil.isEmpty(tour.mRelatedSubTours)) {
                insertOrUpdateTours(tour.mRelatedSubTours, toursTable);
            }
        }
    }


    /**
     * Walks the new tours and looks each one up among the stored tours, searching nested sub-tours
     * as well. Every exception inside the try stops the remaining matching and the leftover
     * handling. The exception is reported, and execute still goes on to insert.
     */
    private void mergeTourData(List<MYTTour> existingTours, List<MYTTour> newTours) {
        long start = System.currentTimeMillis();
        if (MYTApplication.isDebugging()) {
            JSALogUtil.currentMethod("Starting merge");
        }
        try {
            for (Iterator<MYTTour> iterator = newTours.iterator(); iterator.hasNext(); ) {
                MYTTour newTour = iterator.next();
                MYTTour existingTour;
                // Force leaf tours to do version id check
                if (newTour.isGroup()) {
                    // Groups match on mID. Leaves match on mVersionGroupID, so a leaf finds a
                    // stored leaf with the same version group even when its mID differs.
                    existingTour = findGroupTour(newTour.mID, existingTours);
                } else {
                    existingTour = findLeafTour(newTour.mVersionGroupID, existingTours);
                }

                if (existingTour != null) {
                    // Copying the stored primary key makes the later createOrUpdate overwrite the
                    // stored row instead of adding a new one.
                    newTour.mPrimaryKey = existingTour.mPrimaryKey;
                    newTour.mDownloaded = existingTour.mDownloaded;
                    newTour.mCurrentVersion = existingTour.mCurrentVersion;
                    newTour.mCurrentSize = existingTour.mCurrentSize;
                    newTour.mUsedCoupons = existingTour.mUsedCoupons;

                    // Checked after mDownloaded has been copied, so it reflects the stored tour's
                    // download state.
                    if (newTour.isDownloaded()) {
                        // only update if the tour has been downloaded
                        newTour.mZoomMin = existingTour.mZoomMin;
                        newTour.mZoomMax = existingTour.mZoomMax;
                        newTour.mMapType = existingTour.mMapType;
                        newTour.mTileFileExtension = existingTour.mTileFileExtension;
                        newTour.mGeofencesEnabled = existingTour.mGeofencesEnabled;
                        newTour.mAutoPlayStopAudio = existingTour.mAutoPlayStopAudio;
                        newTour.mKeypadEnabled = existingTour.mKeypadEnabled;
                        newTour.mKeypadNumDigits = existingTour.mKeypadNumDigits;
                        List<MYTPolyline> polylines = existingTour.getPolylines();
                        // Stored polylines and stops, including sub-stops, are re-pointed at the
                        // new tour's mID, so downloaded content stays attached when the id
                        // changes.
                        updatePolylinesData(newTour, polylines);
                        List<MYTTourStop> tourStops = existingTour.getTourStops();
                        Dao<MYTTourStop, Integer> dao = MYTApplication.getDbHelper().getTable(MYTTourStop.class);
                        updateTourStopData(newTour, tourStops, dao);
                    }

                    // check version
                    // if newTour's latestversion is > than existing tour,
                    // meaning newTour got update and needs to delete existing zip file
                    if (newTour.canResumeDownload() && (existingTour.mLatestVersion < newTour.mLatestVersion)) {
                        // Example: stored mLatestVersion 3, new mLatestVersion 4 and a resumable
                        // download means the stored zip is deleted. At 4 and 4 it is kept.
                        existingTour.deleteExistingZipFile();
                    }
                    // Runs for every matched tour, whether or not it has been downloaded.
                    removeOldImagesFromCache(newTour, existingTour);

                    // has subtour?
                    if (newTour.isGroup() && !JSAArrayUtil.isEmpty(newTour.mRelatedSubTours) && !JSAArrayUtil.isEmpty(existingTour.mRelatedSubTours)) {
                        // The recursive call also handles leftover sub-tours of this group. It
                        // runs only when both sides have sub-tours.
                        mergeTourData(existingTour.getTours(), newTour.getTours());
                    }
                    // Removes the stored tour from the list passed in. A match found inside a
                    // group's sub-tours is not in this list, so nothing is removed for it.
                    existingTours.remove(existingTour);
                }
            }

            if (MYTApplication.isDebugging()) {
                JSALogUtil.currentMethod("Remaining tours : " + existingTours.size());
            }
            // The stored tours that remain were not matched by the loop above.
            handleLeftOverTours(existingTours, newTours);

        } catch (Exception e) {
            e.printStackTrace();
            MYTRaygunUtil.sendException(e);
        }
        if (MYTApplication.isDebugging()) {
            JSALogUtil.currentMethod("Finished merge : " + (System.currentTimeMillis() - start));
        }
    }

    /**
     * For each stored tour left unmatched, looks for a counterpart in the new list. With one, the
     * higher mLatestVersion is kept (the new tour on a tie) and reset to not downloaded; the
     * stored row is deleted when the new tour is kept, else saved. Without one, the tour's zip and
     * row are both removed.
     */
    private void handleLeftOverTours(List<MYTTour> existingTours, List<MYTTour> newTours) {
        // Example: stored v3 and new v4 give keep = new and delete = stored. The new tour is
        // marked not downloaded, its zip is deleted, and the stored row is deleted by primary key.
        for (MYTTour tour : existingTours) {
            MYTTour delete = tour;
            MYTTour keep;
            if (tour.isGroup()) {
                keep = findGroupTour(tour.mID, newTours);
            } else {
                keep = findLeafTour(tour.mVersionGroupID, newTours);
            }

            if (keep != null) {
                // On equal versions the new tour is kept.
                if (tour.mLatestVersion > keep.mLatestVersion) {
                    // keep the existing one and delete the older match
                    delete = keep;
                    keep = tour;
                }

                keep.mDownloaded = false;
                keep.deleteExistingZipFile();
                if (keep == tour) {
                    // The new tour is inserted after this, so the stored one is saved instead.
                    insertOrUpdateTours(Collections.singletonList(keep), MYTApplication.getDbHelper().getTable(MYTTour.class));
                } else {
                    deleteTour(delete);
                }
            } else {
                delete.deleteExistingZipFile();
                // The zip is removed before the row, while the tour object still holds its file
                // details.
                deleteTour(delete);
            }
        }
    }

    /**
     * Deletes one row by mPrimaryKey. An SQLException is reported and not rethrown, so the merge
     * continues.
     */
    private void deleteTour(MYTTour tour) {
        if (MYTApplication.isDebugging()) {
            JSALogUtil.currentMethod("deleteTour " + tour.mID);
        }

        Dao<MYTTour, Integer> dao = MYTApplication.getDbHelper().getTable(MYTTour.class);
        try {
            int deleted = dao.deleteById(tour.mPrimaryKey);
            if (MYTApplication.isDebugging()) {
                JSALogUtil.currentMethod("deleted? " + deleted);
            }
        } catch (SQLException e) {
            e.printStackTrace();
            MYTRaygunUtil.sendException(e);
        }
    }


    /**
     * Sets each stored polyline's tour id to the new tour's mID and saves it row by row. A row
     * that fails is reported and the remaining rows are still updated.
     */
    private void updatePolylinesData(MYTTour tour, List<MYTPolyline> polylines) {
        Dao<MYTPolyline, Integer> dao = MYTApplication.getDbHelper().getTable(MYTPolyline.class);

        for (MYTPolyline polyline : polylines) {
            polyline.setTourID(tour.mID);
            try {
                dao.update(polyline);
            } catch (SQLException e) {
                e.printStackTrace();
                MYTRaygunUtil.sendException(e);
            }
        }
    }


    private void updatePolylines(MYTTour tour, MYTTour existingTour, List<MYTPolyline> polylines) {
        Dao<MYTPolyline, Integer> dao = MYTApplication.getDbHelper().getTable(MYTPolyline.class);
        try {
            dao.updateBuilder().updateColumnValue("tour_id", tour.mID)
                    .where().eq("tour_id", existingTour.mID)
                    .query();
        } catch (SQLException e) {
            e.printStackTrace();
            MYTRaygunUtil.sendException(e);
        }
    }

    /**
     * Same re-pointing for stops, recursing depth-first into sub-stops with the same DAO.
     */
    private void updateTourStopData(MYTTour tour, List<MYTTourStop> tourStops, Dao<MYTTourStop, Integer> dao) {
        for (MYTTourStop stop : tourStops) {
            stop.setTourId(tour.mID);
            try {
                dao.update(stop);
            } catch (SQLException e) {
                e.printStackTrace();
                MYTRaygunUtil.sendException(e);
            }
            if (stop.hasSubStops()) {
                updateTourStopData(tour, stop.getSubStops(), dao);
            }
        }
    }


    /**
     * Depth-first search that returns the first tour, at any depth, whose mVersionGroupID equals
     * the argument. A group can match itself before its children are searched. A group subtree
     * with no match leaves foundTour null, and the search moves on.
     */
    private MYTTour findLeafTour(int versionGroupId, Collection<MYTTour> tours) {
        MYTTour foundTour = null;
        for (Iterator<MYTTour> iterator = tours.iterator(); iterator.hasNext(); ) {
            MYTTour tour = iterator.next();
            if (tour.mVersionGroupID == versionGroupId) {
                foundTour = tour;
            } else if (tour.isGroup()) {
                foundTour = findLeafTour(versionGroupId, tour.getTours());
            }

            if (foundTour != null)
                break;
        }
        return foundTour;
    }

    /**
     * Same depth-first search keyed on mID. Any tour with that mID matches, leaf or group.
     */
    private MYTTour findGroupTour(int id, Collection<MYTTour> tours) {
        MYTTour foundTour = null;
        for (Iterator<MYTTour> iterator = tours.iterator(); iterator.hasNext(); ) {
            MYTTour tour = iterator.next();
            if (tour.mID == id) {
                foundTour = tour;
            } else if (tour.isGroup()) {
                foundTour = findGroupTour(id, tour.getTours());
            }

            if (foundTour != null)
                break;
        }
        return foundTour;
    }

    /**
     * For each of the five image URLs, evicts the stored tour's old image from the disk and memory
     * caches when the new tour has a non-null URL that differs. A null new URL leaves the old
     * image cached. Any exception skips the remaining checks and is reported.
     */
    private void removeOldImagesFromCache(MYTTour tour, MYTTour existingTour) {
        final DiskCache diskCache = MYTApplication.getImageLoader().getDiskCache();
        final MemoryCache memoryCache = MYTApplication.getImageLoader().getMemoryCache();
        try {
            // Example: stored thumbnail a.png and new thumbnail b.png means a.png's cache file and
            // memory entry are removed.
            if (tour.mThumbImageSmall != null && !tour.mThumbImageSmall.equals(existingTour.mThumbImageSmall)) {
                File file = diskCache.get(existingTour.mThumbImageSmall);
                if (file.exists())
                    file.delete();
                memoryCache.remove(existingTour.mThumbImageSmall);
            }
            if (tour.mThumbImageLarge != null && !tour.mThumbImageLarge.equals(existingTour.mThumbImageLarge)) {
                File file = diskCache.get(existingTour.mThumbImageLarge);
                if (file.exists())
                    file.delete();
                memoryCache.remove(existingTour.mThumbImageLarge);
            }
            if (tour.mHeaderImagePhone != null && !tour.mHeaderImagePhone.equals(existingTour.mHeaderImagePhone)) {
                File file = diskCache.get(existingTour.mHeaderImagePhone);
                if (file.exists())
                    file.delete();
                memoryCache.remove(existingTour.mHeaderImagePhone);
            }
            if (tour.mHeaderImagePortrait != null && !tour.mHeaderImagePortrait.equals(existingTour.mHeaderImagePortrait)) {
                File file = diskCache.get(existingTour.mHeaderImagePortrait);
                if (file.exists())
                    file.delete();
                memoryCache.remove(existingTour.mHeaderImagePortrait);
            }
            if (tour.mHeaderImageLandscape != null && !tour.mHeaderImageLandscape.equals(existingTour.mHeaderImageLandscape)) {
                File file = diskCache.get(existingTour.mHeaderImageLandscape);
                if (file.exists())
                    file.delete();
                memoryCache.remove(existingTour.mHeaderImageLandscape);
            }

        } catch (Exception e) {
            e.printStackTrace();
            MYTRaygunUtil.sendException(e);
        }
    }
}
