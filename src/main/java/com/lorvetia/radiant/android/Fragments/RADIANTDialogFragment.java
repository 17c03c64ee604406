/*
 * Base dialog fragment that stores the application object, cast to RADIANT, in the package-visible
 * radiant field on attach and again on every resume.
 */
package com.lorvetia.radiant.android.Fragments;

import android.app.Activity;
import android.support.v4.app.DialogFragment;

import com.lorvetia.radiant.android.RADIANT;

public class RADIANTDialogFragment extends DialogFragment {
	RADIANT radiant;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.setRadiant();
	}

	@Override
	public void onResume() {
		super.onResume();
		this.setRadiant();
	}
	
	private void setRadiant(){
		radiant = (RADIANT)getActivity().getApplicationContext();		
	}
}
