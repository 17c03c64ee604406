/*
 * Shows one case at a time from the case keys passed in the "CaseKeys" extra. Each case gets an
 * image fragment for its series and text views for its presentation, diagnosis and discussion.
 * onCreate reads the keys, shuffles them and builds action-bar list navigation when there is more
 * than one, then loadCurrCase fetches the case from the local database, records the view and swaps
 * in the fragment. onResume links the text views and fills them, and onSaveInstanceState keeps the
 * list order and current key so a recreated activity shows the same case. Missing images are
 * fetched from the cloud or searched for in a chosen folder, and both routes end in
 * FindImagesService; a local "filesFound" broadcast then recreates the activity. Text edits go to
 * the database at once and are sent to the cloud from onDestroy, except on rotation.
 */
package com.lorvetia.radiant.android;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.gson.Gson;
import com.lorvetia.radiant.android.Adapters.AdapterCases;
import com.lorvetia.radiant.android.CloudServices.CloudSync;
import com.lorvetia.radiant.android.Fragments.EditTextFragment;
import com.lorvetia.radiant.android.Fragments.FilePickerFragment;
import com.lorvetia.radiant.android.Fragments.RADIANTImageFragment;
import com.lorvetia.radiant.android.TouchListeners.TouchListener;
import com.lorvetia.radiant.shared.Case;
import com.lorvetia.radiant.shared.CloudSyncPackage;
import com.lorvetia.radiant.shared.Constants;
import com.lorvetia.radiant.shared.RADIANTImage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;

/**
 * Each interface implemented here is a callback target: cloud tasks, the edit and file-picker
 * dialogs, image processing and the action-bar case list all report back to this activity.
 */
public class CaseNavigatorActivity extends CloudSync implements 
	CloudSync.FetchMissingImages.OnFetchMissingImagesListener,
	EditTextFragment.OnTextEditedListener,
	CloudSync.PersistDeviceEdits.OnPersistDeviceEditsListener,
	FilePickerFragment.OnFolderSelectedListener,
	RADIANTImageFragment.FragmentCallbackListener,
	ActionBar.OnNavigationListener,
	TouchListener.OnLongPressListener,
	Common.ProcessImageList.OnProcessImageListListener {
	/**
	 * The case on screen; null until loadCurrCase finds a key in the database, and every text and
	 * edit method checks it or relies on it being set.
	 */
	Case currCase;
	
	ScrollView scrollCaseContent;
	TextView txtDiagnosis,txtDiscussion,txtPresentation,txtSeriesDiscussion;
	ToggleButton tglDiagnosis;
	
	/**
	 * Scratch holder for the token-wrapped strings built in updateTextFields; it is overwritten
	 * for each field.
	 */
	CharSequence sTemp;
	
	/**
	 * Keys of the cases the user can switch between, in display order; onNavigationItemSelected
	 * indexes it by action-bar position.
	 */
	List<String> currCases;
	
	String TAG = "CaseNavigatorActivity";

	/**
	 * Its tag carries the list of missing images set in checkForMissingImages, which the download
	 * button reads back in onClick.
	 */
	LinearLayout lloMissingImages;
	ImageButton imgbtnFindLocal,imgbtnDownloadFromCloud;
	DialogFragment newDialogFragment;
	/**
	 * Kept as a field so onDestroy can unregister the same receiver instance that onCreate
	 * registered.
	 */
	BroadcastReceiver filesFound;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.w(TAG,"onCreate");
		super.onCreate(savedInstanceState);

		//Prep for progress bar
		this.requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
		// Window features must be requested before setContentView, so these two calls have to stay
		// above it.
		this.requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

		//Set layout
		setContentView(R.layout.casenavigator);
		
		ActionBar actionBar = getActionBar();
		actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.transparent_rect));
		
		//Get view links
		imgbtnDownloadFromCloud = (ImageButton)findViewById(R.id.imgbtnDownloadMissingImages);
		imgbtnFindLocal = (ImageButton)findViewById(R.id.imgbtnFindLocal);
		lloMissingImages = (LinearLayout)findViewById(R.id.lloMissingImages);
		tglDiagnosis = (ToggleButton)findViewById(R.id.tglDiagnosis);
		
		// When "filesFound" arrives, the spinner is hidden and the activity is recreated. The case
		// is then loaded again with the images just found. The receiver is removed in onDestroy.
		LocalBroadcastManager.getInstance(this.radiant).registerReceiver(filesFound = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
            		setProgressBarIndeterminateVisibility(false);
            		CaseNavigatorActivity.this.recreate();
                }
            }, new IntentFilter("filesFound"));
		
		//Load incoming fragments
		if (findViewById(R.id.fragment_container) != null) {
            // With no extras nothing is loaded, the fragment container stays empty and currCase
            // stays null.
            if (getIntent().getExtras() != null){	
            	currCases = getIntent().getExtras().getStringArrayList("CaseKeys");
            		
            	// A recreated viewer keeps the case it showed
            	String key = savedInstanceState == null ? null : savedInstanceState.getString("CaseKey");
            	//If this is filled with more than one element then show a case list in the action bar
            	if (currCases.size()>1){
            		// The adapter gets its own list, filled from currCases after any shuffle or
            		// restore, so adapter positions and currCases indexes match.
            		List<String> cases = new ArrayList<String>();
            		// A new viewer shuffles currCases in place; a recreated one keeps the order it
            		// showed. The adapter list is copied in that order. A position from
            		// onNavigationItemSelected therefore indexes the same key in currCases.
            		if (key == null) Collections.shuffle(currCases);
            		else currCases = savedInstanceState.getStringArrayList("CaseKeys");
            		for (String s : currCases) cases.add(s);
            		
	        		AdapterCases adapter = new AdapterCases(actionBar.getThemedContext(), android.R.layout.simple_spinner_item, cases);
	        		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
	        		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	        		actionBar.setListNavigationCallbacks(adapter,this);
	        		// For a recreated activity the saved key is found in the restored order; for
	        		// example saved keys [C, A, B] showing A select position 1.
	        		if (key != null) actionBar.setSelectedNavigationItem(currCases.indexOf(key));
            	}
            		
        		//Load up the case shown before, or the first case in this list
        		loadCurrCase(key == null ? currCases.get(0) : key);	
            }
        }	
	}
	
	
	/**
	 * Looks the key up in the local database; a missing case ends the activity with a toast, so
	 * callers get either a loaded case or a finishing activity.
	 */
	public void loadCurrCase(String key){
		Log.w(TAG,"loadCurrCase");
		currCase = radiant.getmDb().getCaseByKey(key, true);
		if (currCase == null){
    		Toast.makeText(getApplicationContext(), "Can't find this case locally. Try downloading it first!", Toast.LENGTH_LONG).show();
			finish();
    	}
		else{
		
			//Record that this case was viewed
			radiant.getmDb().updateLastViewed(Constants.CONTENT_TYPE.CASE, currCase.get_key());
			
			// Fragment and missing-image bar are refreshed before the text, so switching cases
			// updates the images even when the text views are not linked yet.
			loadFragment();
		
			//Show the new case's text; from onCreate, onResume links the views and does this
			if (txtDiagnosis != null){
				// txtDiagnosis is still null on the first call from onCreate because onResume has
				// not run; later calls from the case list refresh the text directly.
				toggleDiagnosis();
				updateTextFields();
			}
		}
	}
	
	/**
	 * replace, not add, so switching cases leaves only the new case's fragment in the container.
	 */
	public void loadFragment(){
		Log.w(TAG,"loadFragment");
		if (currCase != null){
			// Runs before the fragment is built so the missing-images bar matches the case whose
			// series is about to be shown.
			checkForMissingImages();
			
			//Set up fragment with needed series
			RADIANTImageFragment riFragment = new RADIANTImageFragment();
			riFragment.setSeries(currCase.get_series());
		
			// Put the fragment into the 'fragment_container'
			getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, riFragment).commit();
		}
	}
	
	@Override 
	public boolean onCreateOptionsMenu(Menu menu) {
		Log.w(TAG,"onCreateOptionsMenu");
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.case_menu, menu);
    return true;
    }
	
	/**
	 * Returns true for every item, handled or not, so the menu never falls through to the
	 * superclass.
	 */
	@Override                  
	public boolean onOptionsItemSelected(MenuItem item) {
		Log.w(TAG,"onOptionsItemSelected");
	    switch (item.getItemId()) {
	    
	    	case R.id.shareWithIndividual:
	    		//Call up the accounts activity to get Google auth
	    		Intent authIntent = new Intent("com.lorvetia.radiant.android.AuthActivity");
	    		startActivity(authIntent);
	    		break;
	    		
	    	case R.id.edit:
	    		// The position of each entry is the "which" index in the click handler: 0
	    		// presentation, 1 diagnosis, 2 findings, although the third label reads as
	    		// discussion.
	    		final String[] items = {"Presentation: " + txtPresentation.getText(),
	    							"Diagnosis: " + txtDiagnosis.getText(),
	    							"Discussion: {...}"};
	    		AlertDialog.Builder editBuilder = new AlertDialog.Builder(this);
	    		editBuilder.setTitle("Edit:")
                .setItems(items, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which){
                        	case 0:
                        		// Each branch removes any open fragment tagged "dialog" before
                        		// showing a new one, and adds the transaction to the back stack so
                        		// Back dismisses the editor.
                        		FragmentTransaction ft0 = getSupportFragmentManager().beginTransaction();
                        		Fragment prev0 = getSupportFragmentManager().findFragmentByTag("dialog");
                        		if (prev0 != null) {
                        			ft0.remove(prev0);
                        		}
                        		ft0.addToBackStack(null);
                        		newDialogFragment = EditTextFragment.newInstance(1, currCase.get_presentation(), Constants.SERIESEDITABLE.PRESENTATION, 255);
                        		newDialogFragment.show(ft0, "dialog");
                        		break;
                        	case 1:
                        		FragmentTransaction ft1 = getSupportFragmentManager().beginTransaction();
                        		Fragment prev1 = getSupportFragmentManager().findFragmentByTag("dialog");
                        		if (prev1 != null) {
                        			ft1.remove(prev1);
                        		}
                        		ft1.addToBackStack(null);
                        		newDialogFragment = EditTextFragment.newInstance(1, currCase.get_diagnosis(), Constants.SERIESEDITABLE.DIAGNOSIS, 255);
                        		newDialogFragment.show(ft1, "dialog");
                        		break;
                        	case 2:
                        		FragmentTransaction ft2 = getSupportFragmentManager().beginTransaction();
                        		Fragment prev2 = getSupportFragmentManager().findFragmentByTag("dialog");
                        		if (prev2 != null) {
                        			ft2.remove(prev2);
                        		}
                        		ft2.addToBackStack(null);
                        		newDialogFragment = EditTextFragment.newInstance(1, currCase.get_findings(), Constants.SERIESEDITABLE.FINDINGS, -1);
                        		newDialogFragment.show(ft2, "dialog");
                        		break;
                        }
                    }
                });
	    		AlertDialog editDialog = editBuilder.create();
	    		editDialog.show();
	    		break;
	    	}
	    
	    return true;
    }
	
	/**
	 * The list is stored on the bar's tag so the download click can use it later; only a null
	 * result hides the bar, so an empty list still shows it.
	 */
	private void checkForMissingImages(){
		Log.w(TAG,"checkForMissingImages");
		if (currCase!=null){
			//Query the database for missing images
			List<RADIANTImage> missingImages = radiant.getmDb().findMissingImagesCaseByKey(currCase.get_key());
			
			//Put this list where it can be globally retrieved.
			lloMissingImages.setTag(missingImages);
			
			if (missingImages == null) lloMissingImages.setVisibility(View.GONE);
			else lloMissingImages.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Registers the download receiver here and unregisters it in onPause, so the two calls stay
	 * paired across every pause and resume.
	 */
	@Override
	public void onResume(){
		Log.w(TAG,"onResume");
		super.onResume();
		
		//Register the downloadReceiver
    	IntentFilter intentFilter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
    	registerReceiver(radiant.downloadReceiver,intentFilter);
		
		//Get view links
		txtDiagnosis = (TextView)findViewById(R.id.txtCaseDiagnosis);
		txtDiscussion = (TextView)findViewById(R.id.txtCaseDiscussion);
		txtPresentation = (TextView)findViewById(R.id.txtPresentation);
		txtSeriesDiscussion = (TextView)findViewById(R.id.txtSeriesDiscussion);
		tglDiagnosis = (ToggleButton)findViewById(R.id.tglDiagnosis);
		scrollCaseContent = (ScrollView)findViewById(R.id.scrollCaseContent);
		lloMissingImages = (LinearLayout)findViewById(R.id.lloMissingImages);
		
		// Views are linked again on every resume, then the diagnosis visibility and text are
		// refreshed from currCase.
		toggleDiagnosis();
		updateTextFields();
	}
	
	@Override
    public void onPause() {
    	super.onPause();
    	
    	//Unregister the downloadReceiver
    	unregisterReceiver(radiant.downloadReceiver);
    }
	
	//Click handler for non-fragments
	public void onClick(View v) {
		// Handles the diagnosis toggle and the two missing-image buttons, which are hidden once
		// either route is chosen so a second request cannot start.
		Log.w(TAG,"onClick");
		switch(v.getId()){
		
		case R.id.tglDiagnosis:
			toggleDiagnosis();
			break;
		case R.id.imgbtnDownloadMissingImages:
			// The spinner shown here stays on until the "filesFound" broadcast hides it and
			// recreates the activity.
			setProgressBarIndeterminateVisibility(true);
			Common.setButtonVisibility(imgbtnDownloadFromCloud, View.GONE);
			Common.setButtonVisibility(imgbtnFindLocal, View.GONE);
			List<RADIANTImage> missingImages = (List<RADIANTImage>)lloMissingImages.getTag();
			// Downloads the images listed in the bar's tag for the current case.
			CloudSync.FetchGCSImages fetchGcsImages = new CloudSync.FetchGCSImages(missingImages,currCase.get_key());
			fetchGcsImages.execute();
			break;
		// Opens the folder picker; the folder chosen there arrives in onFolderSelectedListener,
		// which starts the image search.
		case R.id.imgbtnFindLocal:
			Common.setButtonVisibility(imgbtnDownloadFromCloud, View.GONE);
			Common.setButtonVisibility(imgbtnFindLocal, View.GONE);
			
			//Launch the FilePickerFragment
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
    		Fragment prev = getSupportFragmentManager().findFragmentByTag("dialog");
    		if (prev != null) {
    			ft.remove(prev);
    		}
    		ft.addToBackStack(null);
    		FilePickerFragment.newInstance(0).show(ft, "dialog");
			break;
		}
	}
	
	//Function for toggling between case Dx and short discussion
	public void toggleDiagnosis(){
		// Diagnosis and case content are shown only while the toggle is checked; it needs the
		// views linked in onResume.
		Log.w(TAG,"toggleDiagnosis");
		txtDiagnosis.setVisibility(tglDiagnosis.isChecked() ? View.VISIBLE:View.GONE);
		scrollCaseContent.setVisibility(tglDiagnosis.isChecked() ? View.VISIBLE:View.GONE);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState){
		// Saved only when a case loaded; otherwise a recreated activity has no saved key and
		// shuffles the list again.
		super.onSaveInstanceState(outState);
		//The order of the list and the case shown, for the recreated viewer
		if (currCase != null){
			// A copy of the current order, so the restore in onCreate gets the same sequence the
			// adapter showed.
			outState.putStringArrayList("CaseKeys", new ArrayList<String>(currCases));
			outState.putString("CaseKey", currCase.get_key());
		}
	}
	
	@Override
	public void onDestroy(){
		Log.w(TAG,"onDestroy");
		super.onDestroy();
		// Paired with the registration in onCreate; it runs on every destroy, rotation included,
		// since onCreate registers again.
		LocalBroadcastManager.getInstance(radiant).unregisterReceiver(filesFound);
		boolean mRotated = false;
		if (isChangingConfigurations()){
			final int changingConfig = getChangingConfigurations();
			// getChangingConfigurations returns a bit mask; the orientation bit alone marks a
			// rotation, even when other bits are set too.
			if ((changingConfig & ActivityInfo.CONFIG_ORIENTATION) == ActivityInfo.CONFIG_ORIENTATION){
				mRotated = true;
			}
		}
		
		//Don't do these things if we are rotating - we don't want to process them twice
		//Also we don't want to DOUBLE-PERSIST Edits if we are rotating.
		if (!mRotated){
			//Persist the edits made on this device
			CloudSync.PersistDeviceEdits persistEdits = new CloudSync.PersistDeviceEdits();
			persistEdits.setPersistDeviceEditsListener(this);
			persistEdits.execute();
		}
		
		//Clean up
		System.gc();
	}
	
	/**
	 * Each value is wrapped in "##" tokens and passed with its span to setSpanBetweenTokens; for
	 * the discussion only the word "Discussion" lies between the tokens, so the findings after it
	 * are not given the spans.
	 */
	public void updateTextFields(){
		Log.w(TAG,"updateTextFields");
		if (currCase != null){
			sTemp = "##" + currCase.get_diagnosis() + "##";
			txtDiagnosis.setText(TextFormatting.setSpanBetweenTokens(sTemp,"##", new StyleSpan(Typeface.BOLD_ITALIC)));

			sTemp = "##" + currCase.get_presentation() + "##";
			txtPresentation.setText(TextFormatting.setSpanBetweenTokens(sTemp, "##", new StyleSpan(Typeface.BOLD_ITALIC)));
			
			sTemp = "##Discussion##: " + currCase.get_findings();
			txtDiscussion.setText(TextFormatting.setSpanBetweenTokens(sTemp, "##", new StyleSpan(Typeface.BOLD), new UnderlineSpan()));
		}
	}

	@Override
	public void fragmentCallback(String key, String text) {

	}

	@Override
	public void onFetchMissingImages(Boolean result) {
		Log.w(TAG,"onFetchMissingImages");
		//Parse the downloaded package and then process its images.
		if (result){
			try{
				StringBuilder text = new StringBuilder();
			    String NL = System.getProperty("line.separator");
			    
			    final File file = new File(Environment.getExternalStorageDirectory() + "/RADIANT Content/Downloaded/info/downloadPackage.txt");
			    Scanner scanner = new Scanner(new FileInputStream(file));
			    try {
			      while (scanner.hasNextLine()){
			        text.append(scanner.nextLine() + NL);
			      }
			    }
			    finally{
			      scanner.close();
			    }
			    Gson gson = new Gson();
			    CloudSyncPackage results = gson.fromJson(text.toString(),CloudSyncPackage.class);
			    
			    //Delete this file when finished
			    file.delete();
		
			    // Processing runs as a task and reports to onProcessImageListListener, which then
			    // starts the search of the download folder.
			    Common.ProcessImageList processImages = new Common.ProcessImageList(results.getImages());
			    processImages.setProcessImageListListener(this);
			    processImages.execute();
			}
			catch(FileNotFoundException e){
				e.printStackTrace();
			}
		}
	}
	
	@Override
	public void onProcessImageListListener(){
		// Uses the same path as a folder picked by hand, so downloaded images are matched by
		// FindImagesService like local ones.
		onFolderSelectedListener(new File(Environment.getExternalStorageDirectory() + "/RADIANT Content/Downloaded"));
	}

	@Override
	public void onTextEditedListener(String newText, Constants.SERIESEDITABLE field) {
		Log.w(TAG,"onTextEditedListener");
		//Set the edited field
		switch (field){
			case PRESENTATION:
				currCase.set_presentation(newText);
				break;
			case FINDINGS:
				currCase.set_findings(newText);
				break;
			case DIAGNOSIS:
				currCase.set_diagnosis(newText);
				break;
		}
		
		//Update textboxes
		updateTextFields();
		
		//Update edits record
		updateEdits(field);
	}
	
	public void updateEdits(Constants.SERIESEDITABLE field){
		Log.w(TAG,"updateEdits");
		radiant.getmDb().updateEditableCaseInfo(currCase, field);
	}
	
	@Override
	public void onPersistDeviceEdits(CloudSyncPackage results){
		Log.w(TAG,"onPersistDeviceEdits");
		// A null package means nothing came back from the cloud, so the database is not updated.
		if (results != null){
			radiant.getmDb().processUpdateCloudFromLocalResults(results);
		}
	}

	@Override
	public void onFolderSelectedListener(File f) {
		Log.w(TAG,"onFolderSelectedListener");
		setProgressBarIndeterminateVisibility(true);
		Intent intent = new Intent(this,FindImagesService.class);
		intent.putExtra("startDirectory",f);
		startService(intent);
	}


	@Override
	public boolean onNavigationItemSelected(int itemPosition, long itemId) {
		Log.w(TAG,"onNavigationItemSelected");
		// Cleared before loading, so the next case opens with the diagnosis hidden when
		// toggleDiagnosis runs.
		tglDiagnosis.setChecked(false);
		// Returns false, but loadCurrCase has already shown the selected case by then.
		loadCurrCase(currCases.get(itemPosition));
		return false;
	}


	@Override
	public void onLongPressListener() {

	}
}
