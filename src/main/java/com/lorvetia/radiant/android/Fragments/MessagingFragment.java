/*
 * Shows the current user's messages in a dialog, with one button that composes feedback to a fixed
 * recipient and another that composes a message to any user. The hosting activity must implement
 * OnMessagingFragmentListener; onAttach enforces this, and every dismissal calls it back. Each
 * compose button removes whatever fragment holds the "dialog" tag and shows a NewMessageFragment
 * under that tag.
 */
package com.lorvetia.radiant.android.Fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvetia.radiant.android.Adapters.AdapterMessages;
import com.lorvetia.radiant.android.R;

public class MessagingFragment extends RADIANTDialogFragment {

	OnMessagingFragmentListener mListener;
	Button btnSendFeedback;
	Button btnMessageUser;
	TextView lblNewMessages;
	ListView lstMessages;

	AdapterMessages adapter;

	/**
	 * num is kept in the arguments bundle, which the framework restores when the fragment is
	 * recreated.
	 */
	public static MessagingFragment newInstance(int num) {
		MessagingFragment frag = new MessagingFragment();
		Bundle args = new Bundle();
        args.putInt("num", num);
		frag.setArguments(args);
		return frag;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRetainInstance(true);
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// A host that lacks the interface fails at attach time with a message naming the
			// interface, not later at dismissal.
			mListener = (OnMessagingFragmentListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnMessagingFragmentListener");
		}
	}
	
	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		// Runs on every dismissal, whatever closed the dialog, so mListener must already be set by
		// onAttach.
		mListener.onMessagingFragmentListener();
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View v = inflater.inflate(R.layout.messaging, container, false);
		getDialog().setTitle("RADIANT Messaging");
		getDialog().setCancelable(true);
		
		lstMessages = (ListView) v.findViewById(R.id.lstMessages);
		btnSendFeedback = (Button) v.findViewById(R.id.btnSendFeedback);
		btnMessageUser = (Button) v.findViewById(R.id.btnMessageUser);
		lblNewMessages = (TextView) v.findViewById(R.id.lblNewMessages);
        
		
		// Feedback opens the composer with the recipient preset and its field disabled, while the
		// other button leaves it empty and editable; neither sets a reply target or subject.
		btnSendFeedback.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				FragmentTransaction ft =getActivity().getSupportFragmentManager().beginTransaction();
		        Fragment prev = getActivity().getSupportFragmentManager().findFragmentByTag("dialog");
		        if (prev != null) {
		            ft.remove(prev);
		        }
		        ft.addToBackStack(null);
		        
		        // Create and show the dialog.
		        NewMessageFragment newFragment = NewMessageFragment.newInstance(1, null, null, "feedback@mail.example", Boolean.FALSE);
		        newFragment.show(ft, "dialog");
			}
		});
		
		btnMessageUser.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				FragmentTransaction ft =getActivity().getSupportFragmentManager().beginTransaction();
		        Fragment prev = getActivity().getSupportFragmentManager().findFragmentByTag("dialog");
		        if (prev != null) {
		            ft.remove(prev);
		        }
		        ft.addToBackStack(null);
		        
		        // Create and show the dialog.
		        NewMessageFragment newFragment = NewMessageFragment.newInstance(1, null, null, null, Boolean.TRUE);
		        newFragment.show(ft, "dialog");
			}
		});
		
		adapter = new AdapterMessages(radiant.getmCurrentUser().getMessages(), R.layout.message, getActivity());
		lstMessages.setAdapter(adapter);

		lstMessages.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The message key comes from the tag of the row's reply button and is cast to
				// String.
				String key = (String) view.findViewById(R.id.btnReply).getTag();
				Toast.makeText(radiant, "Message selected: " + key, Toast.LENGTH_LONG).show();
			}
			
		});
		
		// The label reflects the adapter's count at creation, not later changes to the message
		// list.
		lblNewMessages.setText(adapter.getCount() > 0 ? "New messages:" : "No new messages");
		return v;
	}

	public interface OnMessagingFragmentListener {
		public void onMessagingFragmentListener();
	}
}
