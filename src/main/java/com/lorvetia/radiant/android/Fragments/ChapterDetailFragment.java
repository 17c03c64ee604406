/*
 * Shows one chapter: its text, a list of its subchapters when it has any, and a child image
 * fragment for the chapter's series. The chapter is looked up by the key passed in the arguments
 * under "chapterKey", and the hosting activity must implement SubchapterSelectedListener, which is
 * handed any subchapter that is tapped. onCreate loads the chapter, and onActivityCreated binds
 * the views and fills them through updateNavigator. The seek bar callbacks do nothing.
 */
package com.lorvetia.radiant.android.Fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lorvetia.radiant.android.Adapters.AdapterChapterList;
import com.lorvetia.radiant.android.R;
import com.lorvetia.radiant.shared.Chapter;

public class ChapterDetailFragment extends RADIANTFragment implements SeekBar.OnSeekBarChangeListener {
	public static final String ARG_ITEM_ID = "chapterKey";
	SubchapterSelectedListener subchapSelListener;
	private Chapter currChapter;
	TextView txtContent;
	ListView subChapters;
	View dividingLine;

	public interface SubchapterSelectedListener {
		public void subchapterSelected(Chapter newChapter);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Checking here makes a host without the callback fail as soon as it attaches, rather than
		// later when a subchapter is tapped.
		if(activity instanceof SubchapterSelectedListener) {
			subchapSelListener = (SubchapterSelectedListener) activity;
		}
		else {
			throw new IllegalStateException(activity.toString() 
					+ " must implement fragment's callbacks.");
		}
	}
	
	public void loadFragment() {
		// Each call builds a new image fragment and replaces whatever is in fragment_container, so
		// only the newest one stays.
		RADIANTImageFragment riFragment = new RADIANTImageFragment();
		riFragment.setSeries(currChapter.get_series());
    	getChildFragmentManager().beginTransaction().replace(R.id.fragment_container, riFragment).commit();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Retaining the instance keeps currChapter across configuration changes, so the database
		// lookup is not repeated on rotation.
		setRetainInstance(true);

		// Arguments must be set before onCreate. Without the key, currChapter stays unset, and a
		// null value sets it to null; either way updateNavigator leaves the views untouched.
		if (getArguments().containsKey(ARG_ITEM_ID)) {
			if(getArguments().getString(ARG_ITEM_ID) != null) {
				currChapter = radiant.getmDb().getChapterByKey(getArguments().getString(ARG_ITEM_ID));
				loadFragment();
			}
			else {
				currChapter = null;
			}
		}
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Views are looked up here, after onCreateView has returned the inflated layout, so
		// getView is not null.
		txtContent = (TextView)getView().findViewById(R.id.txtContent);
		subChapters = (ListView)getView().findViewById(R.id.lstSubchapters);
		dividingLine = getView().findViewById(R.id.dividingLine);
		updateNavigator();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		return inflater.inflate(R.layout.fragment_chapter_detail, container, false);
	}

	public void updateNavigator() {
		if(currChapter  != null) {
			txtContent.setText(currChapter.get_content());
			// A non-null but empty subchapter list still shows the list and the divider, only with
			// no rows.
			if(currChapter.get_subChapters() != null) {
				subChapters.setVisibility(View.VISIBLE);
				dividingLine.setVisibility(View.VISIBLE);
				AdapterChapterList childrenAdapter = new AdapterChapterList(currChapter.get_subChapters(), R.layout.fragment_chapter_with_subs, getView().getContext());
				subChapters.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
				subChapters.setAdapter(childrenAdapter);
				subChapters.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					//Intercept when subchapters are clicked in order to load the one that was selected
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						// The tapped item is read from the list's adapter and passed to the host,
						// which decides how to open it.
						subchapSelListener.subchapterSelected((Chapter) subChapters.getAdapter().getItem(position));
					}
				});
			}
			else {
				getView().findViewById(R.id.dividingLine).setVisibility(View.GONE);
				subChapters.setVisibility(View.GONE);
			}
			loadFragment();
		}
	}


	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		
	}
}
