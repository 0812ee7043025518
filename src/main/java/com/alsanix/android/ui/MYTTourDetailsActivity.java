package com.alsanix.android.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.Html;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;

import com.alsanix.android.R;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.core.MYTApplicationModel;
import com.alsanix.android.eo.object.MYTTour;
import com.alsanix.android.eo.object.MYTTourStop;
import com.alsanix.android.local.MYTLocalJobUtil;
import com.alsanix.android.server.MYTServerRequestUtil;
import com.alsanix.android.ui.dialog.MYTShareSelectionDialogFragment;
import com.alsanix.android.ui.dialog.MYTSimpleQuestionDialogFragment;
import com.alsanix.android.ui.tourdetails.MYTMapPreviewFragment;
import com.alsanix.android.ui.tourstop.MYTKeypadFragment;
import com.alsanix.android.ui.tourstop.MYTTourDetailsAudioView;
import com.alsanix.android.ui.widgets.MYTCircleProgressBar;
import com.alsanix.android.ui.widgets.MYTTourDetailsMediaMixin;
import com.alsanix.android.util.MYTColorPalette;
import com.alsanix.android.util.MYTFileUtil;

import java.util.ArrayList;
import java.util.List;

import nz.co.jsalibrary.android.broadcast.JSABroadcastHandler;
import nz.co.jsalibrary.android.broadcast.JSABroadcastReceiver;
import nz.co.jsalibrary.android.event.JSAOnEventListener;
import nz.co.jsalibrary.android.event.events.JSAPropertyChangeEvent;

/**
 * Shows a tour (image, description, intro audio, preview map), downloads it with progress and then
 * starts it. A downloaded tour offers its keypad (stop numbers are the stops' positions) and, when
 * it has quizzes, a reset of the answers.
 */
public class MYTTourDetailsActivity extends MYTAbstractActivity implements JSAOnEventListener<JSAPropertyChangeEvent>,
        JSABroadcastReceiver, MYTKeypadFragment.FragmentListener, MYTSimpleQuestionDialogFragment.QuestionButtonClickListener {

    static final String TOUR_EXTRA = "tour_extra";

    private static final int RESET_QUIZ_REQUEST_CODE = 1;

    /**
     * The model's instance when the model has the tour, so the download flags are shared with it.
     */
    private MYTTour mTour;

    private MYTTourDetailsAudioView mAudioView;
    private final MYTTourDetailsMediaMixin mMediaMixin = new MYTTourDetailsMediaMixin();
    private MYTCircleProgressBar mProgressBar;
    private Button mDownloadButton;
    private Button mKeypadButton;
    private Button mResetQuizButton;
    private JSABroadcastHandler mBroadcastHandler;

    public static Intent startActivity(Activity activity, MYTTour tour) {
        Intent intent = new Intent(activity, MYTTourDetailsActivity.class);
        intent.putExtra(TOUR_EXTRA, tour);
        activity.startActivity(intent);
        return intent;
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.tourdetails_activity);
        ButterKnife.bind(this, this);
        setSupportActionBar(mToolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        mTour = getIntent().getParcelableExtra(TOUR_EXTRA);
        setTitle(mTour.mName);
        MYTApplication.getImageLoader().displayImage(mTour.mHeaderImagePhone, (ImageView) findViewById(R.id.tourdetails_imageview), MYTApplication.getFadeInImageLoaderOptions());
        ((TextView) findViewById(R.id.tourdetails_description_textview)).setText(Html.fromHtml(mTour.mDescription));

        mAudioView = (MYTTourDetailsAudioView) findViewById(R.id.tourdetails_audioview);
        mAudioView.setAudioData(mTour);
        mAudioView.setMediaMixin(mMediaMixin);
        mProgressBar = (MYTCircleProgressBar) findViewById(R.id.tourdetails_progressbar);
        mProgressBar.setStrokeWidth((int) (8 * getResources().getDisplayMetrics().density));
        MYTColorPalette colorPalette = MYTApplication.getApplicationModel().getTourColorPalette(false);
        if (colorPalette != null) {
            mAudioView.setColors();
            mProgressBar.setColor(colorPalette.getForegroundColor());
        }

        if (savedInstanceState == null && !TextUtils.isEmpty(mTour.mPreviewMapUrl)) {
            getSupportFragmentManager().beginTransaction().add(R.id.tourdetails_map_container, MYTMapPreviewFragment.newInstance(mTour)).commit();
        }

        mDownloadButton = (Button) findViewById(R.id.tourdetails_download_button);
        mDownloadButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if (mTour.isDownloaded()) {
                    startTour(0);
                } else {
                    MYTServerRequestUtil.DownloadTourFileIntentService.startService(MYTTourDetailsActivity.this, mTour);
                }
            }
        });

        mKeypadButton = (Button) findViewById(R.id.tourdetails_keypad_button);
        mKeypadButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Without arguments the keypad asks this activity for its number of digits.
                getSupportFragmentManager().beginTransaction().add(R.id.tourdetails_container, new MYTKeypadFragment()).addToBackStack(null).commit();
            }
        });

        findViewById(R.id.tourdetails_share_button).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                MYTShareSelectionDialogFragment.newInstance(mTour).show(getSupportFragmentManager(), "share");
            }
        });

        mResetQuizButton = (Button) findViewById(R.id.tourdetails_reset_quiz_button);
        mResetQuizButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                MYTSimpleQuestionDialogFragment.newInstance(getString(R.string.reset_quiz_question), getString(R.string.reset_quiz),
                        getString(R.string.reset_quiz), RESET_QUIZ_REQUEST_CODE).show(getSupportFragmentManager(), "reset_quiz");
            }
        });

        mBroadcastHandler = new JSABroadcastHandler(this, this);
        mBroadcastHandler.addAction("event_downloading_tour");
        mBroadcastHandler.addAction("event_downloaded_tour");
    }

    @Override protected void onStart() {
        super.onStart();
        MYTApplication.getApplicationModel().registerListener(this);
        mBroadcastHandler.startHandling();
        updateView();
        checkForQuizzes();
    }

    @Override protected void onStop() {
        super.onStop();
        MYTApplication.getApplicationModel().unregisterListener(this);
        mBroadcastHandler.stopHandling();
        // The intro audio stops with the screen.
        if (mMediaMixin.isPlaying()) {
            mMediaMixin.playPausePressed(mAudioView, true);
        }
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        mMediaMixin.getMediaPlayer().release();
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows the download state of the model's copy of the tour: its progress while it downloads or
     * installs, then Start.
     */
    private void updateView() {
        MYTApplicationModel model = MYTApplication.getApplicationModel();
        MYTTour tour = model.getTour(mTour.mVersionGroupID);
        if (tour != null) {
            mTour = tour;
        }

        boolean busy = mTour.isInitialisingDownload() || mTour.isDownloading() || mTour.isInstalling();
        mProgressBar.setVisibility(busy ? View.VISIBLE : View.GONE);
        mDownloadButton.setVisibility(busy ? View.GONE : View.VISIBLE);
        if (busy) {
            int percentage = Math.max(0, model.getDownloadPercentage(mTour));
            mProgressBar.setProgress(mTour.isInstalling() ? 100 : percentage);
            mProgressBar.setText(mTour.isInstalling() ? getString(R.string.tour_installing) : getString(R.string.d_percent, percentage));
        }
        mDownloadButton.setText(mTour.isDownloaded() ? getString(R.string.start_tour)
                : getString(R.string.tour_download_d_mb, MYTFileUtil.getFileSizeInMB(mTour.mSize)));
        mKeypadButton.setVisibility(mTour.isDownloaded() && mTour.mKeypadEnabled ? View.VISIBLE : View.GONE);
    }

    /**
     * Offers the quiz reset when the downloaded tour has quiz questions.
     */
    private void checkForQuizzes() {
        if (mTour.isDownloaded()) {
            new MYTLocalJobUtil.GetTourHasQuizzesAsyncTask(mTour.mVersionGroupID) {
                @Override protected void onPostExecute(Boolean hasQuizzes) {
                    mResetQuizButton.setVisibility(Boolean.TRUE.equals(hasQuizzes) ? View.VISIBLE : View.GONE);
                }
            }.execute();
        }
    }

    private void startTour(int stopIndex) {
        MYTApplication.getApplicationModel().setCurrentTour(mTour);
        MYTTourStopActivity.startActivity(this, mTour, stopIndex);
    }

    @Override public void onEvent(JSAPropertyChangeEvent event) {
        switch (event.getPropertyName()) {
            case "event_download_percentage":
            case "event_tour_updated":
                updateView();
                break;
        }
    }

    @Override public void onReceiveBroadcast(String action, Intent intent) {
        updateView();
        if (action.equals("event_downloaded_tour")) {
            checkForQuizzes();
        }
    }

    @Override public void positiveButtonClicked(int requestCode) {
        new MYTLocalJobUtil.ResetQuizForTourAsyncTask(mTour.mID) {
            @Override protected void onPostExecute(Boolean reset) {
                if (Boolean.TRUE.equals(reset)) {
                    Toast.makeText(MYTApplication.getContext(), R.string.quiz_reset, Toast.LENGTH_SHORT).show();
                }
            }
        }.execute();
    }

    // Keypad

    @Override public boolean useAppColorScheme() {
        return false;
    }

    @Override public int getNumDigits() {
        return mTour.mKeypadNumDigits;
    }

    @NonNull @Override public List<String> getValidStopNumbers() {
        List<String> numbers = new ArrayList<>();
        for (MYTTourStop stop : mTour.getTourStops()) {
            numbers.add(String.valueOf(stop.getPosition()));
        }
        return numbers;
    }

    @Override public void onStopEntered(@NonNull String stopNumber) {
        startTour(getValidStopNumbers().indexOf(stopNumber));
    }
}
