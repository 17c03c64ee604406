/*
 * Main chapter browser, which reacts to the chapter list, to folder picks and to the end of the
 * image scan. In two-pane layouts a picked chapter replaces the detail fragment beside the list,
 * and currParent remembers it. Picking a subchapter first adds a tab for that remembered parent
 * and then shows the subchapter, so the tabs trace the path taken. On one pane, a pick starts
 * ChapterDetailActivity instead. A folder pick starts FindImagesService, whose "filesFound"
 * broadcast makes the activity recreate itself.
 */
package com.lorvetia.radiant.android;

import android.app.ActionBar;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.lorvetia.radiant.android.Fragments.ChapterDetailFragment;
import com.lorvetia.radiant.android.Fragments.ChapterListFragment;
import com.lorvetia.radiant.android.Fragments.FilePickerFragment;
import com.lorvetia.radiant.android.Fragments.RADIANTImageFragment;
import com.lorvetia.radiant.android.TouchListeners.TouchListener;
import com.lorvetia.radiant.shared.Chapter;

import java.io.File;

public class ChapterListActivity extends RADIANTActivity implements ChapterListFragment.Callbacks, ActionBar.TabListener, FilePickerFragment.OnFolderSelectedListener, RADIANTImageFragment.FragmentCallbackListener, ChapterDetailFragment.SubchapterSelectedListener, TouchListener.OnLongPressListener {

	/**
	 * Set in onCreate when the layout contains the detail container, and left false otherwise.
	 */
	private boolean mTwoPane;
	/**
	 * Chapter currently in the detail pane. It is only set by onItemSelected in two-pane mode, and
	 * onAddTab needs it to be non-null.
	 */
	private Parent currParent;
	/**
	 * When true, onTabSelected ignores selections.
	 */
	public boolean tabAddedByCode = false; 
	/**
	 * Kept so onDestroy can unregister the same receiver instance it registered.
	 */
	private BroadcastReceiver filesFound;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.activity_chapter_list);

		getActionBar().setHomeButtonEnabled(true);
		getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		
		// Rebuild the activity once the image scan has finished, until onDestroy
		LocalBroadcastManager.getInstance(radiant).registerReceiver(filesFound = new BroadcastReceiver(){
			@Override
			public void onReceive(Context context, Intent intent) {
				// Rebuilding the activity reloads the list with the images the service has stored.
				recreate();
			}
		}, new IntentFilter("filesFound")); 
		
		if (findViewById(R.id.chapter_detail_container) != null) {
			// The detail container view will be present only in the
			// large-screen layouts. If this view is present, then the
			// activity should be in two-pane mode.
			mTwoPane = true;

			// In two-pane mode, list items should be given the
			// 'activated' state when touched.
			((ChapterListFragment) getSupportFragmentManager().findFragmentById(
					R.id.chapter_list))
					.setActivateOnItemClick(true);
		}
	}

	@Override
	protected void onDestroy() {
		// Unregistered before super.onDestroy, which balances the registration made in onCreate.
		LocalBroadcastManager.getInstance(radiant).unregisterReceiver(filesFound);
		super.onDestroy();
	}

	public void onAddTab() {
		ActionBar actionbar = getActionBar();
		// Labels the tab with the remembered parent's title and tags it with its key, for
		// onTabSelected.
		actionbar.addTab(actionbar.newTab().setText(currParent.mTitle)
				.setIcon(R.drawable.chapter_expand)
				.setTag(currParent.mKey)
				.setTabListener(this), true); 
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		switch(id){
		case android.R.id.home: 
			// With tabs present, recreating drops them all and returns to the top-level list. Up
			// is consumed whether or not that happens.
			if (getActionBar().getTabCount() != 0) {
				recreate();
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onItemSelected(String id) {
		if (mTwoPane) {
			// Recorded before the fragment swap, so a later subchapterSelected adds a tab for this
			// chapter.
			currParent = new Parent(id, radiant.getmDb().getChapterTitleByKey(id));
			Bundle arguments = new Bundle();
			arguments.putString("chapterKey", id);
			ChapterDetailFragment fragment = new ChapterDetailFragment();
			fragment.setArguments(arguments);
			getSupportFragmentManager().beginTransaction()
			.replace(R.id.chapter_detail_container, fragment).commit();		
		} else {
			Intent detailIntent = new Intent(this, ChapterDetailActivity.class);
			detailIntent.putExtra("chapterKey", id);
			// Both the key and the title travel as extras, so the detail activity needs no lookup
			// to start loading.
			detailIntent.putExtra("ChapterTitle", radiant.getmDb().getChapterTitleByKey(id));
			startActivity(detailIntent);
		}
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {

	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		if(!tabAddedByCode){
			// Trims the tabs after the selected one, as in ChapterDetailActivity. The list is then
			// refilled with the tagged chapter's subchapters, while the detail pane is left
			// unchanged. A chapter without subchapters leaves the list as it was.
			for (int x = getActionBar().getTabCount() - 1; x > tab.getPosition(); x--) {			
				getActionBar().removeTabAt(x);
			}
			Chapter chap = radiant.getmDb().getChapterByKey((String)tab.getTag());
			if (chap.get_subChapters() != null){
				ListView lv = (ListView)findViewById(android.R.id.list);
				lv.setAdapter(new ArrayAdapter(this, 
						android.R.layout.simple_list_item_activated_1, 
						chap.get_subChapters()));
			}
		}
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
		
	}

	@Override
	public void onFolderSelectedListener(File f) {
    	// The spinner needs the progress feature requested in onCreate. It stays on until the
    	// "filesFound" broadcast causes a recreate.
    	setProgressBarIndeterminateVisibility(true);
    	Intent intent = new Intent(this, FindImagesService.class);
    	// File is Serializable, and FindImagesService reads it back with getSerializableExtra.
    	intent.putExtra("startDirectory", f);
    	startService(intent);
	}

	@Override
	public void fragmentCallback(String type, String text) {
	}

	@Override
	public void subchapterSelected(Chapter c) {
		// Order matters: the tab is added for the chapter shown so far, and only then does
		// onItemSelected move currParent to the subchapter.
		onAddTab();
		onItemSelected(c.get_key());
	}
	
    /**
     * Key and title of the chapter shown in the detail pane, which are exactly what a tab needs.
     */
    private class Parent {
    	
    	String mKey, mTitle;
    	
    	private Parent(String key, String title) {
    		mKey = key;
    		mTitle = title;
    	}
    }

	@Override
	public void onLongPressListener() {
		
	}
}
