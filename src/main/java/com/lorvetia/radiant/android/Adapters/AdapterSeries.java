/*
 * Backs a dashboard list with one row per Series and adds a JSON-driven filter over the same data.
 * The adapter keeps two references: origList, the list it was built with, and merged, the list the
 * rows actually read. The filter builds a new list from origList on a worker thread and swaps it
 * into merged on publish, and resetData swaps origList back. Each row's buttons read the series
 * key from their own tag at click time. Downloading and discarding rebuild the ListView's adapter
 * from the app's current inventory.
 */
package com.lorvetia.radiant.android.Adapters;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.lorvetia.radiant.android.CloudServices.CloudSync;
import com.lorvetia.radiant.android.Fragments.ContentDeleteFragment;
import com.lorvetia.radiant.android.Fragments.ContentShareFragment;
import com.lorvetia.radiant.android.R;
import com.lorvetia.radiant.android.RADIANT;
import com.lorvetia.radiant.shared.CloudSyncPackage;
import com.lorvetia.radiant.shared.Constants;
import com.lorvetia.radiant.shared.ContentFilter;
import com.lorvetia.radiant.shared.RADIANTBase;
import com.lorvetia.radiant.shared.Series;

import java.util.ArrayList;
import java.util.List;

public class AdapterSeries extends ArrayAdapter<Series> implements Filterable {

	/**
	 * The list the rows are drawn from; either origList or the last filter result.
	 */
	List<Series> merged;
	int layoutResourceId;
	Context context;
	Filter filter;
	/**
	 * The unfiltered list; starts as the same object as merged because both are assigned the
	 * constructor's argument.
	 */
	List<Series> origList;
	RADIANT radiant;
	AdapterSeries adapter;

	public AdapterSeries(List<Series> series, int layoutResourceId,
			Context context) {
		super(context, layoutResourceId, series);
		merged = series;
		origList = series;
		this.context = context;
		this.layoutResourceId = layoutResourceId;
		// Keeps the application object, which holds the local database and current inventory used
		// by the click handlers.
		radiant = (RADIANT) context.getApplicationContext();
	}

	public int getCount() {
		return merged.size();
	}

	public Series getItem(int position) {
		return merged.get(position);
	}

	/**
	 * The row id is the series' hashCode, so two series with equal hashes share an id.
	 */
	public long getItemId(int position) {
		return merged.get(position).hashCode();
	}

	/**
	 * Undoes any filter by pointing the rows back at the full list.
	 */
	public void resetData() {
		merged = origList;
		notifyDataSetChanged();
	}

	public Filter getFilter() {
		// One AllFilter is created lazily and reused for every later filtering call.
		if (filter == null)
			filter = new AllFilter();
		return filter;
	}

	@Override
	public View getView(final int position, View row, final ViewGroup parent) {
		SeriesHolder holder = null;

		// Listeners are attached only when a row is first inflated; recycled rows keep them and
		// get fresh key tags below.
		if (row == null) {
			LayoutInflater inflater = ((FragmentActivity) context)
					.getLayoutInflater();
			row = inflater.inflate(layoutResourceId, parent, false);

			holder = new SeriesHolder();
		

			holder.btnUpload = (Button) row.findViewById(R.id.btnUpload);
			holder.btnDownload = (Button) row.findViewById(R.id.btnDownload);
			holder.btnContentLocation = (Button) row
					.findViewById(R.id.btnContentLocation);
			holder.btnDiscard = (Button) row.findViewById(R.id.btnDiscard);
			holder.btnShare = (Button) row.findViewById(R.id.btnShare);
	

			holder.btnDownload.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					CloudSyncPackage cloudSyncPackage = new CloudSyncPackage();
					// Requests one object: the clicked row's key, typed as a series, with false as
					// the third argument.
					cloudSyncPackage.getDeviceInventory().addBaseObject(
							new RADIANTBase((String) v.getTag(),
									Constants.CONTENT_TYPE.toInteger(Constants.CONTENT_TYPE.SERIES),
									false));
					CloudSync.FetchContentByKeys fetchContent = new CloudSync.FetchContentByKeys(cloudSyncPackage, false);
					fetchContent.setFetchContentByKeysListener(new CloudSync.FetchContentByKeys.OnFetchContentByKeysListener() {

						@Override
						public void onFetchContentByKeysListener(
								CloudSyncPackage cspResponse) {
							// Once the fetch returns, the response is applied to the local
							// database and inventory, then the list is rebound to a new adapter
							// over the refreshed series.
							radiant.getmDb().processInventoryUpdateFromCloud(
									cspResponse);
							radiant.reflectLocalInventoryChange();
							((ListView) parent)
									.setAdapter(new AdapterSeries(radiant
											.getmCurrentInventory().getSeries(),
											R.layout.dashboard_row, context));
						}
					});
					fetchContent.execute();

				}
			});

			holder.btnUpload.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
				}
			});

			holder.btnShare.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {

					FragmentTransaction ft = ((FragmentActivity) (context))
							.getSupportFragmentManager().beginTransaction();
					Fragment prev = ((FragmentActivity) (context))
							.getSupportFragmentManager().findFragmentByTag(
									"dialog");
					// Any open dialog tagged "dialog" is removed in the same transaction, so only
					// one share or delete dialog is showing.
					if (prev != null) {
						ft.remove(prev);
					}
					ft.addToBackStack(null);
					ContentShareFragment
							.newInstance(0, Constants.CONTENT_TYPE.SERIES,
									(String) v.getTag()).show(ft, "dialog");
				}
			});

			holder.btnDiscard.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {

					FragmentTransaction ft = ((FragmentActivity) (context))
							.getSupportFragmentManager().beginTransaction();
					Fragment prev = ((FragmentActivity) (context))
							.getSupportFragmentManager().findFragmentByTag(
									"dialog");
					if (prev != null) {
						ft.remove(prev);
					}
					ft.addToBackStack(null);
					// The title is read from the row containing the button, so the delete dialog
					// shows the series' diagnosis text.
					TextView title = (TextView) ((View) v.getParent())
							.findViewById(R.id.txtRowTitle);
					ContentDeleteFragment.newInstance(0,
							Constants.CONTENT_TYPE.SERIES, (String) v.getTag(),
							title.getText().toString()).show(ft, "dialog");
					((ListView) parent)
							.setAdapter(new AdapterSeries(radiant
									.getmCurrentInventory().getSeries(),
									R.layout.dashboard_row, context));
				}
			});


			holder.txtDiagnosis = (TextView) row
					.findViewById(R.id.txtRowTitle);
			holder.txtDescription = (TextView) row
					.findViewById(R.id.txtShareIntro);
			holder.txtPresentation = (TextView) row
					.findViewById(R.id.txtSharedMessage);
			holder.txtFindings = (TextView) row
					.findViewById(R.id.txtRowDescription);
			
			row.setTag(holder);
		} else {
			holder = (SeriesHolder) row.getTag();
		}
		Series series = merged.get(position);
		
		// Tags are reset on every bind so the shared listeners always act on the series now shown
		// in this row.
		holder.btnDownload.setTag(series.get_key());
		holder.btnUpload.setTag(series.get_key());
		holder.btnDiscard.setTag(series.get_key());
		holder.btnShare.setTag(series.get_key());

		// Set Button Visibility
		holder.btnContentLocation.setVisibility(Button.GONE);

		holder.btnUpload.setVisibility(Button.GONE);
		holder.btnDownload.setVisibility(Button.GONE);
		// Of the five buttons, only btnDiscard is not hidden here.
		holder.btnShare.setVisibility(Button.GONE);

		row.findViewById(R.id.imgSharedWithMe).setVisibility(View.GONE);
		
		// The diagnosis fills the row title, and findings fill the row description.
		holder.txtDiagnosis.setText(series.get_diagnosis());
		holder.txtPresentation.setText(series.get_presentation());
		holder.txtDescription.setText(series.get_description());
		holder.txtFindings.setText(series.get_findings());
		
		return row;

	}

	private class AllFilter extends Filter {

		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			FilterResults filterResults = new FilterResults();
			// An empty constraint keeps merged as it is, which may already be a filtered list
			// rather than the full one.
			if (constraint == null || constraint.length() == 0) {
				filterResults.values = merged;
				filterResults.count = merged.size();
			} else {
				Gson gson = new Gson();
				// The constraint is a JSON-encoded ContentFilter, parsed again on each call.
				ContentFilter cf = gson.fromJson(constraint.toString(),
						ContentFilter.class);
				// Each filter starts from the full list, so filters never stack. "merged", which the
				// list reads, is replaced only in publishResults on the UI thread.
				List<Series> nList = new ArrayList<Series>();
				for (Series c : origList) {
					// Location 0 keeps series in the cloud but not stored locally, 1 keeps local
					// ones, and 2 keeps all; any other value adds nothing, so the result is empty.
					switch (cf.get_location()) {
					case 0:
						// The contains check uses equals, so a series that equals one already
						// collected is added only once.
						if (c.get_cloud() && !c.get_local() && divFilter(c, cf)
								&& textFilter(c, cf) && !nList.contains(c))
							nList.add(c);
						break;
					case 1:
						if (c.get_local() && divFilter(c, cf)
								&& textFilter(c, cf) && !nList.contains(c))
							nList.add(c);
						break;
					case 2:
						if (divFilter(c, cf) && textFilter(c, cf)
								&& !nList.contains(c))
							nList.add(c);
						break;
					}
				}
				filterResults.values = nList;
				filterResults.count = nList.size();
			}
			return filterResults;
		}

		protected boolean divFilter(Series c, ContentFilter cf) {
			boolean divFilter = true;
			// With no divisions in the filter every series passes; otherwise it passes if it
			// shares at least one division, e.g. filter [3, 5] and series [5] gives true.
			if (cf.get_divisions() != null && cf.get_divisions().size() != 0) {
				divFilter = false;
				for (Integer i : cf.get_divisions()) {
					for (Integer d : c.get_divisions()) {
						if (d.equals(i)) {
							divFilter = true;
							// This break only leaves the inner loop; the outer loop keeps going
							// but cannot turn the result back to false.
							break;
						}
					}
				}
			}
			return divFilter;
		}

		protected boolean textFilter(Series c, ContentFilter cf) {
			boolean textFilter = true;
			// A series passes if the text is empty or its diagnosis contains the text in any case,
			// e.g. "Frac" matches "Hip fracture"; only then are keywords checked.
			if (cf.get_text() != null && cf.get_text().length() != 0 && (c.get_diagnosis() == null
							|| !c.get_diagnosis().toLowerCase()
							.contains(cf.get_text().toLowerCase()))){
				textFilter = false;
				// With no keywords, a series whose diagnosis did not match fails.
				if(c.get_keywords() != null)
				for (String s : c.get_keywords()) {
					if (s.toLowerCase().contains(cf.get_text().toLowerCase())){
						textFilter = true;
						break;
					}
				}
			}
			return textFilter;
		}

		@Override
		protected void publishResults(CharSequence constraint,
				FilterResults results) {
			// A result with no items shows an empty list. Only a failed filter (no values) leaves
			// "merged" unchanged and only invalidates the view.
			if (results.values == null)
				notifyDataSetInvalidated();
			else {
				// The unchecked cast relies on performFiltering always storing a List of Series in
				// values.
				merged = (List<Series>) results.values;
				notifyDataSetChanged();
			}
		}
	}

	/**
	 * Caches a row's views so a recycled row skips the findViewById lookups; it is stored as the
	 * row's tag.
	 */
	static class SeriesHolder {
		TextView txtDiagnosis;
		TextView txtDescription;
		TextView txtPresentation;
		TextView txtFindings;

		Button btnContentLocation;
		Button btnDownload;
		Button btnUpload;
		Button btnShare;
		Button btnDiscard;

	}

}
