/*
 * Shows one group's details and lets the user edit them, request membership, link parent and child
 * groups, and post changes to the server. onCreate takes a serialized Group from the launching
 * intent, or builds a new one owned by the current user. onResume finds the views, builds list
 * adapters from the group's member, ancestor, child and administrator lists, and fills the screen
 * through updateView. Menu choices open edit, permission or picker dialogs, and their callbacks
 * write into currGroup, set the matching update flag, reveal Save and refresh the view. Save posts
 * a copy with unflagged lists emptied, and every server call runs as a CloudSync task whose
 * onPostExecute reports the outcome in a toast.
 */
package com.lorvetia.radiant.android;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.gson.Gson;
import com.lorvetia.radiant.android.Adapters.AdapterGroups;
import com.lorvetia.radiant.android.Adapters.AdapterUsers;
import com.lorvetia.radiant.android.CloudServices.CloudSync;
import com.lorvetia.radiant.android.Comparators.GroupComparator;
import com.lorvetia.radiant.android.Fragments.EditTextFragment;
import com.lorvetia.radiant.android.Fragments.GroupPermissionsFragment;
import com.lorvetia.radiant.android.Fragments.RADIANTDialogFragment;
import com.lorvetia.radiant.shared.Constants;
import com.lorvetia.radiant.shared.Group;
import com.lorvetia.radiant.shared.User;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Displays information about individual group.
 *
 */
public class GroupInfo extends RADIANTActivity implements
		CloudSync.FetchGroupSearchResults.OnFetchGroupSearchListener, EditTextFragment.OnTextEditedListener,
		GroupPermissionsFragment.OnGroupPermissionsEditedListener, AdapterGroups.GroupRemovedCallback {

	/**
	 * The group on screen; onCreate never leaves it null, because it builds a new group when the
	 * intent carries none, and every menu, view and save step reads it.
	 */
	Group currGroup = null;
	TextView txtGroupOwner, txtGroupDescription, txtWhoCanShare, txtWhoCanJoin, txtWhoCanSee, txtGroupTitle;
	ToggleButton tglGroupActive;
	Spinner spnGroupAdministrator;
	
	/**
	 * Created in onResume; the GROUPADMIN and GROUPMEMBER edit callbacks add users to them only
	 * after the server confirms the address.
	 */
	AdapterUsers adminAdapter, memberAdapter;
	/**
	 * Parent and child lists; rows can be removed only by an owner or administrator, and each
	 * removal reports back through groupRemoved.
	 */
	AdapterGroups parentGroups, childGroups;
	
	/**
	 * Shared by every dialog case: each opening first removes any fragment tagged "dialog", so at
	 * most one edit dialog is stacked.
	 */
	RADIANTDialogFragment newDialogFragment;
	FragmentTransaction ft;
	Fragment prev;
	
	ListView lstParentGroups, lstChildGroups, lstGroupMembers;
	LinearLayout lloParents, lloChildren, lloMembers;
	
	/**
	 * Turns false after a successful save, so later results read as modifications rather than
	 * creations.
	 */
	Boolean newGroup = false;  // Whether we're creating a new group or updating an existing one
	/**
	 * Null until onCreateOptionsMenu runs; showMenuButton reads it, so it may only be called after
	 * the menu is inflated.
	 */
	Menu menu;
	Boolean saveShown = false;  // Whether Save is shown: each preparation of the menu keeps it
	String TAG = "GroupInfo";
	
	/**
	 * Reused by both join paths; each use builds a new dialog into membershipDialog.
	 */
	AlertDialog.Builder membershipDialogBuilder;
	AlertDialog membershipDialog;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	Log.e(TAG, "onCreate");
    	// Window features must be requested before setContentView, so this order cannot be
    	// swapped.
    	requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
    	setContentView(R.layout.group_info);
    	
    	// Check whether we're being called to update an existing group or create a new one
		if (getIntent().getExtras() != null)
			currGroup = (Group)getIntent().getExtras().getSerializable("GroupInfo");	
		// A missing extras bundle and a missing "GroupInfo" extra both leave currGroup null, which
		// marks the screen as creating a group.
		newGroup = (currGroup == null) ? true : false;
		
		// An existing group starts with all three flags cleared, so a save posts no admin, member
		// or relative list until an edit sets that list's flag.
		if (!newGroup) {
			currGroup.set_updateAdmins(false);
			currGroup.set_updateMembers(false);
			currGroup.set_updateRelatives(false);			
		}

    	if (currGroup == null) {
    		// A new group gets a random UUID as its key, starts active and is owned by the current
    		// user's ID.
    		currGroup = new Group(UUID.randomUUID().toString());
    		currGroup.set_active(true);
    		currGroup.set_owner(radiant.getmCurrentUser().getUserID());
    		currGroup.set_active(true);
    	}
	}	


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		Log.w(TAG, "onCreateOptionsMenu");
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.group_menu, menu);
	    this.menu = menu; // Allows us to change the state of the menu button
	    return true;
	}
	
	/**
	 * Changes one item's visibility at once; for Save it also records the state in saveShown,
	 * because onPrepareOptionsMenu rebuilds visibility from that field whenever the menu is
	 * prepared again.
	 */
	public void showMenuButton(int menuItemId, Boolean visible)  {
		if (menuItemId == R.id.saveGroup)
			saveShown = visible;
		menu.findItem(menuItemId).setVisible(visible);
	}
	
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
	 
		super.onPrepareOptionsMenu(menu);
		Log.e(TAG, "onPrepareOptionsMenu");
		// The new-group item never shows on this screen.
		menu.findItem(R.id.newGroup).setVisible(false);
		
		// Check whether user is a member of current group
		boolean userIsMember = userIsGroupMember();
		// Non-members see Join only for join codes 0 and 2, the two cases that
		// onOptionsItemSelected lets ordinary users act on; codes 1 and 3 hide it.
		if (!userIsMember)
			menu.findItem(R.id.join)
					.setVisible((currGroup.get_whoCanJoin() == 0 || currGroup.get_whoCanJoin() == 2) ? true
							: false);
		else
			menu.findItem(R.id.join).setVisible(false);
		// Unsubscribe is offered exactly when the user is already a member.
		menu.findItem(R.id.unsubscribe).setVisible(userIsMember);

		// Save shows while an edit waits to be saved
		menu.findItem(R.id.saveGroup).setVisible(saveShown);

		// Check if user has administrative privileges
		if (userIsOwnerOrAdmin()) {
			// Hierarchy appears only when the user owns or administers at least one group, the
			// same list the parent and child pickers draw from.
			menu.findItem(R.id.hierarchy).setVisible(
					radiant.getmCurrentUser().getGroupsOwnOrAdmin().size() > 0 ? true
							: false);
			menu.findItem(R.id.editGroup).setVisible(true);
			menu.findItem(R.id.addMember).setVisible(true);
		} else if (currGroup.get_whoCanJoin() == 2 && userIsMember) {
			menu.findItem(R.id.addMember).setVisible(true);
		} else {
			menu.findItem(R.id.addMember).setVisible(false);
			menu.findItem(R.id.hierarchy).setVisible(false);
			menu.findItem(R.id.editGroup).setVisible(false);
		}
		return true;
	}

	/**
	 * Scans the member list and compares user IDs without regard to case; an empty list gives
	 * false.
	 */
	protected boolean userIsGroupMember() {
		for (User u : currGroup.get_members())
			if (u.getUserID().equalsIgnoreCase(radiant.getmCurrentUser().getUserID()))
				return true;
		return false;
	}

	/**
	 * Determine if user is either an administrator or owner.
	 * 
	 * @return True for yes, false for no.
	 */
	protected boolean userIsOwnerOrAdmin() {
		// The owner is checked before the administrator list, and both comparisons ignore case.
		if (currGroup.get_owner().equalsIgnoreCase(
				radiant.getmCurrentUser().getUserID()))
			return true;
		for (User u : currGroup.get_administrators())
			if (u.getUserID()
					.equalsIgnoreCase(radiant.getmCurrentUser().getUserID()))
				return true;
		return false;
	}

	/* Handles item selections */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Log.w(TAG, "onOptionsItemSelected");

		// Every item, matched or not, returns true.
		switch (item.getItemId()) {
		case R.id.join:
			// Owners and administrators get the join dialog with addToList true under every join
			// code; other users get it with false only under code 0, a request dialog under 2, and
			// a toast under 1 and 3.
			switch (currGroup.get_whoCanJoin()) {
			case 0: // All users
			   	if (userIsOwnerOrAdmin())
			   		membershipRequest(true);
				else
					membershipRequest(false);
				break;
			case 1: // Invitation required
				if (userIsOwnerOrAdmin())
					membershipRequest(true);
				else
					Toast.makeText(radiant, "Current group members or administrators must add new members. If you know a current member, let them know you're interested in joining!",
							Toast.LENGTH_LONG).show();
				break;
			case 2: // All users can invite others
			   	if (userIsOwnerOrAdmin())
			   		membershipRequest(true);
				else {
					// Ordinary users of an open-invite group send a request naming only their ID
					// and the group's key.
					membershipDialogBuilder = new AlertDialog.Builder(
							GroupInfo.this);
					membershipDialogBuilder.setTitle(
							"Submit membership request for "
									+ currGroup.get_title() + "?");
					membershipDialogBuilder.setItems(new String[] { "Yes", "No" },
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// which is the index into the Yes/No items: 0 submits, 1 does
									// nothing.
									switch (which) {
									case 0: // Submit membership request
										User user = new User(radiant
												.getmCurrentUser().getUserID());
										Group group = new Group(currGroup.get_key());
										user.addGroupMembership(group);
										CloudSync.GroupMembershipRequest groupMembershipRequest = new CloudSync.GroupMembershipRequest(
												user) {
											@Override
											protected void onPostExecute(Boolean result) {
												if (result)
													Toast.makeText(
															radiant,
															"Your request has been submitted to the group administrator.",
															Toast.LENGTH_LONG)
															.show();
												else
													Toast.makeText(
															radiant,
															"Unable to submit your membership request. Please check with the group administrator to determine why.",
															Toast.LENGTH_LONG)
															.show();
											}
										};
										groupMembershipRequest.execute();
										break;
	
									case 1:
										break;
									}
									// Runs for either choice, so the dialog closes whether or not
									// a request was sent.
									dialog.dismiss();
								}
							});
					membershipDialog = membershipDialogBuilder.create();
					membershipDialog
							.setOnDismissListener(new DialogInterface.OnDismissListener() {
								@Override
								public void onDismiss(DialogInterface dialog) {
								}
							});
					membershipDialog.show();
				}
				break;
			case 3: // Owner or administrator adds members
			   	if (userIsOwnerOrAdmin())
			   		membershipRequest(true);
				else
					Toast.makeText(radiant, "Members can only be added by group owner or administrators.",
							Toast.LENGTH_LONG).show();
				break;
			}
			break;
		case R.id.groupName:
			// Replaces any open dialog fragment and puts the new one on the back stack, so Back
			// closes it; the entered text returns through onTextEditedListener as GROUPNAME.
			ft = getSupportFragmentManager().beginTransaction();
			prev = getSupportFragmentManager().findFragmentByTag("dialog");
			if (prev != null)
				ft.remove(prev);
			ft.addToBackStack(null);
			newDialogFragment = EditTextFragment
					.newInstance(1, currGroup.get_title(), 
							Constants.SERIESEDITABLE.GROUPNAME, 30);
			newDialogFragment.show(ft, "dialog");
			break;
		case R.id.groupAdmin:
		   	ft = getSupportFragmentManager().beginTransaction();
		   	prev = getSupportFragmentManager().findFragmentByTag("dialog");
		   	if (prev != null) {
		   		ft.remove(prev);
		   	}
		   	ft.addToBackStack(null);
		   	// The dialog is prefilled with the owner's ID only while no administrators exist;
		   	// otherwise it opens empty.
		   	newDialogFragment = EditTextFragment.newInstance(
	    			1,
	    			currGroup.get_administrators().size() == 0 ? currGroup.get_owner() : null, 
	    					// If no administrators defined, assume it's the owner who is first adding themselves
	    			Constants.SERIESEDITABLE.GROUPADMIN, 255);
	    	newDialogFragment.show(ft, "dialog");
			break;
		case R.id.groupDesc:
			ft = getSupportFragmentManager().beginTransaction();
			prev = getSupportFragmentManager().findFragmentByTag("dialog");
			if (prev != null)
				ft.remove(prev);
			ft.addToBackStack(null);
			newDialogFragment = EditTextFragment
					.newInstance(1, currGroup.get_description(), 
							Constants.SERIESEDITABLE.GROUPDESC, 255);
			newDialogFragment.show(ft, "dialog");
			break;
		case R.id.setPermissionLevel:
		   	ft = getSupportFragmentManager().beginTransaction();
		   	prev = getSupportFragmentManager().findFragmentByTag("dialog");
		   	if (prev != null) {
		   		ft.remove(prev);
		   	}
		   	ft.addToBackStack(null);
	    	// Codes go in the order see, join, share; onGroupPermissionsEditedListener reads them
	    	// back by index in that same order.
	    	newDialogFragment = GroupPermissionsFragment.newInstance(
	    			1,
					new int[] { currGroup.get_whoCanSee(),
							currGroup.get_whoCanJoin(),
							currGroup.get_whoCanShare() });
	    	newDialogFragment.show(ft, "dialog");

			break;
		case R.id.addMember:
		   	ft = getSupportFragmentManager().beginTransaction();
		   	prev = getSupportFragmentManager().findFragmentByTag("dialog");
		   	if (prev != null) {
		   		ft.remove(prev);
		   	}
		   	ft.addToBackStack(null);
		   	// Prefilled with a sample address; the result returns as GROUPMEMBER and is checked
		   	// there.
		   	newDialogFragment = EditTextFragment.newInstance(
		    			1,
		    			"example@gmail.com", 
		    			Constants.SERIESEDITABLE.GROUPMEMBER, 255);
	    	newDialogFragment.show(ft, "dialog");
			break;
		case R.id.makeChildOf:
			// Offers the user's owned or administered groups as candidate parents.
			AlertDialog.Builder selectParentGroup = new AlertDialog.Builder(
					GroupInfo.this);
			selectParentGroup.setTitle("Add a parent group...");
			AdapterGroups parentAdapter = new AdapterGroups(radiant.getmCurrentUser().getGroupsOwnOrAdmin(), 
					R.layout.group_search_row, GroupInfo.this);
			// The sort orders the rows by GroupComparator; the click handler below looks up the
			// chosen group in getGroupsOwnOrAdmin by the clicked position.
			parentAdapter.sort(new GroupComparator());
			selectParentGroup.setAdapter(parentAdapter,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Check whether the selected group is already a child of our group
							if (checkGroupMembershipByKey(currGroup.get_children(), radiant.getmCurrentUser().getGroupsOwnOrAdmin().get(which).get_key()))
								Toast.makeText(
										GroupInfo.this,
										radiant.getmCurrentUser()
												.getGroupsOwnOrAdmin()
												.get(which).get_title()
												+ " is already a child of the new group. It cannot be a parent of the same group.", Toast.LENGTH_LONG).show();
							// Check whether the selected group is already a parent of our group
							else if (checkGroupMembershipByKey(currGroup.get_ancestors(), radiant.getmCurrentUser().getGroupsOwnOrAdmin().get(which).get_key()))
								Toast.makeText(
										GroupInfo.this,
										radiant.getmCurrentUser()
												.getGroupsOwnOrAdmin()
												.get(which).get_title()
												+ " is already a parent of the new group.", Toast.LENGTH_LONG).show();
							// New element for the parent group adapter is created with only the name and group key
							else {
								// Passing both checks adds a row holding only the key and title,
								// flags the relatives for posting and shows Save; a group already
								// among the children or the ancestors only raises a toast.
								lloParents.setVisibility(View.VISIBLE);
								Group g = radiant.getmCurrentUser().getGroupsOwnOrAdmin().get(which);
								parentGroups.add(new Group(g.get_key(), g.get_title()));
								parentGroups.notifyDataSetChanged();
								currGroup.set_updateRelatives(true);
								showMenuButton(R.id.saveGroup, true);
							}									
							dialog.dismiss();
						}
					});
			AlertDialog selectParentDialog = selectParentGroup.create();
			selectParentDialog
					.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
						}
					});
			selectParentDialog.show();
			break;
		case R.id.makeParentOf:
			AlertDialog.Builder selectChildGroup = new AlertDialog.Builder(
					GroupInfo.this);
			selectChildGroup.setTitle("Add a child group...");
			AdapterGroups childAdapter = new AdapterGroups(radiant
					.getmCurrentUser().getGroupsOwnOrAdmin(),
					R.layout.group_search_row, GroupInfo.this);
			childAdapter.sort(new GroupComparator());
			selectChildGroup.setAdapter(childAdapter,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The checks mirror the parent picker in reverse order: an existing
							// ancestor is refused first, then an existing child.
							if (checkGroupMembershipByKey(currGroup.get_ancestors(), radiant.getmCurrentUser().getGroupsOwnOrAdmin().get(which).get_key()))
								Toast.makeText(
										GroupInfo.this,
										radiant.getmCurrentUser()
												.getGroupsOwnOrAdmin()
												.get(which).get_title()
												+ " is already a parent of the new group. It cannot be a child of the same group.", Toast.LENGTH_LONG).show();
							else if (checkGroupMembershipByKey(currGroup.get_children(), radiant.getmCurrentUser().getGroupsOwnOrAdmin().get(which).get_key()))
								Toast.makeText(
										GroupInfo.this,
										radiant.getmCurrentUser()
												.getGroupsOwnOrAdmin()
												.get(which).get_title()
												+ " is already a child of the new group.", Toast.LENGTH_LONG).show();
							else {
								// No problems, so add to child group list
								lloChildren.setVisibility(View.VISIBLE);
								Group g = radiant.getmCurrentUser().getGroupsOwnOrAdmin().get(which);
								childGroups.add(new Group(g.get_key(), g.get_title()));
								childGroups.notifyDataSetChanged();
								currGroup.set_updateRelatives(true);
								showMenuButton(R.id.saveGroup, true);
							}
					// Runs after any outcome, so a refused choice also closes the picker.
					dialog.dismiss();	
						}
					});
			AlertDialog selectChildDialog = selectChildGroup.create();
			selectChildDialog
					.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
						}
					});
			selectChildDialog.show();
			break;
		case R.id.saveGroup:
			// Each list not flagged as edited is replaced with an empty one in a copy of currGroup
			// before posting. So the request carries only the admins, members or relatives changed
			// in this session, while currGroup keeps the lists that the screen shows.
			Group posted = new Gson().fromJson(new Gson().toJson(currGroup), Group.class);
			if (!posted.get_updateAdmins())
				posted.set_administrators(new ArrayList<User>());
			if (!posted.get_updateMembers())
				posted.set_members(new ArrayList<User>());
			if (!posted.get_updateRelatives()) {
				posted.set_ancestors(new ArrayList<Group>());
				posted.set_children(new ArrayList<Group>());	
			}
			// The group is posted the same way whether new or existing; newGroup only selects the
			// wording of the toast.
			CloudSync.PostNewGroup postNewGroup = new CloudSync.PostNewGroup(posted) {
				@Override
				protected void onPostExecute(Boolean result) {
					if (result) {
						if (newGroup) 
							Toast.makeText(radiant, "New group '" + currGroup.get_title() + "' created!",
								Toast.LENGTH_LONG).show();
						else
							Toast.makeText(radiant, "Group '" + currGroup.get_title() + "' successfully modified!",
									Toast.LENGTH_LONG).show();		
						// On success Save hides and the screen stops treating the group as new;
						// the update flags remain as they were.
						showMenuButton(R.id.saveGroup, false);
						newGroup = false;
					}
					else if (newGroup)
						Toast.makeText(radiant, "Error creating new group '" 
								+ currGroup.get_title() 
								+ "'. Please try again later.",
								Toast.LENGTH_LONG).show();
					else
						Toast.makeText(radiant, "Error modifying group '" 
								+ currGroup.get_title() 
								+ "'. Please try again later.",
								Toast.LENGTH_LONG).show();
				}
			};
			postNewGroup.execute();
			break;
		}
		return true;
	}

	/**
	 * Builds a request whose user carries only the current ID and one membership naming the
	 * group's key; with addToList true it also carries a member request naming the same user.
	 */
	public void membershipRequest(final Boolean addToList) {
		membershipDialogBuilder = new AlertDialog.Builder(
				this);
		membershipDialogBuilder.setTitle("Join "
				+ currGroup.get_title() + "?");
		membershipDialogBuilder.setItems(new String[] { "Yes", "No" },
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case 0: // Join the group
							User user = new User(radiant
									.getmCurrentUser().getUserID());
							// This is the pending invitation
							if (addToList)
								user.addMemberRequest(new User(radiant
										.getmCurrentUser().getUserID()));
							Group group = new Group(currGroup.get_key());
							user.addGroupMembership(group);
							CloudSync.GroupMembershipRequest groupMembershipRequest = new CloudSync.GroupMembershipRequest(
									user) {
								@Override
								protected void onPostExecute(Boolean result) {
									if (result)
										Toast.makeText(radiant,
												"You've been added!",
												Toast.LENGTH_LONG).show();
									else
										Toast.makeText(
												radiant,
												"Your membership request was denied. Please check with the group administrator to determine why.",
												Toast.LENGTH_LONG).show();
								}
							};
							// The result arrives asynchronously, and true or false only chooses
							// the toast.
							groupMembershipRequest.execute();
							break;
						case 1:
							break;
						}
						dialog.dismiss();
					}
				});
		membershipDialog = membershipDialogBuilder.create();
		membershipDialog
				.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
					}
				});
		membershipDialog.show();
	}
	  
	@Override
	public void onResume() {
		super.onResume();
		Log.e(TAG, "onResume");
		// Views are looked up and adapters rebuilt on every resume, so the screen is redrawn from
		// the current state of currGroup each time the activity returns.
		txtGroupOwner = (TextView) findViewById(R.id.txtGroupOwner);
		spnGroupAdministrator = (Spinner) findViewById(R.id.spnGroupAdministrators);
		txtGroupDescription = (TextView) findViewById(R.id.txtGroupDescription);
		txtWhoCanSee = (TextView) findViewById(R.id.txtWhoCanSee);
		txtWhoCanJoin = (TextView) findViewById(R.id.txtWhoCanJoin);
		txtWhoCanShare = (TextView) findViewById(R.id.txtWhoCanShare);
		txtGroupTitle = (TextView) findViewById(R.id.txtGroupTitle);
		lstParentGroups = (ListView) findViewById(R.id.lstParentGroups);
		lstChildGroups = (ListView) findViewById(R.id.lstChildGroups);
		lstGroupMembers = (ListView) findViewById(R.id.lstGroupMembers);
		lloParents = (LinearLayout) findViewById(R.id.lloParents);
		lloChildren = (LinearLayout) findViewById(R.id.lloChildren);
		lloMembers = (LinearLayout) findViewById(R.id.lloMembers);
		tglGroupActive = (ToggleButton) findViewById(R.id.tglGroupActive);

		// Create member adapter and display group members
		memberAdapter = new AdapterUsers(currGroup.get_members(), R.layout.user_row, this);
		lstGroupMembers.setAdapter(memberAdapter);
		parentGroups = new AdapterGroups(currGroup.get_ancestors(), R.layout.group_search_row, this);
		parentGroups.sort(new GroupComparator());
		// Only owners and administrators may remove parent or child rows.
		parentGroups.setCanRemove(userIsOwnerOrAdmin());
		parentGroups.setCallback(this);
		lstParentGroups.setAdapter(parentGroups);
		childGroups = new AdapterGroups(currGroup.get_children(), R.layout.group_search_row, this);
		childGroups.sort(new GroupComparator());
		childGroups.setCanRemove(userIsOwnerOrAdmin());
		childGroups.setCallback(this);
		lstChildGroups.setAdapter(childGroups);
		adminAdapter = new AdapterUsers(currGroup.get_administrators(), R.layout.user_row, this);	
		spnGroupAdministrator.setAdapter(adminAdapter);
		// Runs last, after every view field is assigned, since updateView reads them all.
		updateView();
	}

	/*
	 * Search through the groups for instances of a particular group.
	 */
	public boolean checkGroupMembershipByKey(List<Group> groups, String groupKey) {
		for (Group g : groups)
			if (g.get_key().equalsIgnoreCase(groupKey))
				return true;
		return false;
	}

	/**
	 * Only the active toggle is handled; clicks from other views are ignored.
	 */
	public void onClick(View view) {
		Log.e(TAG, "onClick");
		switch (view.getId()) {
		case R.id.tglGroupActive:
			// The toggle's new state goes straight into the group and waits for Save.
			currGroup.set_active(tglGroupActive.isChecked());
			showMenuButton(R.id.saveGroup, true);
			updateView();
			break;
		}
	}

	@Override
	public void onFetchGroupSearch(List<Group> results) {
		Log.e(TAG, "onFetchGroupSearch");
	}

	public void updateView() {
		Log.e(TAG, "updateView");
		setTitle(currGroup.get_title());
		txtGroupTitle.setText(currGroup.get_title());
		txtGroupDescription.setText(currGroup.get_description());
		// Each permission code indexes a string array directly, so it must lie inside that array;
		// join code 2, for instance, shows the third entry of group_membership.
		txtWhoCanShare.setText(getResources().getStringArray(R.array.group_sharing)[currGroup.get_whoCanShare()]);
		txtWhoCanSee.setText(getResources().getStringArray(R.array.group_visibility)[currGroup.get_whoCanSee()]);
		txtWhoCanJoin.setText(getResources().getStringArray(R.array.group_membership)[currGroup.get_whoCanJoin()]);
		tglGroupActive.setChecked(currGroup.get_active());
		txtGroupOwner.setText(currGroup.get_owner());
		
		// Parent and child sections are hidden while their lists are empty.
		lloParents.setVisibility(currGroup.get_ancestors().size() > 0 ? View.VISIBLE : View.GONE);
		lloChildren.setVisibility(currGroup.get_children().size() > 0 ? View.VISIBLE : View.GONE);
	}
	
	@Override
   	public void onTextEditedListener(String newText,
    		Constants.SERIESEDITABLE field) {
	   	Log.e(TAG, "onTextEditedListener");
	   	switch (field) {
	   	case GROUPNAME: 
	   		// The title changes, and Save appears, when the stored title is empty or differs from
	   		// the new text by a case-sensitive compare; identical text changes nothing.
	   		if (TextUtils.isEmpty(currGroup.get_title()) || newText.compareTo(currGroup.get_title()) != 0) {
	   			currGroup.set_title(newText);
	   			showMenuButton(R.id.saveGroup, true);
	   		}
	   		break;
	   	case GROUPADMIN: {
	   			// An address must match the email pattern and then be confirmed by the server. The
	   			// administrator is added when the server's answer arrives; a false answer only toasts.
	   			if (Patterns.EMAIL_ADDRESS.matcher(newText)
	   					.matches()) {
    				// Check to see if the email corresponds to a RADIANT user
	   				CloudSync.VerifyUserExists verifyUserExists = new CloudSync.VerifyUserExists(newText) {
	   					@Override
	   					protected void onPostExecute(Boolean result) {
	   						if (result) {
	   							// Add to administrator
	   							adminAdapter.add(new User(newText));
	   							// Adding through the adapter and flagging admins makes the next
	   							// save post the administrator list.
	   							adminAdapter.notifyDataSetChanged();
	   							currGroup.set_updateAdmins(true);
	   							showMenuButton(R.id.saveGroup, true);
	   						}
	   						else
	   							Toast.makeText(radiant, newText + " is not a valid RADIANT user", Toast.LENGTH_LONG).show();
	   					}
	   				};
	   				verifyUserExists.execute();
	   			}
	   			else
	   				Toast.makeText(radiant, newText + " is not a valid email address format.", Toast.LENGTH_LONG).show();
	   		}
	   		break;
	   	case GROUPDESC:
	   		// Same rule as the title: stored only when empty or different, and only then is Save
	   		// shown.
	   		if (TextUtils.isEmpty(currGroup.get_description()) || newText.compareTo(currGroup.get_description()) != 0) {
	   			currGroup.set_description(newText);
	   			showMenuButton(R.id.saveGroup, true);
	   		}
	   		break;
	   	case GROUPMEMBER:
   			// Do some simple error checking
   			if (Patterns.EMAIL_ADDRESS.matcher(newText).matches()) {
   				// Check to see if the email corresponds to a RADIANT user
   				CloudSync.VerifyUserExists verifyUserExists = new CloudSync.VerifyUserExists(newText) {
   					@Override
   					protected void onPostExecute(Boolean result) {
   						if (result) {
   							memberAdapter.add(new User(newText));
   							memberAdapter.notifyDataSetChanged();
   							// The new user is the last row, so position count minus one is the row
   							// just added.
   							lstGroupMembers.setItemChecked(lstGroupMembers.getCount() - 1, true);
   							currGroup.set_updateMembers(true);
   							showMenuButton(R.id.saveGroup, true);
   						}
   						else
   							Toast.makeText(radiant, newText + " is not a valid RADIANT user", Toast.LENGTH_LONG).show();
   					}
   				};
   				verifyUserExists.execute();
   			}
   			else
   				Toast.makeText(radiant, newText + " is not a valid email address format.", Toast.LENGTH_LONG).show();
	   		break;
	   	}
    	// Runs at once for every field, before any server verification returns; verified users
    	// appear later through their adapter's notifyDataSetChanged.
    	updateView();
	}
	
	@Override
	public void onGroupPermissionsEditedListener(int[] newSettings) {
		Log.e(TAG, "onGroupPermissionsEditedListener");
		// The array must hold at least three codes, in the order see, join, share that the
		// permissions dialog was given.
		currGroup.set_whoCanSee(newSettings[0]);
		currGroup.set_whoCanJoin(newSettings[1]);
		currGroup.set_whoCanShare(newSettings[2]);
		showMenuButton(R.id.saveGroup, true);
		updateView();
	}

	/**
	 * A parent or child group has been removed; enable save option.
	 */
	@Override
	public void groupRemoved() {
		// The adapter has already removed the row; this only marks relatives for the next save and
		// reveals Save.
		currGroup.set_updateRelatives(true);
		showMenuButton(R.id.saveGroup, true);
	}

}
