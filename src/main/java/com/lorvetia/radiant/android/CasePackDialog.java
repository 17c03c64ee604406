package com.lorvetia.radiant.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.lorvetia.radiant.shared.CasePack;

import java.util.UUID;

/**
 * Asks for the title and description of a new case pack. Save hands the pack, owned by the current
 * user, back to the target fragment's onActivityResult as the Serializable extra "CasePack";
 * Cancel just closes the dialog.
 */
public class CasePackDialog extends DialogFragment
{
	EditText txtCasePackTitle;
	EditText txtCasePackDescription;
	Button btnCancel;
	Button btnContinue;
	Button btnSave;
	
	public CasePackDialog()
	{
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.fragment_new_case_pack, container, false);
		
		getDialog().setTitle("New case pack");
		
		txtCasePackTitle = (EditText) v.findViewById(R.id.txtCasePackTitle);
		txtCasePackDescription = (EditText) v.findViewById(R.id.txtCasePackDescription);
		btnCancel = (Button) v.findViewById(R.id.btnCancel);
		btnContinue = (Button) v.findViewById(R.id.btnContinue);
		btnSave = (Button) v.findViewById(R.id.btnSave);
		
		// Continue is not used by this dialog.
		btnContinue.setVisibility(View.GONE);
		
		btnCancel.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The target reads the pack without checking the result code, so a cancel must not
				// call back.
				dismiss();
			}
		});
		
		btnSave.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				CasePack cp = new CasePack(UUID.randomUUID().toString(), txtCasePackTitle.getText().toString().trim(),
						txtCasePackDescription.getText().toString().trim());
				// The local inventory lists only packs owned by the current user.
				cp.set_owner(((RADIANT) getActivity().getApplicationContext()).getmCurrentUser().getUserID());
				
				Intent intent = new Intent();
				intent.putExtra("CasePack", cp);
				dismiss();
				getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
			}
		});
		
		return v;
	}
}
