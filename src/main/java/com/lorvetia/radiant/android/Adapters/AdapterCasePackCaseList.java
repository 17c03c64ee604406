/*
 * Shows cases as rows of diagnosis and presentation, tints the row of each case whose key is in
 * currCasePackCases, and filters the rows by a ContentFilter encoded as JSON. Two lists back the
 * adapter: origList, the list given at construction, and merged, which every count, item and row
 * lookup reads. AllFilter builds a new list from origList and publishResults swaps it into merged,
 * while resetData points merged back at origList. setCurrCasePackCases changes only the highlight
 * set and does not notify the list, so rows change only when they are next drawn.
 */
package com.lorvetia.radiant.android.Adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.google.gson.Gson;
import com.lorvetia.radiant.android.R;
import com.lorvetia.radiant.android.RADIANT;
import com.lorvetia.radiant.shared.Case;
import com.lorvetia.radiant.shared.ContentFilter;

import java.util.ArrayList;
import java.util.List;

public class AdapterCasePackCaseList extends ArrayAdapter<Case> implements
		Filterable {

	AdapterCasePackCaseList adapter;
	Filter filter;
	Context context;
	RADIANT radiant;
	int layoutResourceId;
	/**
	 * Both start as the same list object; filtering replaces merged, while origList stays the base
	 * that each filter starts from.
	 */
	List<Case> merged, origList;
	String casePackKey;
	/**
	 * Keys of the cases in the current pack; null highlights no row.
	 */
	List<String> currCasePackCases;

	public AdapterCasePackCaseList(List<Case> merged, int layoutResourceId,
			Context context, List<String> currCasePackCases) {

		super(context, layoutResourceId, merged);

		this.merged = merged;
		this.origList = merged;
		this.context = context;
		this.layoutResourceId = layoutResourceId;
		this.radiant = (RADIANT) context.getApplicationContext();
		
		this.currCasePackCases = currCasePackCases;

	}

	@Override
	public int getCount() {
		return merged.size();
	}

	//Recherche de la position
	public int getPositionByKey(String key) {
		for (int i = 0; i < merged.size(); i++) {
			if (merged.get(i).get_key().equalsIgnoreCase(key)){
				return i;
			}
		}
		return -1;
	}
	
	@Override
	public Case getItem(int position) {
		return merged.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the case's hashCode, so it depends on Case.hashCode and not on the row's
		// position.
		return merged.get(position).hashCode();
	}
	
	public void resetData() {
		merged = origList;
		notifyDataSetChanged();
	}
	
	@Override
	public Filter getFilter() {
		if (filter == null){
			// Created on first use and then reused, so every filter request goes through the same
			// AllFilter.
			filter = new AllFilter();
		}
		return filter;
		
	}
	
	public void setCurrCasePackCases(List<String> currCasePackCases){
		this.currCasePackCases = currCasePackCases;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View row = convertView;
		CaseHolder holder = null;

		if (row == null) {
			// The context must be an Activity, because its layout inflater is used.
			LayoutInflater inflater = ((Activity) context)
					.getLayoutInflater();
			row = inflater.inflate(layoutResourceId, parent, false);

			holder = new CaseHolder();
			holder.txtDiagnosis = (TextView) row
					.findViewById(R.id.txtRowTitle);
			holder.txtPresentation = (TextView) row.findViewById(R.id.txtRowDescription);
			
			// The row layout also holds sharing and storage controls; they are hidden once at
			// inflate time, and recycled rows keep them hidden.
			row.findViewById(R.id.txtShareIntro).setVisibility(View.GONE);
			row.findViewById(R.id.txtSharedMessage).setVisibility(View.GONE);
			row.findViewById(R.id.btnContentLocation).setVisibility(View.GONE);
			row.findViewById(R.id.btnUpload).setVisibility(View.GONE);
			row.findViewById(R.id.btnDownload).setVisibility(View.GONE);
			row.findViewById(R.id.btnShare).setVisibility(View.GONE);
			row.findViewById(R.id.btnDiscard).setVisibility(View.GONE);
			row.findViewById(R.id.imgSharedWithMe).setVisibility(View.GONE);
			
			row.setTag(holder);
		} else {
			holder = (CaseHolder) row.getTag();
		}

		Case c = merged.get(position);
		holder.txtDiagnosis.setText(c.get_diagnosis());
		holder.txtPresentation.setText(c.get_presentation());
		// The diagnosis view carries the case key as its tag, so code elsewhere can map a row back
		// to its case.
		holder.txtDiagnosis.setTag(c.get_key());
		
		//if the case is in the case pack, it is highlighted
		if (currCasePackCases != null && currCasePackCases.contains(c.get_key())){	
			row.setBackgroundColor(radiant.getResources().getColor(android.R.color.holo_blue_dark));
		}
		else {
			row.setBackgroundColor(radiant.getResources().getColor(android.R.color.transparent));
		}
		

		return row;
	}

	private class AllFilter extends Filter {
		
		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			
			FilterResults result = new FilterResults();
			
			//If the constraint is set (is not empty), it holds a JSON ContentFilter
			//used to filter the cases. Otherwise, return the current cases
			if (constraint != null && constraint.length() != 0) {

				Gson gson = new Gson();
				ContentFilter cf = gson.fromJson(constraint.toString(), ContentFilter.class);
				
				// Each filter starts again from origList, so a second filter does not narrow an
				// already filtered result. merged, which the list reads, is replaced only in
				// publishResults on the UI thread.
				List<Case> nList = new ArrayList<Case>();
				
				for (Case c : origList) {

					//location filtering
					switch (cf.get_location()) {
						case 0:
							if (c.get_cloud() && !c.get_local()) {
								if (divFilter(c, cf) && textFilter(c, cf)){
									// contains uses Case.equals, so a case equal to one already
									// added is not added twice.
									if (!nList.contains(c)){
										nList.add(c);
									}
								}
							}
							break;
						case 1:
							if (c.get_local()) {
								if (cf.get_newContentOnly()) {
									if (c.get_lastViewed() == null
											|| c.get_lastViewed().isEmpty()) {
										if (divFilter(c, cf) && textFilter(c, cf)){
											if (!nList.contains(c)){
												nList.add(c);
											}
										}
									}
								} else {
									if (divFilter(c, cf) && textFilter(c, cf)){
										if (!nList.contains(c)){
											nList.add(c);
										}
									}
								}
							}
							break;
						case 2:
							if (divFilter(c, cf) && textFilter(c, cf)){
								if (!nList.contains(c)){
									nList.add(c);
								}
							}
					}
				}

				result.values = nList;
				result.count = nList.size();
				return result;

			} else {
				// This is the list shown now, not origList, so an empty constraint keeps the
				// current filtering in place.
				result.values = merged;
				result.count = merged.size();
			}

			return result;

		}

		protected boolean divFilter(Case c, ContentFilter cf) {

			// When the filter names divisions, a case passes if any of its divisions equals any
			// filter division; for example, filter [2, 5] and a case with [5] passes.
			if (cf.get_divisions() == null || cf.get_divisions().size() == 0)
				return true;

			Boolean divFound = false;

			for (Integer div : cf.get_divisions()) {
				// The break ends only the inner loop; the outer loop goes on, but divFound stays
				// true once it is set.
				for (Integer contentDiv : c.get_divisions()) {
					if (contentDiv.equals(div)) {
						divFound = true;
						break;
					}
				}
			}

			return divFound;
		}

		/**
		 * Matches text case-insensitively as a substring of the diagnosis (only when
		 * includeDiagnosis is true; only the case page sets it) or of any keyword. For example, "Frac" matches the keyword
		 * "fracture". Empty text passes every case.
		 */
		protected boolean textFilter(Case c, ContentFilter cf) {

			if (cf.get_text() == null || cf.get_text().length() == 0)
				return true;

			if (Boolean.TRUE.equals(cf.get_includeDiagnosis()) && c.get_diagnosis() != null
					&& c.get_diagnosis().toLowerCase()
							.contains(cf.get_text().toLowerCase())) {
				return true;
			}
			
			// A case without keywords passes only through the diagnosis check above.
			if (c.get_keywords() != null){
			
				for (String keyword : c.get_keywords()) {
					if (keyword.toLowerCase().contains(
							cf.get_text().toLowerCase())) {
						return true;
					}
				}
			}

			return false;
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void publishResults(CharSequence constraint,
				FilterResults results) {

			// Zero matches show an empty list. Only a failed filter (no values) leaves merged
			// unchanged, and the adapter only reports itself invalidated.
			if (results.values == null) {
				notifyDataSetInvalidated();
			} else {
				// The filtered list becomes merged, and origList is left as it was.
				merged = (List<Case>) results.values;
				notifyDataSetChanged();
			}
		}
		

	}

	public static class CaseHolder {
		TextView txtDiagnosis;
		TextView txtPresentation;
	}

}
