/*
 * Asks a question in an AlertDialog and tells the host activity when the positive button is
 * pressed. newInstance packs the message, title, positive label and a request code into the
 * arguments, onCreate unpacks them and retains the instance, and onCreateDialog builds the dialog
 * from those fields. onActivityCreated casts the host activity to QuestionButtonClickListener, so
 * that activity must implement it or a ClassCastException is thrown.
 */
package com.alsanix.android.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;

import com.alsanix.android.R;

public class MYTSimpleQuestionDialogFragment extends DialogFragment
{
	private static final String MESSAGE = "MESSAGE";
	private static final String TITLE = "TITLE";
	private static final String POSITIVE_STRING = "POSITIVE_STRING";
	private static final String REQUEST_CODE = "REQUEST_CODE";

	private String mMessage;
	private String mTitle;
	private String mPositiveString;
	/**
	 * Returned unchanged in positiveButtonClicked so a host that shows several questions can tell
	 * them apart.
	 */
	private int mRequestCode;

	private QuestionButtonClickListener mQuestionButtonClickListener;

	public interface QuestionButtonClickListener
	{
		void positiveButtonClicked (int requestCode);
	}

	public static MYTSimpleQuestionDialogFragment newInstance (String message, String title, String positiveButtonText, int requestCode)
	{
		MYTSimpleQuestionDialogFragment fragment = new MYTSimpleQuestionDialogFragment();
		Bundle b = new Bundle();
		b.putString(MESSAGE, message);
		b.putString(TITLE, title);
		b.putString(POSITIVE_STRING, positiveButtonText);
		b.putInt(REQUEST_CODE, requestCode);

		fragment.setArguments(b);

		return fragment;
	}

	@Override
	public void onCreate (Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		mMessage = getArguments().getString(MESSAGE);
		mTitle = getArguments().getString(TITLE);
		mPositiveString = getArguments().getString(POSITIVE_STRING);
		mRequestCode = getArguments().getInt(REQUEST_CODE);
		setRetainInstance(true);
	}

	@NonNull
	@Override
	public Dialog onCreateDialog (Bundle savedInstanceState)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

		// The dialog is created first, and its title, message and buttons are set on the
		// AlertDialog itself rather than on the builder.
		AlertDialog ad = builder.create();
		ad.setTitle(mTitle);
		ad.setMessage(mMessage);

		ad.setButton(DialogInterface.BUTTON_POSITIVE, mPositiveString, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick (DialogInterface dialog, int which)
			{
				// The listener is assigned in onActivityCreated, which runs before any click can
				// arrive; AlertDialog dismisses itself after this handler returns.
				mQuestionButtonClickListener.positiveButtonClicked(mRequestCode);
			}
		});

		// The negative label always comes from R.string.no; only the positive label can be set by
		// the caller.
		ad.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.no), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick (DialogInterface dialog, int which)
			{
				dialog.dismiss();
			}
		});

		return ad;
	}

	@Override
	public void onActivityCreated (@Nullable Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		mQuestionButtonClickListener = (QuestionButtonClickListener)getActivity();
	}
}
