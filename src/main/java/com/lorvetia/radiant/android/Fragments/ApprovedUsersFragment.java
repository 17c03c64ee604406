package com.lorvetia.radiant.android.Fragments;

import android.app.Activity;
import android.content.DialogInterface;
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
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import com.lorvetia.radiant.android.Adapters.AdapterUsers;
import com.lorvetia.radiant.android.CloudServices.CloudSync;
import com.lorvetia.radiant.android.R;
import com.lorvetia.radiant.shared.User;

import java.util.ArrayList;
import java.util.List;

/**
 * Dialog for viewing, adding and removing the current user's approved users. The list is posted
 * only on Save, and only after an edit.
 */
public class ApprovedUsersFragment extends RADIANTDialogFragment implements AdapterUsers.UserRemovedCallback {
	OnApprovedUsersEditedListener mListener;
	AutoCompleteTextView txtUserName;
	ImageButton imgbtnFindUser;
	ImageButton imgbtnAddUser;
	Button btnCancel;
	Button btnSave;
	Button btnContinue;
	ListView lstAllowedUsers;
	AdapterUsers allowedUsers;
	List<User> approvedUsers;
	Boolean edited = false;
	Boolean closeCallingActivity = false;
	
	public void setCloseCallingActivity(Boolean val) {
		this.closeCallingActivity = val;
	}
	
	@Override
	public void onDismiss(DialogInterface dialog) {
		// When set, dismissing the dialog also finishes the hosting activity.
		if(closeCallingActivity)
			getActivity().finish();
		super.onDismiss(dialog);
	}
	
	public static ApprovedUsersFragment newInstance(int num) {
        ApprovedUsersFragment f = new ApprovedUsersFragment();

        // Supply num input as an argument.
        Bundle args = new Bundle();
        args.putInt("num", num);
        f.setArguments(args);

        return f;
    }
	
	public interface OnApprovedUsersEditedListener {
		public void onApprovedUsersEditedListener();
	}
	
	/**
	 * The host activity must implement OnApprovedUsersEditedListener, otherwise attaching fails
	 * with a ClassCastException that names the activity.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			mListener = (OnApprovedUsersEditedListener) activity;
		}
		catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnApprovedUsersEditedListener");
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The instance is retained across configuration changes, so edited and
		// closeCallingActivity survive rotation.
		setRetainInstance(true);
		// The dialog edits a copy, so Cancel leaves the user's list as it was. A successful Save
		// replaces that list with the one the backend returns.
		approvedUsers = new ArrayList<User>(radiant.getmCurrentUser().getApprovedUsers());
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.approved_users, container, false);
		lstAllowedUsers = (ListView)v.findViewById(R.id.lstAllowedUsers);
		txtUserName = (AutoCompleteTextView)v.findViewById(R.id.txtUserName);
		imgbtnFindUser = (ImageButton)v.findViewById(R.id.imgbtnFindUser);
		imgbtnAddUser = (ImageButton)v.findViewById(R.id.imgbtnAddUser);
		btnCancel = (Button)v.findViewById(R.id.btnCancel);
		btnContinue = (Button)v.findViewById(R.id.btnContinue);
		btnSave = (Button)v.findViewById(R.id.btnSave);

		getDialog().setTitle("Approved Users");
		getDialog().setCancelable(true);
		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
		// get approved users
		allowedUsers = new AdapterUsers(approvedUsers, R.layout.user_row, radiant);
		allowedUsers.setCanRemove(true);
		allowedUsers.setCallback(this);
		lstAllowedUsers.setAdapter(allowedUsers);
		// Continue is always hidden in this dialog.
		btnContinue.setVisibility(View.GONE);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getDialog().dismiss();
			}
		});
		btnSave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(edited) {
					// The post runs in the background, and its toast shows when it answers.
					new CloudSync.PostApprovedUsers(((AdapterUsers)lstAllowedUsers.getAdapter()).getMerged()) {
						@Override
						protected void onPostExecute(Boolean result) {
							if(result) {
								Toast.makeText(radiant, "Approved User list updated.", Toast.LENGTH_LONG).show();
							} else Toast.makeText(radiant, "Error updating Approved User list. Your changes may not have been saved.", Toast.LENGTH_LONG).show();
						}
					}.execute();
				} else Toast.makeText(radiant, "No changes detected.", Toast.LENGTH_LONG).show();
				// The dialog closes in every case, including a failed or skipped save.
				getDialog().dismiss();
			}
		});
		//imgbtnFindUser lets the user see valid search results.
		imgbtnFindUser.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!TextUtils.isEmpty(txtUserName.getText())) { //TODO: Do we need additional validation here?
					// The search text is trimmed. Results arrive asynchronously and fill the
					// drop-down.
					CloudSync.FetchUserSearchResults fetchUserSearch = new CloudSync.FetchUserSearchResults(txtUserName.getText().toString().trim());
					fetchUserSearch.setOnFetchUserSearchListener(new CloudSync.FetchUserSearchResults.OnFetchUserSearchListener() {
						@Override
						public void onFetchUserSearch(List<User> users) {
							AdapterUsers adapter = new AdapterUsers(users, R.layout.user_row, getActivity());
							txtUserName.setAdapter(adapter);
							adapter.notifyDataSetChanged();
							txtUserName.showDropDown();
						}
					});
					fetchUserSearch.execute();
				}
				
			}
		});
		//item click listener for clicking on items from the drop down.
		txtUserName.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				User u = (User) parent.getAdapter().getItem(position);
				if(u != null) {
					// The chosen user's ID goes into the box so Add can validate and add it.
					txtUserName.setText(u.getUserID());
				}
			}
		});
		// typing "@" fills in the gmail.com domain and selects it
		txtUserName.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				try {
					// Only an "@" just typed counts: a deletion inserts nothing, and this watcher's
					// own setText inserts more than one character, so it does not fire again.
					if(count == 1 && "@".equalsIgnoreCase(s.subSequence(start, start+1).toString())) {
						txtUserName.setText(s + "gmail.com");
						txtUserName.setSelection(start+1, start+10);
					}
				} catch (IndexOutOfBoundsException e) {}				
			}
		});
		// imgbtnAddUser lets the user manually enter a new user to add to the approved user list.
		// We do some validation of the input here.
		imgbtnAddUser.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!TextUtils.isEmpty(txtUserName.getText())) {
					// Only trimmed text matching the Android e-mail pattern is accepted.
					if (Patterns.EMAIL_ADDRESS.matcher(txtUserName.getText().toString().trim()).matches()) {
						User u = new User(txtUserName.getText().toString().trim());
						// check to make sure we didn't already add this user:
						if(allowedUsers.getPosition(u) == -1) {
							// here we check to make sure they actually exist
							new CloudSync.VerifyUserExists(u.getUserID()) {
								@Override
								protected void onPostExecute(Boolean result) {
									// A not-found result only warns, and the user is still added
									// and marked edited.
									if(!result) {
										Toast.makeText(radiant, u.getUserID() + " was not found. This could be because they are not a registered user or have made their account private.", Toast.LENGTH_LONG).show();
									}
									allowedUsers.add(u);
									allowedUsers.notifyDataSetChanged();
									edited = true;
								}
							}.execute();
						} else Toast.makeText(getActivity(), "Can't add the same user twice.", Toast.LENGTH_SHORT).show();
						// The box is cleared once the check starts, or after a duplicate. It keeps its
						// text on an invalid format so the entry can be corrected.
						txtUserName.setText(null);
					} else Toast.makeText(getActivity(), txtUserName.getText() + " is not a valid email address format.", Toast.LENGTH_LONG).show();
				}
			}
		});
	}

	/**
	 * Removing a user through the adapter marks the list edited, so Save posts it.
	 */
	@Override
	public void userRemoved() {
		edited = true;
	}

}
