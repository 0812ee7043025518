/*
 * Shows a share dialog for one tour or one stop, listing three share targets built from string,
 * drawable and colour resources. newInstance stores the tour or the stop in the arguments;
 * onCreate reads it back, preferring the tour, and retains the instance. onActivityCreated wires
 * the click handler, rebuilds mItems and sets the adapter, and onStart then colours the views from
 * the tour palette. A tap passes the tour or stop together with the chosen ShareItem to
 * MYTShareActivity.startActivity and closes the dialog.
 */
package com.alsanix.android.ui.dialog;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.alsanix.android.R;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.eo.object.MYTTour;
import com.alsanix.android.eo.object.MYTTourStop;
import com.alsanix.android.ui.MYTShareActivity;
import com.alsanix.android.ui.share.MYTShareSelectionAdapter;
import com.alsanix.android.util.MYTColorPalette;

import java.util.ArrayList;

/**
 * Lists share targets. Tapping one opens MYTShareActivity with the tour or stop and chosen item,
 * then closes the dialog.
 */
public class MYTShareSelectionDialogFragment extends DialogFragment
{
	private static final String TOUR_EXTRA = "TOUR_EXTRA";
	private static final String TOUR_STOP_EXTRA = "TOUR_STOP_EXTRA";

	public static final String SHARE_ITEM_ID_FACEBOOK = "";

	/**
	 * Filled anew in onActivityCreated. Each index matches the adapter row at the same position.
	 */
	private ArrayList<ShareItem> mItems = new ArrayList<>();

	private ListView mListView;
	private View mParentContainer;
	private TextView mHeaderTextView;
	private View mHeaderDivider;

	private MYTTour mTour;
	private MYTTourStop mTourStop;
	private boolean mViewsInitialised;
	private FragmentListener mFragmentListener;

	public interface FragmentListener
	{
		// NA
	}

	/**
	 * Only the tour key is set, so onCreate takes the tour branch.
	 */
	public static MYTShareSelectionDialogFragment newInstance (MYTTour tour)
	{
		Bundle args = new Bundle();

		MYTShareSelectionDialogFragment fragment = new MYTShareSelectionDialogFragment();
		args.putParcelable(TOUR_EXTRA, tour);

		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Only the stop key is set; onCreate finds no tour parcel and reads the stop instead.
	 */
	public static MYTShareSelectionDialogFragment newInstance (MYTTourStop tourStop)
	{
		Bundle args = new Bundle();

		MYTShareSelectionDialogFragment fragment = new MYTShareSelectionDialogFragment();
		args.putParcelable(TOUR_STOP_EXTRA, tourStop);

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

		Parcelable tourParcel = getArguments().getParcelable(TOUR_EXTRA);
		// With arguments from newInstance, one of mTour and mTourStop ends up set; the click
		// handler tests mTour to choose the startActivity overload.
		if(tourParcel == null)
		{
			mTourStop = getArguments().getParcelable(TOUR_STOP_EXTRA);
		}
		else
		{
			mTour = (MYTTour)tourParcel;
		}
		setRetainInstance(true);
	}

	@Override
	public void onActivityCreated (@Nullable Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		// The cast is guarded by instanceof, so a host activity that does not implement
		// FragmentListener leaves the field null.
		if (getActivity() instanceof FragmentListener)
		{
			mFragmentListener = (FragmentListener)getActivity();
		}
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick (AdapterView<?> parent, View view, int position, long id)
			{
				// The index lookup works because the adapter is given this same mItems list.
				ShareItem selectedItem = mItems.get(position);
				if (mTour != null) MYTShareActivity.startActivity(MYTShareSelectionDialogFragment.this.getActivity(), mTour, selectedItem);
				else MYTShareActivity.startActivity(MYTShareSelectionDialogFragment.this.getActivity(), mTourStop, selectedItem);
				// The dialog is dismissed only after the share activity has been started.
				getDialog().dismiss();
			}
		});

		// Add all the share items, once: a retained instance comes here again after a rotation
		mItems.clear();
		// Each entry pairs an id string with a display name, an icon drawable and a colour; the
		// order of these calls is the order of the rows.
		mItems.add(new ShareItem("facebook", getString(R.string.facebook), R.drawable.share_facebook_icon, getResources().getColor(R.color.facebook)));
		mItems.add(new ShareItem("twitter", getString(R.string.twitter), R.drawable.share_twitter_icon, getResources().getColor(R.color.twitter)));
		mItems.add(new ShareItem("googleplus", getString(R.string.google_plus), R.drawable.share_google_icon, getResources().getColor(R.color.googleplus)));

		MYTShareSelectionAdapter dialogAdapter = new MYTShareSelectionAdapter(getActivity(), mItems);
		mListView.setAdapter(dialogAdapter);

		mViewsInitialised = true;
	}

	@Override
	public void onStart ()
	{
		super.onStart();
		updateView();
	}

	@NonNull
	@Override
	public Dialog onCreateDialog (Bundle savedInstanceState)
	{
		// Wrapping the activity in AppTheme gives the dialog that theme whatever the activity's
		// own theme is; the title feature is removed because the layout draws its own header.
		ContextThemeWrapper context = new ContextThemeWrapper(getActivity(), R.style.AppTheme);
		Dialog dialog = new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		return dialog;
	}

	private void updateView ()
	{
		if (isAdded() && mViewsInitialised)
		{
			// Use the tour colour palette
			MYTColorPalette colorPalette = MYTApplication.getApplicationModel().getTourColorPalette(false);
			mHeaderTextView.setText(getString(R.string.share));

			mParentContainer.setBackgroundColor(colorPalette.getBackgroundColor());
			mHeaderTextView.setTextColor(colorPalette.getTextColor());
			mHeaderDivider.setBackgroundColor(colorPalette.getDividerColor());

			// Rows get no separator: the divider drawable is removed and its height set to zero.
			mListView.setDivider(null);
			mListView.setDividerHeight(0);

			// The selector is a flat ColorDrawable parsed from an ARGB string and drawn over the
			// row content rather than behind it.
			int selectionColor = Color.parseColor("#33FFFFFF");
			mListView.setSelector(new ColorDrawable(selectionColor));
			mListView.setDrawSelectorOnTop(true);
		}
	}


	/**
	 * Simple class that represents a share item
	 */
	public static class ShareItem implements Parcelable
	{
		public String mId;
		public String mName;
		public Integer mIcon;
		/**
		 * Boxed Integer fields can hold null, which writeValue and readValue carry through the
		 * parcel unchanged.
		 */
		public Integer mColor;

		public ShareItem (String id, String name, Integer icon, Integer color)
		{
			mId = id;
			mName = name;
			mIcon = icon;
			mColor = color;
		}

		@Override
		public int describeContents ()
		{
			return 0;
		}

		@Override
		public void writeToParcel (Parcel dest, int flags)
		{
			// Fields are written in id, name, icon, colour order, and the Parcel constructor must
			// read them back in exactly that order.
			dest.writeString(this.mId);
			dest.writeString(this.mName);
			dest.writeValue(this.mIcon);
			dest.writeValue(this.mColor);
		}

		private ShareItem (Parcel in)
		{
			this.mId = in.readString();
			this.mName = in.readString();
			// readValue returns Object, so each value is cast back to Integer.
			this.mIcon = (Integer)in.readValue(Integer.class.getClassLoader());
			this.mColor = (Integer)in.readValue(Integer.class.getClassLoader());
		}

		/**
		 * Used by the Android parcel machinery to rebuild single ShareItem instances and arrays of
		 * them.
		 */
		public static Creator<ShareItem> CREATOR = new Creator<ShareItem>()
		{
			@Override
			public ShareItem createFromParcel (Parcel source)
			{
				return new ShareItem(source);
			}

			@Override
			public ShareItem[] newArray (int size)
			{
				return new ShareItem[size];
			}
		};
	}
}
