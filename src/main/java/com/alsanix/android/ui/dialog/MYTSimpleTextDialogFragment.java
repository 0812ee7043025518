/*
 * Shows a title and message in a plain AlertDialog with no buttons. newInstance stores both
 * strings in the arguments, onCreate reads them back and retains the instance across configuration
 * changes, and onCreateDialog applies them to the dialog.
 */
package com.alsanix.android.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;

public class MYTSimpleTextDialogFragment extends DialogFragment
{
	private static final String MESSAGE = "MESSAGE";
	private static final String TITLE = "TITLE";

	private String mMessage;
	private String mTitle;

	public static MYTSimpleTextDialogFragment newInstance (String message, String title)
	{
		MYTSimpleTextDialogFragment fragment = new MYTSimpleTextDialogFragment();
		Bundle b = new Bundle();
		b.putString(MESSAGE, message);
		b.putString(TITLE, title);

		fragment.setArguments(b);

		return fragment;
	}

	@Override
	public void onCreate (Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		mMessage = getArguments().getString(MESSAGE);
		mTitle = getArguments().getString(TITLE);
		setRetainInstance(true);
	}

	@NonNull
	@Override
	public Dialog onCreateDialog (Bundle savedInstanceState)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

		// No buttons are added, so the user closes the dialog by cancelling it, for example with
		// the back key.
		AlertDialog dialog = builder.create();
		dialog.setTitle(mTitle);
		dialog.setMessage(mMessage);

		return dialog;
	}
}
