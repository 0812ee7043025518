/*
 * Removes the downloaded content of each given tour while keeping the tour row itself, then
 * refreshes the in-memory application model. The job entry point reads the tour list from a bundle
 * made by buildBundle, runs the static execute, and broadcasts "event_deleted_tour" when that
 * returns true. For each tour, the static execute opens its own database transaction. Inside it,
 * it deletes attachments, polylines, quiz answers and stops, resets the tour's download fields and
 * commits, then deletes the tour's storage folder and republishes the tour list. Media playing a
 * stop of one of these tours is stopped before any rows are touched.
 */
package com.alsanix.android.local.job;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedDelete;
import com.j256.ormlite.stmt.Where;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.eo.object.MYTPolyline;
import com.alsanix.android.eo.object.MYTTour;
import com.alsanix.android.eo.object.MYTTourStop;
import com.alsanix.android.eo.object.MYTTourStopAttachment;
import com.alsanix.android.eo.object.MYTTourStopQuizAnswer;
import com.alsanix.android.ui.widgets.MYTMediaMixin;
import com.alsanix.android.util.MYTFileUtil;
import com.alsanix.android.util.MYTRaygunUtil;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import nz.co.jsalibrary.android.background.JSABackgroundJob;
import nz.co.jsalibrary.android.broadcast.JSABroadcastSender;
import nz.co.jsalibrary.android.service.JSAStoppableProcess;
import nz.co.jsalibrary.android.util.JSAFileUtil;
import nz.co.jsalibrary.android.util.JSALogUtil;

/**
 * Job Parameters:-
 * <ul>
 *     <li>Required: {@link #TOURS_EXTRA TOURS_EXTRA} parameters containing a {@link MYTTour MYTTour} {@link ArrayList ArrayList}</li>
 *     <li>Optional: {@link #WAS_FOR_UPDATE_EXTRA WAS_FOR_UPDATE_EXTRA} (default: false)</li>
 * </ul>
 */
public class MYTDeleteToursJob extends JSABackgroundJob.SimpleBackgroundJob<Boolean>
{
    /**
     * Bundle key for the ArrayList of MYTTour parcelables; both buildBundle overloads write it and
     * execute reads it.
     */
    private static final String TOURS_EXTRA = "tours_extra";
    @SuppressWarnings("unused")
    private static final String TOUR_IDS_EXTRA = "tour_ids_extra";
    /**
     * Bundle key for the boolean flag; only the single-tour buildBundle writes it, so bundles from
     * the list overload read the false default.
     */
    private static final String WAS_FOR_UPDATE_EXTRA = "was_for_update_extra";

    /**
     * Job entry point whose result is the static execute's result; an exception thrown from the
     * static execute skips the broadcast.
     */
    @Override
    public Boolean execute(@NonNull final Context context, @Nullable final Bundle extras, @NonNull final Handler uiThreadHandler, @Nullable final JSAStoppableProcess stoppable) throws Exception
    {
        final ArrayList<MYTTour> tours = extras.getParcelableArrayList(TOURS_EXTRA);
        final boolean wasForUpdate = extras.getBoolean(WAS_FOR_UPDATE_EXTRA, false);

        final Boolean result = execute(tours, wasForUpdate);
        if (result)  // If no errors
        {
            JSABroadcastSender.sendBroadcast(context, "event_deleted_tour");
        }
        return result;
    }

    /**
     * Can be called directly, outside the job framework. Returns true once every tour in the list
     * has been attempted, because an SQLException for one tour is reported and the loop goes on to
     * the next.
     */
    public static Boolean execute(@NonNull final ArrayList<MYTTour> tours, final boolean wasForUpdate)
    {
        // stop the media if a stop of one of these tours is playing
        final MYTMediaMixin mediaPlayerMixin = MYTApplication.getMediaPlayerMixin();
        // The playing stop is matched to a tour by version group id; if several tours in the list
        // match, stop() is called once per match.
        if (mediaPlayerMixin.getTourStopPlaying() != null)
        {
            for (final MYTTour tour : tours)
            {
                if (tour.mVersionGroupID == mediaPlayerMixin.getTourStopPlaying().getTourVersionGroupId())
                {
                    mediaPlayerMixin.stop();
                }
            }
        }

        // The DAOs are fetched once and reused for every tour in the loop.
        final Dao<MYTTourStop, Integer> tourStopsTable = MYTApplication.getDbHelper().getTable(MYTTourStop.class);
        final Dao<MYTTourStopAttachment, Integer> tourStopAttachmentsTable = MYTApplication.getDbHelper().getTable(MYTTourStopAttachment.class);
        final Dao<MYTTour, Integer> toursTable = MYTApplication.getDbHelper().getTable(MYTTour.class);
        final Dao<MYTPolyline, Integer> polylinesTable = MYTApplication.getDbHelper().getTable(MYTPolyline.class);
        final Dao<MYTTourStopQuizAnswer, Integer> quizAnswersTable = MYTApplication.getDbHelper().getTable(MYTTourStopQuizAnswer.class);

        final SQLiteDatabase db = MYTApplication.getDbHelper().getWritableDatabase();
        for (MYTTour tour : tours)
        {
            if (MYTApplication.isDebugging()) { JSALogUtil.currentMethod("~ Deleting tour ~ " + tour.mName); }

            // One transaction per tour, so a failure on the second tour leaves the first tour's
            // committed deletion in place.
            db.beginTransaction();
            try
            {
                // Reloads the row by id so the update near the end writes over the stored state
                // rather than over the parcelled copy that was passed in.
                tour = toursTable.queryForSameId(tour);
                tour.setDeleting(true);

                if (MYTApplication.isDebugging()) { JSALogUtil.currentMethod("Deleting attachments"); }
                long timeMillis = System.currentTimeMillis();

                // Stops are found here by version group id, while the stop delete further down
                // matches on tour_id; attachments are keyed by stop id, so they are removed while
                // this stop list is still at hand.
                final List<MYTTourStop> tourStops = tourStopsTable.queryBuilder()
                                                                  .where().eq("tour_version_group_id", tour.mVersionGroupID)
                                                                  .query();
                if (MYTApplication.isDebugging()) { JSALogUtil.currentMethod("num stops from db [" + tourStops.size() + "]"); }
                int result = 0;
                for (final MYTTourStop stop : tourStops)
                {
                    // Each matching stop gets its own DELETE of attachments whose point_id equals
                    // the stop id, and result sums the counts: two stops with 3 and 0 attachments
                    // log 3.
                    if (stop.getTourVersionGroupId() == tour.mVersionGroupID)  // only stops belonging to this tour
                    {
                        // Using delete builder
                        DeleteBuilder<MYTTourStopAttachment, Integer> queryBuilderAttachment = tourStopAttachmentsTable.deleteBuilder();
                        Where<MYTTourStopAttachment, Integer> where = queryBuilderAttachment.where();
                        where.eq("point_id", stop.getId());
                        PreparedDelete<MYTTourStopAttachment> aDelete = queryBuilderAttachment.prepare();

                        result += tourStopAttachmentsTable.delete(aDelete);
                    }
                }
                if (MYTApplication.isDebugging()) { JSALogUtil.currentMethod("done attachments - [deleted " + result + "] [time: " + (System.currentTimeMillis() - timeMillis) + "]"); }

                timeMillis = System.currentTimeMillis();
                if (MYTApplication.isDebugging()) { JSALogUtil.currentMethod("Deleting polylines"); }
                DeleteBuilder<MYTPolyline, Integer> queryBuilderPolyline = polylinesTable.deleteBuilder();
                Where where = queryBuilderPolyline.where();
                where.eq("tour_id", tour.mID);
                PreparedDelete<MYTPolyline> aDelete = queryBuilderPolyline.prepare();
                // Polylines match on the tour's mID, not its version group id; result is
                // overwritten, so the log shows only this step's count.
                result = polylinesTable.delete(aDelete);
                if (MYTApplication.isDebugging()) { JSALogUtil.currentMethod("done polylines - [deleted " + result + "] [time: " + (System.currentTimeMillis() - timeMillis) + "]"); }

                timeMillis = System.currentTimeMillis();
                result = 0;
                if (MYTApplication.isDebugging()) { JSALogUtil.currentMethod("Deleting quiz answers"); }
                DeleteBuilder<MYTTourStopQuizAnswer, Integer> quizAnswersBuilder = quizAnswersTable.deleteBuilder();
                // Quiz answers are matched on tour_stop_version_id against the tour's version
                // group id.
                quizAnswersBuilder.where().eq("tour_stop_version_id", tour.mVersionGroupID);
                PreparedDelete<MYTTourStopQuizAnswer> quizAnswersDelete = quizAnswersBuilder.prepare();
                result += quizAnswersTable.delete(quizAnswersDelete);
                if (MYTApplication.isDebugging()) { JSALogUtil.currentMethod("done quiz answers - [deleted " + result + "] [time: " + (System.currentTimeMillis() - timeMillis) + "]"); }

                timeMillis = System.currentTimeMillis();
                if (MYTApplication.isDebugging()) { JSALogUtil.currentMethod("Deleting stops"); }
                DeleteBuilder<MYTTourStop, Integer> queryBuilderStop = tourStopsTable.deleteBuilder();
                where = queryBuilderStop.where();
                where.eq("tour_id", tour.mID);
                PreparedDelete<MYTTourStop> stopDelete = queryBuilderStop.prepare();
                result = tourStopsTable.delete(stopDelete);
                if (MYTApplication.isDebugging()) { JSALogUtil.currentMethod("done stops - [deleted " + result + "] [time: " + (System.currentTimeMillis() - timeMillis) + "]"); }

                // mark as not downloaded
                tour.mDownloaded = false;
                // Version and size go back to 0 along with the downloaded flag, so the stored row
                // reads as a tour with no content; the update below writes these fields on the
                // reloaded row.
                tour.mCurrentVersion = 0;
                tour.mCurrentSize = 0;
                if (MYTApplication.isDebugging()) { JSALogUtil.currentMethod("Updating tour"); }
                timeMillis = System.currentTimeMillis();
                result = toursTable.update(tour);
                if (MYTApplication.isDebugging()) { JSALogUtil.currentMethod("done tour - [updated rows " + result + "] [time: " + (System.currentTimeMillis() - timeMillis) + "]"); }

                // Marked successful before the file deletion and model refresh, so an SQLException
                // from the queries after this point still commits the deletes when endTransaction
                // runs in finally.
                db.setTransactionSuccessful();

                if (MYTApplication.isDebugging()) { JSALogUtil.currentMethod("Deleting files and folders"); }
                timeMillis = System.currentTimeMillis();
                // A failure to remove files is only printed; the database changes stand and work
                // on this tour continues.
                try
                {
                    // remove folders/files
                    final File tourFilesDestination = MYTFileUtil.getTourStorageFolder(tour.mVersionGroupID);
                    // The folder is located by version group id, and deleteFileOrDirectory is
                    // called only when it exists.
                    if (tourFilesDestination.exists()) { JSAFileUtil.deleteFileOrDirectory(tourFilesDestination); }
                }
                catch (final IOException e)
                {
                    e.printStackTrace();
                }
                if (MYTApplication.isDebugging()) { JSALogUtil.currentMethod("done deleting files - [time: " + (System.currentTimeMillis() - timeMillis) + "]"); }

                if (MYTApplication.isDebugging()) { JSALogUtil.currentMethod("Finalising"); }
                timeMillis = System.currentTimeMillis();
                // Clears the flag set at the start of this tour's work.
                tour.setDeleting(false);

                // Republishes all top-level tours (parent_tour null) in ascending position order,
                // then reloads this tour so tourUpdated receives the row as stored after the
                // update.
                final List<MYTTour> toursUpdated = toursTable.queryBuilder().orderBy("position", true).where().isNull("parent_tour").query();
                MYTApplication.getApplicationModel().setTours(toursUpdated, true);
                tour = toursTable.queryForSameId(tour);
                MYTApplication.getApplicationModel().tourUpdated(tour);

                if (MYTApplication.isDebugging()) { JSALogUtil.currentMethod("Job done! [time: " + (System.currentTimeMillis() - timeMillis) + "]"); }
            }
            catch (final SQLException e)
            {
                // Ends this tour's work: the exception is printed and reported, and the loop moves
                // to the next tour.
                e.printStackTrace();
                MYTRaygunUtil.sendException(e);
            }
            finally
            {
                // Always ends the transaction; the changes commit only if setTransactionSuccessful
                // was reached.
                db.endTransaction();
            }
        }

        return true;
    }

    /**
     * Reports the exception and makes false the job's result.
     */
    @Override
    public Boolean handleException(@NonNull final Context context, @Nullable final Bundle extras, @NonNull final Exception e, @NonNull final Handler uiThreadHandler, @Nullable final JSAStoppableProcess stoppable)
    {
        e.printStackTrace();
        MYTRaygunUtil.sendException(e);
        return false;
    }

    /**
     * Builds a bundle without the update flag, which execute then reads as false.
     */
    @NonNull
    public static Bundle buildBundle(@NonNull final ArrayList<MYTTour> tours)
    {
        final Bundle extras = new Bundle();
        extras.putParcelableArrayList(TOURS_EXTRA, tours);
        return extras;
    }

    /**
     * Wraps the single tour in a one-element list so that execute reads it the same way as the
     * list form.
     */
    @NonNull
    public static Bundle buildBundle(@NonNull final MYTTour tour, final boolean wasForUpdate)
    {
        final Bundle extras = new Bundle();
        final ArrayList<MYTTour> tours = new ArrayList<>(1);
        tours.add(tour);
        extras.putParcelableArrayList(TOURS_EXTRA, tours);
        extras.putBoolean(WAS_FOR_UPDATE_EXTRA, wasForUpdate);
        return extras;
    }
}
