/*
 * Fills a spinner with cases labelled only by position, as "Case 1", "Case 2" and so on. Each
 * row's text view is tagged with the case key at that position, so a selection can be mapped back
 * to its key. The same drop-down style row serves both the closed spinner and its open list.
 */
package com.lorvetia.radiant.android.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

public class AdapterCases extends ArrayAdapter<String>{
	
	private final Context context;
	private final List<String> caseKeys;


	public AdapterCases(Context context, int textViewResourceId, List<String> caseKeys){
		super(context, textViewResourceId, caseKeys);
		this.context = context;
		this.caseKeys = caseKeys;
	}

	/**
	 * A new row is inflated on each call and convertView is not used. For example, position 0
	 * shows "Case 1" and is tagged with caseKeys.get(0).
	 */
	public View initView(int position, View convertView, ViewGroup parent){
		
		LayoutInflater inflater = 
				(LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		View row = inflater.inflate(android.R.layout.simple_spinner_dropdown_item, parent, false);
		((TextView)row.findViewById(android.R.id.text1)).setText("Case " + (position + 1));
		((TextView)row.findViewById(android.R.id.text1)).setTag(caseKeys.get(position));

		return(row);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return initView(position, convertView, parent);
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		 return initView(position, convertView, parent);
	}
}
