/*
 * Lists the current user's messages, each row showing sender, date, an optional subject and the
 * body, with a Reply and a Delete button. Both buttons find their message by the key that getView
 * tags on them, then consume it through CloudSync. When the consume is confirmed, the message is
 * removed from the list and from the current user. Reply also opens a NewMessageFragment dialog.
 * Every lookup reads merged through getMerged, and resetData restores the list given at
 * construction.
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
import android.widget.TextView;

import com.lorvetia.radiant.android.CloudServices.CloudSync;
import com.lorvetia.radiant.android.Fragments.NewMessageFragment;
import com.lorvetia.radiant.android.R;
import com.lorvetia.radiant.android.RADIANT;
import com.lorvetia.radiant.shared.Message;

import java.util.List;

public class AdapterMessages extends ArrayAdapter<Message> {
	
	AdapterMessages adapter;
	Context context;
	RADIANT radiant;
	int layoutResourceId;
	/**
	 * Starts as the list passed to the constructor, which is also the ArrayAdapter's backing list.
	 */
	private List<Message> merged;
	List<Message> origList;
	
	public AdapterMessages(List<Message> merged, int layoutResourceId,
			Context context) {

		super(context, layoutResourceId, merged);

		setMerged(merged);
		this.origList = merged;
		this.context = context;
		this.layoutResourceId = layoutResourceId;
		// The application object must be a RADIANT, or this cast throws.
		this.radiant = (RADIANT)context.getApplicationContext();
	}

	@Override
	public int getCount() {
		return getMerged().size();
	}

	@Override
	public Message getItem(int position) {
		return getMerged().get(position);
	}

	@Override
	public long getItemId(int position) {
		return getMerged().get(position).hashCode();
	}
	
	/**
	 * The shown message with the key, which the row buttons carry as their tag, or null.
	 */
	public Message getItemByKey(String key) {
		// The key match is case-sensitive, and the first match is returned.
		for (Message m : getMerged()) {
			if (m.get_key().equals(key))
				return m;
		}
		return null;
	}

	/**
	 * Consumes the message in the background. It is removed from the list and from the current
	 * user when the call ends, only if it returns true. On a failure the message stays.
	 */
	private void consume(final Message m) {
		new CloudSync.ConsumeMessage(m.get_key()) {
			@Override
			protected void onPostExecute(Boolean consumed) {
				if (consumed){
					// Removal is by object, through equals, so it finds the message even if rows
					// moved while the call was running.
					merged.remove(m);
					notifyDataSetChanged();
					radiant.getmCurrentUser().removeMessage(m.get_key());
				}
			}
		}.execute();
	}

	public void resetData() {
		setMerged(origList);
		notifyDataSetChanged();
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View row = convertView;
		MessageHolder holder = null;

		if (row == null) {
			// The inflater comes from the system service, so inflating needs no Activity; the
			// Reply handler, however, casts the context to FragmentActivity.
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			row = inflater.inflate(layoutResourceId, parent, false);

			holder = new MessageHolder();
			holder.txtSender = (TextView) row
					.findViewById(R.id.txtSender);
			holder.txtDateSent = (TextView) row
					.findViewById(R.id.txtDateSent);
			holder.txtSubject = (TextView) row
					.findViewById(R.id.txtSubject);
			holder.txtMessageBody = (TextView) row
					.findViewById(R.id.txtMessageBody);
			holder.btnReply = (Button) row
					.findViewById(R.id.btnReply);
			holder.btnDeleteMessage = (Button) row
					.findViewById(R.id.btnDeleteMessage);
			
			holder.btnReply.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v){
					// The message is looked up at click time from the button's tag, so a recycled
					// row replies to the message it shows now.
					final Message m = getItemByKey((String) v.getTag());
					consume(m);
					// The reply dialog opens at once, whether or not the consume call succeeds. Any
					// fragment tagged "dialog" is removed first so only one shows, and the back
					// stack entry lets Back dismiss it.
					FragmentTransaction ft = ((FragmentActivity)context).getSupportFragmentManager().beginTransaction();
				    Fragment prev = ((FragmentActivity)context).getSupportFragmentManager().findFragmentByTag("dialog");
				    if (prev != null) {
				        ft.remove(prev);
				    }
				    ft.addToBackStack(null);
				    NewMessageFragment.newInstance(1, m.get_key(), m.get_subject(), m.get_sender(), false)
				    		.show(ft, "dialog");
				}
			});
			
			holder.btnDeleteMessage.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v){
					consume(getItemByKey((String) v.getTag()));
				}
				
			});
			
			row.setTag(holder);
		} else {
			holder = (MessageHolder) row.getTag();
		}

		Message m = getMerged().get(position);
		holder.txtSender.setText(m.get_sender());
		
		holder.txtDateSent.setText(m.get_dateSent());
		
		// A null or empty subject clears the text and hides the view with GONE, so it takes no
		// space; both branches set visibility because rows are recycled.
		if (TextUtils.isEmpty(m.get_subject())){
			holder.txtSubject.setText("");
			holder.txtSubject.setVisibility(View.GONE);
		}
		else{
			holder.txtSubject.setText(m.get_subject());
			holder.txtSubject.setVisibility(View.VISIBLE);
		}
		
		
		holder.txtMessageBody.setText(m.get_message());
		
		holder.btnReply.setTag(m.get_key());
		holder.btnDeleteMessage.setTag(m.get_key());

		return row;
	}
	
	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent){
		// The drop-down uses the same row as the list.
		return getView(position, convertView, parent);
	}

	static class MessageHolder {

		TextView txtSender;
		TextView txtDateSent;
		TextView txtSubject;
		TextView txtMessageBody;
		Button btnReply;
		Button btnDeleteMessage;
		
	}

	public List<Message> getMerged() {
		return merged;
	}

	public void setMerged(List<Message> merged) {
		this.merged = merged;
	}
}
