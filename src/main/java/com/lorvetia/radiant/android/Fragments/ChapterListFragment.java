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

import com.lorvetia.radiant.android.Adapters.AdapterChapterList;
import com.lorvetia.radiant.android.CloudServices.CloudSync;
import com.lorvetia.radiant.android.Common;
import com.lorvetia.radiant.android.FindImagesService;
import com.lorvetia.radiant.android.R;
import com.lorvetia.radiant.shared.Chapter;
import com.lorvetia.radiant.shared.Constants;
import com.lorvetia.radiant.shared.RADIANTImage;
import com.lorvetia.radiant.shared.TeachingFile;

import java.io.File;
import java.util.List;

/**
 * A list fragment representing the chapters of a Teaching File. List items
 * can be given an 'activated' state upon selection.
 * <p/>
 * Activities containing this fragment MUST implement the {@link Callbacks}
 * interface.
 */
public class ChapterListFragment extends RADIANTListFragment implements Common.ProcessImageList.OnProcessImageListListener {

    /**
     * The serialization (saved instance state) Bundle key representing the
     * activated item position.
     */
    private static final String STATE_ACTIVATED_POSITION = "activated_position";
    /**
     * atRoot selects what onCreate lists: the teaching file's top-level chapters when true, or the
     * sub-chapters of currChapter when false.
     */
    TeachingFile currTF;
    Boolean atRoot = true;
    Chapter currChapter = null;
    private BroadcastReceiver filesFound;

    public interface Callbacks {
        /**
         * Callback for when an item has been selected.
         */
        public void onItemSelected(String id);
    }

    /**
     * No-op callbacks used while detached, so mCallbacks is never null and a click with no host
     * activity is dropped.
     */
    private static Callbacks sDummyCallbacks = new Callbacks() {
        @Override
        public void onItemSelected(String id) {
        }
    };

    private Callbacks mCallbacks = sDummyCallbacks;

    /**
     * The current activated item position.
     */
    private int mActivatedPosition = ListView.INVALID_POSITION;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public ChapterListFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Preserve fragment
        setRetainInstance(true);

        // The hosting activity's intent is expected to carry the teaching file key under "KEY";
        // without extras the activity is finished.
        Bundle extras = getActivity().getIntent().getExtras();

        // Register a receiver, until onDestroy
        LocalBroadcastManager.getInstance(radiant).registerReceiver(
                filesFound = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        // A failure while hiding the spinner is ignored, so recreate() still runs.
                        try{getActivity().setProgressBarIndeterminateVisibility(false);} catch (Exception ex) {}

                        //Recreate the activity to pick up changed database values
                        getActivity().recreate();
                    }
                }, new IntentFilter("filesFound")
        );

        if (atRoot) {
            if (extras != null) {
                currTF = radiant.getmDb().getTFByKey(extras.getString("KEY"), true);
                if (currTF == null) {
                    //Teaching file not found
                    Toast.makeText(getActivity().getApplicationContext(), "Can't find this Teaching File. Try downloading it first!", Toast.LENGTH_LONG).show();
                    //Exit back to dashboard
                    getActivity().finish();
                } else {
                    // The view is recorded as last viewed only after the teaching file is found.
                    radiant.getmDb().updateLastViewed(Constants.CONTENT_TYPE.TEACHINGFILE, currTF.get_key());
                    getActivity().setTitle(currTF.get_title());
                    //Scan for missing images
                    checkForMissingImages();
                    setListAdapter(new AdapterChapterList(currTF.get_chapters(), R.layout.fragment_chapter_with_subs, getActivity()));
                }
            } else {
                //Teaching file not found
                getActivity().finish();
            }
        } else {
            // Needs currChapter to be non-null. Only onListItemClick sets it, and it clears atRoot
            // at the same time.
            setListAdapter(new AdapterChapterList(currChapter.get_subChapters(), R.layout.fragment_chapter_with_subs, getActivity()));
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(radiant).unregisterReceiver(filesFound);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Single-choice mode gives the restored position below its 'activated' look.
        getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        // Restore the previously serialized activated item position.
        if (savedInstanceState != null
                && savedInstanceState.containsKey(STATE_ACTIVATED_POSITION)) {
            setActivatedPosition(savedInstanceState.getInt(STATE_ACTIVATED_POSITION));
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Activities containing this fragment must implement its callbacks.
        if (!(activity instanceof Callbacks)) {
            throw new IllegalStateException("Activity must implement fragment's callbacks.");
        } else {
            mCallbacks = (Callbacks) activity;
        }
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

        // Stores the chosen chapter and leaves root mode, so a later onCreate lists its
        // sub-chapters.
        currChapter = (Chapter) listView.getAdapter().getItem(position);
        atRoot = false;
        mCallbacks.onItemSelected(((Chapter) listView.getAdapter().getItem(position)).get_key());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // An unset position is not saved, so a restore leaves nothing checked.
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
        getListView().setChoiceMode(activateOnItemClick
                ? ListView.CHOICE_MODE_SINGLE
                : ListView.CHOICE_MODE_NONE);
    }

    /**
     * INVALID_POSITION unchecks the previously activated row instead of checking a new one.
     */
    private void setActivatedPosition(int position) {
        if (position == ListView.INVALID_POSITION) {
            getListView().setItemChecked(mActivatedPosition, false);
        } else {
            getListView().setItemChecked(position, true);
        }

        mActivatedPosition = position;
    }

    private void checkForMissingImages() {
        final List<RADIANTImage> missingImages = radiant.getmDb().findMissingImagesTFByKey(currTF.get_key());
        // Only a null result skips the prompt. An empty list still shows the dialog.
        if (missingImages != null) {
            //There are missing images!
            //Ask the user where to find them
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setIcon(R.drawable.av_download);
            builder.setTitle("Where can I find the missing images?");
            // The index passed to onClick follows this array: 0 is cloud storage, 1 is local
            // folder.
            builder.setItems(new String[]{"Cloud storage", "Local folder"}, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case 0:
                            //Cloud storage
                            getActivity().setProgressBarIndeterminateVisibility(true);
                            CloudSync.FetchGCSImages fetchGCSImages = new CloudSync.FetchGCSImages(missingImages, currTF.get_key());
                            //Begin download sequence
                            fetchGCSImages.execute();
                            break;
                        case 1:
                            //Local folder
                            FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                            // Removes any fragment already tagged "dialog", so only one picker is
                            // shown. The back stack entry lets Back close it.
                            Fragment prev = getActivity().getSupportFragmentManager().findFragmentByTag("dialog");
                            if (prev != null) {
                                ft.remove(prev);
                            }
                            ft.addToBackStack(null);

                            // Create and show the dialog.
                            FilePickerFragment.newInstance(0).show(ft, "dialog");
                            break;
                    }
                }
            });
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    /**
     * Scans the folder "RADIANT Content/Downloaded" on external storage for the images, using
     * FindImagesService.
     */
    @Override
    public void onProcessImageListListener() {
        //Search the downloaded content folder for the images
        Intent intent = new Intent(getActivity(), FindImagesService.class);
        intent.putExtra("startDirectory", new File(Environment.getExternalStorageDirectory() + "/RADIANT Content/Downloaded"));
        getActivity().startService(intent);
    }
}
