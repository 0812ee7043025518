/*
 * Runs the image import task on a PNG from the stub server's data with bounds of 60 by 40, then
 * checks the size of the saved JPEG. It also checks that a source file that does not exist makes
 * the task return false.
 */
package com.alsanix.android.local.job;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.alsanix.android.local.MYTLocalJobUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MYTImportImageJobTest {

    @Test
    public void importsAPictureScaledToFitInPowersOfTwoAndFailsWithoutOne() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Target in the app cache directory; both imports write to this same path.
        String target = new File(context.getCacheDir(), "photo.jpg").getPath();
        Uri source = Uri.fromFile(new File("stubs/server/data/tours/101/attachments/5011/gate.png"));

        assertTrue(new MYTLocalJobUtil.ImportImageAsyncTask(context, source, target, 60, 40, true).execute().get());
        BitmapFactory.Options options = new BitmapFactory.Options();
        // inJustDecodeBounds makes decodeFile read only the header, filling outWidth and outHeight
        // without decoding pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(target, options);
        // Width and height are joined into one string, so a mismatch shows both in the failure
        // message.
        assertEquals("32x32", options.outWidth + "x" + options.outHeight);

        // The relative path does not exist in the working directory, so the import has nothing to
        // read and its result is false.
        assertFalse(new MYTLocalJobUtil.ImportImageAsyncTask(context, Uri.fromFile(new File("missing.png")), target, 60, 40, false).execute().get());
    }
}
