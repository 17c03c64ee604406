/*
 * Lists chapters by title and shows a show/hide toggle only on chapters that have sub-chapters.
 * merged is the list each lookup reads, origList is the list given at construction, and resetData
 * points merged back at origList. The title and the toggle both carry the chapter key as their
 * tag, so click handlers can find the chapter.
 */
package com.lorvetia.radiant.android.Adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filterable;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.lorvetia.radiant.android.R;
import com.lorvetia.radiant.shared.Chapter;

import java.util.List;

public class AdapterChapterList extends ArrayAdapter<Chapter> implements Filterable{
	
	AdapterChapterList adapter;
	Context context;
	int layoutResourceId;
	List<Chapter> merged, origList;
	
	public AdapterChapterList(List<Chapter> merged, int layoutResourceId, Context context){
		super(context, layoutResourceId, merged);
		
		this.merged = merged;
		// Same list object as merged at first, kept as the list that resetData restores.
		origList = merged;
		this.context = context;
		this.layoutResourceId = layoutResourceId;
		
	}
	
	@Override
	public int getCount(){
		return merged.size();
	}
	
	@Override
	public Chapter getItem(int position){
		return merged.get(position);
	}
	
	@Override
	public long getItemId(int position){
		return merged.get(position).hashCode();
	}
	
	public void resetData(){
		merged = origList;
		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		View row = convertView;
		ChapterHolder holder = null;
		
		if (row == null){
			// The context must be an Activity, because its layout inflater is used.
			LayoutInflater inflater = ((Activity)context).getLayoutInflater();
			row = inflater.inflate(layoutResourceId, parent, false);
			
			holder = new ChapterHolder();
			holder.btnShowHideChapters = (ToggleButton)row.findViewById(R.id.btnShowHideChapters);
			holder.txtChapterTitle = (TextView)row.findViewById(R.id.txtChapterTitle);
			row.setTag(holder);
		}
		else{
			holder = (ChapterHolder)row.getTag();
		}

		Chapter chapter = merged.get(position);
		holder.txtChapterTitle.setText(chapter.get_title());
		holder.txtChapterTitle.setTag(chapter.get_key());
		// The toggle gets the same key as the title, so a toggle click can find its chapter.
		holder.btnShowHideChapters.setTag(chapter.get_key());
		
		// A null or an empty sub-chapter list makes the toggle INVISIBLE, which keeps its layout
		// space, unlike GONE. Visibility is set on every call because rows are recycled.
		if (chapter.get_subChapters() != null){
			if (chapter.get_subChapters().size() > 0){
				holder.btnShowHideChapters.setVisibility(View.VISIBLE);
			}
			else{
				holder.btnShowHideChapters.setVisibility(View.INVISIBLE);
			}
		}
		else{
			holder.btnShowHideChapters.setVisibility(View.INVISIBLE);
		}

		return row;
	}
	
	
	static class ChapterHolder{
		
		ToggleButton btnShowHideChapters;
		TextView txtChapterTitle;
		
	}
	
}
