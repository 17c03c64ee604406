package com.lorvetia.radiant.android;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.common.AccountPicker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.io.IOException;

/**
 * Makes sure Play Services are present and a Google account is picked and confirmed. It is its own
 * AccountManagerCallback, so the confirmCredentials result arrives in run.
 */
public class AuthActivity extends Activity implements AccountManagerCallback<Bundle> {
	
	/** Request code for the Google Play Services error dialog. */
	static final int REQUEST_CODE_RECOVER_PLAY_SERVICES = 1001;
	/** Request code for starting the pick account activity */
	static final int REQUEST_CODE_PICK_ACCOUNT = 1002;
	
	@Override
	/**
	 * Handles the results of the Google Play Services error dialog and of the account picker.
	 * Any other request is passed on to the superclass.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_CODE_RECOVER_PLAY_SERVICES:
			// Only a cancelled error dialog ends the activity. Any other result falls through, and
			// onResume checks Play Services again.
			if (resultCode == RESULT_CANCELED) {
				Toast.makeText(this, "Google Play Services must be installed.", Toast.LENGTH_SHORT).show();
				finish();
			}
			/**
			 * The account is only checked again in onResume, once the Play Services error is fixed.
			 */
			break;
		case REQUEST_CODE_PICK_ACCOUNT:
			if (resultCode == RESULT_OK) {
				// The picked name is stored without checking it. The next onResume looks it up
				// among the device accounts.
				String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
				AccountUtils.setAccountName(this, accountName);
				// In case the returned accountName is invalid we let onResume handle the error.
			} else if (resultCode == RESULT_CANCELED){
				Toast.makeText(this, "This application requires a Google account.", Toast.LENGTH_SHORT).show();
				finish();
			}
			break;
		default:
			super.onActivityResult(requestCode, resultCode, data);
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.auth);
		
		/**
		 * Nothing else to do here on launch aside from the normal xml layout.  The account
		 * checks are handled on resume.
		 */
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		/**
		 * We use onResume to check if Play Services are available.  If they are not available,
		 * then we don't even try to talk to the cloud.  If they are available, we move to check whether
		 * the user picked an account at all.  If they have, then we confirm the credentials of that
		 * account.  If there is no account, or it can't be found, we display an account picker.
		 */
		if (checkPlayServices() && checkUserAccount()) {
			Toast.makeText(this, "Valid account!", Toast.LENGTH_LONG).show();
		}
	}
	
    public void onClick(View v) {
    	switch (v.getId()) {
    	case R.id.btnCloseAuth:
    		finish();
    	}
    }
    
    /**
     * Verify that there is a valid user account.  If there is no stored user account, show the
     * account picker.  If there is a stored account then look it up among the Google accounts
     * on the device.  If it is not there, remove it and show the account picker.
     * @return True if there is a valid account. False if an account picker is about to be shown.
     */
    private boolean checkUserAccount() {
    	// Stays false unless a credential confirmation has been started.
    	boolean validAccount = false;
    	String accountName = AccountUtils.getAccountName(this);
    	if (accountName == null) {
    		showAccountPicker();
    	} else {
    		Account account = AccountUtils.getGoogleAccountByName(this, accountName);
    		if (account == null) {
    			// Clears the stored name, so a name missing from the device is not looked up again
    			// on the next resume.
    			AccountUtils.removeAccount(this);
    			showAccountPicker();
    		} else {
    			AccountManager am = AccountManager.get(this);
    			// With a null handler, run is called on the main thread once the authenticator is
    			// done.
    			am.confirmCredentials(account, null, this, this, null);
    			// True means the confirmation was started, not that it has succeeded yet.
    			validAccount = true;
    		}
    	}
    	return validAccount;
    }
    
    /**
     * Show the account picker dialog. 
     */
    private void showAccountPicker() {
    	// Offers only Google accounts, and always prompts even when there is just one.
    	Intent pickAccountIntent = AccountPicker.newChooseAccountIntent(
    			null, null, new String[]{GoogleAuthUtil.GOOGLE_ACCOUNT_TYPE}, true, null, null, null, null);
    	startActivityForResult(pickAccountIntent, REQUEST_CODE_PICK_ACCOUNT);
    }
    
    /**
     * Check if Play Services is available.
     * @return Returns whether or not Play Services is available.
     */
    private boolean checkPlayServices() {
    	boolean available = true;
    	int errorStatus = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
    	if (errorStatus != ConnectionResult.SUCCESS) {
    		if (GooglePlayServicesUtil.isUserRecoverableError(errorStatus)) {
    			showErrorDialog(errorStatus);
    		} else {
    			Toast.makeText(this, "This device is not supported.", Toast.LENGTH_LONG).show();
				finish();
    		}
    		// Also false when a recoverable error dialog is shown. Its result comes back through
    		// onActivityResult, and onResume repeats the check.
    		available = false;
    	}
    	return available;
    }
    
    /**
     * The google Play services APK is old, disabled, or not present. Show a dialog created
     * by Google Play services that allows the user to download the APK from the Google Play Store
     * or enable it in the device's system settings.
     */
    void showErrorDialog(int statusCode) {
    	Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(statusCode, this, REQUEST_CODE_RECOVER_PLAY_SERVICES);
    	errorDialog.show();
	}

	@Override
	/**
	 * Called once the credentials have been confirmed.  Launches the intent returned by the
	 * authenticator, if any, and then closes this activity, saying so first when the confirmation
	 * was cancelled or failed.
	 */
	public void run(AccountManagerFuture<Bundle> future) {
		boolean confirmed = false;
		try {
            Bundle bundle;
            Intent launch = null;
            // The callback runs only after the request has finished, so getResult does not wait
            // here.
            bundle = future.getResult();
            launch = (Intent) bundle.get(AccountManager.KEY_INTENT);
            if (launch != null) {
            	startActivity(launch);
            }
            confirmed = launch != null || bundle.getBoolean(AccountManager.KEY_BOOLEAN_RESULT);
        } catch (OperationCanceledException e) {
            e.printStackTrace();
        } catch (AuthenticatorException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // The activity closes in every case: intent launched, no intent, or any of the three
            // exceptions.
            if (!confirmed)
            	Toast.makeText(this, "Your Google account could not be confirmed.", Toast.LENGTH_LONG).show();
            finish();
        }
	}

}
