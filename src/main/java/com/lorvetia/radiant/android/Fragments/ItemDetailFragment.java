/*
 * Runs a dashboard screen that has a filter panel, a pager of inventory pages and an options menu
 * with a message badge. The filter panel holds a text box, two multi-choice division lists, a
 * location radio group, a new-content-only checkbox and a Clear button. Each filter control's
 * listener calls buildContentFilter, which reads every control into one ContentFilter, hands it to
 * the pager's InventoryPagerAdapter and asks the pager to refresh. onCreateView inflates v, then
 * populateContentView looks up and wires the controls in it, and only after that is viewPager
 * assigned. Cloud inventory results replace the stored cloud inventory and reset the inventory.
 */
package com.lorvetia.radiant.android.Fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.lorvetia.radiant.android.CloudServices.CloudSync;
import com.lorvetia.radiant.android.InventoryPagerAdapter;
import com.lorvetia.radiant.android.R;
import com.lorvetia.radiant.shared.CloudSyncPackage;
import com.lorvetia.radiant.shared.Constants;
import com.lorvetia.radiant.shared.ContentFilter;
import com.lorvetia.radiant.shared.LocalContent;

import java.util.ArrayList;
import java.util.List;

/**
 * Receives cloud inventory results through onFetchCloudInventoryListener, besides serving as the
 * dashboard fragment.
 */
public class ItemDetailFragment extends RADIANTFragment implements CloudSync.FetchCloudInventory.OnFetchCloudInventoryListener {

    LocalContent localContent;
    ViewPager viewPager;
    ViewFlipper contentFlipper;
    
    TextView txtFullName;
    TextView txtEmailAddress;
    EditText txtTextFilter;
    ListView lstDivFilter1;
    ListView lstDivFilter2;
    RadioGroup radioLocationFilter;
    CheckBox chkNewContentOnly;
    Button btnClear;
    ListView lstGPlayInventory;
    Switch subscriptionStatus;
    ItemDetailFragment idf;

    /**
     * Root view from onCreateView; populateContentView finds every control inside it, so it must
     * be assigned before that call.
     */
    View v;
    
    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public ItemDetailFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keep this fragment for the life of the activity (i.e. avoids being recreated if you go from land to portrait orientation)
        setRetainInstance(true);
        // Without this the framework would not call onCreateOptionsMenu or onPrepareOptionsMenu
        // for this fragment.
        setHasOptionsMenu(true);
        idf = this;
    }
    
    @Override
    public void onResume() {
        super.onResume();
        
    }
    
    @Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.dashboard_menu, menu);
		updateMessageBadge(menu);
	}

	/**
	 * Shows the current user's message count on the badge item, for example "3" for three
	 * messages, and keeps the item always in the action bar; with no messages the count is hidden
	 * and the item moves to the overflow.
	 */
	private void updateMessageBadge(Menu menu) {
		RelativeLayout badgeLayout = (RelativeLayout) menu.findItem(R.id.badge).getActionView();
		TextView tv = (TextView) badgeLayout.findViewById(R.id.message_badge_textview);
		if (radiant.getmCurrentUser().getMessages().isEmpty()) {
			tv.setVisibility(View.GONE);
			menu.findItem(R.id.badge).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		} else {
			tv.setVisibility(View.VISIBLE);
			tv.setText(Integer.toString(radiant.getmCurrentUser().getMessages().size()));
			menu.findItem(R.id.badge).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}
		ImageView iv = (ImageView) badgeLayout.findViewById(R.id.message_icon);
		// Taps on the badge icon are handled here and not in onOptionsItemSelected. Any fragment
		// already tagged "dialog" is removed before the messaging dialog is shown under that tag,
		// and the back stack entry lets Back undo the transaction.
		iv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
		        Fragment prev = getActivity().getSupportFragmentManager().findFragmentByTag("dialog");
		        if (prev != null) {
		            ft.remove(prev);
		        }
		        ft.addToBackStack(null);
		        
		        // Create and show the dialog.
		        MessagingFragment newFragment = MessagingFragment.newInstance(1);
		        newFragment.show(ft, "dialog");
			}
		});
	}
	
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// Exactly one of the two cloud icons is visible: the plain one only when the subscription
		// status is VALID, the dark one otherwise.
		menu.findItem(R.id.cloud).setVisible(radiant.getmCurrentUser().getSubscription_status() == Constants.SUBSCRIPTION_STATUS.VALID);
		menu.findItem(R.id.cloudDark).setVisible(radiant.getmCurrentUser().getSubscription_status() != Constants.SUBSCRIPTION_STATUS.VALID);
		
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.badge:
		default:
			break;
		}
		// Returning false for every item, the badge included, lets menu handling continue past
		// this fragment.
		return false;
	}

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.dashboard_fragment_content, container, false);
        
        populateContentView();
        
        viewPager = (ViewPager) v.findViewById(R.id.pager);
        viewPager.setAdapter(new InventoryPagerAdapter(getFragmentManager()));
        
        return v;
    }

	
	/**
	 * Rebuilds the whole filter from the current state of all controls rather than patching one
	 * field, so it can be called from any listener. Location maps all to 2, local to 1 and cloud
	 * to 0; with no button checked the location is left unset.
	 */
	public void buildContentFilter() {
		ContentFilter cf = new ContentFilter();
        cf.set_divisions(getCheckedItems());
        switch (radioLocationFilter.getCheckedRadioButtonId()) {
		case R.id.allRadio:
			cf.set_location(2);
			break;
		case R.id.localRadio:
			cf.set_location(1);
			break;
		case R.id.cloudRadio:
			cf.set_location(0);
			break;
		default:
			break;
		}
        cf.set_text(txtTextFilter.getText().toString());
        cf.set_newContentOnly(chkNewContentOnly.isChecked());
        ((InventoryPagerAdapter) viewPager.getAdapter()).setContentFilter(cf);
        // notifyDataSetChanged makes the pager rebuild its pages with the new filter.
        viewPager.getAdapter().notifyDataSetChanged();
	}
	
	/**
	 * @return the checked divisions of both lists; the second list's positions are offset by 5
	 */
	public List<Integer> getCheckedItems()
	{
	    // Example: positions 0 and 3 checked in the first list and 1 in the second give [0, 3, 6].
	    // Positions that have no entry in the SparseBooleanArray read as false.
	    List<Integer> divisions = new ArrayList<Integer>();
	    SparseBooleanArray list = lstDivFilter1.getCheckedItemPositions();
	    for (int i = 0; i < lstDivFilter1.getCount(); i++)
	    {
	        if (list.get(i))
	        {
	        	divisions.add(i);
	        }
	    }
	    list = lstDivFilter2.getCheckedItemPositions();
	    for (int i = 0; i < lstDivFilter2.getCount(); i++)
	    {
	        if (list.get(i))
	        {
	        	divisions.add(i+5);
	        }
	    }
	    return divisions;
	}


	/**
	 * Must run after v is inflated and before any filter event, because every listener wired here
	 * ends in buildContentFilter.
	 */
	public void populateContentView() {
		txtFullName = (TextView) v.findViewById(R.id.txtFullName);
		txtEmailAddress = (TextView) v.findViewById(R.id.txtEmailAddress);
		btnClear = (Button) v.findViewById(R.id.btnClear);
		
        txtTextFilter = (EditText) v.findViewById(R.id.txtTextFilter);
        lstDivFilter1 = (ListView) v.findViewById(R.id.lstDivFilter1);
        lstDivFilter2 = (ListView) v.findViewById(R.id.lstDivFilter2);
        radioLocationFilter = (RadioGroup) v.findViewById(R.id.radioLocationFilter);
        chkNewContentOnly = (CheckBox) v.findViewById(R.id.chkNewContentOnly);
        // The new-content-only box is usable only while the local location is selected, both at
        // start and on every change. Another location, as Clear picks, also unticks it.
        chkNewContentOnly.setEnabled(radioLocationFilter.getCheckedRadioButtonId() == R.id.localRadio);
        
        radioLocationFilter.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				chkNewContentOnly.setEnabled(checkedId == R.id.localRadio);
				if (checkedId != R.id.localRadio)
					chkNewContentOnly.setChecked(false);
				ItemDetailFragment.this.buildContentFilter();
			}
		});
        
        chkNewContentOnly.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				ItemDetailFragment.this.buildContentFilter();
			}
		});
        
        btnClear.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Setting the text and checking the all button each fire their own listeners,
				// which already rebuild the filter, and the all button also unticks
				// new-content-only. clearChoices fires no click listener, so requestLayout redraws
				// the lists and the last buildContentFilter call sees every control cleared.
				txtTextFilter.setText(null);
				radioLocationFilter.check(R.id.allRadio);
				lstDivFilter1.clearChoices();
				lstDivFilter1.requestLayout();
				lstDivFilter2.clearChoices();
				lstDivFilter2.requestLayout();
		        ItemDetailFragment.this.buildContentFilter();
			}
		});
        
		// In multiple-choice mode the list updates an item's checked state before calling this
		// listener, so the rebuilt filter includes the click.
		lstDivFilter1.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				ItemDetailFragment.this.buildContentFilter();
			}
		});
		
		lstDivFilter2.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				ItemDetailFragment.this.buildContentFilter();
			}
		});
        
        // Rebuilds the filter on every single character change, including the one made by Clear.
        txtTextFilter.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				ItemDetailFragment.this.buildContentFilter();
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
			}
		});
        
        // Show the user's full name, hiding the view when no name is known
        if (TextUtils.isEmpty(radiant.getmCurrentUser().getGivenName()) && TextUtils.isEmpty(radiant.getmCurrentUser().getFamilyName()))
        	txtFullName.setVisibility(View.GONE);
        else {
        	txtFullName.setVisibility(View.VISIBLE);
        	// Example: given name "Ana" and no family name give "Ana"; no given name and family
        	// name "Li" give " Li", with the leading space kept.
        	txtFullName.setText(
        			(TextUtils.isEmpty(radiant.getmCurrentUser().getGivenName()) ? "" : radiant.getmCurrentUser().getGivenName()) +
        			(TextUtils.isEmpty(radiant.getmCurrentUser().getFamilyName()) ? "" : " " + radiant.getmCurrentUser().getFamilyName())
        			);
        }

        txtEmailAddress.setText(radiant.getmCurrentUser().getUserID());
        lstDivFilter1.setAdapter(new ArrayAdapter(getActivity(), android.R.layout.simple_list_item_activated_1, getResources().getStringArray(R.array.division_array_short_1)));
        lstDivFilter2.setAdapter(new ArrayAdapter(getActivity(), android.R.layout.simple_list_item_activated_1, getResources().getStringArray(R.array.division_array_short_2)));
        // Multiple-choice mode is what lets getCheckedItemPositions report several checked
        // divisions at once.
        lstDivFilter1.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        lstDivFilter2.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
    }

	@Override
	public void onFetchCloudInventoryListener(CloudSyncPackage results) {
		// The new cloud inventory is stored first, so resetInventory rebuilds from the fresh
		// results.
		radiant.setmCloudInventory(results);
		radiant.resetInventory();

	}
}
