/*
 * Decodes a picture from a content URI, shrinks it so it fits the caller's maximum width and
 * height without ever enlarging it, and writes it as a JPEG at quality 90 to a file path. Callers
 * build the extras with buildBundle, and the job framework runs execute. Any exception ends in
 * handleException, which reports it and turns the result into false.
 */
package com.alsanix.android.local.job;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;

import com.alsanix.android.util.MYTRaygunUtil;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import nz.co.jsalibrary.android.background.JSABackgroundJob;
import nz.co.jsalibrary.android.service.JSAStoppableProcess;

/**
 * Copies a picture (e.g. one the camera took) to a target file as a JPEG, scaled down to fit the
 * maximum size; with powerOfTwo each side is then rounded down to a power of two.
 */
public class MYTImportImageJob extends JSABackgroundJob.SimpleBackgroundJob<Boolean> {

    private static final String EXTRA_SOURCE = "extra_source";
    private static final String EXTRA_TARGET = "extra_target";
    private static final String EXTRA_MAX_WIDTH = "extra_max_width";
    private static final String EXTRA_MAX_HEIGHT = "extra_max_height";
    private static final String EXTRA_POWER_OF_TWO = "extra_power_of_two";

    /**
     * Packs the arguments under the same keys that execute reads back, so the two must stay in
     * step.
     */
    public static Bundle buildBundle(Uri source, String target, int maxWidth, int maxHeight, boolean powerOfTwo) {
        Bundle bundle = new Bundle();
        bundle.putParcelable(EXTRA_SOURCE, source);
        bundle.putString(EXTRA_TARGET, target);
        bundle.putInt(EXTRA_MAX_WIDTH, maxWidth);
        bundle.putInt(EXTRA_MAX_HEIGHT, maxHeight);
        bundle.putBoolean(EXTRA_POWER_OF_TWO, powerOfTwo);
        return bundle;
    }

    @Override
    public Boolean execute(Context context, Bundle extras, Handler uiThreadHandler, JSAStoppableProcess stoppableProcess) throws Exception {
        Uri source = extras.getParcelable(EXTRA_SOURCE);
        InputStream in = context.getContentResolver().openInputStream(source);
        Bitmap bitmap;
        try {
            bitmap = BitmapFactory.decodeStream(in);
        } finally {
            in.close();
        }
        // BitmapFactory returns null instead of throwing for data it cannot decode, so that case
        // is raised here and reaches handleException like any other failure.
        if (bitmap == null) {
            throw new IOException("Not a picture: " + source);
        }

        // Takes the tighter of the two ratios, capped at 1. For example, 4000x3000 with a
        // 1024x1024 maximum gives ratios 0.256 and 0.341, so the scale is 0.256 and the result is
        // 1024x768. A 500x400 picture gives ratios above 1 and keeps its size.
        float scale = Math.min(1f, Math.min((float) extras.getInt(EXTRA_MAX_WIDTH) / bitmap.getWidth(), (float) extras.getInt(EXTRA_MAX_HEIGHT) / bitmap.getHeight()));
        // Rounding can reach 0 for a very thin picture or a zero maximum. Keeping at least one
        // pixel matters because createScaledBitmap rejects sizes of zero.
        int width = Math.max(1, Math.round(bitmap.getWidth() * scale));
        int height = Math.max(1, Math.round(bitmap.getHeight() * scale));
        if (extras.getBoolean(EXTRA_POWER_OF_TWO)) {
            // highestOneBit rounds down, so 1024x768 becomes 1024x512 and the aspect ratio is not
            // kept.
            width = Integer.highestOneBit(width);
            height = Integer.highestOneBit(height);
        }

        OutputStream out = new FileOutputStream(extras.getString(EXTRA_TARGET));
        try {
            // The job's result is whether compress succeeded. The finally block closes the file
            // even when compress throws.
            return Bitmap.createScaledBitmap(bitmap, width, height, true).compress(Bitmap.CompressFormat.JPEG, 90, out);
        } finally {
            out.close();
        }
    }

    @Override
    public Boolean handleException(Context context, Bundle extras, Exception e, Handler uiThreadHandler, JSAStoppableProcess stoppableProcess) {
        MYTRaygunUtil.sendException(e);
        return false;
    }
}
