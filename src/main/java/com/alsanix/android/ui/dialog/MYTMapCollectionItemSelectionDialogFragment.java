/*
 * Shows the collection map's cluster items in a list dialog and reports the tapped item to a
 * listener. newInstance stores the list in the arguments, and the caller must call
 * setFragmentListener before onActivityCreated runs. onCreate reads the list back, onCreateView
 * binds the views, onActivityCreated wires the click handler and adapter and sets
 * mViewsInitialised, and onStart then colours the views from the application palette. Without a
 * listener the dialog passes an IllegalStateException to MYTRaygunUtil.sendException, dismisses
 * itself and skips all styling.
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
import com.alsanix.android.ui.collectionmap.MYTCollectionMapFragment;
import com.alsanix.android.ui.collectionmap.MYTMapCollectionItemSelectionDialogAdapter;
import com.alsanix.android.util.MYTColorPalette;
import com.alsanix.android.util.MYTRaygunUtil;

import java.util.ArrayList;

public class MYTMapCollectionItemSelectionDialogFragment extends MYTBaseDialog
{
	public static final String TAG = MYTMapCollectionItemSelectionDialogFragment.class.getSimpleName();

	private static final String MYITEM_EXTRA = "myitem_extra";

	private ArrayList<MYTCollectionMapFragment.MyClusterItem> mItems;

	private ListView mListView;
	private View mParentContainer;
	private TextView mHeaderTextView;
	private View mHeaderDivider;

	/**
	 * Set only after onActivityCreated has wired the list, so updateView does no styling on a
	 * dialog that is being dismissed for lack of a listener.
	 */
	private boolean mViewsInitialised;
	private FragmentListener mFragmentListener;

	public interface FragmentListener
	{
		void collectionItemSelected (MYTCollectionMapFragment.MyClusterItem selectedItem);
	}

	/**
	 * The items are stored under MYITEM_EXTRA, the same key onCreate reads them from.
	 */
	public static MYTMapCollectionItemSelectionDialogFragment newInstance (ArrayList<MYTCollectionMapFragment.MyClusterItem> items)
	{
		Bundle args = new Bundle();

		MYTMapCollectionItemSelectionDialogFragment fragment = new MYTMapCollectionItemSelectionDialogFragment();
		args.putParcelableArrayList(MYITEM_EXTRA, items);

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
		mResizeDialog = false;
	}

	@Override
	public void onActivityCreated (@Nullable Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		// The listener is not kept in the arguments, so an instance recreated by the system has
		// none unless setFragmentListener is called again before this point.
		if (mFragmentListener == null)
		{
			MYTRaygunUtil.sendException(new IllegalStateException("MYTMapCollectionItemSelectionDialogFragment - mFragmentListener cannot be null"));
			dismiss();
		}
		else
		{
			mListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				@Override
				public void onItemClick (AdapterView<?> parent, View view, int position, long id)
				{
					// The adapter is built from this same mItems list, so the click position is
					// used directly as an index into it.
					MYTCollectionMapFragment.MyClusterItem selectedItem = mItems.get(position);
					mFragmentListener.collectionItemSelected(selectedItem);

					MYTMapCollectionItemSelectionDialogFragment.this.dismiss();
				}
			});

			MYTMapCollectionItemSelectionDialogAdapter dialogAdapter = new MYTMapCollectionItemSelectionDialogAdapter(getActivity(), mItems);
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
		// isAdded guards getString and the view updates against running while the fragment is not
		// attached to an activity.
		if (isAdded() && mViewsInitialised)
		{
			MYTColorPalette colorPalette = MYTApplication.getApplicationModel().getColorPalette();

			mHeaderTextView.setText(getString(R.string.select_an_item));

			mParentContainer.setBackgroundColor(colorPalette.getBackgroundColor());
			mHeaderTextView.setTextColor(colorPalette.getTextColor());
			mHeaderDivider.setBackgroundColor(colorPalette.getDividerColor());

			mListView.setDivider(colorPalette.getDividerStyle());
			// Placed after setDivider so the divider is forced to one pixel instead of the height
			// the new drawable brings.
			mListView.setDividerHeight(1);
		}
	}

	/**
	 * Must be called before onActivityCreated; a null listener at that point makes the dialog
	 * dismiss itself.
	 */
	public void setFragmentListener (FragmentListener fragmentListener)
	{
		mFragmentListener = fragmentListener;
	}
}
