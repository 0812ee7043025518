/*
 * Locates the app-private tours folder and each tour's subfolder, unzips a downloaded package into
 * such a folder, and offers filename filters that pick out a tour's XML files when the folder is
 * listed. getTourStorageFolder builds on getToursStorageFolder and checks that it exists before
 * naming a subfolder, which it does not create. unzip creates every folder it writes into.
 */
package com.alsanix.android.util;

import com.alsanix.android.core.MYTApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Where downloaded tours are kept, and the files of a tour package: tour.xml, point_*.xml,
 * polyline_*.xml and attachment_*.xml beside the stops' media files.
 */
public class MYTFileUtil {

    /**
     * The folder of the tours' packages and unzipped folders, made when missing.
     */
    public static File getToursStorageFolder() {
        File folder = new File(MYTApplication.getContext().getFilesDir(), "tours");
        // mkdirs returns false both on failure and when the folder already exists, so
        // getTourStorageFolder judges success by isDirectory instead.
        folder.mkdirs();
        return folder;
    }

    /**
     * The folder a downloaded tour is unzipped to, e.g. tours/7 for version group 7.
     */
    public static File getTourStorageFolder(int tourVersionGroupId) throws IOException {
        File toursFolder = getToursStorageFolder();
        if (!toursFolder.isDirectory()) {
            throw new IOException("Can't make the tours folder " + toursFolder);
        }
        // Only names the subfolder; it exists once a package has been unzipped into it.
        return new File(toursFolder, String.valueOf(tourVersionGroupId));
    }

    public static long getFileSizeInMB(long bytes) {
        // Integer division truncates, e.g. 1,572,864 bytes (1.5 MB) gives 1, and anything under 1
        // MB gives 0.
        return bytes / (1024 * 1024);
    }

    public static void unzip(String zipFilePath, File destination) throws IOException {
        ZipInputStream zip = new ZipInputStream(new FileInputStream(zipFilePath));
        try {
            byte[] buffer = new byte[8192];
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                // Entry names are paths relative to the destination, so "media/a.mp3" lands in a
                // media subfolder.
                File file = new File(destination, entry.getName());
                if (entry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                // An archive may list a file before its folder entry, or with no folder entry at
                // all, so the parent folders are made here too.
                file.getParentFile().mkdirs();
                OutputStream out = new FileOutputStream(file);
                try {
                    int read;
                    // read returns -1 at the end of the current entry, not of the archive, so this
                    // loop copies exactly one entry.
                    while ((read = zip.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                    }
                } finally {
                    out.close();
                }
            }
        } finally {
            zip.close();
        }
    }

    public static class TourFilenameFilter implements FilenameFilter {
        @Override
        public boolean accept(File dir, String name) {
            // Exact match only; the other filters match a prefix and the .xml suffix.
            return name.equals("tour.xml");
        }
    }

    public static class PointFilenameFilter implements FilenameFilter {
        @Override
        public boolean accept(File dir, String name) {
            return name.startsWith("point_") && name.endsWith(".xml");
        }
    }

    public static class PolylineFilenameFilter implements FilenameFilter {
        @Override
        public boolean accept(File dir, String name) {
            return name.startsWith("polyline_") && name.endsWith(".xml");
        }
    }

    public static class AttachmentFilenameFilter implements FilenameFilter {
        @Override
        public boolean accept(File dir, String name) {
            return name.startsWith("attachment_") && name.endsWith(".xml");
        }
    }
}
