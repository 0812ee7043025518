package com.alsanix.android.local;

import android.content.Context;
import android.net.Uri;

import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.local.job.MYTGenerateShareScoreUrlJob;
import com.alsanix.android.local.job.MYTGetScoreSummaryJob;
import com.alsanix.android.local.job.MYTImportImageJob;

import nz.co.jsalibrary.android.background.JSABackgroundJobAsyncTask;

/**
 * Async tasks that run the local (database and file) jobs for the screens.
 */
public class MYTLocalJobUtil {

    // Quiz and share

    public static class GetQuizScoreSummaryAsyncTask extends JSABackgroundJobAsyncTask<MYTGetScoreSummaryJob.MYTQuizScoreSummary> {
        public GetQuizScoreSummaryAsyncTask(long tourVersionGroupId) {
            super(new MYTGetScoreSummaryJob(), MYTApplication.getContext(), MYTGetScoreSummaryJob.buildBundle(tourVersionGroupId));
        }
    }


    public static class GenerateShareUrlAsyncTask extends JSABackgroundJobAsyncTask<String> {
        public GenerateShareUrlAsyncTask(MYTGenerateShareScoreUrlJob.Params params) {
            super(new MYTGenerateShareScoreUrlJob(), MYTApplication.getContext(), MYTGenerateShareScoreUrlJob.buildBundle(params));
        }
    }


    public static class ImportImageAsyncTask extends JSABackgroundJobAsyncTask<Boolean> {
        public ImportImageAsyncTask(Context context, Uri source, String target, int maxWidth, int maxHeight, boolean powerOfTwo) {
            super(new MYTImportImageJob(), context, MYTImportImageJob.buildBundle(source, target, maxWidth, maxHeight, powerOfTwo));
        }
    }
}
