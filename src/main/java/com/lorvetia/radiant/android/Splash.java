/*
 * Runs app start-up while printing a growing progress log on screen. It picks the Google account,
 * either remembered or chosen in the system picker, and checks internet access and the user's
 * RADIANT account. It then registers for push messages, processes the cloud inventory and checks
 * which stored image files still exist on disk. Next it opens Main, or on a first online run with
 * no series images it restores from the cloud or scans a chosen folder. Each stage starts an async
 * task or dialog whose callback on this activity starts the next. onActivityResult is also called
 * directly with DEFAULT_ACCOUNT to rejoin the flow once an account is known.
 */
package com.lorvetia.radiant.android;

import android.accounts.AccountManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gcm.GCMRegistrar;
import com.google.android.gms.common.AccountPicker;
import com.google.gson.Gson;
import com.lorvetia.radiant.android.CloudServices.CloudSync;
import com.lorvetia.radiant.android.CloudServices.ConnectionDetector;
import com.lorvetia.radiant.android.Fragments.DefaultAcctPrefFragment;
import com.lorvetia.radiant.android.Fragments.DeviceSyncChooserFragment;
import com.lorvetia.radiant.android.Fragments.FilePickerFragment;
import com.lorvetia.radiant.android.Fragments.UserAgreementFragment;
import com.lorvetia.radiant.shared.CloudSyncPackage;
import com.lorvetia.radiant.shared.Constants;
import com.lorvetia.radiant.shared.Device;
import com.lorvetia.radiant.shared.User;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

/**
 * Implements one listener per background task or dialog so each step reports back here; the
 * radiant object used throughout is inherited through CloudSync.
 */
public class Splash extends CloudSync implements
		Common.ProcessInventoryUpdate.OnProcessInventoryUpdateListener,
		CloudSync.FetchMissingImages.OnFetchMissingImagesListener,
		CloudSync.CheckUserAndDevice.OnUserDeviceCheckListener,
		DeviceSyncChooserFragment.OnDeviceSyncListener,
		CloudSync.FetchContentByKeys.OnFetchContentByKeysListener,
		CloudSync.NewDeviceSync.OnNewDeviceSyncListener,
		FilePickerFragment.OnFolderSelectedListener,
		Common.ProcessImageList.OnProcessImageListListener,
		DefaultAcctPrefFragment.OnDefaultAcctPrefListener,
		UserAgreementFragment.OnUserAgreementAcceptedListener {
	// activity for result variables
	String TAG = "Splash";
	/**
	 * ACCOUNT_CHOOSER and USER_PROFILE are passed to startActivityForResult; DEFAULT_ACCOUNT is
	 * only used when this class calls onActivityResult itself to continue start-up.
	 */
	static final int ACCOUNT_CHOOSER = 1003;
	static final int USER_PROFILE = 1004;
	static final int DEFAULT_ACCOUNT = 1005;
	/**
	 * msg is the cumulative log: each step appends a line and show(msg) rewrites the whole
	 * TextView. tempMsg holds only the latest file count, so the count line is replaced on each
	 * row rather than appended.
	 */
	String msg;
	String tempMsg;
	Boolean validChoice = false;
	/**
	 * Filled by CheckFileValidity with the _sha256 values of image rows whose file does or does
	 * not exist.
	 */
	public List<String> validFiles;
	public List<String> invalidFiles;

	public void onCreate(Bundle savedInstanceState) {
		Log.e(TAG, "onCreate");

		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.splash);

		// Reset here because recreate() runs onCreate again and the log starts over.
		msg = "Welcome!\n";
		show(msg);
		chooseUser();
	}

	public void chooseUser() {
		Log.e(TAG, "chooseUser");

		// A current user that already has an ID skips account choice entirely.
		if (radiant.getmCurrentUser() != null
				&& radiant.getmCurrentUser().getUserID() != null) {
			onActivityResult(DEFAULT_ACCOUNT, RESULT_OK, null);
		} else if (!getPrefs().getBoolean("promptChooseAccount", true)
				&& getPrefs().getString("defaultAccount", "") != "") {
			// With prompting turned off and a saved default account, that account becomes the user
			// ID without asking.
			radiant.getmCurrentUser().setUserID(
					getPrefs().getString("defaultAccount", "unknown"));
			onActivityResult(DEFAULT_ACCOUNT, RESULT_OK, null);

		} else {
			// Otherwise the system picker, limited to Google accounts, is shown; its answer
			// arrives under ACCOUNT_CHOOSER.
			Intent intent = AccountPicker.newChooseAccountIntent(null, null,
					new String[] { "com.google" }, false, null, null, null,
					null);
			startActivityForResult(intent, ACCOUNT_CHOOSER);
		}

	}

	public void show(final String message) {
		Log.e(TAG, "show");
		// Runs on the UI thread so background code such as CheckFileValidity.doInBackground can
		// call it; any exception while setting the text is swallowed.
		this.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				try {
					TextView t = (TextView) findViewById(R.id.txtMessages);
					t.setText(message);
				} catch (Exception e) {
				}
			}

		});
	}

	/**
	 * Any "filesFound" local broadcast while resumed recreates the activity, which runs startup
	 * again from onCreate.
	 */
	public void onResume() {
		Log.e(TAG, "onResume");
		super.onResume();
		LocalBroadcastManager.getInstance(radiant).registerReceiver(
				filesFound, new IntentFilter("filesFound"));
	}

	/**
	 * Only receives broadcasts between onResume and onPause, because registration is tied to those
	 * two callbacks.
	 */
	BroadcastReceiver filesFound = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			recreate();
		}
	};

	public void onPause() {
		super.onPause();
		LocalBroadcastManager.getInstance(radiant).unregisterReceiver(filesFound);
	}

	public SharedPreferences getPrefs() {
		Log.e(TAG, "getPrefs");

		// Preferences of the application object hold promptChooseAccount and defaultAccount.
		return PreferenceManager.getDefaultSharedPreferences(radiant);
	}

	/**
	 * Dispatches on the request code: the account picker's answer, the user-profile screen's
	 * answer, or DEFAULT_ACCOUNT, which runs the connection, verification and inventory steps.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.e(TAG, "onActivityResult");

		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		case ACCOUNT_CHOOSER:
			if (resultCode == RESULT_OK) {
				// The chosen account name becomes the user ID.
				radiant.getmCurrentUser().setUserID(
						data.getStringExtra(
								AccountManager.KEY_ACCOUNT_NAME));
				// With more than one Google account and no saved default, a dialog asks about the
				// default, and its callback onDefaultAcctPrefListener resumes at DEFAULT_ACCOUNT.
				// Otherwise the account is saved as the default and start-up continues at once.
				if (AccountManager.get(this).getAccountsByType("com.google").length > 1
						&& getPrefs().getString("defaultAccount", null) == null) {
					DialogFragment newFrag = DefaultAcctPrefFragment
							.newInstance(0);
					newFrag.show(getSupportFragmentManager(),
							"dialog");

				} else {
					getPrefs()
							.edit()
							.putString("defaultAccount",
									radiant.getmCurrentUser().getUserID())
							.commit();
					onActivityResult(DEFAULT_ACCOUNT, RESULT_OK, null);
				}
			} else {
				// Cancelling the picker ends the activity, since start-up cannot go on without an
				// account.
				Toast.makeText(getApplicationContext(),
						"You must use a valid Google account.",
						Toast.LENGTH_LONG).show();
				finish();

			}
			break;

		case USER_PROFILE:
			Log.e(TAG, "USER_PROFILE");
			if (resultCode == RESULT_OK) {
				// relaunch the app
				Intent i = getBaseContext().getPackageManager()
						.getLaunchIntentForPackage(
								getBaseContext().getPackageName());
				// RESULT_OK relaunches the app's launcher activity with CLEAR_TOP so start-up runs
				// again for the newly created profile; cancel or any other code finishes this
				// activity.
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(i);
			} else if (resultCode == RESULT_CANCELED) {
				Toast.makeText(getApplicationContext(),
						"User cancelled new account creation", Toast.LENGTH_LONG)
						.show();
				finish();
			} else {
				Toast.makeText(getApplicationContext(),
						"Error adding user to server database",
						Toast.LENGTH_LONG).show();
				finish();
			}
			break;

		case DEFAULT_ACCOUNT:

			radiant.checkCompletedDownloads();

			msg += "> Checking internet connection...\n";
			show(msg);

			ConnectionDetector cd = new ConnectionDetector(this);
			cd.setConnectedToInternet(false);
			// The branch is decided by radiant.ismInternetConnection(), not by a value read back
			// from cd.
			if (radiant.ismInternetConnection()) {
				msg += "> Verifying RADIANT account...\n";
				show(msg);

				// VerifyUser runs in the background; start-up goes on when it reports back.
				new VerifyUser(radiant.getmCurrentUser().getUserID()) {
					@Override
					protected void onPostExecute(Boolean verified) {
						if (!verified) {
							// if the user is not verified in the RADIANT database,
							// open the user profile activity to fill out new user
							// info
							Intent startUserProfile = new Intent(
									"com.lorvetia.radiant.android.UserProfile");
							startActivityForResult(startUserProfile, USER_PROFILE);
						} else {

							final String SENDER_ID = "YOUR_GCM_SENDER_ID";

							// check device for GCM support and register for GCM
							// updates
							GCMRegistrar.checkDevice(Splash.this);
							GCMRegistrar.checkManifest(Splash.this);
							String regId = GCMRegistrar.getRegistrationId(Splash.this);
							// An empty registration ID means the device is not yet registered, so
							// registration is started; an existing ID is kept.
							if (regId.equals("")) {
								GCMRegistrar.register(getApplicationContext(),
										SENDER_ID);
							}

							// TextUtils.isEmpty is true for null as well as "", so a missing given
							// name gives the plain greeting.
							msg += TextUtils.isEmpty(radiant.getmCurrentUser()
									.getGivenName()) ? "> Hello!\n"
									: "> Hello, "
											+ radiant.getmCurrentUser()
													.getGivenName() + "!\n";
							show(msg);

							msg += "> Setting inventory...\n";
							show(msg);

							radiant.setInventory(true);

							// The inventory result arrives in onProcessInventoryUpdateListener.
							processInventory(radiant.getmCloudInventory());
						}
					}
				}.execute();
				// Returning here keeps the offline steps below from also running while
				// verification is still pending.
				return;
			} else {
				// Offline start-up still processes the cloud inventory already held locally.
				msg += "> No internet connection. Some functions will be unavailable.\n";
				show(msg);

			}

			msg += "> Setting inventory...\n";
			show(msg);

			radiant.setInventory(true);

			processInventory(radiant.getmCloudInventory());

			break;

		default:
			break;
		}

	}

	/**
	 * Called when the inventory update has been processed. If the user
	 * agreement has not yet been accepted, it is shown; otherwise file
	 * validity is checked before continuing onward
	 */
	@Override
	public void onProcessInventoryUpdateListener(Integer invalidImages) {
		Log.e(TAG, "onProcessInventoryUpdateListener");

		msg += "> Updates processed!\n";
		show(msg);

		// The agreement dialog appears only when online; an offline user who has not accepted goes
		// straight to the file check.
		if (!radiant.getmCurrentUser().getmAcceptedUserAgreement() && radiant.ismInternetConnection()) {

			DialogFragment newFrag = UserAgreementFragment.newInstance(0);

			newFrag.show(getSupportFragmentManager(), "dialog");
		} else {
			
			CheckFileValidity checkFileValidity = new CheckFileValidity();
			checkFileValidity.execute();
		}
	}

	/**
	 * result holds [valid files, invalid files, series images]. For example, [12, 3, 0] while
	 * online goes to the user and device check, while [12, 3, 40], or any result while offline,
	 * opens the dashboard.
	 */
	private void processCheckFileValidityResults(List<Integer> result) {
		Log.e(TAG, "processCheckFileValidity");
		boolean[] screens = new boolean[3];
		screens[0] = true;
		screens[2] = true;
		// A first run online (no series images yet) restores from the cloud or scans a folder
		if (result.get(2) == 0 && radiant.ismInternetConnection())
			checkUserAndDevice();
		else
			// initiate home screen activity
			launchDashboard(screens, 1);
	}

	/**
	 * Walks every image row and tests whether _folder + "/" + _file exists, then stores the
	 * outcome in the database; a NullPointerException during a row's test also files it as
	 * invalid.
	 */
	private class CheckFileValidity extends
			AsyncTask<Void, Void, List<Integer>> {

		@Override
		protected List<Integer> doInBackground(Void... params) {
			Log.e(TAG, "CheckFileValidity");

			List<Integer> ret;
			Integer seriesImages = radiant.getmDb().getSeriesImagesCount();
			Cursor c = radiant.getmDb().getImagesCursor();
			if (c.getCount() < 1) {
				// With no image rows the database is left untouched and only the series count is
				// passed on.
				ret = Arrays.asList(0, 0, seriesImages);
			} else {

				validFiles = new ArrayList<String>();
				invalidFiles = new ArrayList<String>();

				File f;
				if (c.moveToFirst()) {
					msg += "> Checking files...\n";
					show(msg);
					do {
						try {
							f = new File(c.getString(c.getColumnIndex("_folder"))+ "/"+ c.getString(c.getColumnIndex("_file")));
							if (f.exists()){
								validFiles.add(c.getString(c.getColumnIndex("_sha256")));
							} else {
								invalidFiles.add(c.getString(c.getColumnIndex("_sha256")));
							}
						} catch (NullPointerException e) {
							invalidFiles.add(c.getString(c
									.getColumnIndex("_sha256")));
						}

						// After five rows with four existing files this reads "> 4 valid files; 1
						// invalid files".
						tempMsg = "> " + validFiles.size() + " valid files; "
								+ invalidFiles.size() + " invalid files\n";
						show(msg + tempMsg);

					} while (c.moveToNext());
					msg += tempMsg;
				}
				c.close();

				msg += "> Updating database...\n";
				show(msg);

				// Invalid hashes are marked 0 and valid ones 1; setSeriesValidity runs only after
				// both updates.
				radiant.getmDb().updateValidity(invalidFiles, 0);
				radiant.getmDb().updateValidity(validFiles, 1);

				msg += "> Setting series validity...\n";
				show(msg);

				radiant.getmDb().setSeriesValidity();
				
				msg += "> Database updated\n";
				show(msg);

				ret = Arrays.asList(validFiles.size(), invalidFiles.size(),
						seriesImages);
			}
			return ret;
		}

		@Override
		protected void onPostExecute(final List<Integer> results) {
			Log.e(TAG, "onPostExecute");
			// Runs on the UI thread, so the next step may start dialogs and activities.
			processCheckFileValidityResults(results);
		}
	};

	/**
	 * Launches the home screen activity and finishes this one.
	 */
	private void launchDashboard(boolean[] enabledScreens, int launch) {
		Log.e(TAG, "launchDashboard");

		// start activity
		getIntent().setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		Intent detailIntent = new Intent(this, Main.class);

		startActivity(detailIntent);
		finish();
	}

	@Override
	public void onFetchMissingImages(Boolean result) {
		Log.e(TAG, "onFetchMissingImages");

		// When result is false nothing happens. When it is true, downloadPackage.txt is read line
		// by line, parsed as JSON into a CloudSyncPackage, and its image list is handed to
		// ProcessImageList.
		if (result) {
			try {

				StringBuilder text = new StringBuilder();
				String NL = System.getProperty("line.separator");
				File file = new File(Environment.getExternalStorageDirectory()
						+ "/RADIANT Content/Downloaded/info/downloadPackage.txt");
				Scanner scanner = new Scanner(new FileInputStream(file));

				try {
					while (scanner.hasNextLine()) {
						text.append(scanner.nextLine() + NL);
					}
				} finally {
					scanner.close();
				}

				Gson gson = new Gson();

				CloudSyncPackage results = gson.fromJson(text.toString(),
						CloudSyncPackage.class);

				Common.ProcessImageList processImages = new Common.ProcessImageList(results.getImages());
				processImages.setProcessImageListListener(this);
				processImages.execute();
				// The file is deleted right after the task is started; execute() does not wait for
				// the task to finish.
				file.delete();

			} catch (FileNotFoundException e) {
				// A missing package file only prints the stack trace, and start-up does not
				// advance.
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onFolderSelectedListener(File folder) {
		Log.e(TAG, "onFolderSelectedListener");

		// The scan runs in FindImagesService from the chosen folder, while the spinner and
		// scanning text stay visible.
		Intent intent = new Intent(this, FindImagesService.class);
		intent.putExtra("startDirectory", folder);
		startService(intent);

		findViewById(R.id.wait).setVisibility(View.VISIBLE);
		findViewById(R.id.txtScanning).setVisibility(View.VISIBLE);
	}

	public void chooseDefaultFolder() {
		Log.e(TAG, "chooseDefaultFolder");

		// Any dialog already shown under the tag "dialog" is removed first; the picker cannot be
		// cancelled, so the user must choose a folder.
		FragmentTransaction ft = getSupportFragmentManager()
				.beginTransaction();
		Fragment prev = getSupportFragmentManager().findFragmentByTag(
				"dialog");
		if (prev != null) {
			ft.remove(prev);
		}
		ft.addToBackStack(null);

		DialogFragment newFragment = FilePickerFragment.newInstance(0);
		newFragment.setCancelable(false);
		newFragment.show(ft, "dialog");
	}

	private void checkUserAndDevice() {
		Log.e(TAG, "checkUserAndDevice");

		msg += "> Verifying user account and device status...\n";
		show(msg);

		CheckUserAndDevice checkUserAndDevice = new CheckUserAndDevice();
		checkUserAndDevice.setUserDeviceCheckListener(this);
		checkUserAndDevice.execute();
	}

	@Override
	public void onUserDeviceCheckListener(CloudSyncPackage results) {
		Log.e(TAG, "onUserDeviceCheckListener");

		// Give up if the user was neither added nor valid, or the device
		// status is not OK.
		if (results.getUser().getStatus() != Constants.SERVLET_RESPONSE.ADDED
				&& results.getUser().getStatus() != Constants.SERVLET_RESPONSE.VALID
				|| results.getDevice().getStatus() != Constants.SERVLET_RESPONSE.OK) {
			Toast.makeText(getBaseContext(), "Invalid user or device.",
					Toast.LENGTH_LONG).show();
			finish();
		} else if (results.getDevices().size() <= 0
				&& radiant.getmCloudInventory().getCloudInventory()
						.getTotalCount() <= 0) {
			Toast.makeText(radiant, "No cloud backup found.",
					Toast.LENGTH_LONG).show();
			chooseDefaultFolder();
		} else {
			FragmentTransaction ft = getSupportFragmentManager()
					.beginTransaction();
			Fragment prev = getSupportFragmentManager().findFragmentByTag(
					"dialog");
			if (prev != null) {
				ft.remove(prev);
			}
			ft.addToBackStack(null);

			DialogFragment newFragment = DeviceSyncChooserFragment
					.newInstance(0, results.getDevices());
			newFragment.setCancelable(false);
			newFragment.show(ft, "dialog");
		}
	}

	@Override
	public void onDeviceSyncListener(List<String> selectedDeviceIDs) {
		Log.e(TAG, "onDeviceSyncListener");

		if (selectedDeviceIDs != null && !selectedDeviceIDs.isEmpty()) {
			// "{ALL CONTENT}" fetches every item in the cloud inventory by key; any other
			// selection syncs from the chosen devices, and a null or empty selection falls back to
			// the folder picker.
			if (selectedDeviceIDs.contains("{ALL CONTENT}")) {
				CloudSyncPackage upload = new CloudSyncPackage();
				upload.setUser(new User(radiant.getmCurrentUser().getUserID()));
				upload.setDevice(new Device().getCurrentDevice(radiant));
				upload.getDeviceInventory().setBaseObjects(
						radiant.getmCloudInventory().getCloudInventory()
								.getAllContentAsRADIANTBase());

				FetchContentByKeys fetchByKeys = new FetchContentByKeys(upload,
						false);
				fetchByKeys.setFetchContentByKeysListener(this);
				fetchByKeys.execute();

			} else {
				NewDeviceSync newDeviceSync = new NewDeviceSync(
						selectedDeviceIDs);
				newDeviceSync.setNewDeviceSyncListener(this);
				newDeviceSync.execute();
			}
		} else {
			chooseDefaultFolder();
		}
	}

	@Override
	public void onNewDeviceSyncListener(CloudSyncPackage results) {
		Log.e(TAG, "onNewDeviceSyncListener");

		msg += "> Updates received! Processing...\n";
		show(msg);

		// Both sync callbacks feed the same inventory step, which leads back to
		// onProcessInventoryUpdateListener and the file check.
		processInventory(results);
	}

	@Override
	public void onFetchContentByKeysListener(CloudSyncPackage results) {
		Log.e(TAG, "onFetchContentByKeysListener");

		processInventory(results);
	}

	private void processInventory(CloudSyncPackage results) {
		Log.e(TAG, "processInventory");

		Common.ProcessInventoryUpdate processInventory = new Common.ProcessInventoryUpdate(
				results);
		processInventory.setProcessInventoryUpdateListener(this);
		processInventory.execute();
	}

	@Override
	public void onProcessImageListListener() {
		// Once downloaded images are processed, their download folder is scanned as if the user
		// had picked it.
		onFolderSelectedListener(new File(Environment
				.getExternalStorageDirectory() + "/RADIANT Content/Downloaded"));
	}

	@Override
	public void onDefaultAcctPrefListener() {
		// The default-account dialog has finished, so start-up continues.
		onActivityResult(DEFAULT_ACCOUNT, RESULT_OK, null);
	}

	@Override
	public void onUserAgreementAcceptedListener(Boolean accepted) {
		// The file check runs, in the background, once saving the acceptance has ended, even if
		// it failed.
		if (accepted) {
			new CloudSync.AcceptUserAgreement() {
				@Override
				protected void onPostExecute(Boolean saved) {
					if (saved) {
						msg += "> Setting inventory...\n";
						show(msg);
					} else {
						msg += "> Error saving User Agreement confirmation. Please try again later.\n";

						show(msg);
					}
					CheckFileValidity checkFileValidity = new CheckFileValidity();
					checkFileValidity.execute();
				}
			}.execute();
		} else {
			// Declining the agreement ends start-up.
			Toast.makeText(radiant,"You must accept the user agreement before you can continue.", Toast.LENGTH_LONG).show();
			finish();
		}
	}
}
