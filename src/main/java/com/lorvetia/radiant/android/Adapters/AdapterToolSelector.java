/*
 * Shows tools as rows of an icon and a label, both for the closed view and for the drop-down list.
 * getView and getDropDownView both go through initView, which reads the drawable ID and the label
 * at the same position from two parallel arrays.
 */
package com.lorvetia.radiant.android.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorvetia.radiant.android.R;

public class AdapterToolSelector extends ArrayAdapter {

    Context context;
    String[] labels;
    Integer [] buttonIds;

    /**
     * objects sets the item count. labels must hold at least as many entries, because initView
     * indexes both arrays by position.
     */
    public AdapterToolSelector(Context context, int resource, Integer[] objects, String [] labels) {
        super(context, resource, objects);
        this.context = context;
        this.buttonIds = objects;
        this.labels = labels;
    }

    public View initView(int position, View convertView, ViewGroup parent) {
        // Inflates a fresh view on every call and ignores convertView, so no row is reused.
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View toolSelector = inflater.inflate(R.layout.tool_selector, parent, false);

        ImageView toolIcon = (ImageView) toolSelector.findViewById(R.id.toolIcon);
        toolIcon.setImageDrawable(context.getResources().getDrawable(buttonIds[position]));
        TextView txtToolLabel = (TextView) toolSelector.findViewById(R.id.txtToolLabel);
        txtToolLabel.setText(labels[position]);
        // Tags the view with the drawable resource ID, so the caller can tell from the view which
        // tool was chosen.
        toolSelector.setTag(buttonIds[position]);

        return toolSelector;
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
