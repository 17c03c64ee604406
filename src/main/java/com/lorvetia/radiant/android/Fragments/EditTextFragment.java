/*
 * Shows a one-line text editing dialog reused for several fields. The SERIESEDITABLE value picks
 * its title, help text and keyboard type. newInstance stores text, field and length limit in the
 * arguments, onCreate reads them into fields, and onCreateView builds the view from them. The two
 * email fields get a watcher that appends "gmail.com" after a typed "@". Save reports the text and
 * field to the activity through OnTextEditedListener, unless the text is unchanged or empty;
 * Cancel only closes.
 */
package com.lorvetia.radiant.android.Fragments;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.lorvetia.radiant.android.R;
import com.lorvetia.radiant.shared.Constants;

public class EditTextFragment extends RADIANTDialogFragment {

	OnTextEditedListener mListener;
	Button btnSave;
	Button btnCancel;
	Button btnContinue;
	EditText txtView;
	Boolean edited = false;
	/**
	 * The value -1 means no length filter; onCreate replaces it with the value passed to
	 * newInstance.
	 */
	int maxLength = -1;
	/**
	 * May be null; Save then skips the unchanged-text check.
	 */
	String currentText;
	Constants.SERIESEDITABLE field;

	/**
	 * Text, field and limit go into the arguments Bundle, so each dialog keeps its own, also when
	 * Android recreates it. mField must not be null, since onCreateView switches on it.
	 */
	public static EditTextFragment newInstance(int num, String mText, Constants.SERIESEDITABLE mField, int mMaxLength) {
		EditTextFragment frag = new EditTextFragment();
		Bundle args = new Bundle();
		args.putInt("num", num);
		args.putString("text", mText);
		args.putSerializable("field", mField);
		args.putInt("max_length", mMaxLength);
		frag.setArguments(args);
		return frag;
	}

	public interface OnTextEditedListener {
		public void onTextEditedListener(String newText, Constants.SERIESEDITABLE fieldToEdit);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if (activity instanceof OnTextEditedListener) {
			mListener = (OnTextEditedListener) activity;
		} else {
			throw new ClassCastException(activity.toString() + " must implement OnTextEditedListener");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The instance survives configuration changes, so the arguments are read once, in
		// onCreate.
		setRetainInstance(true);
		currentText = getArguments().getString("text");
		field = (Constants.SERIESEDITABLE) getArguments().getSerializable("field");
		maxLength = getArguments().getInt("max_length");
	}
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.text_dialog, container, false);

		btnSave = (Button) v.findViewById(R.id.btnSave);
		btnCancel = (Button) v.findViewById(R.id.btnCancel);
		btnContinue = (Button) v.findViewById(R.id.btnContinue);
		txtView = (EditText) v.findViewById(R.id.txtEditText);

		// With maxLength 30, the filter rejects characters beyond the thirtieth, whether typed or
		// set from code.
		if(maxLength != -1){
			txtView.setFilters(new InputFilter[] {new InputFilter.LengthFilter(maxLength)});
		}
		
		switch (field) {
		case DESCRIPTION:
			getDialog().setTitle("Description");
			((TextView) v.findViewById(R.id.txtMessage)).setText("Brief technical description. For example: 'CXR on admission', 'MR Brain: DWI', 'CT 6 weeks later'");
			// The keyboard capitalises the first letter of each sentence; the group name below
			// uses word capitals instead.
			txtView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
			break;
		case PRESENTATION:
			getDialog().setTitle("Presentation");
			((TextView) v.findViewById(R.id.txtMessage)).setText("Brief case presentation. For example: '52yoM with chest pain', '73yoF with AMS', '34yoF with nausea'");
			txtView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
			break;
		case FINDINGS:
			getDialog().setTitle("Findings");
			((TextView) v.findViewById(R.id.txtMessage)).setText("Relevant findings. For example: 'Retrocardiac opacity and silhouetting of the right heart border'");
			txtView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
			break;
		case DIAGNOSIS:
			getDialog().setTitle("Diagnosis");
			((TextView) v.findViewById(R.id.txtMessage)).setText("Diagnosis. For example: 'RML pneumonia', 'Choledocholithiasis', 'Perforated appendicitis with SMV thrombosis'");
			txtView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
			break;
		case GROUPNAME:
			getDialog().setTitle("Group name");
			((TextView) v.findViewById(R.id.txtMessage)).setText("Enter a short (30 character max) title for this group.");
			txtView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
			break;
		case GROUPADMIN:
			getDialog().setTitle("Group administrator");
			((TextView) v.findViewById(R.id.txtMessage)).setText("Enter the email address of the group administrator.");
			// Email variation, so the keyboard offers the "@" key used by the watcher below.
			txtView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
			txtView.addTextChangedListener(new TextWatcher(){
				@Override
				public void afterTextChanged(Editable s) {}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				    try {
				    	// Only an "@" just typed counts: a deletion inserts nothing, and this
				    	// watcher's own setText inserts more than one character, so it does not
				    	// fire again.
				    	if (count == 1 && "@".equalsIgnoreCase(s.subSequence(start, start + 1).toString())) {
				          txtView.setText(s + "gmail.com");
				          txtView.setSelection(start + 1, start + 10);
				        }
				      }
				      catch (IndexOutOfBoundsException iobe){}
				}
			});
			break;
		case GROUPDESC:
			getDialog().setTitle("Description");
			((TextView) v.findViewById(R.id.txtMessage)).setText("Enter a brief (255 character max) description for this group.");
			txtView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
			break;
		case GROUPMEMBER:
			getDialog().setTitle("Add member");
			((TextView) v.findViewById(R.id.txtMessage)).setText("Enter the email address of a member to add. They must have a valid RADIANT account.");
			txtView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
			txtView.addTextChangedListener(new TextWatcher(){
				@Override
				public void afterTextChanged(Editable s) {}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				    try {
				    	// As for the administrator, only an "@" just typed counts.
				    	if (count == 1 && "@".equalsIgnoreCase(s.subSequence(start, start + 1).toString())) {
				          // The same completion as for the administrator: the suffix goes on and
				          // is left selected.
				          txtView.setText(s + "gmail.com");
				          txtView.setSelection(start + 1, start + 10);
				        }
				      }
				      catch (IndexOutOfBoundsException iobe){}
				}
			});
			break;
		// Other fields keep the layout's title, message and input type; only the length limit and
		// starting text apply.
		default:
		break;
		}

		btnSave.setVisibility(View.VISIBLE);
		btnCancel.setVisibility(View.VISIBLE);
		btnContinue.setVisibility(View.GONE);

		// A new member is typed from scratch: the current text appears only as a hint, so the box
		// starts empty.
		if (field == Constants.SERIESEDITABLE.GROUPMEMBER) {
			txtView.setHint(currentText);
		}else{
			txtView.setText(currentText);
		}
		
		btnSave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Unchanged text closes without a report, except for GROUPADMIN, which is reported
				// even when it matches.
				if ((field != Constants.SERIESEDITABLE.GROUPADMIN) && (currentText != null) && (currentText.compareTo((txtView.getText().toString()))) == 0) {
					// There is no change to the existing string, cancel.
					getDialog().dismiss();
				} else {
					// An empty box is never reported, so the field keeps its old value.
					if (!TextUtils.isEmpty(txtView.getText())) {
						mListener.onTextEditedListener(txtView.getText().toString(), field);
					}
					// If there is no value in the textbox, we don't want to
					// return it, but we have to dismiss the dialog
					getDialog().dismiss();
				}
			}
		});

		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Closes without calling the listener.
				getDialog().dismiss();
			}
		});

		return v;
	}
}
