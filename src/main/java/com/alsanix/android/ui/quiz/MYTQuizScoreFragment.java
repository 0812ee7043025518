/*
 * Shows the user's quiz score for a tour as a percentage in a circular progress bar with a count
 * line beneath, and lets them share it. onActivityCreated reads the tour stop argument, takes the
 * colour palette from the host's tour and starts a background load of the score summary; when that
 * finishes, the counts are stored and updateView redraws and enables sharing. A share click is
 * passed to the host, and onUserNameReturned then starts a task that builds a share link behind a
 * progress dialog and opens a chooser to send it. Palette change events are received between
 * onStart and onStop, and onDestroy dismisses the dialog and cancels running tasks.
 */
package com.alsanix.android.ui.quiz;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.alsanix.android.R;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.eo.object.MYTTour;
import com.alsanix.android.eo.object.MYTTourStop;
import com.alsanix.android.local.MYTLocalJobUtil;
import com.alsanix.android.local.job.MYTGenerateShareScoreUrlJob;
import com.alsanix.android.local.job.MYTGetScoreSummaryJob;
import com.alsanix.android.ui.widgets.MYTCircleProgressBar;
import com.alsanix.android.util.MYTColorPalette;
import com.alsanix.android.util.MYTTruss;

import nz.co.jsalibrary.android.event.JSAOnEventListener;
import nz.co.jsalibrary.android.event.events.JSAPropertyChangeEvent;
import nz.co.jsalibrary.android.util.JSADimensionUtil;

/**
 * Fragment that displays the quiz score.
 */
public class MYTQuizScoreFragment extends Fragment implements JSAOnEventListener<JSAPropertyChangeEvent> {

    private static final String TAG = "MYTQuizScoreFragment";

    /**
     * Bundle key under which newInstance stores the tour stop.
     */
    private static final String ARG_TOUR_STOP = "arg_tour_version_group_id";

    /**
     * Set in onAttach only if the host implements FragmentListener; handleShareButtonClick checks
     * it for null.
     */
    @Nullable
    private FragmentListener mFragmentListener;

    private View mContentFrame;
    private TextView mTourTitleTextView;
    private MYTCircleProgressBar mCircleProgressBar;
    private Button mShareButton;

    /**
     * Both counts stay zero until the score summary has loaded.
     */
    private long mCorrectScoreCount;
    private long mTotalQuestionCountForTour;
    /**
     * updateView does nothing until this is set at the end of onActivityCreated, when views, tour
     * stop and palette are all in place.
     */
    private boolean mViewsInitialised;
    private MYTTourStop mTourStop;
    private MYTColorPalette mColorPalette;
    /**
     * The share button is enabled only once this is true, so a score is never shared before the
     * real counts are known.
     */
    private boolean mScoreDataLoaded = false;
    private ProgressDialog mShareProgressDialog;
    private LoadScoreSummaryAsyncTask mLoadScoreSummaryTask;
    private AsyncTask<Bundle, Void, String> mGenerateShareUrlTask;

    /**
     * {@inheritDoc}
     */
    @Override
    public void onEvent(JSAPropertyChangeEvent event) {
        // Any property change re-reads the palette from the host's tour and recolours the views.
        mColorPalette = MYTApplication.getApplicationModel().getTourColorPalette(false, mFragmentListener.getTour());
        recolorViews();
    }

    /**
     * Creates a new instance of this fragment.
     *
     * @param tourStop The tour stop that this quiz belongs to.
     * @return The new fragment instance.
     */
    public static MYTQuizScoreFragment newInstance(MYTTourStop tourStop) {
        Bundle args = new Bundle();
        // Passed as a Parcelable in the arguments so the tour stop survives fragment recreation.
        args.putParcelable(ARG_TOUR_STOP, tourStop);

        MYTQuizScoreFragment fragment = new MYTQuizScoreFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof FragmentListener) {
            mFragmentListener = (FragmentListener) context;
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_quiz_score, container, false);
        mContentFrame = view.findViewById(R.id.content_frame);
        mTourTitleTextView = (TextView) view.findViewById(R.id.tour_title_textview);
        mCircleProgressBar = (MYTCircleProgressBar) view.findViewById(R.id.quiz_score_progressbar);
        mShareButton = (Button) view.findViewById(R.id.share_button);

        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mTourStop = getArguments().getParcelable(ARG_TOUR_STOP);
        if (mTourStop == null) {
            throw new IllegalArgumentException("Must supply an MYTTourstop to this fragment");
        }

        // The palette must be set before recolorViews and updateView, which both read it.
        mColorPalette = MYTApplication.getApplicationModel().getTourColorPalette(false, mFragmentListener.getTour());

        mShareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleShareButtonClick();
            }
        });
        // Disabled until updateView sees loaded score data.
        mShareButton.setEnabled(false);

        startGetScoreSummaryTask();

        recolorViews();

        mViewsInitialised = true;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registering here and unregistering in onStop limits palette events to the visible
        // period; updateView redraws with the counts held so far.
        MYTApplication.getApplicationModel().registerListener(this);
        updateView();
    }

    @Override
    public void onStop() {
        super.onStop();
        MYTApplication.getApplicationModel().unregisterListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling a running task means its onPostExecute is not invoked, so it cannot touch
        // views or start the chooser after destroy.
        dismissShareUrlDialog();
        cancelGetScoreSummaryTask();
        cancelGetShareUrlTask();
    }

    private void updateView() {
        if (isAdded() && mViewsInitialised) {
            // Float division then truncation: 7 of 9 gives 77.7 and shows 77. Before loading, 0/0
            // is NaN, which the int cast turns into 0.
            int percent = (int) (((float) mCorrectScoreCount / (float) mTotalQuestionCountForTour) * 100);
            // The counts are formatted through the d_of_d string for the second line of the bar
            // text.
            String outOf = String.format(getString(R.string.d_of_d), (int)mCorrectScoreCount, (int)mTotalQuestionCountForTour);
            mTourTitleTextView.setText(MYTApplication.getApplicationModel().getCurrentTour().mName);
            mCircleProgressBar.setProgress(percent);
            mCircleProgressBar.setColor(mColorPalette.getStartButtonColor());
            // The percentage is drawn in the start-button colour; the count line follows at 35%
            // size in the text colour.
            CharSequence text = new MYTTruss()
                    .pushSpan(new ForegroundColorSpan(mColorPalette.getStartButtonColor()))
                    .append(String.format(getString(R.string.d_percent), percent))
                    .popSpan()
                    .append("\n")
                    .pushSpan(new RelativeSizeSpan(0.35f))
                    .pushSpan(new ForegroundColorSpan(mColorPalette.getTextColor()))
                    .append(outOf)
                    .build();
            mCircleProgressBar.setText(text);
            // Nothing here disables the button again once the data has loaded.
            if (mScoreDataLoaded) {
                mShareButton.setEnabled(true);
            }
        }
    }

    private void startGetScoreSummaryTask() {
        // Any earlier load is cancelled first, so only one summary load is held at a time.
        cancelGetScoreSummaryTask();
        mLoadScoreSummaryTask = new LoadScoreSummaryAsyncTask(mTourStop.getTourVersionGroupId());
        mLoadScoreSummaryTask.execute();
    }

    private void cancelGetScoreSummaryTask() {
        // Only a task still RUNNING is cancelled; the reference is cleared in every case.
        if (mLoadScoreSummaryTask != null && mLoadScoreSummaryTask.getStatus() == AsyncTask.Status.RUNNING) {
            mLoadScoreSummaryTask.cancel(true);
        }
        mLoadScoreSummaryTask = null;
    }

    private void cancelGetShareUrlTask() {
        if (mGenerateShareUrlTask != null && mGenerateShareUrlTask.getStatus() == AsyncTask.Status.RUNNING) {
            mGenerateShareUrlTask.cancel(true);
        }
        mGenerateShareUrlTask = null;
    }

    /**
     * Called when a username has been returned.
     *
     * @param userName The name the user has entered.
     */
    public void onUserNameReturned(String userName) {
        // The link is built from the entered name, both score counts, the app id and the tour and
        // stop version group ids.
        Integer appId = MYTApplication.getApplicationModel().getAppData().mAppId;
        MYTGenerateShareScoreUrlJob.Params params = new MYTGenerateShareScoreUrlJob.Params(userName,
                mCorrectScoreCount,
                mTotalQuestionCountForTour,
                appId,
                mTourStop.getTourVersionGroupId(),
                mTourStop.getVersionGroupId());

        // Only the latest name's link is shared.
        cancelGetShareUrlTask();
        mGenerateShareUrlTask = new GenerateShareUrlAsyncTask(params);
        mGenerateShareUrlTask.execute();
    }

    /**
     * The fragment only forwards the click; the link itself is built later in onUserNameReturned.
     */
    private void handleShareButtonClick() {
        if (mFragmentListener != null) {
            mFragmentListener.onShareQuizScoreClick();
        }
    }

    private void recolorViews() {
        mContentFrame.setBackgroundColor(mColorPalette.getBackgroundColor());
        mTourTitleTextView.setTextColor(mColorPalette.getTextColor());
        mCircleProgressBar.setColor(mColorPalette.getStartButtonColor());
        // The bar's stroke is 8dp converted to pixels for the current display.
        mCircleProgressBar.setStrokeWidth(JSADimensionUtil.getPixelsForDips(8, getContext()));
    }

    private void showGeneratingShareUrlDialog() {
        // Any dialog already shown is dismissed before it is replaced, so only one is visible.
        dismissShareUrlDialog();
        mShareProgressDialog = new ProgressDialog(getContext());
        mShareProgressDialog.setTitle(R.string.generating_share_link);
        mShareProgressDialog.show();
    }

    private void dismissShareUrlDialog() {
        if (mShareProgressDialog != null) {
            mShareProgressDialog.dismiss();
        }
    }

    /**
     * Activities containing this fragment must implement its callbacks.
     */
    public interface FragmentListener {
        /**
         * @return The tour whose colour palette is used.
         */
        MYTTour getTour();

        /**
         * Called when the fragment wants to share a score.
         */
        void onShareQuizScoreClick();

    }

    //**********************************************************************************************
    // Async tasks
    //**********************************************************************************************

    /**
     * Loads the quiz score summary for the tour.
     */
    private class LoadScoreSummaryAsyncTask extends MYTLocalJobUtil.GetQuizScoreSummaryAsyncTask {

        LoadScoreSummaryAsyncTask(long tourVersionGroupId) {
            super(tourVersionGroupId);
        }

        @Override
        protected void onPostExecute(MYTGetScoreSummaryJob.MYTQuizScoreSummary quizSummary) {
            super.onPostExecute(quizSummary);
            // onPostExecute runs on the main thread, so these fields are set there; if the
            // fragment is no longer added, updateView skips drawing and the next onStart shows the
            // stored counts.
            mCorrectScoreCount = quizSummary.getUserScore();
            mTotalQuestionCountForTour = quizSummary.getTotalQuestionCountForTour();
            mScoreDataLoaded = true;
            updateView();
        }
    }

    /**
     * The inner task holds a reference to the fragment; onDestroy cancels it if still running.
     */
    @SuppressLint("StaticFieldLeak")
    private class GenerateShareUrlAsyncTask extends MYTLocalJobUtil.GenerateShareUrlAsyncTask {

        GenerateShareUrlAsyncTask(MYTGenerateShareScoreUrlJob.Params params) {
            super(params);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // onPreExecute runs on the main thread before the background work, so the progress
            // dialog is visible while the link is generated.
            showGeneratingShareUrlDialog();
        }

        @Override
        protected void onPostExecute(String url) {
            super.onPostExecute(url);
            // The dialog is closed before the chooser opens.
            dismissShareUrlDialog();
            // Launch dialog to share url.
            Intent sendIntent = new Intent();
            // A plain-text ACTION_SEND carrying the link, wrapped in a chooser titled with
            // share_score so the user picks the app to send it with.
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_TEXT, url);
            sendIntent.setType("text/plain");
            startActivity(Intent.createChooser(sendIntent, getResources().getText(R.string.share_score)));
        }
    }
}
