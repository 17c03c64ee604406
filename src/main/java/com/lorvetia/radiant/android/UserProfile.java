/*
 * Copies the profile form into the application's current user, then checks the user and device
 * with the cloud and closes with a result code that reflects that check. onClick starts the check
 * only for the save button; the cloud task calls back onUserDeviceCheckListener, which sets
 * mUserAdded before calling finish. finish hands mUserAdded to the parent activity when this
 * activity is embedded in one, and to itself otherwise.
 */
package com.lorvetia.radiant.android;

import android.os.Bundle;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvetia.radiant.android.CloudServices.CloudSync;
import com.lorvetia.radiant.shared.CloudSyncPackage;
import com.lorvetia.radiant.shared.Constants;

/**
 * Closes with RESULT_OK only when the cloud accepts both the user and the device, and with
 * RESULT_CANCELED otherwise.
 */
public class UserProfile extends RADIANTActivity implements CloudSync.CheckUserAndDevice.OnUserDeviceCheckListener {
	
	/**
	 * Starts as canceled, so closing the screen before a successful check reports RESULT_CANCELED.
	 */
	int mUserAdded = RESULT_CANCELED;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.userprofile);
	}
	
    public void onClick(View view)
    {
        switch (view.getId())
        {
        case R.id.btnSaveProfile:
        	String first = ((TextView)findViewById(R.id.txtFirstName)).getText().toString();
        	String last = ((TextView)findViewById(R.id.txtLastName)).getText().toString();

        	radiant.getmCurrentUser().setGivenName(first);
        	radiant.getmCurrentUser().setFamilyName(last);
        	// The privacy level, training level and training status are stored as the spinners'
        	// selected positions, not as their labels.
        	radiant.getmCurrentUser().setmPrivacyLevel(((Spinner)findViewById(R.id.spnPrivacyLevel)).getSelectedItemPosition());
        	radiant.getmCurrentUser().setmTrainingLevel(((Spinner)findViewById(R.id.spnTrainingLevel)).getSelectedItemPosition());
        	radiant.getmCurrentUser().setmTrainingStatus(((Spinner)findViewById(R.id.spnTrainingStatus)).getSelectedItemPosition());
        	
        	// Check the user and device on the cloud
        	CloudSync.CheckUserAndDevice checkUserAndDevice = new CloudSync.CheckUserAndDevice();
        	// The result arrives asynchronously through onUserDeviceCheckListener, so the screen
        	// stays open while the check runs.
        	checkUserAndDevice.setUserDeviceCheckListener(this);
        	checkUserAndDevice.execute(); 
        	
        	break;	
        }
    }
    
	@Override
	public void finish() {
		
        if (getParent() == null) {
	        setResult(mUserAdded);
        } else {
	        getParent().setResult(mUserAdded);
        }

		super.finish();
	}

	@Override
	public void onUserDeviceCheckListener(CloudSyncPackage results) {
        
    	// User must be ADDED or VALID and the device OK; any other combination toasts and closes
    	// with RESULT_CANCELED.
    	if(((results.getUser().getStatus() == Constants.SERVLET_RESPONSE.ADDED) || (results.getUser().getStatus() == Constants.SERVLET_RESPONSE.VALID)) 
    			&& (results.getDevice().getStatus() == Constants.SERVLET_RESPONSE.OK)){
    		mUserAdded = RESULT_OK;
    		finish();
    	}else{
	    	Toast.makeText(getBaseContext(), "Invalid user or device.", Toast.LENGTH_LONG).show();
	    	mUserAdded = RESULT_CANCELED;
	    	finish();
    	}
    	
	}
	
}
