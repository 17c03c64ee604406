/*
 * Drives the series browser. onCreate reads an optional series key from the "KEY" extra. While no
 * series is loaded, onResume binds the views, runs applyFilters to build the filtered series list
 * and the keyword and diagnosis adapters, then runs updateSeries to pick a key, install the image
 * fragment and fill the info panels. Menu picks and the division filter callback rewrite
 * filteredSeries, clear seriesKey and call updateSeries again, while the fragment's
 * "CurrentSeries" callback only refreshes the panels. Other menu items start CloudSync tasks whose
 * callbacks write results into the database; a finished image fetch ends by starting
 * FindImagesService on the download folder.
 */
package com.lorvetia.radiant.android;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.lorvetia.radiant.android.CloudServices.CloudSync;
import com.lorvetia.radiant.android.CloudServices.Compress;
import com.lorvetia.radiant.android.Fragments.DivisionFilterFragment;
import com.lorvetia.radiant.android.Fragments.EditKeywordsFragment;
import com.lorvetia.radiant.android.Fragments.FilePickerFragment;
import com.lorvetia.radiant.android.Fragments.ImageContextMenuFragment;
import com.lorvetia.radiant.android.Fragments.RADIANTDialogFragment;
import com.lorvetia.radiant.android.Fragments.RADIANTFragment;
import com.lorvetia.radiant.android.Fragments.RADIANTImageFragment;
import com.lorvetia.radiant.android.Fragments.RADIANTListFragment;
import com.lorvetia.radiant.android.TouchListeners.TouchListener;
import com.lorvetia.radiant.shared.CloudSyncPackage;
import com.lorvetia.radiant.shared.Constants;
import com.lorvetia.radiant.shared.RADIANTImage;
import com.lorvetia.radiant.shared.Series;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

/**
 * Fragments, sync tasks and touch listeners report back through the listener interfaces
 * implemented here, so most callbacks below run on this one activity instance and share its
 * fields.
 */
public class MainBrowseActivity extends CloudSync implements FilePickerFragment.OnFolderSelectedListener, EditKeywordsFragment.OnKeywordsEditedListener, DivisionFilterFragment.OnDivisionFilterListener, CloudSync.PersistDeviceEdits.OnPersistDeviceEditsListener, ActionBar.OnNavigationListener, Common.ProcessInventoryUpdate.OnProcessInventoryUpdateListener, CloudSync.CheckSHA256List.OnCheckSHA256ListListener, CloudSync.PostZippedImages.OnPostZippedImagesListener, CloudSync.FetchMissingImages.OnFetchMissingImagesListener, RADIANTImageFragment.FragmentCallbackListener, ImageContextMenuFragment.OnContextMenuItemSelectedListener, TouchListener.OnLongPressListener, Common.ProcessImageList.OnProcessImageListListener{
	private static final String TAG = "MainBrowseActivity";
	/**
	 * Request code that onActivityResult matches; it is the only code handled there.
	 */
	private static final int resultAuthenticator = 2;
	private static final int resultPreferences = 3;
	private static final int resultDivisionFilter = 4;
	
	/**
	 * Series currently shown in the panels, loaded in full by updateSeriesContent. It is null in a
	 * new instance until the first load, and onResume uses that null to decide whether to query
	 * and load.
	 */
	Series iSeries;
	/**
	 * Ordered keys of the series the user can page through. updateSeries takes element 0 when no
	 * key is set, and loadFragment turns each key into a Series. onSaveInstanceState casts it to
	 * ArrayList, so it must hold an ArrayList or be null.
	 */
	List<String> filteredSeries;
	/**
	 * Indexes into R.array.division_array picked in the division filter dialog. They are passed to
	 * filterSeriesByDivision and are null until a filter is chosen or restored.
	 */
	List<Integer> filteredDivisions;
	TextView txtDiagnosis;
	TextView txtDescription;
	TextView txtPresentation;
	TextView txtFindings;
	TextView txtDivisions;
	TextView txtKeywords;
	TextView txtImageCaption;
	CheckBox chkboxDescription;
	CheckBox chkboxPresentation;
	CheckBox chkboxFindings;
	CheckBox chkboxDivisions;
	CheckBox chkboxDiagnosis;
	CheckBox chkboxKeywords;
	/**
	 * Both adapters are rebuilt by applyFilters from the series left after the division filter,
	 * and are then used as the lists of the diagnosis and keyword dialogs.
	 */
	ArrayAdapter<String> diagnosisAdapter;
	ArrayAdapter<String> keywordAdapter;
	SharedPreferences prefs;
	/**
	 * Ordinal of Constants.FILTERLINK passed to filterSeriesByDivision. The value 1 joins division
	 * names with " OR " in onDivisionFilterListener, and other values use " AND ".
	 */
	Integer seriesFilterLink = 0;
	/**
	 * One flag per entry of division_array, true where the index is among the current series'
	 * divisions.
	 */
	boolean[] selectedDivisions;
	FragmentTransaction ft;
	RADIANTFragment prev;
	RADIANTListFragment newListFragment;
	RADIANTDialogFragment newDialogFragment;
	/**
	 * Key of the series to show. A null key makes updateSeries pick the first filtered series,
	 * which is why every filter change clears it first.
	 */
	String seriesKey = null;
	
	/**
	 * True only when onDestroy runs for an orientation change; it stops the automatic sync in that
	 * case.
	 */
	private boolean mRotated;
	
	boolean seriesUpdateNeeded = false;

	/**
	 * Start time for the elapsed-millisecond lines printed by many methods. It is reset at the
	 * start of each measured step.
	 */
	private long timer;

	/**
	 * Kept so onDestroy can unregister the same receiver instance that onCreate registered.
	 */
	BroadcastReceiver filesFound;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The extras are absent when the activity is started without a key; seriesKey then stays
		// null and the first filtered series is shown.
		final Bundle extras = getIntent().getExtras();
        if (extras != null) {
            seriesKey = extras.getString("KEY");
        }

		// requestWindowFeature has to come before setContentView. The overlay lets content draw
		// under the action bar, whose background is made transparent below.
		requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);

		setContentView(R.layout.main);
		// Rebuild the activity once the image search has found files (until onDestroy)
		LocalBroadcastManager.getInstance(radiant).registerReceiver(
				filesFound = new BroadcastReceiver() {
					@Override
					public void onReceive(Context context, Intent intent) {
						recreate();
					}
				}, new IntentFilter("filesFound"));
		// Holds the panel visibility settings read in onResume and written by saveSeriesInfoPrefs.
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		
		timer = System.currentTimeMillis();
		ActionBar actionBar = getActionBar();
		actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.transparent_rect));
		actionBar.setDisplayShowTitleEnabled(false);
		
		System.out.println("onCreate: " + (System.currentTimeMillis()-timer) + "mS");
	}
			
	
	@Override
	public void onResume() {
		// The views are looked up again on every resume, before any visibility or text is read
		// from them.
		super.onResume();
		timer = System.currentTimeMillis();
		initializeView();
		// Visibilities are stored as View constants under the same six keys saveSeriesInfoPrefs
		// writes. GONE is the default, so every panel starts hidden until the user ticks its box.
		txtDiagnosis.setVisibility(prefs.getInt("seriesDiagnosisVisibility", View.GONE));
		txtDescription.setVisibility(prefs.getInt("seriesDescriptionVisibility", View.GONE));
		txtFindings.setVisibility(prefs.getInt("seriesFindingsVisibility", View.GONE));
		txtPresentation.setVisibility(prefs.getInt("seriesPresentationVisibility", View.GONE));
		txtDivisions.setVisibility(prefs.getInt("seriesDivisionsVisibility", View.GONE));
		txtKeywords.setVisibility(prefs.getInt("seriesKeywordsVisibility", View.GONE));
		
		// Each checkbox mirrors its panel. On the first resume no listener is attached yet, so
		// these calls do not write preferences back.
		chkboxDiagnosis.setChecked(txtDiagnosis.getVisibility() == View.VISIBLE);
		chkboxDescription.setChecked(txtDescription.getVisibility() == View.VISIBLE);
		chkboxFindings.setChecked(txtFindings.getVisibility() == View.VISIBLE);
		chkboxPresentation.setChecked(txtPresentation.getVisibility() == View.VISIBLE);
		chkboxDivisions.setChecked(txtDivisions.getVisibility() == View.VISIBLE);
		chkboxKeywords.setChecked(txtKeywords.getVisibility() == View.VISIBLE);
		
		// Each of the six listeners shows or hides only its own panel, then saves all six
		// visibilities at once. Attaching a listener again on a later resume replaces the earlier
		// one.
		chkboxDiagnosis.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
	        @Override
	        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	        	txtDiagnosis.setVisibility(isChecked ? View.VISIBLE : View.GONE);
	        	saveSeriesInfoPrefs();
	        } 
	    });
		chkboxDescription.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
	        @Override
	        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	        	txtDescription.setVisibility(isChecked ? View.VISIBLE : View.GONE);
	        	saveSeriesInfoPrefs();
	        } 
	    });
		chkboxFindings.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
	        @Override
	        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	        	txtFindings.setVisibility(isChecked ? View.VISIBLE : View.GONE);
	        	saveSeriesInfoPrefs();
	        } 
	    });
		chkboxPresentation.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
	        @Override
	        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	        	txtPresentation.setVisibility(isChecked ? View.VISIBLE : View.GONE);
	        	saveSeriesInfoPrefs();
	        } 
	    });
		chkboxDivisions.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
	        @Override
	        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	        	txtDivisions.setVisibility(isChecked ? View.VISIBLE : View.GONE);
	        	saveSeriesInfoPrefs();
	        } 
	    });
		chkboxKeywords.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
	        @Override
	        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	        	txtKeywords.setVisibility(isChecked ? View.VISIBLE : View.GONE);
	        	saveSeriesInfoPrefs();
	        } 
	    });
		
		// iSeries is null only until a series has loaded. Later resumes keep the current series and
		// its list, with any diagnosis or keyword narrowing.
		if (iSeries==null) applyFilters();
		if (iSeries==null) updateSeries();
		System.out.println("onResume: " + (System.currentTimeMillis()-timer) + "mS");
	}
	
	
	/**
	 * Must run after setContentView, because it only looks up views in R.layout.main. It is called
	 * from onResume and from onRestoreInstanceState, which runs first in a recreated activity,
	 * while the fields are still null.
	 */
	public void initializeView() {
		chkboxDescription = (CheckBox)findViewById(R.id.chkboxDescription);
		chkboxPresentation = (CheckBox)findViewById(R.id.chkboxPresentation);
		chkboxFindings = (CheckBox)findViewById(R.id.chkboxFindings);
		chkboxDiagnosis = (CheckBox)findViewById(R.id.chkboxDiagnosis);
		chkboxDivisions = (CheckBox)findViewById(R.id.chkboxDivisions);
		chkboxKeywords = (CheckBox)findViewById(R.id.chkboxKeywords);
		chkboxDivisions = (CheckBox)findViewById(R.id.chkboxDivisions);
		
		txtDescription = (TextView)findViewById(R.id.txtDescription);
		txtPresentation = (TextView)findViewById(R.id.txtPresentation);
		txtFindings = (TextView)findViewById(R.id.txtFindings);
		txtDiagnosis = (TextView)findViewById(R.id.txtDiagnosis);
		txtDivisions = (TextView)findViewById(R.id.txtDivisions);
		txtImageCaption = (TextView)findViewById(R.id.txtImageCaption);
		txtKeywords = (TextView)findViewById(R.id.txtKeywords);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
	}
	
	/**
	 * apply() writes asynchronously, so a checkbox tap never waits on storage. The keys must stay
	 * in step with the reads in onResume.
	 */
	public void saveSeriesInfoPrefs() {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("seriesDescriptionVisibility", txtDescription.getVisibility());
		editor.putInt("seriesPresentationVisibility", txtPresentation.getVisibility());
		editor.putInt("seriesFindingsVisibility", txtFindings.getVisibility());
		editor.putInt("seriesDiagnosisVisibility", txtDiagnosis.getVisibility());
		editor.putInt("seriesDivisionsVisibility", txtDivisions.getVisibility());
		editor.putInt("seriesKeywordsVisibility", txtKeywords.getVisibility());
		editor.apply();
	}
	
	/**
	 * Rebuilds filteredSeries from the database using the division filter and its link, which
	 * drops any earlier diagnosis or keyword narrowing. It then fills the keyword and diagnosis
	 * adapters from that list and closes the database handle.
	 */
	public void applyFilters() {
		timer = System.currentTimeMillis();
		filteredSeries = radiant.getmDb().filterSeriesByDivision(filteredDivisions, seriesFilterLink);
		System.out.println("applyFilters/filterSeriesByDivision: " + (System.currentTimeMillis()-timer) + "mS");
		
		timer = System.currentTimeMillis();
		// Must run before the adapters are built, so their lists are drawn from a non-empty series
		// list.
		loadAllSeriesIfNoneLeft();
	
		keywordAdapter = new ArrayAdapter<String>(this, 
				android.R.layout.simple_spinner_dropdown_item, radiant.getmDb().getKeywordList(filteredSeries));
	
		System.out.println("applyFilters/keywordAdapter: " + (System.currentTimeMillis()-timer) + "mS");
		timer = System.currentTimeMillis();
		
		diagnosisAdapter = new ArrayAdapter<String>(this, 
				android.R.layout.simple_spinner_dropdown_item, radiant.getmDb().getDiagnosisList(filteredSeries));
	
		System.out.println("applyFilters/diagnosisAdapter: " + (System.currentTimeMillis()-timer) + "mS");
		timer = System.currentTimeMillis();
		radiant.getmDb().close();
	}

	/**
	 * After the division filter or a diagnosis or keyword pick: null and empty both fall back to
	 * every series with _valid = 1. The dialog does not block, so the fallback query runs at once,
	 * not when Ok is pressed.
	 */
	void loadAllSeriesIfNoneLeft() {
		if (filteredSeries==null || filteredSeries.size()==0) {
			AlertDialog.Builder b = new AlertDialog.Builder(this);
			b.setTitle("Invalid filter");
			b.setMessage(
					"No studies meet the filter criteria. All available image series will be loaded.");
			// The button listener is empty: Ok only dismisses the dialog.
			b.setPositiveButton("Ok",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface d, int id) {
						}
					});
			b.show();
			// Parameterised selection: "_valid=?" with argument "1" selects the rows whose _valid
			// column is 1.
			filteredSeries = radiant.getmDb().getSeries("_valid=?", new String[] {Integer.toString(1)});
		}
	}
	
	/**
	 * Chooses the key, then refreshes division flags, image fragment and panels in that order. A
	 * key from the intent that is missing from filteredSeries only raises a toast and is still
	 * loaded. With no key and an empty list the activity finishes. Example: filteredSeries
	 * ["s1","s2"] with seriesKey null selects "s1".
	 */
	public void updateSeries() {
		timer = System.currentTimeMillis();
		try {
			if (seriesKey != null){
				if(filteredSeries.lastIndexOf(seriesKey)  == -1){
					Toast.makeText(this, "Series not found!", Toast.LENGTH_LONG).show();
				}
			} else {
				if (filteredSeries.size() > 0) {
					seriesKey = filteredSeries.get(0);
				} else {
					finish();
					return;
				}
			}
		} catch (IndexOutOfBoundsException e) {
			Toast.makeText(this, "No valid image series found!", Toast.LENGTH_SHORT).show();
					finish();
			return;
		}
		loadSelectedDivisions();
		loadFragment();
		updateSeriesContent(seriesKey);
		System.out.println("updateSeries: " + (System.currentTimeMillis()-timer) + "mS");
	}
	
	/**
	 * Sizes the flags to the division_array resource. It then sets true for each division index of
	 * iSeries, so divisions [0,3] with five names give {true,false,false,true,false}. A null
	 * iSeries or division list raises a NullPointerException that is caught, and every flag stays
	 * false.
	 */
	public void loadSelectedDivisions() {
		timer = System.currentTimeMillis();
		this.selectedDivisions = new boolean[this.getResources().getStringArray(R.array.division_array).length];
		try {
			for (Integer i : iSeries.get_divisions()) {
				this.selectedDivisions[i] = true;
			}
		} catch (NullPointerException e) {
		}
		System.out.println("loadSelectedDivisions: " + (System.currentTimeMillis()-timer) + "mS");

	}

	/**
	 * Each call builds a fresh image fragment holding key-only Series objects for the whole
	 * filtered list, positioned at seriesKey. It replaces whatever fragment_container held;
	 * commit() schedules the swap rather than doing it at once.
	 */
	public void loadFragment() {
		
		RADIANTImageFragment riFragment = new RADIANTImageFragment();
		ArrayList<Series> listSeries = new ArrayList<Series>();
		for(String s:filteredSeries) listSeries.add(new Series(s));
		riFragment.setSeries(listSeries);
		riFragment.setKeysOnly(true);
		riFragment.gotoSeries(seriesKey);
		getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, riFragment).commit();
	}
	
	/**
	 * The parameter shadows the field, so the field seriesKey is not changed here. The second
	 * argument of getSeriesByKey is true here. A null result shows a toast and finishes the
	 * activity; otherwise all six panels are filled.
	 */
	public void updateSeriesContent(String seriesKey) {
		iSeries = radiant.getmDb().getSeriesByKey(seriesKey, true);
		if (iSeries==null){
			Toast.makeText(radiant, "Series not found!", Toast.LENGTH_LONG).show();
			finish();
		}
		else {
		txtDescription.setText(iSeries.get_description());
		txtPresentation.setText(iSeries.get_presentation());
		txtFindings.setText(iSeries.get_findings());
		txtDiagnosis.setText(iSeries.get_diagnosis());
		// Lists are wrapped in braces: keywords ["lung","nodule"] give "{ lung, nodule }", and an
		// empty list gives "{  }".
		txtKeywords.setText("{ " + getKeywordsList(iSeries.get_keywords()) + " }");
		txtDivisions.setText("{ " + getDivisionsList(iSeries.get_divisions()) + " }");
		}
	}
	
	/**
	 * Maps each index to its division_array name, appends ", " after each, then cuts the final two
	 * characters. With names A, B, C and indexes [0,2], "A, C, " becomes "A, C". An empty list
	 * returns "".
	 */
	private String getDivisionsList(List<Integer> divisions) {
		if (divisions.size() > 0) {
			String tempDivisions = "";
			for (Integer i : divisions) {
				tempDivisions += getResources().getStringArray(
						R.array.division_array)[i] + ", ";
			}
			return tempDivisions.substring(0,
					tempDivisions.length() - 2);
		} else
			return "";
	}
	
	/**
	 * Same joining as getDivisionsList: ["a","b"] builds "a, b, " and returns "a, b", and an empty
	 * list returns "".
	 */
	private String getKeywordsList(List<String> keywords) {
		if (keywords.size() > 0) {
			String tempKeywords = "";
			for (String k : keywords) {
				tempKeywords += k + ", ";
			}
			return tempKeywords.substring(0,
					tempKeywords.length() - 2);
		} else
			return "";
	}
	
	/**
	 * Returns the file names in the app-specific external directory for path, creating the
	 * directory first if it does not exist.
	 */
	public String[] getLocalFiles(String path) {
		File f = getExternalFilesDir(path);
		if (!f.exists()) {
			f.mkdir();
		}
		return getExternalFilesDir(path).list();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case resultAuthenticator:
			if (resultCode == RESULT_OK) {
				if (data != null) {
					data.getStringExtra("token");
				}
			}
			break;
		}
	}

	public void onClick(View view) {
		timer = System.currentTimeMillis();
		view.getId();
		System.out.println("onClick: " + (System.currentTimeMillis()-timer) + "mS");
	}

	@Override
	public void onContextMenuItemSelectedListener(int item) {
	}


	public void updateCaption() {
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		timer = System.currentTimeMillis();
		System.out.println("onCreateOptionsMenu");
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.mainmenu, menu);

		System.out.println("onCreateOptionsMenu: " + (System.currentTimeMillis()-timer) + "mS");
		return true;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		System.out.println("RadCasesActivity onDestroy");
		LocalBroadcastManager.getInstance(radiant).unregisterReceiver(filesFound);
		
		mRotated = false;
		if (isChangingConfigurations()){
			final int changingConfig = getChangingConfigurations();
               // Bit test on the changing-configuration mask. For example ORIENTATION|SCREEN_SIZE
               // masked with ORIENTATION equals ORIENTATION, so mRotated becomes true and no sync
               // is started.
               if ((changingConfig & ActivityInfo.CONFIG_ORIENTATION)
	               == ActivityInfo.CONFIG_ORIENTATION) {
	        	   mRotated = true;
               }
		}
		
		if (!mRotated){
			if (radiant.ismInternetConnection()) {
				// PersistDeviceEdits delivers its result to onPersistDeviceEdits, which writes it
				// into the local database.
				PersistDeviceEdits persistEdits = new PersistDeviceEdits();
				persistEdits.setPersistDeviceEditsListener(this);
				persistEdits.execute();
			}
		} else{
			System.out.println("SCREEN ROTATION - DON'T AUTO SYNC CHANGED DATA");
		}
		
		unbindDrawables(findViewById(R.id.lloCaseInteraction));
		// System.gc() only asks the runtime for a collection after the views are released.
		System.gc();
	}

	@Override
	public void onDivisionFilterListener(List<Integer> divisions,Constants.FILTERLINK filterLink) {
		this.seriesFilterLink = filterLink.ordinal();
		this.filteredDivisions = divisions;
		
		if (filteredDivisions.size()>0){
			String divisionFilter = "";
			String andOR = " AND ";
			if (seriesFilterLink == 1) andOR=" OR ";
			for(Integer i:filteredDivisions)
			{
				divisionFilter += this.getResources().getStringArray(R.array.division_array)[i]+ andOR;
				
			}
		}
		// This resets filteredSeries and both adapters from the database using the new division
		// filter, then shows the first series of the new list.
		applyFilters();
		seriesKey = null;
		updateSeries();
	}

	@Override
	public void onFolderSelectedListener(File f) {
		System.out.println("Folder selected: " + f.getAbsolutePath());
		
		Intent intent = new Intent(this, FindImagesService.class);
		intent.putExtra("startDirectory", f);
		startService(intent);
	}


	@Override
	public boolean onNavigationItemSelected(int itemPosition, long itemId) {
		return false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
                 
		case R.id.edit:
			
			break;
                 
		case R.id.cloud:
			
			break;
                 
		case R.id.search:
			
			break;
		// Any fragment already tagged "dialog" is removed first, so only one such dialog is shown,
		// and the back stack entry lets Back close it. show() does not wait for a folder, so
		// applyFilters runs again while the picker is still open.
		case R.id.newfolder: {
			android.support.v4.app.FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			Fragment prev = getSupportFragmentManager().findFragmentByTag("dialog");
			if (prev != null) {
				ft.remove(prev);
			}
			ft.addToBackStack(null);
			FilePickerFragment.newInstance(0).show(ft, "dialog");
			applyFilters();
			break;
		}
		case R.id.syncNow:
			// Manual form of the sync that onDestroy starts automatically; the result arrives in
			// onPersistDeviceEdits.
			if (radiant.ismInternetConnection()){
				PersistDeviceEdits persistEdits = new PersistDeviceEdits();
				persistEdits.setPersistDeviceEditsListener(this);
				persistEdits.execute();
			} else {
				Toast.makeText(this,
						"Please ensure that you have an active internet connection and try again.",
						Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.uploadImages:
			// Starts the upload chain: CheckSHA256List reports to onCheckSHA256List, which zips
			// the images still missing on the server and posts them.
			if (radiant.ismInternetConnection()){
				CheckSHA256List checkSHA256List = new CheckSHA256List();
				checkSHA256List.setCheckSHA256Listener(this);
				checkSHA256List.execute();
				
			} else {
				Toast.makeText(this,
						"Please ensure that you have an active internet connection and try again.",
						Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.downloadImages:
			// The database is queried before connectivity is checked; the "no missing images"
			// toast covers a null result.
			List<RADIANTImage>images = radiant.getmDb().getMissingImageList();
			if (images != null) {
				if (radiant.ismInternetConnection()) {
					FetchGCSImages fetchGcsImages = new FetchGCSImages(images, "fetchall");
					fetchGcsImages.execute();
				} else {
					Toast.makeText(this,
							"Please ensure that you have an active internet connection and try again.",
							Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(this, "You have no image series with missing images.",
						Toast.LENGTH_LONG).show();
			}
			break;
		case R.id.findbydiagnosis:
			AlertDialog.Builder diagnosisBuilder = new AlertDialog.Builder(this);
			diagnosisBuilder.setTitle("Choose a diagnosis");
			// Picking an entry combines the current filteredSeries with the series carrying that
			// diagnosis through MergeLists.intersection. Repeated picks therefore work on the
			// narrowed list until applyFilters rebuilds it. An empty outcome falls back to every
			// valid series, and seriesKey is cleared so the first remaining series is shown.
			diagnosisBuilder.setAdapter(diagnosisAdapter, new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int which) {
			    	filteredSeries = MergeLists.intersection(filteredSeries,radiant.getmDb().getSeriesListByDx(diagnosisAdapter.getItem(which)));
			    	loadAllSeriesIfNoneLeft();
			    	seriesKey = null;
			    	updateSeries();
			        dialog.dismiss();
			    }
			});
			AlertDialog diagnosisDialog = diagnosisBuilder.create();
			diagnosisDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				
				@Override
				public void onDismiss(DialogInterface dialog) {
					
				}
			});
			diagnosisDialog.show();
			break;
		case R.id.findbykeyword:
			// keywordAdapter is built in applyFilters, which the first onResume runs before the menu
			// can be used.
			if (!keywordAdapter.isEmpty()) {

				AlertDialog.Builder keywordBuilder = new AlertDialog.Builder(this);
				keywordBuilder.setTitle("Choose a keyword");
				keywordBuilder.setAdapter(keywordAdapter, new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface dialog, int which) {
				    	// Same narrowing as the diagnosis dialog, using the series that carry the
				    	// picked keyword.
				    	filteredSeries = MergeLists.intersection(filteredSeries,radiant.getmDb().getSeriesListByKeyword(keywordAdapter.getItem(which)));
				    	loadAllSeriesIfNoneLeft();
				    	seriesKey = null;
				    	updateSeries();
				        dialog.dismiss();
				    }
				});
				AlertDialog keywordDialog = keywordBuilder.create();
				keywordDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					
					@Override
					public void onDismiss(DialogInterface dialog) {
						
					}
				});
				keywordDialog.show();
			} else {
				Toast.makeText(this, "No keywords entered yet!", Toast.LENGTH_LONG).show();
			}
			break;
		case R.id.findbydivision: {
			android.support.v4.app.FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			Fragment prev = getSupportFragmentManager().findFragmentByTag("dialog");
			if (prev != null) {
				ft.remove(prev);
			}
			ft.addToBackStack(null);
			// The dialog starts from the current filteredDivisions. Its choices come back through
			// onDivisionFilterListener, which this activity implements. It shares the "dialog" tag
			// with the file picker, so opening one removes the other.
			newDialogFragment = DivisionFilterFragment.newInstance(0,filteredDivisions);
			newDialogFragment.show(ft, "dialog");
			break;
		}
		default:
			// Items with no case here only raise a toast naming their title.
			Toast.makeText(this, "No activity set for " + item.getTitle(), Toast.LENGTH_SHORT).show();
			break;
		}
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		timer = System.currentTimeMillis();
		System.out.println("onPrepareOptionsMenu: " + (System.currentTimeMillis()-timer) + "mS");
		return true;
	}


	public interface ComponentCallbacks {
		void onTrimMemory(int level);
	}

	
	@Override
	public void onProcessInventoryUpdateListener(Integer invalidImages) {
		
	}
	
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		timer = System.currentTimeMillis();
		
		initializeView();
		
		this.txtDescription.setText(savedInstanceState.getCharSequence("txtDescription"));
		this.txtPresentation.setText(savedInstanceState.getCharSequence("txtPresentation"));
		this.txtFindings.setText(savedInstanceState.getCharSequence("txtFindings"));
		this.txtDiagnosis.setText(savedInstanceState.getCharSequence("txtDiagnosis"));
		this.txtDivisions.setText(savedInstanceState.getCharSequence("txtDivisions"));
		this.txtKeywords.setText(savedInstanceState.getCharSequence("txtKeywords"));
		
		this.chkboxDescription.setChecked(savedInstanceState.getBoolean("chkboxDescription_checked"));
		this.chkboxPresentation.setChecked(savedInstanceState.getBoolean("chkboxPresentation_checked"));
		this.chkboxFindings.setChecked(savedInstanceState.getBoolean("chkboxFindings_checked"));
		this.chkboxDiagnosis.setChecked(savedInstanceState.getBoolean("chkboxDiagnosis_checked"));
		this.chkboxDivisions.setChecked(savedInstanceState.getBoolean("chkboxDivisions_checked"));
		this.chkboxKeywords.setChecked(savedInstanceState.getBoolean("chkboxKeywords_checked"));
		this.filteredSeries = savedInstanceState.getStringArrayList("filteredSeries");
		this.selectedDivisions = savedInstanceState.getBooleanArray("selectedDivisions");
		this.filteredDivisions = savedInstanceState.getIntegerArrayList("filteredDivisions");
		this.seriesFilterLink = savedInstanceState.getInt("seriesFilterLink");
		System.out.println("onRestoreInstanceState: " + (System.currentTimeMillis()-timer) + "mS");
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		timer = System.currentTimeMillis();
		
		savedInstanceState.putStringArrayList("filteredSeries", (ArrayList<String>) filteredSeries);
		savedInstanceState.putCharSequence("txtDiagnosis", txtDiagnosis.getText());
		savedInstanceState.putBoolean("chkboxDiagnosis_checked",chkboxDiagnosis.isChecked());
		savedInstanceState.putCharSequence("txtDescription", txtDescription.getText());
		savedInstanceState.putBoolean("chkboxDescription_checked",chkboxDescription.isChecked());
		savedInstanceState.putCharSequence("txtPresentation", txtPresentation.getText());
		savedInstanceState.putBoolean("chkboxPresentation_checked",chkboxPresentation.isChecked());
		savedInstanceState.putCharSequence("txtDivisions", txtDivisions.getText());
		savedInstanceState.putBoolean("chkboxDivisions_checked",chkboxDivisions.isChecked());
		savedInstanceState.putCharSequence("txtKeywords", txtKeywords.getText());
		savedInstanceState.putBoolean("chkboxKeywords_checked",chkboxKeywords.isChecked());
		savedInstanceState.putCharSequence("txtFindings", txtFindings.getText());
		savedInstanceState.putBoolean("chkboxFindings_checked",chkboxFindings.isChecked());
		savedInstanceState.putBooleanArray("selectedDivisions", selectedDivisions);
		savedInstanceState.putIntegerArrayList("filteredDivisions", (ArrayList<Integer>) filteredDivisions);
		savedInstanceState.putInt("seriesFilterLink", seriesFilterLink);
		System.out.println("onSaveInstanceState: " + (System.currentTimeMillis()-timer) + "mS");
	}


	public void onStartTrackingTouch(SeekBar seekBar) {
		timer = System.currentTimeMillis();
		System.out.println("onStartTrackingTouch: " + (System.currentTimeMillis()-timer) + "mS");
	}



	public void onStopTrackingTouch(SeekBar seekBar) {
		timer = System.currentTimeMillis();
		System.out.println("onStopTrackingTouch: " + (System.currentTimeMillis()-timer) + "mS");
	}
	
	/**
	 * Depth-first pass that clears each background drawable's callback, so the drawable stops
	 * referring to its view. Children are visited before removeAllViews, because removing first
	 * would leave a child count of zero. AdapterView subclasses throw
	 * UnsupportedOperationException from removeAllViews, which is caught to end that branch.
	 */
	private void unbindDrawables(View view) {
		try {
			if (view.getBackground() != null) {
				view.getBackground().setCallback(null);
			}
			if (view instanceof ViewGroup) {
				for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
					unbindDrawables(((ViewGroup) view).getChildAt(i));
				}
				((ViewGroup) view).removeAllViews();
			}
		}catch (UnsupportedOperationException e){
			
		}
	}

	@Override
	public void onKeywordsEditedListener(List<String> keywords) {
		
	}
	


	@Override
	public void onPersistDeviceEdits(final CloudSyncPackage results) {
		if (results != null) {
			// Update the local database with all new data returned in
			// "results"
			radiant.getmDb().processUpdateCloudFromLocalResults(results);
		}
	}

	/**
	 * Already-uploaded images are marked first, so the following query returns only images the
	 * server lacks. With none left (the database returns null) zipping and the upload are skipped.
	 */
	@Override
	public void onCheckSHA256List(final CloudSyncPackage results) {
		if (results != null) {
			radiant.getmDb().updateSavedToCloud(results.getImagesSHA256Only());
		}

		List<RADIANTImage> images = radiant.getmDb()
				.getImagePathsNotUploadedYet();
		if (images != null) {
			// The images to upload are zipped into temp.zip under the app's internal files
			// directory before PostZippedImages starts. PostZippedImages reports to
			// onPostZippedImages.
			Compress zipImages = new Compress(images, getFilesDir()
					+ "/temp.zip");
			zipImages.zip();
			PostZippedImages postZip = new PostZippedImages();
			postZip.setPostZippedImagesListener(this);
			postZip.execute();
		}
	}

	@Override
	public void onPostZippedImages(final CloudSyncPackage results) {
		if (results != null) {
			radiant.getmDb().updateSavedToCloud(results.getImagesSHA256Only());
		}
	}

	@Override
	public void onFetchMissingImages(final Boolean result) {
		if (result) {
			// Process downloaded package txt file
			try {

				StringBuilder text = new StringBuilder();
				String NL = System.getProperty("line.separator");
				File file = new File(
						Environment.getExternalStorageDirectory()
						+ "/RADIANT Content/Downloaded/info/downloadPackage.txt");
				Scanner scanner = new Scanner(new FileInputStream(file));
				try {
					while (scanner.hasNextLine()) {
						String line = scanner.nextLine();
						text.append(line).append(NL);
					}
				} finally {
					// The finally block closes the scanner even when reading a line throws.
					scanner.close();
				}

				Gson gson = new Gson();

				CloudSyncPackage results = gson.fromJson(text.toString(),
						CloudSyncPackage.class);
				file.delete();

				Common.ProcessImageList processImages = new Common.ProcessImageList(
						results.getImages());
				processImages.setProcessImageListListener(this);
				processImages.execute();

			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}
	}
	
	@Override
	public void fragmentCallback(String key, String text) {
		if (key.equalsIgnoreCase("CurrentSeries")) updateSeriesContent(text);
	}


	@Override
	public void onLongPressListener() {}
	
	@Override
	public void onProcessImageListListener() {
		File newFolder = new File(Environment.getExternalStorageDirectory()
				+ "/RADIANT Content/Downloaded");
		onFolderSelectedListener(newFolder);
	
	}

}
