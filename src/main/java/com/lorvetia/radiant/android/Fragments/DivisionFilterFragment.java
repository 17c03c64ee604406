/*
 * Shows a dialog where the user checks divisions from the R.array.division_array list and picks
 * whether they combine with AND or OR. The hosting activity gets the result through
 * OnDivisionFilterListener. newInstance puts the caller's divisions into the arguments, onCreate
 * reads them back, and onCreateView builds the list and checks those positions. updateRadio shows
 * the AND/OR choice only while two or more rows are checked. Save collects the checked positions
 * and reports them with the chosen link, while Cancel closes the dialog without reporting.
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
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.lorvetia.radiant.android.R;
import com.lorvetia.radiant.shared.Constants;

import java.util.ArrayList;
import java.util.List;

public class DivisionFilterFragment extends RADIANTDialogFragment {
	/**
	 * Positions in the division array to check at start; null when newInstance was given null.
	 */
	List<Integer> currDivisions;
	
	OnDivisionFilterListener mListener;
	ListView listDivisions;

	ArrayAdapter<String> adapter;

	Button btnSave;
	Button btnCancel;
	Button btnContinue;
	
	/**
	 * Starts as AND each time the view is built and changes only when a radio button is clicked.
	 */
	Constants.FILTERLINK filterLink;
	/**
	 * Emptied each time the view is built and filled only by Save.
	 */
	ArrayList<Integer> filteredDivisions;
	
	RadioButton orFilter;
	RadioButton andFilter;
	RadioGroup radioAndOr;
	
	/**
	 * The divisions list goes into the arguments Bundle, so each dialog keeps its own, also when
	 * Android recreates it.
	 */
	public static DivisionFilterFragment newInstance(int num, List<Integer> divisions) {
		DivisionFilterFragment frag = new DivisionFilterFragment();
		Bundle args = new Bundle();
		args.putInt("num", num);
		args.putIntegerArrayList("divisions", divisions == null ? null : new ArrayList<Integer>(divisions));
		frag.setArguments(args);
		return frag;
	}

	public interface OnDivisionFilterListener {
		public void onDivisionFilterListener(List<Integer> divisions, Constants.FILTERLINK filterLink);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Save calls mListener without a null check, so attaching to any other activity must fail
		// here.
		if (activity instanceof OnDivisionFilterListener) {
			mListener = (OnDivisionFilterListener) activity;
		} else {
			throw new ClassCastException(activity.toString() + " must implement OnDivisionFilterListener");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The instance survives configuration changes, so onCreate runs once and currDivisions is
		// read once.
		setRetainInstance(true);
		currDivisions = getArguments().getIntegerArrayList("divisions");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.division_filter_dialog, container, false);
		getDialog().setTitle("Select divisions to include:");
		getDialog().setCancelable(true);

		listDivisions = (ListView) v.findViewById(R.id.lstDivisions);
		btnSave = (Button) v.findViewById(R.id.btnSave);
		btnCancel = (Button) v.findViewById(R.id.btnCancel);
		btnContinue = (Button) v.findViewById(R.id.btnContinue);
		orFilter = (RadioButton) v.findViewById(R.id.orFilter);
		andFilter = (RadioButton) v.findViewById(R.id.andFilter);
		radioAndOr = (RadioGroup) v.findViewById(R.id.radioAndOr);
		
		filteredDivisions = new ArrayList<Integer>();
		filterLink = Constants.FILTERLINK.AND;
		
		btnSave.setVisibility(View.VISIBLE);
		btnCancel.setVisibility(View.VISIBLE);
		btnContinue.setVisibility(View.GONE);
		// Hidden for now; updateRadio below sets the real state after the starting checks are
		// applied.
		radioAndOr.setVisibility(View.INVISIBLE);

		listDivisions.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		// Row positions are indices into R.array.division_array, so the integers passed in and
		// reported back are those indices; setItemChecked(2, true) checks the third entry.
		adapter = new ArrayAdapter<String>(getDialog().getContext(), android.R.layout.simple_list_item_multiple_choice, android.R.id.text1, getResources().getStringArray(R.array.division_array));
		listDivisions.setAdapter(adapter);
		// The caller's current divisions start checked.
		if (currDivisions != null)
			for (Integer i : currDivisions)
				listDivisions.setItemChecked(i, true);
		// Runs after the starting checks, so two starting divisions show the AND/OR group straight
		// away.
		updateRadio();

		// In multiple choice mode the ListView toggles the row before this listener runs, so
		// updateRadio sees the new count.
		listDivisions.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				updateRadio();
			}
		});

		btnSave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The array can keep false entries for rows that were checked and then unchecked,
				// so valueAt filters them out. With {0:true, 3:false}, the result is [0]. Keys
				// come in ascending order, so the list is ascending.
				SparseBooleanArray checked = listDivisions.getCheckedItemPositions();

				if (checked != null) {
					for (int i = 0; i < checked.size(); i++) {
						if (checked.valueAt(i)) {
							filteredDivisions.add(Integer.valueOf(checked.keyAt(i)));
						}
					}
				}
				// If no row is checked, an empty list is reported along with the current link.
				mListener.onDivisionFilterListener(filteredDivisions, filterLink);
				getDialog().dismiss();
			}
		});

		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getDialog().dismiss();
			}
		});

		// Continue is GONE in this dialog, so this handler is not reachable by touch.
		btnContinue.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getDialog().dismiss();
			}
		});
		
		andFilter.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				filterLink = Constants.FILTERLINK.AND;
			}
		});
		
		orFilter.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				filterLink = Constants.FILTERLINK.OR;
			}
		});
		return v;
	}
	
	/**
	 * With 0 or 1 checked rows the group is INVISIBLE, keeping its space in the layout; 2 or more
	 * make it VISIBLE, e.g. checking a second row reveals it.
	 */
	public void updateRadio(){
		switch (listDivisions.getCheckedItemCount()) {
		case 0: {
			//nothing selected
			radioAndOr.setVisibility(View.INVISIBLE);
			break;
		}
		case 1: {
			//one selected
			radioAndOr.setVisibility(View.INVISIBLE);
			break;
		}
		default:
			radioAndOr.setVisibility(View.VISIBLE);
		}
	}
}
