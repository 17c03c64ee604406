package com.lorvetia.radiant.android.Fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.lorvetia.radiant.android.Adapters.AdapterQuestion;
import com.lorvetia.radiant.android.CloudServices.CloudSync;
import com.lorvetia.radiant.android.Common;
import com.lorvetia.radiant.android.FindImagesService;
import com.lorvetia.radiant.android.R;
import com.lorvetia.radiant.shared.Constants;
import com.lorvetia.radiant.shared.Question;
import com.lorvetia.radiant.shared.RADIANTImage;
import com.lorvetia.radiant.shared.Test;

import java.io.File;
import java.util.List;

/**
 * A list fragment representing a list of Questions. List items can be given an
 * 'activated' state upon selection.
 * <p>
 * Activities containing this fragment MUST implement the {@link Callbacks}
 * interface.
 */
public class QuestionListFragment extends RADIANTListFragment
		implements Common.ProcessImageList.OnProcessImageListListener {
	/**
     * A dummy implementation of the {@link Callbacks} interface that does
     * nothing. Used only when this fragment is not attached to an activity.
     */
    private static Callbacks sDummyCallbacks = new Callbacks() {
        // Keeps mCallbacks non-null while detached, so list clicks need no null check.
        @Override
        public void onItemSelected(String id) {
        }
    };
    
    /**
     * The current activated item position.
     */
    private int mActivatedPosition = ListView.INVALID_POSITION;
    public Test currTest;
    Question currQuestion = null;
    private BroadcastReceiver filesFound;
	/**
	 * The serialization (saved instance state) Bundle key representing the activated item position.
	 */
	private static final String STATE_ACTIVATED_POSITION = "activated_position";
	
	/**
 	* A callback interface that all activities containing this fragment must
 	* implement. This mechanism allows activities to be notified of item
 	* selections.
 	*/
 	public interface Callbacks {
 		/**
 		* Callback for when an item has been selected.
 		*/
 		public void onItemSelected(String id);
 	}
 	
 	/**
 	 * Replaced in onAttach and reset to the dummy in onDetach.
 	 */
 	private Callbacks mCallbacks = sDummyCallbacks;
    
    @Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Restore the previously serialized activated item position.
		if (savedInstanceState != null
				&& savedInstanceState.containsKey(STATE_ACTIVATED_POSITION)) {
			// Restored here rather than in onCreate because it needs the list view.
			setActivatedPosition(savedInstanceState
					.getInt(STATE_ACTIVATED_POSITION));
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// Activities containing this fragment must implement its callbacks.
		if (!(activity instanceof Callbacks)) {
			throw new IllegalStateException(
					"Activity must implement fragment's callbacks.");
		}

		mCallbacks = (Callbacks) activity;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Retained, so onCreate runs once and the receiver registration and test load are not
		// repeated on rotation. The receiver stays registered until onDestroy.
		setRetainInstance(true);
		Bundle extras = getActivity().getIntent().getExtras();
		
		//receiver to receive messages about scanning folder for files
		LocalBroadcastManager.getInstance(radiant)
			.registerReceiver(filesFound = new BroadcastReceiver(){
			@Override
			public void onReceive(Context context, Intent intent) {
				// Any filesFound broadcast clears the progress indicator and recreates the hosting
				// activity so the test is loaded again.
				getActivity().setProgressBarIndeterminateVisibility(false);
				getActivity().recreate();
			}
			
		}, new IntentFilter("filesFound"));
		
		if(extras != null){
			// The test key comes from the "KEY" extra. A missing test or an empty question list
			// shows a toast and finishes the activity.
			currTest = radiant.getmDb().getTestByKey(extras.getString("KEY"), true);
			if(currTest == null){
				Toast.makeText(this.getActivity().getApplicationContext(),
						"Can't find this Test. Try downloading it first!", Toast.LENGTH_LONG).show();
				getActivity().finish();
			} else if (currTest.get_questions() == null || currTest.get_questions().isEmpty()) {
				Toast.makeText(this.getActivity().getApplicationContext(),
						"This test doesn't have any questions. Try redownloading it and if the problem persists, report it as a bug.",
						Toast.LENGTH_LONG).show();
				getActivity().finish();
			} else {
				// Last-viewed is recorded only for a test that loaded with questions.
				radiant.getmDb().updateLastViewed(Constants.CONTENT_TYPE.TEST, currTest.get_key());
				getActivity().setTitle(currTest.get_title());
				checkForMissingImages();
				
				// Built from the flattened question list; positions in onListItemClick index into
				// this list.
				AdapterQuestion quesAdapter = new AdapterQuestion(currTest.getFlatQuestionList(), R.layout.question_row,
						getActivity());				
				setListAdapter(quesAdapter);
			}
		} else {
			getActivity().finish();
		}
	}
	
	private void checkForMissingImages() {
		final List<RADIANTImage> missingImages = radiant.getmDb().findMissingImagesTestByKey(currTest.get_key());
		// Null means nothing is missing; a non-null empty list still shows the dialog.
		if(missingImages != null){
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setIcon(R.drawable.av_download);
            builder.setTitle("Missing Images");
			builder.setMessage(currTest.get_title() + " has missing images. Where would you like to get them from?");

	        builder.setPositiveButton("Cloud Storage", new DialogInterface.OnClickListener() {
	        	public void onClick(DialogInterface dialog, int which) {
					// This indicator is turned off only by the filesFound receiver registered in
					// onCreate.
					getActivity().setProgressBarIndeterminateVisibility(true);
					CloudSync.FetchGCSImages gcsDownload = new CloudSync.FetchGCSImages(missingImages, currTest.get_key());
					gcsDownload.execute();
				}
			});
	        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
	        builder.setNeutralButton("Local Folder",new DialogInterface.OnClickListener() {
	        	public void onClick(DialogInterface dialog, int which) {
	                // Create an instance of the dialog fragment and show it
		        	FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
		            // Removes any existing "dialog" fragment so only one picker is shown; the back
		            // stack entry lets Back close it.
		            Fragment prev = getActivity().getSupportFragmentManager().findFragmentByTag("dialog");
		            if (prev != null) ft.remove(prev);
		            ft.addToBackStack(null);
		            // Create and show the dialog.
		            FilePickerFragment newFragment = FilePickerFragment.newInstance(0);	
		            newFragment.show(ft, "dialog");
	            	
	        	}
	        });

	        AlertDialog dialog = builder.create();
	        dialog.show();		
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		LocalBroadcastManager.getInstance(radiant).unregisterReceiver(filesFound);
	}

	@Override
	public void onDetach() {
		super.onDetach();

		// Reset the active callbacks interface to the dummy implementation.
		mCallbacks = sDummyCallbacks;
	}

	@Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
    	super.onListItemClick(listView, view, position, id);
    	
    	// Notify the active callbacks interface (the activity, if the
        // fragment is attached to one) that an item has been selected.
    	if(view.isEnabled()){
    		currQuestion = (Question) listView.getAdapter().getItem(position);
    		mCallbacks.onItemSelected(currQuestion.get_key());
	    } else {
	    	currQuestion = null;
	    	mCallbacks.onItemSelected(null);
	    }
    }
    
    @Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// INVALID_POSITION is not saved, so a missing key means no position is restored.
		if (mActivatedPosition != ListView.INVALID_POSITION) {
			// Serialize and persist the activated item position.
			outState.putInt(STATE_ACTIVATED_POSITION, mActivatedPosition);
		}
	}
    
    /**
	 * Turns on activate-on-click mode. When this mode is on, list items will be
	 * given the 'activated' state when touched.
	 */
	public void setActivateOnItemClick(boolean activateOnItemClick) {
		// When setting CHOICE_MODE_SINGLE, ListView will automatically
		// give items the 'activated' state when touched.
		getListView().setChoiceMode(
				activateOnItemClick ? ListView.CHOICE_MODE_SINGLE : ListView.CHOICE_MODE_NONE);
	}

	private void setActivatedPosition(int position) {
		if (position == ListView.INVALID_POSITION) {
			// Clearing the activation unchecks the row that was previously activated.
			getListView().setItemChecked(mActivatedPosition, false);
		} else {
			getListView().setItemChecked(position, true);
		}

		mActivatedPosition = position;
	}

	@Override
	public void onProcessImageListListener() {
		// Starts FindImagesService scanning "RADIANT Content/Downloaded" on external storage.
		Intent fileFill = new Intent(getActivity(), FindImagesService.class);
		fileFill.putExtra("startDirectory", 
				new File(Environment.getExternalStorageDirectory()+"/RADIANT Content/Downloaded"));
		getActivity().startService(fileFill);					  		              
	}
}
