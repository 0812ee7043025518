/*
 * Builds a share for a tour or a stop from the extras the screen was started with.
 * MYTShareFragment reads the tour, stop and chosen share item through the getters, can ask for a
 * camera picture, and finally calls share. The camera writes into a cache file exposed through
 * FileProvider, and onActivityResult tells the fragment once the picture is taken. share sends an
 * ACTION_SEND intent straight to the item's app when that app is installed, otherwise through a
 * chooser.
 */
package com.alsanix.android.ui;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.view.MenuItem;

import butterknife.ButterKnife;

import com.alsanix.android.R;
import com.alsanix.android.eo.object.MYTTour;
import com.alsanix.android.eo.object.MYTTourStop;
import com.alsanix.android.ui.dialog.MYTShareSelectionDialogFragment;
import com.alsanix.android.ui.share.MYTShareFragment;

import java.io.File;

/**
 * Shares a tour or a stop, with one of its images or a photo taken with the camera, through the
 * chosen share item's app, or through a chooser when that app is not installed.
 */
public class MYTShareActivity extends MYTAbstractActivity implements MYTShareFragment.FragmentListener {

    /**
     * Each public starter sets exactly one of TOUR_EXTRA and TOUR_STOP_EXTRA; isSharingTour tells
     * them apart.
     */
    static final String TOUR_EXTRA = "tour_extra";
    static final String TOUR_STOP_EXTRA = "tour_stop_extra";
    static final String SHARE_ITEM_EXTRA = "share_item_extra";

    /**
     * Matches the camera's result in onActivityResult.
     */
    private static final int TAKE_PICTURE_REQUEST_CODE = 1;

    public static Intent startActivity(FragmentActivity activity, MYTTourStop tourStop, MYTShareSelectionDialogFragment.ShareItem shareItem) {
        return startActivity(activity, new Intent(activity, MYTShareActivity.class).putExtra(TOUR_STOP_EXTRA, tourStop), shareItem);
    }

    public static Intent startActivity(FragmentActivity activity, MYTTour tour, MYTShareSelectionDialogFragment.ShareItem shareItem) {
        return startActivity(activity, new Intent(activity, MYTShareActivity.class).putExtra(TOUR_EXTRA, tour), shareItem);
    }

    private static Intent startActivity(FragmentActivity activity, Intent intent, MYTShareSelectionDialogFragment.ShareItem shareItem) {
        intent.putExtra(SHARE_ITEM_EXTRA, shareItem);
        activity.startActivity(intent);
        return intent;
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.share_activity);
        ButterKnife.bind(this, this);
        setSupportActionBar(mToolbar);
        setTitle(R.string.share);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed captures leave the fragment untouched.
        if (requestCode == TAKE_PICTURE_REQUEST_CODE && resultCode == RESULT_OK) {
            ((MYTShareFragment) getSupportFragmentManager().findFragmentById(R.id.fragment)).initialiseTakenPicture();
        }
    }

    @Override public boolean isSharingTour() {
        return getIntent().hasExtra(TOUR_EXTRA);
    }

    @Override public MYTTour getTour() {
        return getIntent().getParcelableExtra(TOUR_EXTRA);
    }

    @Override public MYTTourStop getTourStop() {
        return getIntent().getParcelableExtra(TOUR_STOP_EXTRA);
    }

    @Override public MYTShareSelectionDialogFragment.ShareItem getShareItem() {
        return getIntent().getParcelableExtra(SHARE_ITEM_EXTRA);
    }

    @Override public void takeCameraPicture() {
        // The camera app writes to the content URI of the cache file camera.jpg; the write grant
        // lets it do so without file permissions of its own.
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, getPhotoSourceUri());
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        startActivityForResult(intent, TAKE_PICTURE_REQUEST_CODE);
    }

    /**
     * The text is the body, or the tour's or stop's name when there is none. A local image goes as
     * the stream; a web image (the tour's) as a link in the text.
     */
    @Override public void share(String shareItemId, String body, MYTShareFragment.ImageItem item) {
        // For a stop named Old Mill with an empty body, the text is Old Mill.
        String text = !TextUtils.isEmpty(body) ? body : (isSharingTour() ? getTour().mName : getTourStop().getName());
        Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain");
        if (item != null && item.mFilePath != null && item.mFilePath.startsWith("file://")) {
            intent.setType("image/*").putExtra(Intent.EXTRA_STREAM, getContentUri(new File(item.mFilePath.substring("file://".length()))));
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else if (item != null && item.mFilePath != null) {
            text += " " + item.mFilePath;
        }
        intent.putExtra(Intent.EXTRA_TEXT, text);

        // getAppPackage returns null for ids other than facebook, twitter and googleplus, and
        // isInstalled treats null as not installed, so such ids always go through the chooser.
        String appPackage = getAppPackage(shareItemId);
        if (isInstalled(appPackage)) {
            startActivity(intent.setPackage(appPackage));
        } else {
            startActivity(Intent.createChooser(intent, getString(R.string.share)));
        }
    }

    /**
     * The file the camera writes the picture to.
     */
    @Override public Uri getPhotoSourceUri() {
        // Same cache directory as getPhotoTargetUri, but a content URI, since it is handed to
        // another app.
        return getContentUri(new File(getCacheDir(), "camera.jpg"));
    }

    /**
     * The picture imported from the camera's, as shared.
     */
    @Override public Uri getPhotoTargetUri() {
        // A plain file URI to share.jpg in the cache directory, separate from the camera's file.
        return Uri.fromFile(new File(getCacheDir(), "share.jpg"));
    }

    @Override public boolean hasTwitterApp() {
        return isInstalled(getAppPackage("twitter"));
    }

    @Override public boolean hasFacebookApp() {
        return isInstalled(getAppPackage("facebook"));
    }

    @Override public boolean hasGooglePlusApp() {
        return isInstalled(getAppPackage("googleplus"));
    }

    /**
     * The authority is the package name plus .files, which must match a FileProvider declared for
     * the app. The file must lie under one of that provider's configured paths, or getUriForFile
     * throws IllegalArgumentException.
     */
    private Uri getContentUri(File file) {
        return FileProvider.getUriForFile(this, getPackageName() + ".files", file);
    }

    private static String getAppPackage(String shareItemId) {
        switch (shareItemId) {
            case "facebook":
                return "com.facebook.katana";
            case "twitter":
                return "com.twitter.android";
            case "googleplus":
                return "com.google.android.apps.plus";
            default:
                return null;
        }
    }

    /**
     * A null package short-circuits to false before the package manager is asked; an unknown
     * package throws NameNotFoundException, which is also mapped to false.
     */
    private boolean isInstalled(String appPackage) {
        try {
            return appPackage != null && getPackageManager().getPackageInfo(appPackage, 0) != null;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
