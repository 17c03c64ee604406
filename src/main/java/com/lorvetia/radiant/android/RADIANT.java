/*
 * Application subclass that holds the app-wide state and merges cloud and local content into one
 * inventory. Preferences, the download manager, the database handler, the HTTP client and the
 * current user are each created lazily on first access and then reused. setInventory picks a
 * source: resetInventory builds the inventory from the cached sync package, and
 * reflectLocalInventoryChange builds it from the local database. Each item is flagged as cloud,
 * local or both. checkCompletedDownloads polls the downloads the database marks in progress,
 * unzips finished archives into a private images directory, and then starts FindImagesService.
 */
package com.lorvetia.radiant.android;

import android.app.Application;
import android.app.DownloadManager;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import com.lorvetia.radiant.android.CloudServices.CloudSync;
import com.lorvetia.radiant.android.CloudServices.Decompress;
import com.lorvetia.radiant.shared.Case;
import com.lorvetia.radiant.shared.CasePack;
import com.lorvetia.radiant.shared.CloudSyncPackage;
import com.lorvetia.radiant.shared.Constants;
import com.lorvetia.radiant.shared.Inventory;
import com.lorvetia.radiant.shared.RADIANTBase;
import com.lorvetia.radiant.shared.Series;
import com.lorvetia.radiant.shared.TeachingFile;
import com.lorvetia.radiant.shared.Test;
import com.lorvetia.radiant.shared.User;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.zip.ZipInputStream;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;

public class RADIANT extends Application {

	/**
	 * Handle the ability to send status notifications
	 */
	private NotificationCompat.Builder mBuilder;
	/**
	 * Created on the first sendNotification call and kept for later calls.
	 */
	private NotificationManager mNotificationManager;
	private SharedPreferences preferenceManager;
	private DownloadManager downloadManager;
	
	/**
	 * Services and the static tasks reach the application through RADIANTActivity too.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		RADIANTActivity.radiant = this;
	}

	public SharedPreferences getSharedPrefManager() {
		// Cached after the first lookup, so every caller shares one default preferences instance.
		if (preferenceManager == null) {
			preferenceManager = PreferenceManager
					.getDefaultSharedPreferences(this);
		}
		return preferenceManager;
	}
	public SharedPreferences.Editor getPrefEditor() {
		// Each call returns a new editor whose changes reach the preferences only after commit()
		// or apply().
		return getSharedPrefManager().edit();
	}
	public DownloadManager getDownloadManager () {
		if (downloadManager == null) {
			downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
		}
		return downloadManager;
	}
	public void sendNotification(String title, String text, int id) {
		if (mNotificationManager == null) 
			mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
		// A fresh builder each time keeps settings from an earlier notification from carrying
		// over; posting with an id already in use replaces that notification.
		mBuilder = new NotificationCompat.Builder(this);
		mBuilder.setContentTitle(title)
				.setContentText(text)
				.setSmallIcon(R.drawable.ic_launcher);
		// Build the notification
		mNotificationManager.notify(id, mBuilder.build());
	}
	/**
	 * Nothing to cancel before the first sendNotification call.
	 */
	public void cancelNotifications(int id) {
		if (mNotificationManager != null)
			mNotificationManager.cancel(id);
	}
	/**
	 * This object is used to push & store data from the cloud to the device via
	 * API calls. mCloudInventory holds any cloud or local information that is
	 * needed to be read or written to.
	 */
	private CloudSyncPackage mCloudInventory = null;

	public CloudSyncPackage getmCloudInventory() {
		return mCloudInventory;
	}

	/**
	 * Current Inventory, using this data access layer to allow for
	 * functionality even when the options have been reset.
	 */
	private Inventory mCurrentInventory = null;

	/**
	 * Simple boolean to check for an internet connection.
	 */
	private Boolean mInternetConnection;

	/**
	 * Keeps track of the last time a sync event was performed.
	 */
	private long mLastSync;

	/**
	 * Global Database Handler for access to the local database.
	 */
	private DatabaseHandler mDb;

	/**
	 * Created lazily by getClient and replaceable through setClient.
	 */
	private HttpClient client;

	/**
	 * Processes finished downloads whenever a broadcast is received.
	 */
	public BroadcastReceiver downloadReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			// Rescans every download the database lists as in progress, not only the one named in
			// the broadcast intent.
			checkCompletedDownloads();

		}
	};

	public void reflectLocalInventoryChange() {
		// Keys of content stored in the local database; each inventory item's local flag is set by
		// whether its key is among them. Assumes mCurrentInventory is already non-null.
		List<String> keys = getmDb().getLocalContentKeys();
		for (Case c : mCurrentInventory.getCases())
			c.set_local(keys.contains(c.get_key()));
		for (TeachingFile tf : mCurrentInventory.getTeachingFiles())
			tf.set_local(keys.contains(tf.get_key()));
		for (CasePack cp : mCurrentInventory.getCasePacks())
			cp.set_local(keys.contains(cp.get_key()));
		for (Test t : mCurrentInventory.getTests())
			t.set_local(keys.contains(t.get_key()));
		for (Series s : mCurrentInventory.getSeries())
			s.set_local(keys.contains(s.get_key()));
		// From here on, keys holds the inventory's keys, not the database's. Database items absent
		// from the inventory are then added as local-only and not shareable, and the local series
		// that the inventory lacks as local-only.
		keys = mCurrentInventory.getAllKeys();
		List<RADIANTBase> localRB = getmDb().getListLocalRADIANTBase();
		// Only the four content types named in the switch are built here; any other type reaches
		// default and is skipped, and series are merged afterwards by addLocalSeries.
		for (RADIANTBase rb : localRB)
			if (!keys.contains(rb.get_key()))
				switch (Constants.CONTENT_TYPE.fromInteger(rb.get_contentType())) {
				case CASE:
					Case c = getmDb().buildCase(rb.get_key(), false);
					// Content found only in the database is marked as device-only, and sharing is
					// turned off.
					c.set_cloud(false);
					c.set_local(true);
					c.set_canShare(false);
					mCurrentInventory.addCase(c);
					break;
				case CASEPACK:
					CasePack cp = getmDb().buildCasePack(rb.get_key(), false);
					cp.set_cloud(false);
					cp.set_local(true);
					cp.set_canShare(false);
					mCurrentInventory.addCasePack(cp);
					break;
				case TEACHINGFILE:
					TeachingFile tf = getmDb().buildTeachingFile(rb.get_key(),
							false);
					tf.set_cloud(false);
					tf.set_local(true);
					tf.set_canShare(false);
					mCurrentInventory.addTeachingFile(tf);
					break;
				case TEST:
					Test t = getmDb().buildTest(rb.get_key(), false);
					t.set_cloud(false);
					t.set_local(true);
					t.set_canShare(false);
					mCurrentInventory.addTest(t);
					break;
				default:
					break;
				}
		addLocalSeries();
	}

	/** Adds the database's series that the inventory lacks, as local-only. */
	private void addLocalSeries() {
		// The inventory's series keys are collected before any additions, so each database series
		// is checked against the inventory as it stood on entry.
		List<String> seriesKeys = new ArrayList<String>();
		for (Series s : mCurrentInventory.getSeries())
			seriesKeys.add(s.get_key());
		for (Series s : getmDb().localSeriesInventory())
			if (!seriesKeys.contains(s.get_key())) {
				s.set_local(true);
				s.set_cloud(false);
				mCurrentInventory.addSeries(s);
			}
	}

	/**
	 * Four outcomes. Online, no forced update and a cached package: rebuild from that package.
	 * Online otherwise: fetch a new package first. Offline with no package: rebuild from the
	 * database alone. Offline with a package: rebuild from the package. setmInternetConnection has
	 * to run first, because the Boolean flag is unboxed here.
	 */
	public void setInventory(Boolean forceUpdate) {
		// check for internet connection
		if (ismInternetConnection()) {
			// are we forcing an update
			if (!forceUpdate && getmCloudInventory() != null) {
				resetInventory();
			} else {
				CloudSync.FetchCloudInventory fetchCloudInventory = new CloudSync.FetchCloudInventory();
				try {
					// get() waits for the fetch to finish before the rebuild. If it is interrupted
					// or fails, only a stack trace is printed and both the package and the
					// inventory keep their previous values. A null result leaves resetInventory
					// with nothing to build.
					setmCloudInventory(fetchCloudInventory.execute().get());
					resetInventory();
				} catch (InterruptedException e) {
					e.printStackTrace();
				} catch (ExecutionException e) {
					e.printStackTrace();
				}
			}
		} else {
			// use only local data
			// check for a sync package
			if (getmCloudInventory() == null) {
				// no package to use, build from the local database
				if(mCurrentInventory != null)
					mCurrentInventory.reset();
				else
					mCurrentInventory = new Inventory();
				reflectLocalInventoryChange();
			} else {
				// have local information, use it
				resetInventory();
			}
		}
	}
	/**
	 * Copies key, presentation, diagnosis, last-viewed, keywords, divisions and the sharing fields
	 * into a new Case. Any other field keeps the Case default, and the cloud and local flags are
	 * left for the caller to set.
	 */
	public static Case stripCase(Case c) {
		Case tempCase = new Case();
		tempCase.set_key(c.get_key());
		tempCase.set_presentation(c.get_presentation());
		tempCase.set_diagnosis(c.get_diagnosis());
		tempCase.set_lastViewed(c.get_lastViewed());
		tempCase.set_keywords(c.get_keywords());
		tempCase.set_divisions(c.get_divisions());
		tempCase.set_canShare(c.get_canShare());
		tempCase.set_sharedWithMe(c.is_sharedWithMe());
		tempCase.set_dateShared(c.get_dateShared());
		return tempCase;
	}
	/**
	 * Same approach as stripCase for teaching files: key, title, last-viewed, divisions, keywords
	 * and the sharing fields.
	 */
	public static TeachingFile stripTF(TeachingFile tf) {
		TeachingFile tempTF = new TeachingFile();
		tempTF.set_key(tf.get_key());
		tempTF.set_title(tf.get_title());
		tempTF.set_lastViewed(tf.get_lastViewed());
		tempTF.set_divisions(tf.get_divisions());
		tempTF.set_keywords(tf.get_keywords());
		tempTF.set_canShare(tf.get_canShare());
		tempTF.set_sharedWithMe(tf.is_sharedWithMe());
		tempTF.set_dateShared(tf.get_dateShared());
		return tempTF;
	}
	/**
	 * Copies key, title, due date, last-viewed and the shared-with-me fields into a new Test.
	 */
	public static Test stripTest(Test t) {
		Test tempTest = new Test();
		tempTest.set_key(t.get_key());
		tempTest.set_title(t.get_title());
		tempTest.set_dateDue(t.get_dateDue());
		tempTest.set_lastViewed(t.get_lastViewed());
		tempTest.set_sharedWithMe(t.is_sharedWithMe());
		tempTest.set_dateShared(t.get_dateShared());
		return tempTest;
	}
	/**
	 * Does nothing when no sync package is set, leaving the current inventory as it was. Because
	 * containsContentByKey skips keys already present, the first source to add a key wins. The
	 * order is: device lists before cloud lists for each type, then database series, then device,
	 * user-cloud and shared base objects.
	 */
	public void resetInventory() {
		if (getmCloudInventory() != null) {
			// build data structures for current user
			if(mCurrentInventory != null)
				mCurrentInventory.reset();
			else
				mCurrentInventory = new Inventory();

			// Device entries go in first as stripped copies flagged both cloud and local. A key
			// that is also in the cloud list below is then skipped there, so it keeps local set to
			// true.
			for (Case c : getmCloudInventory().getDeviceInventory().getCases()) {
				if (!mCurrentInventory.containsContentByKey(c.get_key())) {
					Case tempCase = stripCase(c);
					tempCase.set_cloud(true);
					tempCase.set_local(true);
					mCurrentInventory.addCase(tempCase);
				}
			}
			// Cloud-only entries are the package's own objects, flagged in place, not copies.
			for (Case c : getmCloudInventory().getCloudInventory().getCases()) {
				if (!mCurrentInventory.containsContentByKey(c.get_key())) {
					c.set_cloud(true);
					c.set_local(false);
					mCurrentInventory.addCase(c);
				}
			}
			// Case packs are added as the package's own objects without stripping, with their
			// flags changed in place.
			for (CasePack cp : getmCloudInventory().getDeviceInventory()
					.getCasePacks()) {
				if (!mCurrentInventory.containsContentByKey(cp.get_key())) {
					cp.set_cloud(true);
					cp.set_local(true);
					mCurrentInventory.addCasePack(cp);
				}
			}
			for (CasePack cp : getmCloudInventory().getCloudInventory()
					.getCasePacks()) {
				if (!mCurrentInventory.containsContentByKey(cp.get_key())) {
					cp.set_cloud(true);
					cp.set_local(false);
					mCurrentInventory.addCasePack(cp);
				}
			}
			for (TeachingFile tf : getmCloudInventory().getDeviceInventory()
					.getTeachingFiles()) {
				if (!mCurrentInventory.containsContentByKey(tf.get_key())) {
					TeachingFile tempTF = stripTF(tf);
					tempTF.set_cloud(true);
					tempTF.set_local(true);
					mCurrentInventory.addTeachingFile(tempTF);
				}
			}
			for (TeachingFile tf : getmCloudInventory().getCloudInventory()
					.getTeachingFiles()) {
				if (!mCurrentInventory.containsContentByKey(tf.get_key())) {
					tf.set_cloud(true);
					tf.set_local(false);
					mCurrentInventory.addTeachingFile(tf);
				}
			}
			for (Test t : getmCloudInventory().getDeviceInventory().getTests()) {
				if (!mCurrentInventory.containsContentByKey(t.get_key())) {
					Test tempTest = stripTest(t);
					tempTest.set_cloud(true);
					tempTest.set_local(true);
					mCurrentInventory.addTest(tempTest);
				}
			}
			for (Test t : getmCloudInventory().getCloudInventory().getTests()) {
				if (!mCurrentInventory.containsContentByKey(t.get_key())) {
					t.set_cloud(true);
					t.set_local(false);
					mCurrentInventory.addTest(t);
				}
			}
			// Series come from the database, not the package, and go in before the base-object
			// passes.
			addLocalSeries();
			// Checking the device inventory
			for (RADIANTBase rb : getmCloudInventory().getDeviceInventory()
					.getBaseObjects()) {
				if (!mCurrentInventory.containsContentByKey(rb.get_key())) {
					// not in the current inventory yet
					// check the content type
					switch (rb.get_contentType()) {
					case 0:
						Case tempCase = getmDb().getCaseByKey(rb.get_key(),
								false);
						// Listed only in the device inventory, so it is marked local and not
						// cloud; canShare comes from the package entry.
						tempCase.set_cloud(false);
						tempCase.set_local(true);
						tempCase.set_canShare(rb.get_canShare());
						mCurrentInventory.addCase(tempCase);
						break;
					case 1:
						CasePack tempCasePack = getmDb().getCasePackByKey(
								rb.get_key(), false);
						tempCasePack.set_cloud(false);
						tempCasePack.set_local(true);
						tempCasePack.set_canShare(rb.get_canShare());
						mCurrentInventory.addCasePack(tempCasePack);
						break;
					case 2:
						TeachingFile tempTF = getmDb().getTFByKey(rb.get_key(),
								false);
						tempTF.set_cloud(false);
						tempTF.set_local(true);
						tempTF.set_canShare(rb.get_canShare());
						mCurrentInventory.addTeachingFile(tempTF);
						break;
					case 3:
						Test tempTest = getmDb().getTestByKey(rb.get_key(),
								false);
						tempTest.set_cloud(false);
						tempTest.set_local(true);
						tempTest.set_canShare(rb.get_canShare());
						mCurrentInventory.addTest(tempTest);
						break;
					default:
						break;
					}
				}
			}
			// checking the user inventory
			for (RADIANTBase rb : getmCloudInventory().getCloudInventory()
					.getBaseObjects()) {
				if (!mCurrentInventory.containsContentByKey(rb.get_key())) {
					// not in the current inventory yet
					// check the rb type
					switch (rb.get_contentType()) {
					// Same four branches as the device pass, but these items are in the user's
					// cloud inventory, so both flags are set.
					case 0:
						Case tempCase = getmDb().getCaseByKey(rb.get_key(),
								false);
						tempCase.set_cloud(true);
						tempCase.set_local(true);
						tempCase.set_canShare(rb.get_canShare());
						mCurrentInventory.addCase(tempCase);
						break;
					case 1:
						CasePack tempCasePack = getmDb().getCasePackByKey(
								rb.get_key(), false);
						tempCasePack.set_cloud(true);
						tempCasePack.set_local(true);
						tempCasePack.set_canShare(rb.get_canShare());
						mCurrentInventory.addCasePack(tempCasePack);
						break;
					case 2:
						TeachingFile tempTF = getmDb().getTFByKey(rb.get_key(),
								false);
						tempTF.set_cloud(true);
						tempTF.set_local(true);
						tempTF.set_canShare(rb.get_canShare());
						mCurrentInventory.addTeachingFile(tempTF);
						break;
					case 3:
						Test tempTest = getmDb().getTestByKey(rb.get_key(),
								false);
						tempTest.set_cloud(true);
						tempTest.set_local(true);
						tempTest.set_canShare(rb.get_canShare());
						mCurrentInventory.addTest(tempTest);
						break;

					default:
						break;
					}
				}
			}

			// loop through our shared content and add to the local
			// materials
			for (RADIANTBase rb : getmCloudInventory().getSharedInventory()
					.getBaseObjects()) {
				if (!mCurrentInventory.containsContentByKey(rb.get_key())) {
					// not in the current inventory yet
					// check the content type
					switch (rb.get_contentType()) {
					case 0:
						Case tempCase = getmDb().getCaseByKey(rb.get_key(),
								false);
						// Shared content may not be stored in the local database yet; a null
						// lookup is skipped, so the item stays out of the inventory.
						if (tempCase != null) {
							tempCase.set_cloud(true);
							tempCase.set_local(true);
							tempCase.set_canShare(rb.get_canShare());
							mCurrentInventory.addCase(tempCase);
						}

						break;
					case 1:
						CasePack tempCasePack = getmDb().getCasePackByKey(
								rb.get_key(), false);
						if (tempCasePack != null) {
							tempCasePack.set_cloud(true);
							tempCasePack.set_local(true);
							tempCasePack.set_canShare(rb.get_canShare());
							mCurrentInventory.addCasePack(tempCasePack);
						}
						break;
					case 2:
						TeachingFile tempTF = getmDb().getTFByKey(rb.get_key(),
								false);
						if (tempTF != null) {
							tempTF.set_cloud(true);
							tempTF.set_local(true);
							tempTF.set_canShare(rb.get_canShare());
							mCurrentInventory.addTeachingFile(tempTF);
						}
						break;
					case 3:
						Test tempTest = getmDb().getTestByKey(rb.get_key(),
								false);
						if (tempTest != null) {
							tempTest.set_cloud(true);
							tempTest.set_local(true);
							tempTest.set_canShare(rb.get_canShare());
							mCurrentInventory.addTest(tempTest);
						}
						break;
					default:
						break;
					}
				}
			}
		}
	}

	public void setmCloudInventory(CloudSyncPackage csp) {
		mCloudInventory = csp;
	}

	public Boolean ismInternetConnection() {
		return mInternetConnection;
	}

	public void setmInternetConnection(boolean mInternetConnection) {
		this.mInternetConnection = mInternetConnection;
	}

	public long getmLastSync() {
		return mLastSync;
	}

	public void setmLastSync(long mLastSync) {
		this.mLastSync = mLastSync;
	}

	public DatabaseHandler getmDb() {
		if (mDb == null) {
			mDb = new DatabaseHandler(this);
		}
		return mDb;
	}

	public void setmDb(DatabaseHandler mDb) {
		this.mDb = mDb;
	}

	public HttpClient getClient() {
		if (client == null) {
			client = new DefaultHttpClient();
		}
		return client;
	}

	public void setClient(HttpClient client) {
		this.client = client;
	}

	public Inventory getmCurrentInventory() {
		// With no inventory set, a new empty Inventory is returned but not stored. Changes made to
		// it are lost, and each such call returns a different object.
		if (mCurrentInventory != null)
			return mCurrentInventory;
		else {
			return new Inventory();
		}
	}

	public void setmCurrentInventory(Inventory mCurrentInventory) {
		this.mCurrentInventory = mCurrentInventory;
	}

	private User mCurrentUser;

	public User getmCurrentUser() {
		if (mCurrentUser == null) {
			// Lazily creates an empty User, so callers never receive null.
			mCurrentUser = new User();
		}
		return mCurrentUser;
	}

	public void setmCurrentUser(User mCurrentUser) {
		this.mCurrentUser = mCurrentUser;
	}

	/**
	 * For each download id the database records as in progress, the download manager is queried. A
	 * successful download is unzipped, its file deleted and its record removed. Any other status
	 * is written back to the database as status, reason, byte counts and timestamp. An id the
	 * manager no longer knows is marked ERROR_CANNOT_RESUME with zeroed sizes.
	 */
	public void checkCompletedDownloads() {
		List<Long> downloadIDs = getmDb().getInProgressDownloads();
		Cursor cursor;
		int status;
		String reason;
		boolean newDownload = false;
		ContextWrapper cw = new ContextWrapper(this);
		// getDir returns the app-private directory with this name, creating it if needed; every
		// archive is unpacked into it.
		File dir = cw.getDir("images", Context.MODE_PRIVATE);
		for (Long id : downloadIDs) {
			DownloadManager.Query query = new DownloadManager.Query();
			query.setFilterById(id);
			cursor = getDownloadManager().query(query);
			if (cursor.moveToFirst()) {

				status = cursor.getInt(cursor
						.getColumnIndex(DownloadManager.COLUMN_STATUS));
				reason = cursor.getString(cursor
						.getColumnIndex(DownloadManager.COLUMN_REASON));
				if (status == DownloadManager.STATUS_SUCCESSFUL) {
					// This download has been completed
					try {
						// If the file cannot be opened, a toast shows the error and the record
						// stays in progress, so the next pass tries again.
						ParcelFileDescriptor file = getDownloadManager()
								.openDownloadedFile(id);
						// Create an input stream for transmission to the
						// decompress class
						InputStream fileStream = new FileInputStream(
								file.getFileDescriptor());
						ZipInputStream zip = new ZipInputStream(fileStream);
						Decompress dc = new Decompress(zip, dir.getAbsolutePath());
						dc.unzip();
						// Closing happens after unzip has returned; a close failure is only logged
						// and does not stop the cleanup below.
						try {
							zip.close();
							fileStream.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
						// Delete the zip file from the device
						long fileID = id.longValue();
						// The zip's path comes from the download manager's URI for the file; the
						// delete result is not checked.
						File zipToDelete = new File(
								getDownloadManager().getUriForDownloadedFile(
										fileID).getPath());
						zipToDelete.delete();
						// Removing the record keeps later passes from unzipping the same archive
						// again.
						getmDb().removeDownload(id);
						// Marks that at least one archive was unpacked during this pass.
						newDownload = true;
					} catch (FileNotFoundException e) {
						e.printStackTrace();
						Toast.makeText(this, e.toString(), Toast.LENGTH_LONG)
								.show();
					}
				} else {
					// Not finished yet, update local information
					getmDb().updateDownload(
							id,
							status,
							reason,
							cursor.getLong(cursor
									.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR)),
							cursor.getLong(cursor
									.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES)),
							cursor.getString(cursor
									.getColumnIndex(DownloadManager.COLUMN_LAST_MODIFIED_TIMESTAMP)));
				}
			}
			// The download manager no longer knows this download, mark this in our database
			else
				getmDb()
						.updateDownload(id, DownloadManager.ERROR_CANNOT_RESUME,
								null, 0, 0, null);
			// Closed on every iteration, whichever branch ran.
			cursor.close();
		}
		if (newDownload) {
			// Runs once per pass, however many archives were unpacked. The service receives the
			// File for the "images" folder inside the private directory as a serializable extra.
			File imagesDir = new File (dir, "images");
			Intent i = new Intent(this, FindImagesService.class);
			i.putExtra("startDirectory", imagesDir);
			startService(i);
		}
	}
}
