/*
 * Shows a dialog with three single-choice lists (group visibility, membership and sharing) and
 * reports the checked positions to the host activity. The starting checks come from the int array
 * passed to newInstance, or from fixed defaults when that array is null. Save sends the three
 * positions and closes the dialog. Cancel only closes it.
 */
package com.lorvetia.radiant.android.Fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import com.lorvetia.radiant.android.R;

public class GroupPermissionsFragment extends RADIANTDialogFragment {

	/**
	 * The host activity, set in onAttach; Save needs it, so the activity must implement the
	 * interface.
	 */
	OnGroupPermissionsEditedListener mListener;
	Button btnSave, btnCancel, btnContinue;
	ListView lstGroupVisibility, lstGroupSharing, lstGroupMembership;
	Boolean edited = false;
	// Checked positions in the order: visibility, membership, sharing
	int[] initValues = null;

	public interface OnGroupPermissionsEditedListener {
		public void onGroupPermissionsEditedListener(int[] values);
	}

	/**
	 * The initial values go into the arguments Bundle, so each dialog keeps its own, also when
	 * Android recreates it. Null selects the defaults.
	 */
	public static GroupPermissionsFragment newInstance(int num, int[] mInitValues) {
		GroupPermissionsFragment frag = new GroupPermissionsFragment();

		Bundle args = new Bundle();
		args.putInt("num", num);
		args.putIntArray("init_values", mInitValues);
		frag.setArguments(args);

		return frag;
	}

	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			mListener = (OnGroupPermissionsEditedListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnGroupPermissionsEditedListener");
		}
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRetainInstance(true);
		// Read in onCreate, before onCreateView uses it; a non-null array must hold at least three
		// entries, each a valid row of its list.
		initValues = getArguments().getIntArray("init_values");
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_group_permissions,
				container, false);
		getDialog().setTitle("Group Permissions");
		btnSave = (Button) v.findViewById(R.id.btnSave);
		btnCancel = (Button) v.findViewById(R.id.btnCancel);
		btnContinue = (Button) v.findViewById(R.id.btnContinue);
		lstGroupMembership = (ListView) v.findViewById(R.id.lstGroupMembership);
		lstGroupSharing = (ListView) v.findViewById(R.id.lstGroupSharing);
		lstGroupVisibility = (ListView) v.findViewById(R.id.lstGroupVisibility);

		btnSave.setVisibility(View.VISIBLE);
		btnCancel.setVisibility(View.VISIBLE);
		// btnContinue is hidden, so only Save and Cancel are offered.
		btnContinue.setVisibility(View.GONE);

		ArrayAdapter<String> groupMembership = new ArrayAdapter<String>(
				getActivity(), R.layout.simple_list_item_single_choice,
				getResources().getStringArray(R.array.group_membership));
		// Each choice mode must be set before the setItemChecked calls below, since ListView
		// ignores setItemChecked when the choice mode is none.
		lstGroupMembership.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		lstGroupMembership.setAdapter(groupMembership);
		lstGroupSharing.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		ArrayAdapter<String> groupSharing = new ArrayAdapter<String>(
				getActivity(), R.layout.simple_list_item_single_choice,
				getResources().getStringArray(R.array.group_sharing));
		lstGroupSharing.setAdapter(groupSharing);
		ArrayAdapter<String> groupVisibility = new ArrayAdapter<String>(
				getActivity(), R.layout.simple_list_item_single_choice,
				getResources().getStringArray(R.array.group_visibility));

		lstGroupVisibility.setAdapter(groupVisibility);
		lstGroupVisibility.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

		// With no saved values the result starts as {0, 2, 1}: first visibility row, third
		// membership row, second sharing row.
		if (initValues == null) {
			// Set defaults
			lstGroupVisibility.setItemChecked(0, true);
			lstGroupMembership.setItemChecked(2, true);
			lstGroupSharing.setItemChecked(1, true);
		} else {
			// Set saved values
			lstGroupVisibility.setItemChecked(initValues[0], true);
			lstGroupMembership.setItemChecked(initValues[1], true);
			lstGroupSharing.setItemChecked(initValues[2], true);
		}
		btnSave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Filled in the same order as initValues, so the array sent here can be passed
				// back to newInstance to reopen the dialog with the same choices.
				int[] permissions = new int[3];
				// getCheckedItemPosition returns -1 only if no row is checked, and every list
				// starts with one row checked.
				permissions[0] = lstGroupVisibility.getCheckedItemPosition();
				permissions[1] = lstGroupMembership.getCheckedItemPosition();
				permissions[2] = lstGroupSharing.getCheckedItemPosition();

				mListener.onGroupPermissionsEditedListener(permissions);
				getDialog().dismiss();
			}
		});
		// Closing without calling the listener leaves the caller's values as they were.
		btnCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				getDialog().dismiss();
			}
		});
		return v;
	}
}
