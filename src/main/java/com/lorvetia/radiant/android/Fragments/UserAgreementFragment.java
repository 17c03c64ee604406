package com.lorvetia.radiant.android.Fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.lorvetia.radiant.android.R;

/**
 * Shows the user agreement. "I agree" is enabled only once the read-and-understood box is checked;
 * pressing it reports true, while Back or any other cancel reports false. The host activity must
 * implement OnUserAgreementAcceptedListener.
 */
public class UserAgreementFragment extends RADIANTDialogFragment
{
	OnUserAgreementAcceptedListener mListener;
	CheckBox chkReadAndUnderstand;
	Button btnIAgree;
	
	public interface OnUserAgreementAcceptedListener
	{
		public void onUserAgreementAcceptedListener(Boolean accepted);
	}
	
	public static UserAgreementFragment newInstance(int num)
	{
		UserAgreementFragment f = new UserAgreementFragment();
		
		Bundle args = new Bundle();
		args.putInt("num", num);
		f.setArguments(args);
		
		return f;
	}
	
	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		
		// This makes sure that the container activity has implemented the callback interface. If not, it throws an exception
		try
		{
			mListener = (OnUserAgreementAcceptedListener)activity;
		}
		catch (ClassCastException e)
		{
			throw new ClassCastException(activity.toString() + " must implement OnUserAgreementAcceptedListener");
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.useragreement, container, false);
		
		getDialog().setTitle("User Agreement");
		// Declining ends the app, so a stray touch outside the dialog must not count as a cancel.
		getDialog().setCanceledOnTouchOutside(false);
		
		chkReadAndUnderstand = (CheckBox) v.findViewById(R.id.chkReadAndUnderstand);
		btnIAgree = (Button) v.findViewById(R.id.btnIAgree);
		
		// The agreement can be accepted only after the box is checked.
		btnIAgree.setEnabled(chkReadAndUnderstand.isChecked());
		chkReadAndUnderstand.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				btnIAgree.setEnabled(isChecked);
			}
		});
		
		btnIAgree.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// dismiss() does not go through onCancel, so the host hears only true here.
				dismiss();
				mListener.onUserAgreementAcceptedListener(true);
			}
		});
		
		return v;
	}
	
	/**
	 * Back declines the agreement.
	 */
	@Override
	public void onCancel(DialogInterface dialog)
	{
		super.onCancel(dialog);
		mListener.onUserAgreementAcceptedListener(false);
	}
}
