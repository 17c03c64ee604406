/*
 * Robolectric tests for the groups screens. Groups are saved to the backend through Cloud.post as
 * their owner would save them, groups starts the app for a user and opens ManageGroups, and
 * moreInfo or opened follow a row's more-info button to the GroupInfo activity it starts. shows
 * searches a whole window, adapter rows included, for a view with exact text; editText and dialog
 * work the edit dialog under the tag "dialog", and answered waits for the server's reply toast.
 * Results are checked in the backend's store directly.
 */
package com.lorvetia.radiant.android;

import static com.lorvetia.radiant.android.DashboardPeopleTest.ids;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lorvetia.radiant.backend.Backend;
import com.lorvetia.radiant.shared.Group;
import com.lorvetia.radiant.shared.User;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** G1 my groups and group search; G2 group info: view, join, create and edit, save. */
@RunWith(RobolectricTestRunner.class)
public class GroupsTest {

	/** The user's groups screen: the user starts the app (a first start restores a backed-up case) and opens Groups. */
	static ManageGroups groups(String user) {
		// A case backed up from the tablet, so the first start has content and reaches the
		// dashboard.
		Cloud.register(user, "tablet", true);
		Cloud.persist(user, "tablet", Cloud.aCase(user + "-case", user, "Cough", Cloud.sha(80)));
		Main main = Start.open(user, null, false);
		// The Groups item of the dashboard menu starts ManageGroups.
		shadowOf(main).clickMenuItem(R.id.groups);
		return Start.follow(main, ManageGroups.class);
	}

	/**
	 * An active group whose description is the title plus " cases"; members are added in the order
	 * given, which the edit test's member lists rely on.
	 */
	static Group group(String owner, String key, String title, int whoCanJoin, String... members) {
		Group g = new Group(key, title);
		g.set_owner(owner);
		g.set_active(true);
		g.set_description(title + " cases");
		g.set_whoCanJoin(whoCanJoin);
		for (String m : members)
			g.addMember(m);
		return g;
	}

	/** The group as its owner saved it from the app on another device. */
	static void saved(Group g) {
		// The group is sent inside a User that owns it, in the form the "postNewGroup" call takes.
		User u = new User(g.get_owner());
		u.addGroupOwnOrAdmin(g);
		Cloud.post("postNewGroup", "User", u);
	}

	static Group stored(String key) {
		// The backend's current copy of the group, or null if none has that key.
		return Backend.store().groups.get(key);
	}

	/** Taps "more info" on the list's row with the title and opens the GroupInfo it starts. */
	static GroupInfo moreInfo(Activity on, int list, String title) {
		ListView rows = (ListView) on.findViewById(list);
		// A one-element array because the lambda cannot assign a local variable; after the wait it
		// holds the matching row.
		View[] row = new View[1];
		Start.settle(() -> {
			for (int i = 0; rows.getAdapter() != null && i < rows.getAdapter().getCount(); i++)
				if (shows(row[0] = rows.getAdapter().getView(i, null, rows), title))
					return true;
			return false;
		});
		row[0].findViewById(R.id.imgbtnMoreInfo).performClick();
		return opened();
	}

	static GroupInfo opened() {
		Intent[] started = new Intent[1];
		Start.settle(() -> {
			// Every started intent is taken off the application's queue, and the last one with the
			// GroupInfo action is kept; other intents are dropped.
			for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null;)
				if ("com.lorvetia.radiant.android.GroupInfo".equals(i.getAction()))
					started[0] = i;
			return started[0] != null;
		});
		// Launches the GroupInfo with that intent, as the system would have.
		return Start.launch(GroupInfo.class, started[0]);
	}

	static GroupInfo search(ManageGroups mg, String text, String title) {
		((EditText) mg.findViewById(R.id.edittextFindGroup)).setText(text);
		mg.findViewById(R.id.btnFindGroup).performClick();
		return moreInfo(mg, R.id.lstSearchResults, title);
	}

	/** Opens the editor of the menu item, types the text and taps Save. */
	static void editText(GroupInfo gi, int item, String text) {
		shadowOf(gi).clickMenuItem(item);
		// The menu item opens the edit dialog, and its text field and Save button are used.
		View v = dialog(gi).getView();
		((EditText) v.findViewById(R.id.txtEditText)).setText(text);
		v.findViewById(R.id.btnSave).performClick();
		Start.settle(() -> true);
	}

	/** Taps Yes or Save and runs the app until the server's answer shows in a toast. */
	static void answered(Runnable tap) {
		// The toast count is read before the tap, so only a new toast ends the wait, not one
		// already shown.
		int shown = ShadowToast.shownToastCount();
		tap.run();
		Start.settle(() -> ShadowToast.shownToastCount() > shown);
	}

	static DialogFragment dialog(GroupInfo gi) {
		// Waits for the dialog and for its view, since the view is created after the fragment is
		// added.
		Start.settle(() -> gi.getSupportFragmentManager().findFragmentByTag("dialog") != null
				&& gi.getSupportFragmentManager().findFragmentByTag("dialog").getView() != null);
		return (DialogFragment) gi.getSupportFragmentManager().findFragmentByTag("dialog");
	}

	/** Whether the screen shows a view with the text (the action bar's Save, a list's row ...). */
	static boolean shows(Activity a, String text) {
		Start.settle(() -> true);
		// Searches from the decor view so the action bar, where Save shows, is included.
		return shows(a.getWindow().getDecorView(), text);
	}

	static boolean shows(View v, String text) {
		// An invisible view hides its whole subtree, so nothing under it counts.
		if (v.getVisibility() != View.VISIBLE)
			return false;
		if (v instanceof TextView && text.contentEquals(((TextView) v).getText()))
			return true;
		// An adapter view is searched through rows drawn from its adapter, every position, and its
		// child views are then skipped; other view groups are searched child by child.
		Adapter rows = v instanceof AdapterView ? ((AdapterView<?>) v).getAdapter() : null;
		for (int i = 0; rows != null && i < rows.getCount(); i++)
			if (shows(rows.getView(i, null, (ViewGroup) v), text))
				return true;
		for (int i = 0; rows == null && v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			if (shows(((ViewGroup) v).getChildAt(i), text))
				return true;
		return false;
	}

	@Test
	public void g1ListsMyGroupsAndFindsGroups() {
		String me = "g1@example.com";
		// The user is a member of this group but not of the next.
		saved(group("g1owner@example.com", "g1-chest", "Chest rounds", 0, me));
		saved(group("g1owner@example.com", "g1-neuro", "Neuro club", 0));
		ManageGroups mg = groups(me);

		assertTrue(shows(mg, "Chest rounds"));
		// The section of owned or administered groups is hidden because the user owns none.
		assertEquals(View.GONE, mg.findViewById(R.id.lloGroupsOwnedAdmin).getVisibility());
		assertFalse(shows(mg, "Neuro club"));
		((EditText) mg.findViewById(R.id.edittextFindGroup)).setText("neuro");
		mg.findViewById(R.id.btnFindGroup).performClick();
		Start.settle(() -> shows(mg, "Neuro club"));
		// "neuro" finds only the one group.
		assertEquals(1, ((ListView) mg.findViewById(R.id.lstSearchResults)).getAdapter().getCount());
	}

	@Test
	public void g2ShowsAGroupFromItsRow() {
		String me = "g2@example.com";
		saved(group(me, "g2-parent", "Radiology dept", 2));
		Group g = group(me, "g2-group", "Body imaging", 3, "g2member@example.com");
		// The parent is given by key only; the screen shows its stored title.
		g.addAncestor(new Group("g2-parent"));
		saved(g);
		ManageGroups mg = groups(me);

		GroupInfo gi = moreInfo(mg, R.id.lstOwnerAdmin, "Body imaging");
		assertEquals("Body imaging", ((TextView) gi.findViewById(R.id.txtGroupTitle)).getText().toString());
		assertEquals(me, ((TextView) gi.findViewById(R.id.txtGroupOwner)).getText().toString());
		assertEquals("Body imaging cases", ((TextView) gi.findViewById(R.id.txtGroupDescription)).getText().toString());
		// whoCanJoin 3 is shown as this text.
		assertEquals("Owner or administrators add members", ((TextView) gi.findViewById(R.id.txtWhoCanJoin)).getText().toString());
		assertTrue(shows(gi, "Radiology dept"));
		assertTrue(shows(gi, "g2member@example.com"));
		// The child section is hidden because the group has no children.
		assertEquals(View.GONE, gi.findViewById(R.id.lloChildren).getVisibility());
		// Save shows only after an edit.
		assertFalse(shows(gi, "Save"));

		// its parent's row opens the parent, which lists this group as its child
		GroupInfo parent = moreInfo(gi, R.id.lstParentGroups, "Radiology dept");
		// The parent's screen lists this group among its children.
		assertTrue(shows(parent, "Body imaging"));
	}

	@Test
	public void joinFollowsTheGroupsRule() {
		String me = "join@example.com", other = "joinowner@example.com";
		// One group for each joining rule 0 to 3, one the user already belongs to, and one the
		// user owns.
		saved(group(other, "j-open", "Open club", 0));
		saved(group(other, "j-invite", "Invite club", 1));
		saved(group(other, "j-ask", "Ask club", 2));
		saved(group(other, "j-admin", "Admin club", 3));
		saved(group(other, "j-member", "Member club", 0, me));
		saved(group(me, "j-mine", "My club", 2));
		ManageGroups mg = groups(me);

		// anyone may join: added at once
		GroupInfo gi = search(mg, "Open club", "Open club");
		// Rule 0 offers Join.
		assertTrue(gi.menu.findItem(R.id.join).isVisible());
		shadowOf(gi).clickMenuItem(R.id.join);
		// The first item of the confirmation dialog confirms the join.
		answered(() -> shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0));
		assertEquals("You've been added!", ShadowToast.getTextOfLatestToast());
		assertTrue(stored("j-open").isMember(me));

		// others may invite: the request goes to the administrators
		gi = search(mg, "Ask club", "Ask club");
		shadowOf(gi).clickMenuItem(R.id.join);
		answered(() -> shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0));
		assertEquals("Your request has been submitted to the group administrator.", ShadowToast.getTextOfLatestToast());
		assertFalse(stored("j-ask").isMember(me));
		// Under rule 2 the user becomes no member yet, but a join request is stored for the group.
		assertTrue(Backend.store().joinRequests.get("j-ask").contains(me));

		// by invitation or by the administrators only, or already a member: no Join
		for (String title : new String[] { "Invite club", "Admin club", "Member club" })
			assertFalse(title, search(mg, title, title).menu.findItem(R.id.join).isVisible());

		// the owner joins his own group at once
		gi = search(mg, "My club", "My club");
		// The owner's group has rule 2, yet the owner is added at once instead of asked to wait.
		shadowOf(gi).clickMenuItem(R.id.join);
		answered(() -> shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0));
		assertTrue(stored("j-mine").isMember(me));
	}

	@Test
	public void saveSendsANewGroup() {
		String me = "new@example.com";
		ManageGroups mg = groups(me);
		// The section of the user's groups is hidden because the user belongs to none.
		assertEquals(View.GONE, mg.findViewById(R.id.lloUserGroups).getVisibility());
		shadowOf(mg).clickMenuItem(R.id.newGroup);
		GroupInfo gi = opened();
		// A new, unnamed group shows no Save.
		assertFalse(shows(gi, "Save"));

		editText(gi, R.id.groupName, "Chest club");
		assertTrue(shows(gi, "Save"));
		// Save stays when the menu is made and prepared again
		gi.invalidateOptionsMenu();
		// Remaking and preparing the menu keeps the Save item, so its visibility is kept in the
		// activity's state.
		assertTrue(shows(gi, "Save"));
		editText(gi, R.id.groupDesc, "Weekly chest cases");
		shadowOf(gi).clickMenuItem(R.id.setPermissionLevel);
		View v = dialog(gi).getView();
		ListView join = (ListView) v.findViewById(R.id.lstGroupMembership);
		// The first joining rule is picked, and the stored group has rule 0.
		join.performItemClick(join.getChildAt(0), 0, 0);
		v.findViewById(R.id.btnSave).performClick();
		answered(() -> shadowOf(gi).clickMenuItem(R.id.saveGroup));

		assertEquals("New group 'Chest club' created!", ShadowToast.getTextOfLatestToast());
		// After a successful save the Save item is hidden again.
		assertFalse(shows(gi, "Save"));
		Group g = null;
		// The group is found by title because its key was made by the app.
		for (Group s : Backend.store().groups.values())
			if ("Chest club".equals(s.get_title()))
				g = s;
		assertEquals(me, g.get_owner());
		assertEquals("Weekly chest cases", g.get_description());
		assertEquals(0, g.get_whoCanJoin());
		assertTrue(g.get_active());
		// once created, a second Save modifies it
		editText(gi, R.id.groupDesc, "Chest cases");
		answered(() -> shadowOf(gi).clickMenuItem(R.id.saveGroup));
		assertEquals("Group 'Chest club' successfully modified!", ShadowToast.getTextOfLatestToast());

		// back in the groups screen, the first group shows among those the user owns
		gi.finish();
		// The groups screen's controller goes through pause to resume, so it reloads the user's
		// groups.
		for (ActivityController<? extends Activity> c : Start.controllers)
			if (c.get() == mg)
				c.pause().stop().restart().start().resume();
		assertTrue(shows(mg, "Chest club"));
	}

	@Test
	public void saveSendsTheEditsOfAGroupAndKeepsTheRest() {
		String me = "edit@example.com", member = "editmember@example.com", added = "editnew@example.com";
		Cloud.register(added, "phone", true);
		saved(group(me, "e-parent", "Radiology dept", 2));
		saved(group(me, "e-child", "Chest section", 2));
		Group e = group(me, "e-group", "Body imaging", 2, member);
		e.addAdministrator("editadmin@example.com");
		e.addAncestor(new Group("e-parent"));
		saved(e);
		ManageGroups mg = groups(me);
		GroupInfo gi = moreInfo(mg, R.id.lstOwnerAdmin, "Body imaging");

		// a GroupInfo opened from this one has its own menu: this one's edits still show Save here
		GroupInfo parent = moreInfo(gi, R.id.lstParentGroups, "Radiology dept");
		// Deactivating the group is an edit of this screen only: Save shows here but not on the
		// parent opened from it.
		gi.findViewById(R.id.tglGroupActive).performClick();
		assertTrue(shows(gi, "Save"));
		assertFalse(shows(parent, "Save"));

		ListView parents = (ListView) gi.findViewById(R.id.lstParentGroups);
		// Removes the group's only parent.
		parents.getAdapter().getView(0, null, parents).findViewById(R.id.imgbtnRemove).performClick();
		answered(() -> shadowOf(gi).clickMenuItem(R.id.saveGroup));

		assertEquals("Group 'Body imaging' successfully modified!", ShadowToast.getTextOfLatestToast());
		Group g = stored("e-group");
		assertFalse(g.get_active());
		// Members and administrators that were not edited are sent unchanged.
		assertEquals(List.of(member), ids(g.get_members()));
		assertEquals(List.of("editadmin@example.com"), ids(g.get_administrators()));
		assertEquals(0, g.get_ancestors().size());
		// Removing the parent also takes the group off the parent's children.
		assertEquals(0, stored("e-parent").get_children().size());

		// a member and a child added later are sent with the next Save, beside the members kept
		editText(gi, R.id.addMember, added);
		// The added address shows in the member list before Save.
		Start.settle(() -> shows(gi, added));
		shadowOf(gi).clickMenuItem(R.id.makeParentOf);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // Body imaging, Chest section, Radiology dept
		answered(() -> shadowOf(gi).clickMenuItem(R.id.saveGroup));
		// The kept member comes first and the added one after it.
		assertEquals(List.of(member, added), ids(stored("e-group").get_members()));
		assertEquals("e-child", stored("e-group").get_children().get(0).get_key());
		// Making the group a parent also sets it as the child's ancestor.
		assertEquals("e-group", stored("e-child").get_ancestors().get(0).get_key());
		assertEquals(List.of("editadmin@example.com"), ids(stored("e-group").get_administrators()));
	}

	@Test
	public void theAddressFieldsAddTheDomainOnlyForATypedAtSign() {
		ManageGroups mg = groups("at@example.com");
		shadowOf(mg).clickMenuItem(R.id.newGroup);
		GroupInfo gi = opened();
		shadowOf(gi).clickMenuItem(R.id.groupAdmin);
		EditText admin = (EditText) dialog(gi).getView().findViewById(R.id.txtEditText);
		// The administrator field starts with the user's own address.
		assertEquals("at@example.com", admin.getText().toString());
		admin.getText().delete(1, 2);
		// Deleting a character from the name adds no domain, because no at sign was typed.
		assertEquals("a@example.com", admin.getText().toString());

		shadowOf(gi).clickMenuItem(R.id.addMember);
		// Waits until the dialog is the new member dialog and not the administrator one.
		Start.settle(() -> dialog(gi).getView().findViewById(R.id.txtEditText) != admin);
		EditText member = (EditText) dialog(gi).getView().findViewById(R.id.txtEditText);
		member.getText().insert(0, "@");
		// Typing an at sign into an empty field appends a domain after it.
		assertEquals("@gmail.com", member.getText().toString());
	}
}
