/*
 * Base fragment that stores the application object, cast to RADIANT, in the package-visible
 * radiant field in onCreate and on every resume, so subclasses may use it after super.onCreate.
 */
package com.lorvetia.radiant.android.Fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.lorvetia.radiant.android.RADIANT;

public class RADIANTFragment extends Fragment {
	RADIANT radiant;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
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
