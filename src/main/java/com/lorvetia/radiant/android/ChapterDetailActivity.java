/*
 * Shows one chapter's detail on a phone, with the action-bar tabs acting as a breadcrumb of the
 * chapters opened. loadChapter is the single path that loads a chapter: it can add a tab, and it
 * always swaps in a fresh ChapterDetailFragment. Picking a subchapter pushes a new tab and a new
 * fragment. Picking an earlier tab trims every tab after it and reloads that chapter. The public
 * tabAddedByCode flag keeps onTabSelected from reacting while a tab is being added.
 */
package com.lorvetia.radiant.android;

import android.app.ActionBar;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.lorvetia.radiant.android.CloudServices.CloudSync;
import com.lorvetia.radiant.android.Fragments.ChapterDetailFragment;
import com.lorvetia.radiant.android.Fragments.RADIANTImageFragment;
import com.lorvetia.radiant.android.TouchListeners.TouchListener;
import com.lorvetia.radiant.shared.Chapter;

public class ChapterDetailActivity extends CloudSync implements RADIANTImageFragment.FragmentCallbackListener, ActionBar.TabListener, ChapterDetailFragment.SubchapterSelectedListener, TouchListener.OnLongPressListener {

	/**
	 * True only while loadChapter adds a tab, so that onTabSelected ignores the selection caused
	 * by the selecting addTab call instead of trimming tabs and loading the chapter a second time.
	 */
	public boolean tabAddedByCode = false;
	private ListView chapList;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView, because window features cannot be requested once content
		// has been added.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.activity_chapter_detail);
		getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		// Show the Up button in the action bar.
		getActionBar().setDisplayHomeAsUpEnabled(true);
		setTitle("");

		// savedInstanceState is non-null when there is fragment state
		// saved from previous configurations of this activity
		// (e.g. when rotating the screen from portrait to landscape).
		// In this case, the fragment will automatically be re-added
		// to its container so we don't need to manually add it.
		if (savedInstanceState == null) {
			// Create the detail fragment and add it to the activity
			// using a fragment transaction.
			loadChapter(getIntent().getStringExtra("chapterKey"), true);
		}
	}

	/**
	 * Looks up the chapter to label its tab, adds the tab only when addTab is true, then replaces
	 * whatever fragment holds the detail container with a new one built for the key.
	 */
	protected void loadChapter(String key, Boolean addTab){
		Bundle arguments;
		ChapterDetailFragment fragment;
		Chapter currChapter = radiant.getmDb().getChapterByKey(key);

		tabAddedByCode = true;
		if (addTab) {
			onAddTab(currChapter);
		}
		// Cleared straight after the add so that later taps on tabs by the user are handled.
		tabAddedByCode = false;
		arguments = new Bundle();
		// The fragment is given the key, not the Chapter object, under the same argument name that
		// ChapterListActivity uses.
		arguments.putString("chapterKey", 
				key);
		fragment = new ChapterDetailFragment();
		fragment.setArguments(arguments);
		getSupportFragmentManager().beginTransaction()
		.replace(R.id.chapter_detail_container, fragment).commit();		
	}
	
	public void onAddTab(Chapter chapter) {
		ActionBar actionbar = getActionBar();
		// The tab's tag holds the chapter key, which onTabSelected casts back to a String to
		// reload that chapter.
		actionbar.addTab(actionbar.newTab().setText(chapter.get_title())
				.setIcon(R.drawable.chapter_expand)
				.setTag(chapter.get_key())
				.setTabListener(this), true); 
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		switch(id){
		case android.R.id.home: 
			// Returning true consumes the Up press, so this activity stays open.
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void fragmentCallback(String type, String text) {

	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {

	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft){
		if(!tabAddedByCode){
			// Counts down from the last tab so the indexes still to be removed do not shift. With
			// 4 tabs and position 1 selected, it removes index 3 and then 2, leaving 0 and 1.
			for (int x = getActionBar().getTabCount() - 1; x > tab.getPosition(); x--) {			
				getActionBar().removeTabAt(x);
			}
			// False because the selected tab already exists.
			loadChapter((String)tab.getTag(), false);
		}
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
		
	}

	private ListView getList(){
		// Looked up once and then cached in chapList.
		if (chapList == null){
			chapList = (ListView) findViewById(R.id.lstSubchapters);
		}
		return chapList;
	}
	
	@Override
	public void subchapterSelected(Chapter chap) {
		// A chapter with null subchapters hides the list. Otherwise the list is refilled with the
		// subchapters and shown, and in both cases the chapter then gets its own tab and detail
		// fragment.
		if (chap.get_subChapters() != null){
			getList().setAdapter(new ArrayAdapter(this, 
					android.R.layout.simple_list_item_activated_1, 
					chap.get_subChapters()));		
			getList().setVisibility(View.VISIBLE);
		}
		else getList().setVisibility(View.GONE);
		loadChapter(chap.get_key(), true);		
	}

	@Override
	public void onLongPressListener() {
		
	}
}
