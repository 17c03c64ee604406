/*
 * Shows groups with title and description, plus two optional row buttons: one fetches a group's
 * details and opens the GroupInfo screen, the other removes the group from the list. The listeners
 * are set only when a row is inflated, and they find their group through the key that getView
 * stores as the button's tag. A recycled row therefore acts on the group it shows now.
 * setButtonVisibility and setCanRemove decide which buttons show on rows drawn afterwards, and a
 * GroupRemovedCallback, if one is set, is told after each removal.
 */
package com.lorvetia.radiant.android.Adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.TextView;

import com.lorvetia.radiant.android.CloudServices.CloudSync;
import com.lorvetia.radiant.android.Common;
import com.lorvetia.radiant.android.R;
import com.lorvetia.radiant.shared.Group;

import java.util.List;

public class AdapterGroups extends ArrayAdapter<Group> implements Filterable {
	AdapterGroups adapter;
	Context context;
	int layoutResourceId;
	/**
	 * The same list object as the ArrayAdapter's backing list, so remove() shrinks the list that
	 * getCount reads.
	 */
	List<Group> merged;
	/**
	 * By default the info button shows and the remove button is hidden.
	 */
	Boolean buttonVisible = true;
	Boolean canRemove = false;
	private GroupRemovedCallback callback;

	public AdapterGroups(List<Group> merged, int layoutResourceId,
						 Context context) {
		super(context, layoutResourceId, merged);

		this.merged = merged;
		this.context = context;
		this.layoutResourceId = layoutResourceId;
	}

	

	public interface GroupRemovedCallback {
		 void groupRemoved();
	}
	
	public void setCallback(GroupRemovedCallback callback) {
	    this.callback = callback;
	}
	
	public void setButtonVisibility(Boolean visible){
		buttonVisible = visible;
	}
	
	public void setCanRemove(Boolean mCanRemove){
		canRemove = mCanRemove;
	}

	@Override
	public int getCount() {
		return merged.size();
	}

	@Override
	public Group getItem(int position) {
		return merged.get(position);
	}

	@Override
	public long getItemId(int position) {
		return merged.get(position).hashCode();
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		View row = convertView;
		GroupHolder holder = null;

		if (row == null) { //not recycled view
			// The inflater comes from getContext, so this adapter does not need an Activity
			// context.
			LayoutInflater inflater = LayoutInflater.from(getContext());
			row = inflater.inflate(layoutResourceId, parent, false);

			holder = new GroupHolder();
			holder.txtGroupName = (TextView)row.findViewById(R.id.txtGroupName);
			holder.txtGroupDesc = (TextView)row.findViewById(R.id.txtGroupDesc);
			holder.imgbtnMoreInfo = (ImageButton)row.findViewById(R.id.imgbtnMoreInfo);
			holder.imgbtnRemove = (ImageButton)row.findViewById(R.id.imgbtnRemove);
			holder.imgbtnRemove.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// ArrayAdapter.remove removes from its backing list, which is the list passed
					// to the constructor, so the caller's list shrinks too. The button's tag is the
					// key of the group its row shows now.
					for (Group g : merged) {
						// The tag is compared with equals; only the first group with that key is
						// removed.
						if (g.get_key().equals(v.getTag())) {
							remove(g);
							break;
						}
					}
					notifyDataSetChanged();
					if(callback != null) {
				      callback.groupRemoved();
				    }
				}
			});
			holder.imgbtnMoreInfo.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// The group key comes from this button's tag, set in getView. The info screen
					// opens when the fetch ends, only for a non-null group; on a failure nothing
					// opens.
					new CloudSync.FetchGroupInfo((String)v.getTag(), true, true) {
						@Override
						protected void onPostExecute(Group g) {
							if(g != null) {
								Intent i = new Intent("com.lorvetia.radiant.android.GroupInfo");
								i.putExtra("GroupInfo", g);
								context.startActivity(i);
							}
						}
					}.execute();

				}
			});
			// Buttons inside a list row are made non-focusable so that the row itself still
			// receives item clicks.
			holder.imgbtnMoreInfo.setFocusable(false);
			holder.imgbtnMoreInfo.setFocusableInTouchMode(false);
			holder.imgbtnRemove.setFocusable(false);
			holder.imgbtnRemove.setFocusableInTouchMode(false);
			row.setTag(holder);
		} else { //recycled view
			holder = (GroupHolder) row.getTag();
		}

		Group g = merged.get(position);
		holder.txtGroupName.setText(g.get_title());
		// The name view carries the whole Group object, while the buttons carry only its key.
		holder.txtGroupName.setTag(g);
		holder.txtGroupDesc.setText(g.get_description());
		holder.imgbtnMoreInfo.setTag(g.get_key()); //for OnClick()
		holder.imgbtnRemove.setTag(g.get_key());
		// Both visibilities are set again on each call, because rows are recycled.
		Common.setButtonVisibility(holder.imgbtnMoreInfo, buttonVisible ? View.VISIBLE : View.GONE);
		Common.setButtonVisibility(holder.imgbtnRemove, canRemove ? View.VISIBLE : View.GONE);
		return row;
	}

	static class GroupHolder{
		TextView txtGroupName;
		TextView txtGroupDesc;
		ImageButton imgbtnMoreInfo;
		ImageButton imgbtnRemove;
	}
}
