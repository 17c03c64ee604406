/*
 * Shows a dialog for editing a list of keyword strings: the user can add trimmed text and delete
 * the checked rows. Save or Continue hands the list to the activity through
 * OnKeywordsEditedListener. newInstance copies the keywords into the static currKeywords, and
 * onCreateView binds an adapter directly to that list, so newInstance must run first. Only
 * Continue shows until the first add or delete, after which Save and Cancel replace it. Save and
 * Continue both add any text still in the box before reporting.
 */
package com.lorvetia.radiant.android.Fragments;

import android.app.Activity;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.lorvetia.radiant.android.R;

import java.util.ArrayList;
import java.util.List;

public class EditKeywordsFragment extends RADIANTDialogFragment {
	/**
	 * Static, so the whole class has one list, and each newInstance call replaces it.
	 */
	static List<String> currKeywords = new ArrayList<String>();
	EditText newKeyword;
	
	OnKeywordsEditedListener mListener;
	ListView listKeywords;

	ArrayAdapter<String> adapter;

	Button btnSave;
	Button btnCancel;
	Button btnContinue;
	Button btnAddKeyword;
	Button btnDeleteSelected;

	/**
	 * The keywords must not be null, because the ArrayList copy constructor throws
	 * NullPointerException on null. Only "num" goes into the Bundle; the keywords live in the
	 * static field.
	 */
	static EditKeywordsFragment newInstance(int num, List<String> keywords) {
		EditKeywordsFragment frag = new EditKeywordsFragment();
		Bundle args = new Bundle();
		args.putInt("num", num);
		frag.setArguments(args);
		// A copy, so the edits reach the caller's list only through Save or Continue.
		currKeywords = new ArrayList<String>(keywords);
		return frag;
	}

	public interface OnKeywordsEditedListener {
		public void onKeywordsEditedListener(List<String> keywords);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if (activity instanceof OnKeywordsEditedListener) {
			mListener = (OnKeywordsEditedListener) activity;
		} else {
			throw new ClassCastException(activity.toString() + " must implement OnKeywordsEditedListener");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The instance survives configuration changes, keeping mListener and the view fields on
		// one object.
		setRetainInstance(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.keyword_dialog, container, false);
		getDialog().setTitle("Edit keywords");
		getDialog().setCancelable(true);

		listKeywords = (ListView) v.findViewById(R.id.lstKeywords);
		btnAddKeyword = (Button) v.findViewById(R.id.btnAddKeyword);
		btnDeleteSelected = (Button) v.findViewById(R.id.btnDeleteSelected);
		btnSave = (Button) v.findViewById(R.id.btnSave);
		btnCancel = (Button) v.findViewById(R.id.btnCancel);
		btnContinue = (Button) v.findViewById(R.id.btnContinue);

		// Continue reports the list unchanged unless text was typed; an edit swaps it for Save and
		// Cancel.
		btnSave.setVisibility(View.GONE);
		btnCancel.setVisibility(View.GONE);
		btnContinue.setVisibility(View.VISIBLE);
		
		listKeywords.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		newKeyword = (EditText) v.findViewById(R.id.txtNewKeyword);
		// An ArrayAdapter built from a List uses that list as its storage, so add and remove
		// change currKeywords itself, the copy made by newInstance. Cancel drops it with its
		// edits.
		adapter = new ArrayAdapter<String>(getDialog().getContext(), android.R.layout.simple_list_item_multiple_choice, android.R.id.text1, currKeywords);
		listKeywords.setAdapter(adapter);

		// Keeps the Delete button enabled only while a row is checked.
		listKeywords.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				updateButtons();
			}
		});

		btnAddKeyword.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Blank text adds nothing, as in Save and Continue.
				if (newKeyword.getText().toString().trim().length() == 0) {
					return;
				}
				// The adapter appends to currKeywords and refreshes the list; duplicates are not
				// filtered out.
				adapter.add(newKeyword.getText().toString().trim());
				newKeyword.setText("");
				btnSave.setVisibility(View.VISIBLE);
				btnCancel.setVisibility(View.VISIBLE);
				btnContinue.setVisibility(View.GONE);
			}
		});

		btnDeleteSelected.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SparseBooleanArray checked = listKeywords.getCheckedItemPositions();

				if (checked == null) {
					return;
				}

				// Walking from the highest position down means each removal shifts only rows
				// already handled. For [a, b, c, d] with 1 and 3 checked, d goes first, then b,
				// leaving [a, c].
				for (int i = checked.size() - 1; i > -1; i--) {
					if (checked.valueAt(i)) {
						adapter.remove(adapter.getItem(checked.keyAt(i)));
						adapter.notifyDataSetChanged();
					}
				}

				// The old check positions no longer match the rows after removal, so they are
				// cleared rather than left on shifted rows.
				listKeywords.clearChoices();
				btnSave.setVisibility(View.VISIBLE);
				btnCancel.setVisibility(View.VISIBLE);
				btnContinue.setVisibility(View.GONE);
			}
		});

		btnSave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Non-blank text still in the box is added, so typing without pressing Add is not
				// lost.
				if (newKeyword.getText().toString().trim() != null && newKeyword.getText().toString().trim() != "" && newKeyword.getText().toString().trim().length() != 0) {
					adapter.add(newKeyword.getText().toString().trim());
					newKeyword.setText("");
				}

				// The listener gets currKeywords itself, not a copy.
				mListener.onKeywordsEditedListener(currKeywords);
				getDialog().dismiss();
			}
		});

		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// No report. The edits stay in currKeywords until the next newInstance replaces
				// it.
				getDialog().dismiss();
			}
		});

		btnContinue.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Same steps as Save: add pending text, report the list, close.
				if (newKeyword.getText().toString().trim() != null && newKeyword.getText().toString().trim() != "" && newKeyword.getText().toString().trim().length() != 0) {
					adapter.add(newKeyword.getText().toString().trim());
					newKeyword.setText("");
				}

				mListener.onKeywordsEditedListener(currKeywords);
				getDialog().dismiss();
			}
		});
		
		updateButtons();
		return v;
	}

	/**
	 * Called once at the end of onCreateView, so Delete starts disabled because no row is checked
	 * yet.
	 */
	public void updateButtons() {
		btnDeleteSelected.setEnabled(listKeywords.getCheckedItemCount() != 0);
		
	}
}
