/*
 * Shows cases as list rows and lets each row download, share or discard its case, and filters the
 * list by a JSON-encoded content filter. The adapter keeps two lists: origList is the list passed
 * in, and merged is the list currently shown, which getCount, getItem and getView all read.
 * AllFilter builds a new list from origList off the UI thread and swaps merged in publishResults,
 * and resetData swaps origList back in. Download and non-shared discard replace the ListView's
 * adapter with a new AdapterCase built from the application's current inventory.
 */
package com.lorvetia.radiant.android.Adapters;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.lorvetia.radiant.android.CloudServices.CloudSync;
import com.lorvetia.radiant.android.Fragments.ContentDeleteFragment;
import com.lorvetia.radiant.android.Fragments.ContentShareFragment;
import com.lorvetia.radiant.android.R;
import com.lorvetia.radiant.android.RADIANT;
import com.lorvetia.radiant.shared.Case;
import com.lorvetia.radiant.shared.CloudSyncPackage;
import com.lorvetia.radiant.shared.Constants;
import com.lorvetia.radiant.shared.ContentFilter;
import com.lorvetia.radiant.shared.RADIANTBase;

import java.util.ArrayList;
import java.util.List;

public class AdapterCase extends ArrayAdapter<Case> implements Filterable
{
	/**
	 * Created lazily by getFilter and then reused, so every filter request goes through the same
	 * AllFilter.
	 */
	Filter filter;
	AdapterCase adapter;
	List<Case> merged;
	/**
	 * Until a filter publishes a new list, this is the same list object as merged, so removing a
	 * case from merged also removes it from origList.
	 */
	List<Case> origList;
	Context context;
	RADIANT radiant;
	/**
	 * Only an explicit false shows the diagnosis title; both null and true hide it.
	 */
	Boolean hideDiagnosis;
	int layoutResourceId;

	/**
	 * Caches a row's child views so that a recycled row is rebound without calling findViewById
	 * again.
	 */
	static class CaseHolder
	{
		int intUpDownShown;
		TextView txtDiagnosis;
		TextView txtPresentation;
		TextView txtShareIntro;
		TextView txtShareMessage;
		Button btnUpload;
		Button btnDownload;
		Button btnContentLocation;
		Button btnDiscard;
		Button btnShare;
		ImageView imgSharedWithMe;
	}

	public AdapterCase(List<Case> merged, int layoutResourceId, Context context, Boolean hideDiagnosis)
	{
		super(context, layoutResourceId, merged);
		this.merged = merged;
		this.origList = merged;
		this.context = context;
		this.layoutResourceId = layoutResourceId;
		this.hideDiagnosis = hideDiagnosis;
		radiant = ((RADIANT)context.getApplicationContext());
	}

	@Override
	public int getCount()
	{
		return merged.size();
	}

	@Override
	public Case getItem(int position)
	{
		return merged.get(position);
	}

	/**
	 * Compares keys case-insensitively against the shown list only and returns the first match, or
	 * null when no shown case has the key.
	 */
	public Case getItemByKey(String key) {
		Case _case =  null;
		for(Case c : merged){
			if(c.get_key().equalsIgnoreCase(key)){
				_case = c;
				break;
			}
		}
		return _case;
	}
	
	@Override
	public long getItemId(int position)
	{
		// Ids come from the case's hashCode, not from its position in the list.
		return merged.get(position).hashCode();
	}

	/**
	 * Undoes any filter by showing the original list again.
	 */
	public void resetData()
	{
		merged = origList;
		notifyDataSetChanged();
	}

	@Override
	public Filter getFilter()
	{
		if (filter == null)
			filter = new AllFilter();
		return filter;
	}

	@Override
	public View getView(final int position, View row, final ViewGroup parent)
	{
		CaseHolder holder = null;

		// Listeners are attached only when a row is inflated, so they must read the case key from
		// the button's tag, which is reset on each bind below.
		if(row == null)
		{
			LayoutInflater inflater = ((FragmentActivity)context).getLayoutInflater();
			row = inflater.inflate(layoutResourceId, parent, false);

			holder = new CaseHolder();
			holder.btnUpload = (Button)row.findViewById(R.id.btnUpload);
			holder.btnDownload = (Button)row.findViewById(R.id.btnDownload);
			holder.btnContentLocation = (Button)row.findViewById(R.id.btnContentLocation);
			holder.btnDiscard = (Button)row.findViewById(R.id.btnDiscard);
			holder.btnShare = (Button)row.findViewById(R.id.btnShare);
			holder.imgSharedWithMe = (ImageView)row.findViewById(R.id.imgSharedWithMe);

			holder.btnDownload.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(final View v)
				{
					// Rows are recycled, so look the case up by the key on the button
					final Case c = getItemByKey((String) v.getTag());

					// Dims the download button at once as feedback while the fetch runs.
					v.setAlpha(.2f);
					CloudSyncPackage fetchPackage = new CloudSyncPackage();
					// Asks the cloud for this single case key, typed as CASE content.
					fetchPackage.getDeviceInventory().addBaseObject(new RADIANTBase((String) v.getTag(), Constants.CONTENT_TYPE.toInteger(Constants.CONTENT_TYPE.CASE), false));
					CloudSync.FetchContentByKeys fetchContent = new CloudSync.FetchContentByKeys(fetchPackage, c.is_sharedWithMe());
					fetchContent.setFetchContentByKeysListener(new CloudSync.FetchContentByKeys.OnFetchContentByKeysListener()
					{
						@Override
						public void onFetchContentByKeysListener(CloudSyncPackage results)
						{
							// Stores the fetched content locally, refreshes the in-memory
							// inventory, then rebuilds the whole list from that inventory, which
							// drops any filter that was in effect.
							radiant.getmDb().processInventoryUpdateFromCloud(results);
							radiant.reflectLocalInventoryChange();
							((ListView)parent).setAdapter(new AdapterCase(radiant.getmCurrentInventory().getCases(), R.layout.dashboard_row, context, hideDiagnosis));
						}
					});
					fetchContent.execute();

					if(c.is_sharedWithMe())
					{
						// The row is removed only when the consume task returns true; a failed
						// task leaves the list unchanged. The fetch, queued first, has then already
						// rebuilt the list from the inventory, which keeps the downloaded case, so
						// only a list that this adapter still shows loses the row.
						new CloudSync.ConsumeSharedContent(c.get_sharer(), c.get_key())
						{
							@Override
							protected void onPostExecute(Boolean consumed)
							{
								if(consumed && ((ListView)parent).getAdapter() == AdapterCase.this)
								{
									merged.remove(c);
									notifyDataSetChanged();
								}
							}
						}.execute();
					}
				}
			});

			holder.btnUpload.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(final View v)
				{
				}
			});

			holder.btnShare.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					FragmentTransaction ft = ((FragmentActivity)context).getSupportFragmentManager().beginTransaction();
					Fragment prev = ((FragmentActivity)context).getSupportFragmentManager().findFragmentByTag("dialog");
					if (prev != null)
						ft.remove(prev);
					ft.addToBackStack(null);
					ContentShareFragment csf = ContentShareFragment.newInstance(0, Constants.CONTENT_TYPE.CASE, (String) v.getTag());
					csf.show(ft, "dialog");
				}
			});

			// Shared cases are removed by consuming the share in the cloud; the user's own cases
			// go through the delete dialog, which receives the row's title text.
			holder.btnDiscard.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					Case c = getItemByKey((String) v.getTag());
					if(c.is_sharedWithMe())
					{
						new CloudSync.ConsumeSharedContent(c.get_sharer(), c.get_key())
						{
							@Override
							protected void onPostExecute(Boolean consumed)
							{
								// A failed consume leaves the row in place.
								if(consumed)
								{
									merged.remove(c);
									notifyDataSetChanged();
								}
							}
						}.execute();
					}
					else
					{
						// Any dialog already showing under the "dialog" tag is removed first, so
						// only one dialog is open at a time.
						FragmentTransaction ft = ((FragmentActivity)context).getSupportFragmentManager().beginTransaction();
						Fragment prev = ((FragmentActivity)context).getSupportFragmentManager().findFragmentByTag("dialog");
						if (prev != null)
							ft.remove(prev);
						ft.addToBackStack(null);
						ContentDeleteFragment cdf = ContentDeleteFragment.newInstance(0, Constants.CONTENT_TYPE.CASE, (String)v.getTag(), ((TextView)((View)v.getParent()).findViewById(R.id.txtRowTitle)).getText().toString());
						cdf.show(ft, "dialog");
						((ListView)parent).setAdapter(new AdapterCase(radiant.getmCurrentInventory().getCases(), R.layout.dashboard_row, context, hideDiagnosis));
					}
				}
			});

			holder.txtDiagnosis = (TextView)row.findViewById(R.id.txtRowTitle);
			holder.txtPresentation = (TextView)row.findViewById(R.id.txtRowDescription);
			holder.txtShareIntro = (TextView)row.findViewById(R.id.txtShareIntro);
			holder.txtShareMessage = (TextView)row.findViewById(R.id.txtSharedMessage);

			// Decided once per inflated row, since every row of an adapter shares the same
			// hideDiagnosis value.
			if(hideDiagnosis != null && hideDiagnosis == false)
				row.findViewById(R.id.txtRowTitle).setVisibility(View.VISIBLE);
			else
				row.findViewById(R.id.txtRowTitle).setVisibility(View.GONE);

			row.setTag(holder);

		}
		else
			holder = (CaseHolder)row.getTag();

		// Every bind sets each view's tag, visibility and text in both branches below, so nothing
		// from a recycled row's earlier case stays behind.
		Case c = merged.get(position);
		holder.btnUpload.setTag(c.get_key());
		holder.btnDownload.setTag(c.get_key());
		holder.btnDiscard.setTag(c.get_key());
		holder.btnShare.setTag(c.get_key());
		// Sharing is offered only when the case can be shared and the current user's subscription
		// status is VALID.
		holder.btnShare.setVisibility((c.get_canShare() && radiant.getmCurrentUser().getSubscription_status() == Constants.SUBSCRIPTION_STATUS.VALID) ? View.VISIBLE : View.GONE);

		// Cases both in the cloud and on the device need neither transfer; cloud-only cases offer
		// download; local-only cases offer upload only while an internet connection is reported.
		if(c.get_cloud() && c.get_local())
		{
			holder.btnContentLocation.setBackgroundResource(R.drawable.cloud_local);
			holder.btnUpload.setVisibility(View.GONE);
			holder.btnDownload.setVisibility(View.GONE);
		}
		else if(c.get_cloud())
		{
			holder.btnContentLocation.setBackgroundResource(R.drawable.collections_cloud);
			holder.btnDownload.setVisibility(View.VISIBLE);
			holder.btnUpload.setVisibility(View.GONE);
		}
		else
		{
			holder.btnContentLocation.setBackgroundResource(R.drawable.collections_collection);
			if(radiant.ismInternetConnection())
			{
				holder.btnUpload.setVisibility(View.VISIBLE);
				holder.btnDownload.setVisibility(View.GONE);
			}
			else
			{
				holder.btnUpload.setVisibility(View.GONE);
				holder.btnDownload.setVisibility(View.GONE);
			}
		}

		holder.txtDiagnosis.setText(c.get_diagnosis());
		holder.txtPresentation.setText(c.get_presentation());
		if(c.is_sharedWithMe())
		{
			holder.imgSharedWithMe.setVisibility(View.VISIBLE);
			holder.txtShareIntro.setVisibility(View.VISIBLE);
			holder.txtShareMessage.setVisibility(View.VISIBLE);
			// Shared-with-me rows replace the location icon with the sharer line and quoted
			// message; for example, a message of Look at this is shown with surrounding quotes,
			// and an empty message shows no text.
			holder.btnContentLocation.setVisibility(View.GONE);

			holder.txtShareMessage.setText(TextUtils.isEmpty(c.get_message()) ? null : "\"" + c.get_message() + "\"");

			holder.txtShareIntro.setText(c.get_sharer() + " shared this with you on " + c.get_dateShared());
		}
		else
		{
			holder.imgSharedWithMe.setVisibility(View.GONE);
			holder.txtShareIntro.setVisibility(View.GONE);
			holder.txtShareMessage.setVisibility(View.GONE);
			holder.btnContentLocation.setVisibility(View.VISIBLE);
			
			holder.txtShareMessage.setText(null);
			holder.txtShareIntro.setText(null);
		}

		return row;
	}

	private class AllFilter extends Filter
	{
		/**
		 * The constraint is a ContentFilter serialized as JSON; an empty or null constraint
		 * returns merged as it is now, so it does not undo an earlier filter, which resetData
		 * does.
		 */
		@Override
		protected FilterResults performFiltering(CharSequence constraint)
		{
			FilterResults results = new FilterResults();

			// We implement here the filter logic
			if(constraint == null || constraint.length() == 0)
			{
				// No filter implemented we return all the list
				results.values = merged;
				results.count = merged.size();
			}
			else
			{
				Gson gson = new Gson();
				ContentFilter cf = gson.fromJson(constraint.toString(), ContentFilter.class);

				// Each filter starts from the full list, so successive filters do not narrow
				// cumulatively. merged, which the list reads, is replaced only in publishResults on
				// the UI thread.
				List<Case> nOrigList = new ArrayList<Case>();

				for (Case c : origList)
				{
					// A location outside 0, 1 and 2 matches no case, so the result is an empty
					// list.
					switch(cf.get_location())
					{
					case 2 :
					{
						// cloud and local
						if(divFilter(c, cf) && textFilter(c, cf) && !nOrigList.contains(c))
							nOrigList.add(c);

						break;
					}
					case 0 :
					{
						// cloud only
						if(c.get_cloud() && !c.get_local())
						{
							if(divFilter(c, cf) && textFilter(c, cf) && !nOrigList.contains(c))
								nOrigList.add(c);
						}

						break;
					}
					case 1 :
					{
						// local
						if(c.get_local() && ((!cf.get_newContentOnly()) || (c.get_lastViewed() == null || c.get_lastViewed().isEmpty())))
						{
							if(divFilter(c, cf) && textFilter(c, cf) && !nOrigList.contains(c))
								nOrigList.add(c);
						}

						break;
					}
					}
				}

				results.values = nOrigList;
				results.count = nOrigList.size();
			}

			return results;
		}

		/**
		 * Passes every case when no divisions are selected; otherwise a case passes if it shares
		 * any division with the filter. For example, filter divisions 3 and 5 against case
		 * divisions 1 and 5 pass on 5.
		 */
		protected boolean divFilter(Case c, ContentFilter cf)
		{
			boolean selectable = true;

			if (cf.get_divisions() != null && cf.get_divisions().size() != 0)
			{
				selectable = false;
				// div filter ON
				L1:
					for (Integer i : cf.get_divisions())
					{
						for (Integer d : c.get_divisions())
						{
							if (d.equals(i))
							{
								// meets div boundaries
								selectable = true;
								break L1;
							}
						}
					}
			}

			return selectable;
		}

		/**
		 * Matching is a case-insensitive substring test, tried on the diagnosis only when
		 * includeDiagnosis is set and then on each keyword. For example, the text pneu matches a
		 * keyword Pneumonia; with no keywords and no diagnosis match the case fails.
		 */
		protected boolean textFilter(Case c, ContentFilter cf)
		{
			boolean selectable = true;

			if (cf.get_text() == null || cf.get_text().length() == 0)
				return selectable;
			else
			{
				if (cf.get_includeDiagnosis())
				{
					// Select if the diagnosis matches the text
					if (c.get_diagnosis() != null && c.get_diagnosis().toLowerCase().contains(cf.get_text().toLowerCase()))
						return selectable;
				}

				selectable = false;

				if (c.get_keywords() != null)
				{
					L1:
						for (String s : c.get_keywords())
						{
							if (s.toLowerCase().contains(cf.get_text().toLowerCase()))
							{
								// matches a keyword
								selectable = true;
								break L1;
							}
						}
				}
			}

			return selectable;
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void publishResults(CharSequence constraint, FilterResults results)
		{
			// No matches show an empty list. Only a filter that failed (no values) leaves merged
			// as it was.
			if(results.values == null)
				notifyDataSetInvalidated();
			else
			{
				merged = (List<Case>)results.values;
				notifyDataSetChanged();
			}
		}
	}
}
