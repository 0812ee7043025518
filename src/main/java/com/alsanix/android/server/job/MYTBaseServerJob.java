/*
 * Base for server jobs that write a download into the app's private files directory, under a name
 * each subclass supplies.
 */
package com.alsanix.android.server.job;

import android.content.Context;

import java.io.File;

import nz.co.jsalibrary.android.background.JSABackgroundJob;

abstract class MYTBaseServerJob<T> extends JSABackgroundJob.SimpleBackgroundJob<T> {

  File getOutputFile(Context context) {
    String filename = getFileName();
    return new File(context.getFilesDir(), filename);
  }

  abstract String getFileName();
}
