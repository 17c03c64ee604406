/*
 * Composes and sends a message in a dialog. newInstance presets the reply target, subject,
 * recipient and whether the recipient can be edited, and onCreateView applies them to the views.
 * Find User searches users in the cloud and offers them as completions. Send checks the input,
 * builds a Message and posts it in the background, and the dialog closes only after a successful
 * post.
 */
package com.lorvetia.radiant.android.Fragments;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvetia.radiant.android.Adapters.AdapterUsers;
import com.lorvetia.radiant.android.CloudServices.CloudSync;
import com.lorvetia.radiant.android.R;
import com.lorvetia.radiant.shared.Message;
import com.lorvetia.radiant.shared.User;

import java.sql.Timestamp;
import java.util.List;
import java.util.UUID;

public class NewMessageFragment extends RADIANTDialogFragment {
	Button btnSendMessage;
	Button btnFindUser;
	TextView txtMessageSubject;
	TextView txtMessageText;
	AutoCompleteTextView txtRecipient;
	/**
	 * A non-null reply target marks the message as a reply, which makes onCreateView prefix the
	 * subject with "re: ".
	 */
	String responseTo = null;
	String subject = null;
	String to = null;
	Boolean toEnabled = true;

	/**
	 * The presets go straight into fields, not into the arguments bundle; setRetainInstance keeps
	 * this instance, and so these values, across configuration changes.
	 */
	public static NewMessageFragment newInstance(int num, String responseTo, String subject, String to, Boolean toEnabled) {
		NewMessageFragment frag = new NewMessageFragment();
		Bundle args = new Bundle();
        args.putInt("num", num);
		frag.setArguments(args);
		frag.responseTo = responseTo;
		frag.subject = subject;
		frag.to = to;
		frag.toEnabled = toEnabled;
		return frag;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRetainInstance(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View v = inflater.inflate(R.layout.new_message, container, false);
		getDialog().setTitle("RADIANT Message");
		getDialog().setCancelable(true);
		
		txtRecipient = (AutoCompleteTextView) v.findViewById(R.id.txtRecipient);
		btnFindUser = (Button) v.findViewById(R.id.btnFindUser);
		txtMessageSubject = (TextView) v.findViewById(R.id.txtMessageSubject);
		txtMessageText = (TextView) v.findViewById(R.id.txtMessageText);
        btnSendMessage = (Button) v.findViewById(R.id.btnSendMessage);

		if (responseTo != null) {
			// Example: subject "Hours" gives "re: Hours" and a null subject gives "re: "; the
			// subject is ignored when there is no reply target.
			txtMessageSubject.setText(subject == null ? "re: " : "re: " + subject);
		}
		txtRecipient.setText(to == null ? "" : to);
		txtRecipient.setEnabled(toEnabled);

        txtRecipient.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Typing "@" completes the domain and selects the suggested part. Only an "@" just
				// typed counts: a deletion inserts nothing, and this watcher's own setText inserts
				// more than one character, so it does not fire again.
				try {
					if (count == 1 && "@".equalsIgnoreCase(s.subSequence(start, start + 1).toString())){
						// Example: typing "ann@" appends the fixed domain after the "@" and
						// selects it from start + 1, so typing on replaces the suggested domain.
						// An out-of-range subSequence is caught and the text stays as typed.
						txtRecipient.setText(s+"gmail.com");
						txtRecipient.setSelection(start + 1, start+10);
						
					}
				} catch (IndexOutOfBoundsException e) {
					
				}
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
        txtRecipient.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Picking a suggested user replaces the whole field with that user's ID; a null
				// item leaves the text alone.
				User u = (User) parent.getAdapter().getItem(position);
				if (u != null) {
					txtRecipient.setText(u.getUserID());
				}
			}
		});
		
		btnFindUser.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!TextUtils.isEmpty(txtRecipient.getText())) {
					// The search runs only for a non-empty field and sends the trimmed text. Its
					// results get a new adapter on the recipient field, and the drop-down is shown
					// so that picking from it fills the field.
					CloudSync.FetchUserSearchResults fetchUserSearch = new CloudSync.FetchUserSearchResults(txtRecipient.getText().toString().trim());
					
					fetchUserSearch.setOnFetchUserSearchListener(new CloudSync.FetchUserSearchResults.OnFetchUserSearchListener() {
						
						@Override
						public void onFetchUserSearch(List<User> results) {
							AdapterUsers adapter = new AdapterUsers(results, R.layout.user_row, getActivity());
							txtRecipient.setAdapter(adapter);
							adapter.notifyDataSetChanged();
							txtRecipient.showDropDown();
						}
					});
					
					fetchUserSearch.execute();

				}
				
			}
		});
		
        btnSendMessage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Sends only when the recipient is non-empty, the text is not blank and the
				// trimmed recipient matches the email pattern; otherwise the click does nothing
				// and shows no message. The subject may be empty.
				if (!TextUtils.isEmpty(txtRecipient.getText()) &&
						!TextUtils.isEmpty(txtMessageText.getText().toString().trim()) &&
						Patterns.EMAIL_ADDRESS.matcher(txtRecipient.getText().toString().trim()).matches()) {
					Message m = new Message();
					// Each message gets a fresh random UUID key, and the sender is the current
					// user's ID.
					m.set_key(UUID.randomUUID().toString());
					// The text is sent untrimmed even though only its trimmed form is checked for
					// blankness.
					m.set_message(txtMessageText.getText().toString());
					m.set_recipient(txtRecipient.getText().toString().trim());
					m.set_responseTo(responseTo);
					m.set_subject(txtMessageSubject.getText().toString());
					m.set_sender(radiant.getmCurrentUser().getUserID());
					// The send time is stored as Timestamp's string form, yyyy-mm-dd hh:mm:ss
					// followed by fractional seconds.
					m.set_dateSent(new Timestamp(System.currentTimeMillis()).toString());
					
					new CloudSync.PostNewMessage(m) {
						@Override
						protected void onPostExecute(Boolean result) {
							// The post runs in the background. The dialog closes only on true,
							// unless it was cancelled meanwhile; false shows an error toast.
							if (result) {
								Toast.makeText(radiant, "Message sent!", Toast.LENGTH_LONG).show();
								if (getDialog() != null)
									getDialog().dismiss();
							} else
								Toast.makeText(radiant, "Error sending message.", Toast.LENGTH_LONG).show();
						}
					}.execute();
				}
				
			}
		});
        
		return v;
	}
}
