/*
 * Base list fragment that casts the hosting activity's application context to RADIANT and keeps it
 * in a field, refreshing it on creation and again on every resume.
 */
package com.lorvetia.radiant.android.Fragments;

import android.os.Bundle;
import android.support.v4.app.ListFragment;

import com.lorvetia.radiant.android.RADIANT;

public class RADIANTListFragment extends ListFragment{

	RADIANT radiant;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRadiant();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		setRadiant();
	}

	private void setRadiant() {
		radiant = (RADIANT) getActivity().getApplicationContext();
	}
}
