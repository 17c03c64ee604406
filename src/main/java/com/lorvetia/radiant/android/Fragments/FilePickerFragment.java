/*
 * Shows a dialog for browsing folders and picking one, then hands the chosen folder to the host
 * activity. Browsing starts at the folder saved under "defaultFolder" in the default shared
 * preferences, or at the external storage root. Tapping a subfolder opens it and the parent button
 * goes up a level, both through updateFileList. Long-pressing a subfolder picks it, and the choose
 * button picks the folder shown. The shown path exists only as the text of txtCurrentFolderPath,
 * which every handler reads back to build its File.
 */
package com.lorvetia.radiant.android.Fragments;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.lorvetia.radiant.android.R;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Comparator;

public class FilePickerFragment extends RADIANTDialogFragment {

	/**
	 * Set in onAttach from the host activity, so attaching must happen before any click handler
	 * runs.
	 */
	OnFolderSelectedListener mListener;
	ArrayAdapter<String> adapter;
	File currFile;
	Button btnToParent, btnChooseCurrentFolder;
	ListView lstFiles;
	/**
	 * Static, and reassigned from the current activity on each onCreateView.
	 */
	static SharedPreferences prefs;
	TextView txtCurrentFolderPath;
	public interface OnFolderSelectedListener {
		public void onFolderSelectedListener(File mFile);
	}

	public static FilePickerFragment newInstance(int num) {
		FilePickerFragment frag = new FilePickerFragment();

		Bundle args = new Bundle();
		args.putInt("num", num);
		frag.setArguments(args);

		return frag;
	}
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			mListener = (OnFolderSelectedListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnFolderSelectedListener");
		}
	}
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRetainInstance(true);
	}
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.file_picker_dialog, container, false);
		btnToParent = (Button) v.findViewById(R.id.btnToParent);
		btnChooseCurrentFolder = (Button) v.findViewById(R.id.btnChooseCurrentFolder);
		lstFiles = (ListView) v.findViewById(R.id.lstFiles);
		txtCurrentFolderPath = (TextView) v.findViewById(R.id.txtCurrentFolderPath);
		getDialog().setTitle("Choose the folder containing your images:");
		getDialog().setCancelable(true);

		prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		
		// The saved default folder, else the storage root, is the folder shown and clicked in.
		txtCurrentFolderPath.setText(prefs.getString("defaultFolder", Environment.getExternalStorageDirectory().getAbsolutePath()));
		// The names returned are relative to the shown folder, so each click handler joins them
		// back onto the path text.
		String[] names = new File(txtCurrentFolderPath.getText().toString()).list(new DirFileFilter());
		// list() returns null for missing or unreadable folders
		if (names == null) {
			names = new String[0];
		}
		adapter =  new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_activated_1,android.R.id.text1, names);
		adapter.sort(new IgnoreCaseComparator());
		lstFiles.setAdapter(adapter);
		lstFiles.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
					long id) {
				// A long press picks the child without opening it: with path "/sdcard" and item
				// "DCIM" the listener gets "/sdcard/DCIM".
				mListener.onFolderSelectedListener(new File(txtCurrentFolderPath.getText().toString(), adapter.getItem(position)));
				getDialog().dismiss();
				return true;
			}

		});
		lstFiles.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// A plain tap opens the child folder instead of picking it.
				updateFileList(new File(txtCurrentFolderPath.getText().toString(), adapter.getItem(position)));

			}
		});
		btnToParent.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// From "/storage/emulated/0" this opens "/storage/emulated".
				updateFileList(new File(txtCurrentFolderPath.getText().toString()).getParentFile());
			}
		});
		btnChooseCurrentFolder.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mListener.onFolderSelectedListener(new File(txtCurrentFolderPath.getText().toString()));
				getDialog().dismiss();
			}
		});
		return v;
	}
	/**
	 * Rebuilds the adapter instead of changing the old one, because an ArrayAdapter made from an
	 * array has a fixed size.
	 */
	public void updateFileList(File file) {
		txtCurrentFolderPath.setText(file.getPath());
		String[] names = file.list(new DirFileFilter());
		if (names == null) {
			names = new String[0];
		}
		adapter =  new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_activated_1,android.R.id.text1, names);
		adapter.sort(new IgnoreCaseComparator());
		lstFiles.setAdapter(adapter);
		// File("/").getName() is empty, so the parent button disappears at the filesystem root,
		// which has no parent.
		if(file.getName().length() == 0){
			btnToParent.setVisibility(View.GONE);
		}else{
			btnToParent.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Used for both listings so that only folders can be opened or picked.
	 */
	public static class DirFileFilter implements FilenameFilter {
		public DirFileFilter() { }
		@Override
		public boolean accept(File dir, String filename){
			File f = new File(dir, filename);
			
			// Accepts only visible directories, so plain files and hidden folders such as
			// ".thumbnails" never appear.
			return (f.isHidden() || !f.isDirectory())? false : true;
		}
	}
	/**
	 * Sorts without regard to case, so "alpha" comes before "Beta", where plain compareTo would
	 * put "Beta" first.
	 */
	class IgnoreCaseComparator implements Comparator<String>
	{
		public int compare(String strA, String strB) {
			return strA.compareToIgnoreCase(strB);
		}
	}
}
