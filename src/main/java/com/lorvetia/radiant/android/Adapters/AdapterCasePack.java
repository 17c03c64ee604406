/*
 * Lists case packs by title in a spinner, for both the closed spinner and its dropdown. Each call
 * to initView inflates a new platform dropdown-item row, ignoring any recycled view. The row's
 * text view carries the pack's key as its tag, so a selected row can be traced back to its pack.
 */
package com.lorvetia.radiant.android.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.lorvetia.radiant.shared.CasePack;

import java.util.List;

public class AdapterCasePack extends ArrayAdapter<CasePack>
{
	private final Context context;
	private final List<CasePack> casePacks;
	
	public AdapterCasePack(Context context, int textViewResourceId, List<CasePack> objects)
	{
		super(context, textViewResourceId, objects);
		this.context = context;
		casePacks = objects;
	}
	
	/**
	 * Both getView and getDropDownView delegate here, so the closed spinner and the dropdown use
	 * the same row layout.
	 */
	public View initView(int position, View convertView, ViewGroup parent)
	{
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		View row = inflater.inflate(android.R.layout.simple_spinner_dropdown_item, parent, false);
					
		((TextView)row.findViewById(android.R.id.text1)).setText(casePacks.get(position).get_title());
		((TextView)row.findViewById(android.R.id.text1)).setTag(casePacks.get(position).get_key());
		
		return row;	
	}
	
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
       return initView(position, convertView, parent);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent)
    {
       return initView(position, convertView, parent);
    }
}
