/*
 * Downloads a tour's zip archive over HTTP, resuming from a partial file already on disk, then
 * unpacks it and imports its XML files into the database and the in-memory application model. The
 * job entry point looks up the tour by version group id from the bundle and hands it to the static
 * execute. That method streams the body in 1 KB chunks through writeBytesToDisk while a progress
 * listener pushes percentages into the model. When the stream completes, the archive is unzipped
 * and its tour, polyline, stop and attachment files are deserialized in that order, because quiz
 * answers and attachments are linked to stops parsed earlier. Flags on the model's tour
 * (initialising, downloading, installing, downloaded) follow each phase, and broadcasts announce
 * when bytes start flowing and, from the job entry point, when the whole install succeeded.
 */
package com.alsanix.android.server.job;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.alsanix.android.R;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.eo.object.MYTPolyline;
import com.alsanix.android.eo.object.MYTTour;
import com.alsanix.android.eo.object.MYTTourStop;
import com.alsanix.android.eo.object.MYTTourStopAttachment;
import com.alsanix.android.eo.object.MYTTourStopQuizAnswer;
import com.alsanix.android.server.MYTServerRequestUtil;
import com.alsanix.android.server.ProgressResponseBody;
import com.alsanix.android.util.MYTFileUtil;
import com.alsanix.android.util.MYTGoogleAnalyticsUtil;
import com.alsanix.android.util.MYTRaygunUtil;
import com.alsanix.android.util.MYTTourUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import nz.co.jsalibrary.android.background.JSABackgroundJob;
import nz.co.jsalibrary.android.broadcast.JSABroadcastSender;
import nz.co.jsalibrary.android.service.JSAStoppableProcess;
import nz.co.jsalibrary.android.util.JSAArrayUtil;
import nz.co.jsalibrary.android.util.JSAFileUtil;
import nz.co.jsalibrary.android.util.JSALogUtil;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;
import org.simpleframework.xml.transform.RegistryMatcher;
import org.simpleframework.xml.transform.Transform;

/**
 * Background job whose Boolean result is true only when the archive was fully downloaded, unpacked
 * and written to the database.
 */
public class MYTDownloadTourFileJob extends JSABackgroundJob.SimpleBackgroundJob<Boolean> {

    /**
     * Bundle key under which buildBundle stores the tour's version group id and from which the job
     * entry point reads it back.
     */
    private static final String EXTRA_TOUR_VERSION_GROUP_ID = "extra_tourid";

    private static final String EXTRA_IS_FOR_UPDATE = "extra_is_for_update";

    private static final int TIMEOUT_IN_MILLIS = 15000;

    @Override
    public Boolean execute(Context context, Bundle jobBundle, Handler uiThreadHandler, JSAStoppableProcess stoppable) throws Exception {
        // A bundle built without this key yields 0 here, which then goes to the model lookup like
        // any other id.
        int tourVersionGroupId = jobBundle.getInt(EXTRA_TOUR_VERSION_GROUP_ID);
        MYTTour tour = MYTApplication.getApplicationModel().getTour(tourVersionGroupId);
        // The tour must already be in the application model; the static execute reads and updates
        // that same model entry throughout.
        if (tour == null) {
            throw new IllegalStateException("Cannot start MYTDownloadTourFileJob with null tour from model");
        } else {
            boolean result = execute(tour, stoppable);
            if (result) {
                // This broadcast is sent only after a full install; a stopped or failed run
                // returns false and sends nothing here.
                JSABroadcastSender.sendBroadcast(context, "event_downloaded_tour");
            }
            return result;
        }
    }


    /**
     * Can be called directly with a tour object. Returns true only after download, unzip and
     * database import all finish. It returns false when stopped, on a non-2xx response, or on any
     * exception, which is caught and logged. Partial bytes stay on disk so the next call can
     * resume.
     */
    public static Boolean execute(final MYTTour tourParam, final JSAStoppableProcess stoppable) {
        if (MYTApplication.isDebugging()) JSALogUtil.currentMethod();


        boolean success = false;

        ProgressResponseBody.ProgressListener progressListener = new ProgressResponseBody.ProgressListener() {
            @Override
            public void update(long currentBytes, long totalBytes, long rangeStartByte, boolean done) {
                // Percentages are written against the model's current copy of the tour, looked up
                // again by version group id on each update.
                if (done) {
                    MYTApplication.getApplicationModel().setDownloadPercentage(100, tourParam);
                } else {
                    MYTTour tour = MYTApplication.getApplicationModel().getTour(tourParam.mVersionGroupID);
                    // Integer division truncates, and bytes fetched earlier count through
                    // rangeStartByte: with 499 bytes already on disk, 250 new bytes and a total of
                    // 1000, this gives 100 * 749 / 1000 = 74.
                    int percentage = (int) ((100 * (currentBytes + rangeStartByte)) / totalBytes);
                    MYTApplication.getApplicationModel().setDownloadPercentage(percentage, tour);
                }
            }
        };


        // Assigned exactly once on every path below, so the anonymous interceptor can capture it.
        long rangeStartByte;
        Response fileResponse = null;

        try {

            //Should we resume the partially downloaded tour?
            File tourDownloadFile = MYTTourUtil.latestTourZipFile(tourParam);

            // File.length() returns 0 for a file that does not exist, so a missing or empty file
            // both mean a fresh download from byte 0.
            boolean resumableDownload = (tourDownloadFile.length() > 0);


            if (!resumableDownload) {
                rangeStartByte = 0;
            } else {
                if (!tourDownloadFile.exists()) {
                    rangeStartByte = 0;
                } else {
                    // The resume offset is one before the number of bytes already written, because
                    // chunks are always written in order starting from byte 0. Asking again for the
                    // last byte keeps the range satisfiable when the file on disk is already whole.
                    rangeStartByte = tourDownloadFile.length() - 1;
                }
            }


            // The user agent string is built from the tour being fetched.
            Request.Builder requestBuilder = new Request.Builder()
                    .addHeader("User-Agent", MYTServerRequestUtil.buildUserAgentString(tourParam))
                    .url(MYTTourUtil.getDownloadUrl(tourParam))
                    .get();

            if (resumableDownload) {
                // An open-ended range such as "bytes=999-" asks the server for everything from
                // that byte to the end of the file.
                requestBuilder.addHeader("Range", "bytes=" + rangeStartByte + "-");
            }


            // A network interceptor wraps each response body so progress is reported while the
            // loop below reads it; the offset passed in lets the listener count bytes already on
            // disk.
            OkHttpClient httpclient = MYTServerRequestUtil.createOkHttpClient().newBuilder().addNetworkInterceptor(new Interceptor() {
                @Override
                public Response intercept(Chain chain) throws IOException {
                    Response originalResponse = chain.proceed(chain.request());
                    return originalResponse.newBuilder()
                            .body(new ProgressResponseBody(originalResponse.body(), progressListener, rangeStartByte))
                            .build();
                }
            }).build();

            fileResponse = httpclient.newCall(requestBuilder.build()).execute();
            boolean isResponseCode200 = (fileResponse.code() == HttpsURLConnection.HTTP_OK);
            boolean isResponseCode206Partial = (fileResponse.code() == HttpsURLConnection.HTTP_PARTIAL);

            // Only 200 (whole file) and 206 (partial content) are accepted; an IOException here is
            // caught below and is not sent to the error reporter.
            if (!isResponseCode200 && !isResponseCode206Partial) {
                throw new IOException("non-OK response code");
            }

            String contentRangeResponseHeader = null;
            List<String> headerValues = fileResponse.headers().values("Content-Range");
            // Only the first Content-Range value is parsed. A malformed value makes parse throw
            // IllegalArgumentException, which ends the download.
            if (!JSAArrayUtil.isEmpty(headerValues)) {
                contentRangeResponseHeader = headerValues.get(0);
            }
            ContentRangeResponse rangeResponse = (contentRangeResponseHeader != null ? ContentRangeResponse.parse(contentRangeResponseHeader) : null);


            // A partial response is useless without Content-Range, since the start offset and
            // total length come from it.
            if (isResponseCode206Partial && rangeResponse == null) {
                throw new IllegalStateException("range invalid");
            }


            // The total length comes from the Content-Range header when present, otherwise from
            // the body's own length. For "bytes 999-1999/2000" it is 2000.
            long totalBytes = (rangeResponse != null ? rangeResponse.mLengthBytes : fileResponse.body().contentLength());
            // The message ends at its colon with nothing appended after it.
            if (rangeStartByte > totalBytes) {
                throw new IllegalStateException("destination file length: ");
            }

            // Writing starts at the server's reported start byte. A 200 response carries no range,
            // so it starts at 0 and overwrites the file from the beginning. With "bytes
            // 999-1999/2000" it starts at 999, matching the requested offset.
            int rangeCurrentByte = (rangeResponse != null ? rangeResponse.mFromBytes : 0);


            // The model's tour, not tourParam, carries the flags the screens show, so it is
            // fetched again by version group id.
            MYTTour downloadingTour = MYTApplication.getApplicationModel().getTour(tourParam.mVersionGroupID);
            downloadingTour.setInitialisingDownload(false);
            downloadingTour.setDownloading(true);

            MYTApplication.getApplicationModel().setDownloadPercentage(0, tourParam);
            JSABroadcastSender.sendBroadcast(MYTApplication.getContext(), "event_downloading_tour");


            // 1 KB buffer. Each chunk is written to disk at its absolute offset before the counter
            // advances.
            byte[] bytes = new byte[1024];
            while (!stoppable.isStopped()) {
                int readBytes = fileResponse.body().byteStream().read(bytes);

                // End of stream before the expected total means the connection dropped.
                // FileNotFoundException is an IOException, so it is not sent to the error
                // reporter, and the bytes already written stay on disk for resume.
                if (readBytes == -1 && rangeCurrentByte != totalBytes) {
                    throw new FileNotFoundException("input stream incomplete");
                }

                if (readBytes == -1) {
                    break;
                }

                // A false return means the write would leave a gap in the file or land in a
                // missing one (see writeBytesToDisk).
                if (!writeBytesToDisk(tourDownloadFile, bytes, rangeCurrentByte, readBytes)) {
                    throw new IllegalStateException("failure to write bytes to disk: " + tourDownloadFile);
                }

                // The counter is an int, as are the parsed Content-Range values, so offsets stay
                // within Integer.MAX_VALUE.
                rangeCurrentByte += readBytes;
            }
            // Returning here bypasses the catch block, so the downloading flag set above is not
            // cleared. The finally block still resets the percentage and closes the response, and
            // the partial file stays on disk.
            if (stoppable.isStopped()) {
                return false;
            }


            // Both parts were already checked above, so this holds whenever the loop ended by
            // reaching the full length.
            boolean downloadSuccessful = (fileResponse.isSuccessful() && !stoppable.isStopped());


            if (downloadSuccessful) {
                if (MYTApplication.isDebugging()) Log.i("MYT", "Downloaded tour file to: " + tourDownloadFile.getAbsolutePath());

                if (MYTApplication.isDebugging()) JSALogUtil.currentMethod("Download Finished - deleting old directories");
                // From here the tour moves from downloading to installing, and the model is told
                // so the screens update before the slow unzip and import.
                MYTTour tour = MYTApplication.getApplicationModel().getTour(tourParam.mVersionGroupID);
                tour.setDownloading(false);
                tour.setInstalling(true);
                MYTApplication.getApplicationModel().tourUpdated(tour);


                // Reports the install together with the tour's size in megabytes.
                sendGAEvent("install_tourdl", MYTFileUtil.getFileSizeInMB(tour.mSize), tour.mVersionGroupID);


                // Any earlier unpacked copy is removed first, so files dropped from the new
                // version do not linger beside the fresh ones.
                File tourFilesDestination = MYTFileUtil.getTourStorageFolder(tour.mVersionGroupID);
                if (tourFilesDestination.exists()) {
                    JSAFileUtil.deleteFileOrDirectory(tourFilesDestination);
                }


                if (MYTApplication.isDebugging()) JSALogUtil.currentMethod("Unzipping");
                long unzipStart = System.currentTimeMillis();
                // An unzip failure is reported, the broken archive is deleted so that the next
                // attempt downloads it again, and the failure is rethrown, so nothing is imported.
                try {
                    MYTFileUtil.unzip(tourDownloadFile.getAbsolutePath(), tourFilesDestination);
                } catch (Exception e) {
                    if (MYTApplication.isDebugging()) JSALogUtil.e("Error Unzipping");
                    e.printStackTrace();

                    ArrayList<String> tags = new ArrayList<String>();
                    tags.add("Error unzipping downloaded tour file");
                    tags.add("Param Tour VersionGroupID: " + tourParam.mVersionGroupID);
                    if (tour != null) {
                        tags.add("Tour Name: " + tour.mName);
                        tags.add("Tour ID: " + tour.mID);
                        tags.add("Tour Latest Version: " + tour.mLatestVersion);
                        tags.add("Tour Current Version: " + tour.mCurrentVersion);
                    }
                    MYTRaygunUtil.sendException(e, tags);
                    tourDownloadFile.delete();
                    throw e;
                }
                if (MYTApplication.isDebugging()) JSALogUtil.currentMethod("Unzipping finished - " + (System.currentTimeMillis() - unzipStart));

                // Delete the zip file
                tourDownloadFile.delete();

                // Serialiser
                RegistryMatcher m = new RegistryMatcher();
                // Every Date field in the tour XML is read and written through this transformer,
                // using the stop class's date format.
                m.bind(Date.class, new DateFormatTransformer(MYTTourStop.DATE_FORMAT));

                Serializer serializer = new Persister(m);

                if (MYTApplication.isDebugging()) JSALogUtil.currentMethod("Started updating - tour");
                long updatingTourStart = System.currentTimeMillis();
                // Only a handful of settings are copied from tour.xml onto the model's tour; its
                // other fields keep their model values. A file is deleted only after it parses,
                // and a failure is reported and skipped without stopping the install.
                for (File file : tourFilesDestination.listFiles(new MYTFileUtil.TourFilenameFilter())) {
                    try {
                        MYTTour updatedTour = serializer.read(MYTTour.class, file);
                        tour.mZoomMin = updatedTour.mZoomMin;
                        tour.mZoomMax = updatedTour.mZoomMax;
                        tour.mMapType = updatedTour.mMapType;
                        tour.mKeypadEnabled = updatedTour.mKeypadEnabled;
                        tour.mKeypadNumDigits = updatedTour.mKeypadNumDigits;

                        file.delete();
                    } catch (Exception e) {
                        if (MYTApplication.isDebugging()) Log.e("MYT", "There was an error deserializing file: " + file.getAbsoluteFile() + " - " + e.getMessage());

                        ArrayList<String> tags = new ArrayList<String>();
                        tags.add("Error creating UpdatedTour (from tour.xml)");
                        tags.add("Param Tour VersionGroupID: " + tourParam.mVersionGroupID);
                        if (tour != null) {
                            tags.add("Tour Name: " + tour.mName);
                            tags.add("Tour ID: " + tour.mID);
                            tags.add("Tour Latest Version: " + tour.mLatestVersion);
                            tags.add("Tour Current Version: " + tour.mCurrentVersion);
                        }
                        MYTRaygunUtil.sendException(e, tags);
                    }
                }
                if (MYTApplication.isDebugging()) JSALogUtil.currentMethod("Finished updating - tour - " + (System.currentTimeMillis() - updatingTourStart));

                // Polylines
                if (MYTApplication.isDebugging()) JSALogUtil.currentMethod("Starting creating - polylines");
                long creatingPolylineStart = System.currentTimeMillis();
                List<MYTPolyline> polylines = new ArrayList<>();
                // Each parsed polyline gets the model's tour as its owner before saving. A file
                // that fails to parse is left in the folder and reported.
                for (File file : tourFilesDestination.listFiles(new MYTFileUtil.PolylineFilenameFilter())) {
                    MYTPolyline polyline = null;
                    try {
                        // Read the file
                        polyline = serializer.read(MYTPolyline.class, file);
                        polyline.setTour(tour);

                        // Add it to the list
                        polylines.add(polyline);

                        // Delete the file
                        file.delete();
                    } catch (Exception e) {
                        if (MYTApplication.isDebugging()) Log.e("MYT", "There was an error deserializing file: " + file.getAbsoluteFile() + " - " + e.getMessage());

                        ArrayList<String> tags = new ArrayList<String>();
                        tags.add("Error creating Polyline");
                        tags.add("Param Tour VersionGroupID: " + tourParam.mVersionGroupID);
                        if (tour != null) {
                            tags.add("Tour Name: " + tour.mName);
                            tags.add("Tour ID: " + tour.mID);
                            tags.add("Tour Latest Version: " + tour.mLatestVersion);
                            tags.add("Tour Current Version: " + tour.mCurrentVersion);
                        }
                        if (polyline != null) {
                            tags.add("Polyline ID: " + polyline.mID);
                        }
                        MYTRaygunUtil.sendException(e, tags);
                    }
                }

                // Polylines are saved one by one after all files are read; a failing row is logged
                // and the rest still go in.
                Dao<MYTPolyline, Integer> polylinesTable = MYTApplication.getDbHelper().getTable(MYTPolyline.class);
                insertOrUpdatePolylines(polylines, polylinesTable);
                JSALogUtil.currentMethod("Finished creating - polylines - " + (System.currentTimeMillis() - creatingPolylineStart));

                // Stops
                JSALogUtil.currentMethod("Started creating - stops");
                long creatingStopsStart = System.currentTimeMillis();
                List<MYTTourStop> tourStops = new ArrayList<>();
                // Stops are given both the tour object and its version group id. Failures are
                // reported with the stop's ids when the read got that far, and that stop is left
                // out.
                for (File file : tourFilesDestination.listFiles(new MYTFileUtil.PointFilenameFilter())) {
                    MYTTourStop tourStop = null;
                    try {
                        tourStop = serializer.read(MYTTourStop.class, file);
                        tourStop.setTour(tour);
                        tourStop.setTourVersionGroupId(tour.mVersionGroupID);

                        tourStops.add(tourStop);

                        file.delete();
                    } catch (Exception e) {
                        if (MYTApplication.isDebugging()) Log.e("MYT", "There was an error deserializing file: " + file.getAbsoluteFile() + " - " + e.getMessage());

                        // Send Raygun report
                        ArrayList<String> tags = new ArrayList<String>();
                        tags.add("Error creating TourStop");
                        tags.add("Param Tour VersionGroupID: " + tourParam.mVersionGroupID);
                        if (tour != null) {
                            tags.add("Tour Name: " + tour.mName);
                            tags.add("Tour ID: " + tour.mID);
                            tags.add("Tour Latest Version: " + tour.mLatestVersion);
                            tags.add("Tour Current Version: " + tour.mCurrentVersion);
                        }
                        if (tourStop != null) {
                            tags.add("Stop ID: " + tourStop.getId());
                            tags.add("Stop VersionGroupID: " + tourStop.getVersionGroupId());
                        }
                        MYTRaygunUtil.sendException(e, tags);
                    }
                }

                // Sorted by the stops' own natural ordering before parents are linked and rows
                // saved.
                Collections.sort(tourStops);

                // Parents are looked up only among stops parsed in this run. A stop whose parent
                // id is absent keeps no parent link and is still saved. Each lookup is a linear
                // scan, so linking is quadratic in the number of stops.
                for (MYTTourStop tourStop : tourStops) {
                    if (tourStop.hasParentStop()) {
                        MYTTourStop ts = getTourStopForId(tourStop.getParentStopId(), tourStops);
                        if (ts == null) {
                            if (MYTApplication.isDebugging()) JSALogUtil.e("MISSING parentStop: " + tourStop.getParentStopId());
                            continue;
                        }
                        tourStop.setParentStop(ts);
                    }
                }


                // Stops are saved after linking, so each row goes in with its parent already set.
                Dao<MYTTourStop, Integer> tourStopsTable = MYTApplication.getDbHelper().getTable(MYTTourStop.class);
                insertOrUpdateTourStops(tourStops, tourStopsTable);
                if (MYTApplication.isDebugging()) JSALogUtil.currentMethod("Finished creating - stops - " + (System.currentTimeMillis() - creatingStopsStart));


                if (MYTApplication.isDebugging()) JSALogUtil.currentMethod("Started creating - quiz answers");
                long creatingQuizAnswersStart = System.currentTimeMillis();

                List<MYTTourStopQuizAnswer> answers = new ArrayList<>();

                // Quiz answers come from the parsed stops rather than from separate files. Each
                // gets a back reference to its stop and is saved after the stops.
                for (MYTTourStop stop : tourStops) {
                    // getQuizAnswers must not return null here; an empty list just skips the stop.
                    if (!stop.getQuizAnswers().isEmpty()) {
                        for (MYTTourStopQuizAnswer answer : stop.getQuizAnswers()) {
                            answer.setTourStop(stop);

                            answers.add(answer);
                        }
                    }
                }

                Dao<MYTTourStopQuizAnswer, Integer> quizAnswersTable = MYTApplication.getDbHelper().getTable(MYTTourStopQuizAnswer.class);
                insertOrUpdateQuizAnswers(answers, quizAnswersTable);
                if (MYTApplication.isDebugging()) JSALogUtil.currentMethod("Finished creating - quiz answers - " + (System.currentTimeMillis() - creatingQuizAnswersStart));

                // Stop Attachments
                if (MYTApplication.isDebugging()) JSALogUtil.currentMethod("Started creating - attachments");
                long creatingAttachmentsStart = System.currentTimeMillis();
                List<MYTTourStopAttachment> tourStopAttachments = new ArrayList<>();
                // Attachments are resolved against the stops parsed above, and their media files,
                // already unzipped, are probed for size or duration.
                for (File file : tourFilesDestination.listFiles(new MYTFileUtil.AttachmentFilenameFilter())) {
                    MYTTourStopAttachment tourStopAttachment = null;
                    try {
                        tourStopAttachment = serializer.read(MYTTourStopAttachment.class, file);

                        // If no parsed stop has this id, stop is null, and the getFilePath call
                        // below throws NullPointerException, which the generic catch reports.
                        MYTTourStop stop = getTourStopForId(tourStopAttachment.getTourStopId(), tourStops);
                        tourStopAttachment.setTourStop(stop);

                        // The attachment joins the list before its media is probed, so a later
                        // failure in this block still leaves it to be saved, only without
                        // dimensions or duration and with its XML file not deleted.
                        tourStopAttachments.add(tourStopAttachment);

                        String filePath = stop.getFilePath(tourStopAttachment);

                        // Get image dimensions
                        if (tourStopAttachment.isImage() || tourStopAttachment.isLocalVideo()) {
                            // inJustDecodeBounds reads only the header and fills outWidth and
                            // outHeight without allocating pixels; if decoding fails, both are set
                            // to -1.
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            options.inJustDecodeBounds = true;
                            BitmapFactory.decodeFile(filePath, options);

                            int width = options.outWidth;
                            int height = options.outHeight;

                            tourStopAttachment.setWidth(width);
                            tourStopAttachment.setHeight(height);
                        } else if (tourStopAttachment.isAudio()) {
                            // Get the duration of the audio file

                            MediaMetadataRetriever mmr = new MediaMetadataRetriever();
                            mmr.setDataSource(filePath);

                            // Duration comes back as a string of milliseconds. If it is missing,
                            // parseInt throws NumberFormatException and the generic catch reports
                            // it, after the retriever has already been released.
                            String metaData = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                            mmr.release();
                            int millisecondInt = Integer.parseInt(metaData);

                            tourStopAttachment.setAudioDuration(millisecondInt);
                        }

                        // Rename .avi files to .mp4
                        if (tourStopAttachment.isLocalVideo()) {
                            String absoluteFilePath = stop.getAbsoluteFilePath(tourStopAttachment);
                            // Both the file on disk and the stored filename are changed, so later
                            // path lookups find the .mp4, e.g. "clip.avi" becomes "clip.mp4".
                            // replace changes every ".avi" in the string, and renameTo's result is
                            // not checked.
                            if (absoluteFilePath.contains(".avi")) {
                                File videoFile = new File(absoluteFilePath);
                                File newFile = new File(absoluteFilePath.replace(".avi", ".mp4"));
                                videoFile.renameTo(newFile);

                                tourStopAttachment.setFilename(tourStopAttachment.getFilename().replace(".avi", ".mp4"));
                            }
                        }

                        file.delete();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        if (MYTApplication.isDebugging()) Log.e("MYT", "There was an error deserializing file: " + file.getAbsoluteFile() + " - " + e.getMessage());

                        // Send Raygun report
                        ArrayList<String> tags = new ArrayList<String>();
                        tags.add("Error creating Attachment");
                        tags.add("Param Tour VersionGroupID: " + tourParam.mVersionGroupID);
                        if (tour != null) {
                            tags.add("Tour Name: " + tour.mName);
                            tags.add("Tour ID: " + tour.mID);
                            tags.add("Tour Latest Version: " + tour.mLatestVersion);
                            tags.add("Tour Current Version: " + tour.mCurrentVersion);
                        }
                        if (tourStopAttachment != null) {
                            tags.add("Attachment ID: " + tourStopAttachment.getAttachmentId());
                            tags.add("Attachment StopID: " + tourStopAttachment.getTourStopId());
                        }
                        MYTRaygunUtil.sendException(e, tags);
                    }
                }

                // Saved after the loop, like the other entity types, one row at a time.
                Dao<MYTTourStopAttachment, Integer> tourStopAttachmentsTable = MYTApplication.getDbHelper().getTable(MYTTourStopAttachment.class);
                insertOrUpdateTourStopAttachments(tourStopAttachments, tourStopAttachmentsTable);
                if (MYTApplication.isDebugging()) JSALogUtil.currentMethod("Finished creating - attachments - " + (System.currentTimeMillis() - creatingAttachmentsStart));

                for (MYTTourStop tourStop : tourStops) {
                    tourStopsTable.queryForSameId(tourStop);
                }


                // The tile extension is taken from the first name listed in the tiles folder, from
                // its first dot to the end. "12_3_4.png" gives ".png" and "a.b.png" gives
                // ".b.png". A name with no dot makes indexOf return -1 and substring throw; the
                // catch reports this and the previous extension stays.
                try {
                    // Figure out tile extension
                    File tiles = new File(tourFilesDestination, "tiles");
                    if (tiles.exists() && tiles.isDirectory()) {
                        String[] tileFiles = tiles.list();
                        if (tileFiles.length > 0) {
                            String firstFile = tileFiles[0];
                            String fileExtension = firstFile.substring(firstFile.indexOf("."), firstFile.length());
                            tour.mTileFileExtension = fileExtension;
                        }
                    }
                } catch (Exception e) {
                    if (MYTApplication.isDebugging()) Log.e("MYT", "There was an error getting tile file extension: " + e.getMessage());

                    ArrayList<String> tags = new ArrayList<String>();
                    tags.add("Error getting tile file extension");
                    tags.add("Param Tour VersionGroupID: " + tourParam.mVersionGroupID);
                    if (tour != null) {
                        tags.add("Tour Name: " + tour.mName);
                        tags.add("Tour ID: " + tour.mID);
                        tags.add("Tour Latest Version: " + tour.mLatestVersion);
                        tags.add("Tour Current Version: " + tour.mCurrentVersion);
                    }

                    MYTRaygunUtil.sendException(e, tags);
                }


                // The archive now counts as installed: the current version and size are set to the
                // latest ones, so the tour no longer looks out of date.
                tour.setInstalling(false);
                tour.mDownloaded = true;
                tour.mCurrentVersion = tour.mLatestVersion;
                tour.mCurrentSize = tour.mSize;

                Dao<MYTTour, Integer> toursTable = MYTApplication.getDbHelper().getTable(MYTTour.class);
                toursTable.createOrUpdate(tour);
                // The stored row is read back so the model receives the persisted form of the
                // tour.
                MYTTour newTour = toursTable.queryForSameId(tour);


                // Top-level tours only (no parent_tour), ordered by position, replace the model's
                // tour list.
                List<MYTTour> tours = toursTable.queryBuilder().orderBy("position", true).where().isNull("parent_tour").query();
                MYTApplication.getApplicationModel().setTours(tours, true);

                MYTApplication.getApplicationModel().tourUpdated(newTour);

                success = true;

            } else {
                if (MYTApplication.isDebugging()) Log.e("MYT", "The download failed: " + tourParam.mName);
            }
        } catch (Exception e) {
            // Every failure lands here, including the unzip failure rethrown above. Network and
            // stream errors (IOException) are only logged, and everything else goes to the error
            // reporter along with the tour's ids and versions.
            e.printStackTrace();

            if (MYTApplication.isDebugging()) JSALogUtil.e("The download failed: " + tourParam.mName);

            MYTTour tour = MYTApplication.getApplicationModel().getTour(tourParam.mVersionGroupID);
            if (!(e instanceof IOException)) {
                ArrayList<String> tags = new ArrayList<String>();
                tags.add("Downloading Tour VersionGroupID: " + tourParam.mVersionGroupID);
                // The model's copy is preferred for the report, and the first tag shows which copy
                // the values came from.
                if (tour != null) {
                    tags.add("Model tour");
                    tags.add("Downloading Tour Name: " + tour.mName);
                    tags.add("Downloading Tour ID: " + tour.mID);
                    tags.add("Downloading Tour Latest Version: " + tour.mLatestVersion);
                    tags.add("Downloading Tour Current Version: " + tour.mCurrentVersion);
                } else {
                    tags.add("Param tour");
                    tags.add("Downloading Tour Name: " + tourParam.mName);
                    tags.add("Downloading Tour ID: " + tourParam.mID);
                    tags.add("Downloading Tour Latest Version: " + tourParam.mLatestVersion);
                    tags.add("Downloading Tour Current Version: " + tourParam.mCurrentVersion);
                }

                MYTRaygunUtil.sendException(e, tags);
            }


            // The model's tour carries the flags the screens show; the given tour stands in when the
            // model lacks it.
            if (tour == null) {
                tour = tourParam;
            }
            // All three phase flags are cleared so no screen shows the tour as still in progress.
            tour.setInitialisingDownload(false);
            tour.setDownloading(false);
            tour.setInstalling(false);
            MYTApplication.getApplicationModel().tourUpdated(tour);
        } finally {
            // Runs on every exit, including success and the early stop return, so the percentage
            // always ends at -1 and the HTTP response is always closed.
            MYTApplication.getApplicationModel().setDownloadPercentage(-1, tourParam);
            if (fileResponse != null) {
                fileResponse.close();
            }
        }


        return success;
    }


    /**
     * Writes one chunk at an absolute offset and refuses any write that would leave a hole. With a
     * file of 999 bytes, position 999 appends and position 1000 returns false. Bad arguments throw
     * IllegalArgumentException, and refused writes return false so the caller can throw.
     */
    private static boolean writeBytesToDisk(File partialTourFile, byte[] bytes, int destPosition, int readBytes) throws IOException {

        if (bytes == null) {
            throw new IllegalArgumentException("bytes invalid");
        }

        if (destPosition < 0) {
            throw new IllegalArgumentException("invalid offset: " + destPosition);
        }

        if (readBytes < 0) {
            throw new IllegalArgumentException("invalid count: " + readBytes);
        }

        // A missing file can only be started at offset 0.
        if (!partialTourFile.exists() && destPosition != 0) {
            return false;
        }


        if (destPosition > partialTourFile.length()) {
            return false;
        }


        // Mode "rw" creates the file when it does not exist. The file is opened and closed again
        // for every chunk, and the finally block closes it even if seek or write throws.
        RandomAccessFile partialTourRandomAccessFile = new RandomAccessFile(partialTourFile, "rw");
        try {
            partialTourRandomAccessFile.seek(destPosition);

            partialTourRandomAccessFile.write(bytes, 0, readBytes);

            return true;
        } finally {
            partialTourRandomAccessFile.close();
        }
    }


    /**
     * Returns the first stop whose id matches, or null when none does; ids are compared as long
     * values.
     */
    private static MYTTourStop getTourStopForId(long tourStopId, List<MYTTourStop> tourStops) {
        for (MYTTourStop s : tourStops) {
            if (s.getId() == tourStopId) {
                return s;
            }
        }
        return null;
    }


    /**
     * Each attachment is saved on its own, so a failing row is logged and skipped while the rest
     * are still stored.
     */
    private static void insertOrUpdateTourStopAttachments(List<MYTTourStopAttachment> tourStopAttachments, Dao<MYTTourStopAttachment, Integer> tourStopAttachmentsTable) {
        for (MYTTourStopAttachment tourStopAttachment : tourStopAttachments) {
            try {
                // Add the attachment to the database
                tourStopAttachmentsTable.createOrUpdate(tourStopAttachment);
            } catch (Exception e) {
                Log.e("MYT", "Unable to insert new tour stop attachment (" + tourStopAttachment.getAttachmentId() + ":" + tourStopAttachment.getAttachmentId() + ") into database.", e);
            }
        }
    }


    /**
     * Inserts or updates each stop separately; one failure is logged and does not stop the others.
     */
    private static void insertOrUpdateTourStops(List<MYTTourStop> tourStops, Dao<MYTTourStop, Integer> tourStopsTable) {
        for (MYTTourStop tourStop : tourStops) {
            try {
                // Add the tour stop to the database
                tourStopsTable.createOrUpdate(tourStop);
            } catch (Exception e) {
                Log.e("MYT", "Unable to insert new tour stop (" + tourStop.getName() + ":" + tourStop.getId() + ") into database.", e);
            }
        }
    }


    /**
     * createOrUpdate matches on the id column, so a polyline already stored under the same id is
     * updated.
     */
    private static void insertOrUpdatePolylines(List<MYTPolyline> polylines, Dao<MYTPolyline, Integer> polylinesTable) {
        for (MYTPolyline polyline : polylines) {
            try {
                polylinesTable.createOrUpdate(polyline);
            } catch (Exception e) {
                Log.e("MYT", "Unable to insert new polyline (" + polyline.mID + ") into database.", e);
            }
        }
    }


    /**
     * Answers are saved one at a time; a failure is logged with the answer's id and the loop goes
     * on.
     */
    private static void insertOrUpdateQuizAnswers(List<MYTTourStopQuizAnswer> answers, Dao<MYTTourStopQuizAnswer, Integer> quizAnswersTable) {
        for (MYTTourStopQuizAnswer answer : answers) {
            try {
                quizAnswersTable.createOrUpdate(answer);
            } catch (Exception e) {
                Log.e("MYT", "Unable to insert new quiz answer (" + answer.getId() + ") into database.", e);
            }
        }
    }


    @Override
    public Boolean handleException(Context context, Bundle jobBundle, Exception e, Handler uiThreadHandler, JSAStoppableProcess stoppable) {
        e.printStackTrace();
        MYTRaygunUtil.sendException(e);
        return null;
    }


    /**
     * Builds the job bundle holding only the tour's version group id, which the job entry point
     * reads back.
     */
    public static Bundle buildBundle(MYTTour tour) {
        Bundle bundle = new Bundle();
        bundle.putInt(EXTRA_TOUR_VERSION_GROUP_ID, tour.mVersionGroupID);
        return bundle;
    }


    /**
     * The id is unboxed into putInt, so a null argument throws NullPointerException.
     */
    public static Bundle buildBundle(Integer tourVersionGroupID) {
        Bundle bundle = new Bundle();
        bundle.putInt(EXTRA_TOUR_VERSION_GROUP_ID, tourVersionGroupID);
        return bundle;
    }


    private static void sendGAEvent(String action, long fileSizeInMB, int tourVersionGroupID) {
        // The event path is built from the app id resource and the tour's version group id, and
        // the size in megabytes is sent as the event value.
        MYTGoogleAnalyticsUtil.sendEvent("tour_download", action, String.format("/app/%s/tour/%s/download", MYTApplication.getContext().getString(R.string.app_id), tourVersionGroupID), fileSizeInMB);
    }

    /**
     * Parsed form of a Content-Range response header. Only the start byte and the total length are
     * read in this file.
     */
    public static class ContentRangeResponse {

        private static final Pattern CONTENT_RANGE_RESPONSE_HEADER_PATTERN = Pattern.compile("bytes (\\d+)-(\\d+)/(\\d+)");

        public final int mFromBytes;
        public final int mToBytes;
        public final int mLengthBytes;

        public ContentRangeResponse(int fromBytes, int toBytes, int lengthBytes) {
            mFromBytes = fromBytes;
            mToBytes = toBytes;
            mLengthBytes = lengthBytes;
        }

        /**
         * Throws IllegalArgumentException when the header does not match. Numbers above
         * Integer.MAX_VALUE make parseInt throw NumberFormatException, which is also an
         * IllegalArgumentException.
         */
        public static ContentRangeResponse parse(String string) {
            Matcher matcher = CONTENT_RANGE_RESPONSE_HEADER_PATTERN.matcher(string);
            if (!matcher.matches()) {
                throw new IllegalArgumentException();
            }
            int fromBytes = Integer.parseInt(matcher.group(1));
            int toBytes = Integer.parseInt(matcher.group(2));
            int lengthBytes = Integer.parseInt(matcher.group(3));
            return new ContentRangeResponse(fromBytes, toBytes, lengthBytes);
        }
    }

    /**
     * Lets the XML serializer turn Date fields to and from text with one given DateFormat.
     */
    public static class DateFormatTransformer implements Transform<Date> {

        private DateFormat mDateFormat;

        public DateFormatTransformer(DateFormat format) {
            mDateFormat = format;
        }

        @Override
        public Date read(String value) throws Exception {
            // An unparseable date throws ParseException, which fails the read of the whole file
            // being deserialized.
            return mDateFormat.parse(value);
        }

        @Override
        public String write(Date value) throws Exception {
            return mDateFormat.format(value);
        }
    }
}
