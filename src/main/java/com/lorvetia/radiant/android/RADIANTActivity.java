package com.lorvetia.radiant.android;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

/**
 * Base of the app's activities. It holds the application, which the activities and the static
 * tasks of Common and CloudSync use.
 */
public class RADIANTActivity extends FragmentActivity {

	protected static RADIANT radiant;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		radiant = (RADIANT) getApplication();
		super.onCreate(savedInstanceState);
	}
}
