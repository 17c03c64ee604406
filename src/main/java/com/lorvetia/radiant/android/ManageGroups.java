/*
 * Shows the current user's group memberships and the groups they own or administer, and runs a
 * search for groups by name. onCreate only sets the layout. onResume looks up the widgets and
 * rebuilds both lists each time the screen comes to the front, hiding any section whose list is
 * empty. The find button shows the title-bar spinner and starts a cloud search with the typed
 * text, and onFetchGroupSearch later hides the spinner and lists the sorted results. The widget
 * fields are assigned only in onResume, so onClick and onFetchGroupSearch depend on onResume
 * having run first.
 */
package com.lorvetia.radiant.android;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.lorvetia.radiant.android.Adapters.AdapterGroups;
import com.lorvetia.radiant.android.CloudServices.CloudSync;
import com.lorvetia.radiant.android.Comparators.GroupComparator;
import com.lorvetia.radiant.shared.Group;

import java.util.List;

public class ManageGroups extends RADIANTActivity implements CloudSync.FetchGroupSearchResults.OnFetchGroupSearchListener {
	
	ListView lstMember, lstOwnerAdmin, lstSearchResults;
	TextView lblGroupMemberships, lblFindGroups;
	EditText edittextFindGroup;
	ImageButton btnFindGroup;
	
	String TAG = "ManageGroups";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, or Android throws. It enables the title-bar spinner
		// that onClick shows and onFetchGroupSearch hides.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.manage_groups);		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {	
		Log.w(TAG, "onCreateOptionsMenu");
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.group_menu, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu){
	    super.onPrepareOptionsMenu(menu);
	    // These four group_menu items are hidden on this screen, and onOptionsItemSelected acts
	    // only on newGroup.
	    menu.findItem(R.id.join).setVisible(false);
	    menu.findItem(R.id.editGroup).setVisible(false);
	    menu.findItem(R.id.saveGroup).setVisible(false);
	    menu.findItem(R.id.unsubscribe).setVisible(false);
	    return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Log.w(TAG, "onOptionsItemSelected");

		switch(item.getItemId()){
		case R.id.newGroup:
			// Implicit intent by action string, so it opens whichever activity declares that
			// action in its filter.
			Intent i = new Intent("com.lorvetia.radiant.android.GroupInfo");
			startActivity(i);
			break;
		default:
			break;
		}
		// Returns true even for ids that are not handled, so the selection is always consumed
		// here.
		return true;
	}
	
	@Override
	public void onResume(){
		super.onResume();
		
	    // Master Page Widgets
	    lstMember = (ListView) findViewById(R.id.lstMember);
	    lstOwnerAdmin = (ListView) findViewById(R.id.lstOwnerAdmin);
		lblGroupMemberships = (TextView) findViewById(R.id.lblGroupName);
		lblFindGroups = (TextView) findViewById(R.id.lblFindGroups);
		edittextFindGroup = (EditText) findViewById(R.id.edittextFindGroup);
		btnFindGroup = (ImageButton) findViewById(R.id.btnFindGroup);
		lstSearchResults = (ListView) findViewById(R.id.lstSearchResults);
	    
	    // If no groups, hide 'your groups' views
	    if(radiant.getmCurrentUser().getGroupMembership().isEmpty() && (radiant.getmCurrentUser().getGroupsOwnOrAdmin().isEmpty())){
	    	findViewById(R.id.lloUserGroups).setVisibility(View.GONE);
	    }
	    else{
	    	findViewById(R.id.lloUserGroups).setVisibility(View.VISIBLE);
	    	
	    	// Group membership list
	    	if(radiant.getmCurrentUser().getGroupMembership().isEmpty()){
	    		findViewById(R.id.lloGroupMemberships).setVisibility(View.GONE);
	    	}
	    	else{
	    		findViewById(R.id.lloGroupMemberships).setVisibility(View.VISIBLE);
	    		// A fresh adapter is built on every resume, so group changes made on another
	    		// screen appear on return.
	    		AdapterGroups memberAdapter = new AdapterGroups(radiant.getmCurrentUser().getGroupMembership(), R.layout.group_search_row, this);
	    		memberAdapter.sort(new GroupComparator());
	    		lstMember.setAdapter(memberAdapter);	    		
	    	}
	    	
	      	// Group own admin list
	    	if(radiant.getmCurrentUser().getGroupsOwnOrAdmin().isEmpty()){
	    		findViewById(R.id.lloGroupsOwnedAdmin).setVisibility(View.GONE);
	    	}
	    	else{
	    		findViewById(R.id.lloGroupsOwnedAdmin).setVisibility(View.VISIBLE);
	    		AdapterGroups ownerAdapter = new AdapterGroups(radiant.getmCurrentUser().getGroupsOwnOrAdmin(), R.layout.group_search_row, this);
	    		ownerAdapter.sort(new GroupComparator());
	    		lstOwnerAdmin.setAdapter(ownerAdapter);
	    	}
	    }
	}
	
	public void onClick(View button){
		// Dispatches on the view id, and only btnFindGroup does anything.
		switch (button.getId()) {
		case R.id.btnFindGroup:
			setProgressBarIndeterminateVisibility(true);
			
			// Search for the appropriate groups.
			CloudSync.FetchGroupSearchResults fetchGroupSearchTask = new CloudSync.FetchGroupSearchResults(edittextFindGroup.getText().toString());
			fetchGroupSearchTask.setOnFetchGroupSearchListener(this);
			// Results arrive later through onFetchGroupSearch, which was registered as the
			// listener on the line above.
			fetchGroupSearchTask.execute();							
			        
			break;

		default:
			break;
		}
	}

	@Override
	public void onFetchGroupSearch(List<Group> searchResults) {
		setProgressBarIndeterminateVisibility(false);
		// Each search replaces the previous results adapter rather than adding to it.
		AdapterGroups adapter = new AdapterGroups(searchResults, R.layout.group_search_row, this);
		adapter.sort(new GroupComparator());
		lstSearchResults.setAdapter(adapter);
	}

}
