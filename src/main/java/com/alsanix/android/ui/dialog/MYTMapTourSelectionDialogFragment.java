/*
 * Lets the user pick either a tour or a stop from a list of map items and reports the choice
 * through FragmentListener. newInstance puts the items and an isTours flag in the arguments;
 * onCreate reads both back and retains the instance, onActivityCreated wires the click handler and
 * adapter, and onStart styles the views. The flag decides the header text, the palette and which
 * listener method a tap calls: tourSelected with the item's tour, or stopSelected with its stop
 * position. If no listener is set before onActivityCreated, the dialog passes an
 * IllegalStateException to MYTRaygunUtil.sendException and dismisses itself.
 */
package com.alsanix.android.ui.dialog;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.alsanix.android.R;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.eo.object.MYTTour;
import com.alsanix.android.ui.home.MYTMapTourSelectionDialogAdapter;
import com.alsanix.android.util.MYTColorPalette;
import com.alsanix.android.util.MYTMapUtil;
import com.alsanix.android.util.MYTRaygunUtil;

import java.util.ArrayList;

public class MYTMapTourSelectionDialogFragment extends MYTBaseDialog
{
	public static final String TAG = MYTMapTourSelectionDialogFragment.class.getSimpleName();

	/**
	 * Key for the mode flag; true means the items are tours, false means they are stops.
	 */
	public static final String ISTOURS_EXTRA = "istours_extra";
	private static final String MYITEM_EXTRA = "myitem_extra";

	private ArrayList<MYTMapUtil.MyItem> mItems;

	private ListView mListView;
	private View mParentContainer;
	private TextView mHeaderTextView;
	private View mHeaderDivider;

	/**
	 * Read once from the arguments; it drives the title, the palette, the adapter mode and which
	 * listener callback fires.
	 */
	private boolean mIsDisplayingTours;
	private boolean mViewsInitialised;
	private FragmentListener mFragmentListener;

	public interface FragmentListener
	{
		void tourSelected (MYTTour tour);

		void stopSelected (int destinationPosition);
	}

	public static MYTMapTourSelectionDialogFragment newInstance (ArrayList<MYTMapUtil.MyItem> items, boolean isTours)
	{
		Bundle args = new Bundle();

		MYTMapTourSelectionDialogFragment fragment = new MYTMapTourSelectionDialogFragment();
		args.putParcelableArrayList(MYITEM_EXTRA, items);
		args.putBoolean(ISTOURS_EXTRA, isTours);

		fragment.setArguments(args);
		return fragment;
	}

	@Nullable
	@Override
	public View onCreateView (LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.map_tour_selection_dialog, container, false);

		mParentContainer = view.findViewById(R.id.parent_container);
		mHeaderTextView = (TextView)view.findViewById(R.id.title_textview);
		mHeaderDivider = view.findViewById(R.id.titleDivider);
		mListView = (ListView)view.findViewById(R.id.listview);

		return view;
	}

	@Override
	public void onCreate (@Nullable Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		mItems = getArguments().getParcelableArrayList(MYITEM_EXTRA);
		mIsDisplayingTours = getArguments().getBoolean(ISTOURS_EXTRA);
		mResizeDialog = false;
		// Retaining the instance keeps mFragmentListener across a configuration change, since the
		// listener is not stored in the arguments.
		setRetainInstance(true);
	}

	@Override
	public void onActivityCreated (@Nullable Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		// Dismissing here skips the adapter setup, so mViewsInitialised stays false and updateView
		// does nothing.
		if (mFragmentListener == null)
		{
			MYTRaygunUtil.sendException(new IllegalStateException("MapTourSelectionDialog - mFragmentListener cannot be null"));
			dismiss();
		}
		else
		{
			mListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				@Override
				public void onItemClick (AdapterView<?> parent, View view, int position, long id)
				{
					// The position indexes mItems directly because the adapter was built from this
					// same list.
					MYTMapUtil.MyItem selectedItem = mItems.get(position);

					// Only the field matching the mode is read: a tour list passes mTour, a stop
					// list passes mStopPosition.
					if (mIsDisplayingTours)
					{
						mFragmentListener.tourSelected(selectedItem.mTour);
					}
					else
					{
						mFragmentListener.stopSelected(selectedItem.mStopPosition);
					}

					MYTMapTourSelectionDialogFragment.this.dismiss();
				}
			});

			// The mode flag is passed on so the adapter is told whether its rows are tours or
			// stops.
			MYTMapTourSelectionDialogAdapter dialogAdapter = new MYTMapTourSelectionDialogAdapter(getActivity(), mItems, mIsDisplayingTours);
			mListView.setAdapter(dialogAdapter);

			mViewsInitialised = true;
		}
	}

	@Override
	public void onStart ()
	{
		super.onStart();

		updateView();
	}

	private void updateView ()
	{
		if (isAdded() && mViewsInitialised)
		{
			// Tours use the application colour palette, stops use the tour colour palette
			MYTColorPalette colorPalette;

			if (mIsDisplayingTours)
			{
				colorPalette = MYTApplication.getApplicationModel().getColorPalette();
			}
			else
			{
				colorPalette = MYTApplication.getApplicationModel().getTourColorPalette(false);
			}

			mHeaderTextView.setText(mIsDisplayingTours ? getString(R.string.select_a_tour) : getString(R.string.select_a_stop));
			// Set before the palette check so the one pixel height still applies when no palette
			// is available.
			mListView.setDividerHeight(1);


			// Only apply colours when a palette is available
			if (colorPalette != null)
			{
				mParentContainer.setBackgroundColor(colorPalette.getBackgroundColor());
				mHeaderTextView.setTextColor(colorPalette.getTextColor());
				mHeaderDivider.setBackgroundColor(colorPalette.getDividerColor());
				mListView.setDivider(colorPalette.getDividerStyle());
				// setDivider resets the height to the drawable's own, so the 1 pixel is set again.
				mListView.setDividerHeight(1);
			}
		}
	}

	public void setFragmentListener (FragmentListener fragmentListener)
	{
		mFragmentListener = fragmentListener;
	}
}
