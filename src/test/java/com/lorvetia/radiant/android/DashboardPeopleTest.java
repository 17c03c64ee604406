/*
 * Robolectric tests for the dashboard features that involve other users: sharing an item,
 * messages, approved users and the groups menu, plus edge cases of each. A dashboard comes either
 * from the backend, which is seeded through Cloud as the user's other device and opened with
 * Start.open, or offline, where the ConnectivityManager reports no network and the splash is
 * followed to Main. Dialogs are found by the fragment tag "dialog", and a test waits until one of
 * the expected class has its view. The assertions read Backend.store(), the backend's shared
 * in-memory state, to see what the app sent.
 */
package com.lorvetia.radiant.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.net.ConnectivityManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.lorvetia.radiant.android.Adapters.AdapterGroups;
import com.lorvetia.radiant.android.Adapters.AdapterMessages;
import com.lorvetia.radiant.android.Adapters.AdapterUsers;
import com.lorvetia.radiant.android.Fragments.ApprovedUsersFragment;
import com.lorvetia.radiant.android.Fragments.ContentShareFragment;
import com.lorvetia.radiant.android.Fragments.MessagingFragment;
import com.lorvetia.radiant.android.Fragments.NewMessageFragment;
import com.lorvetia.radiant.backend.Backend;
import com.lorvetia.radiant.shared.Constants;
import com.lorvetia.radiant.shared.Group;
import com.lorvetia.radiant.shared.Message;
import com.lorvetia.radiant.shared.User;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** D7, D9, D10, D11: sharing, messages, approved users and groups, from the dashboard that start-up opens. */
@RunWith(RobolectricTestRunner.class)
public class DashboardPeopleTest {

	/**
	 * The user backed up a case from another device (paid or not, as the backend's store says);
	 * this device restores it at its first start and opens the dashboard.
	 */
	static Main dashboard(String user, boolean paid) {
		// Cloud.sha(40) is the 64-digit hex form of 40, so the case has one image key.
		Cloud.register(user, "tablet", true);
		Cloud.persist(user, "tablet", Cloud.aCase(user + "-case", user, "Cough", Cloud.sha(40)));
		// The subscription is set on the backend's record before the app is opened.
		if (paid)
			Backend.store().users.get(user).setSubscription_status(Constants.SUBSCRIPTION_STATUS.VALID);
		return Start.open(user, null, false);
	}

	static Main offlineDashboard(String user) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network info, the app sees no network as it starts.
		shadowOf(cm).setActiveNetworkInfo(null);
		return Start.follow(Start.startSplash(user), Main.class);
	}

	/** The dialog that the dashboard shows now, once its view is there. */
	@SuppressWarnings("unchecked")
	static <T extends Fragment> T dialog(Main main, Class<T> cls) {
		// Both checks are needed: a dialog of another class can still hold the tag while the next
		// one replaces it (the messaging dialog before a reply), and a fragment has no view until
		// its view is created, which click and text would use.
		Start.settle(() -> {
			Fragment f = main.getSupportFragmentManager().findFragmentByTag("dialog");
			return cls.isInstance(f) && f.getView() != null;
		});
		// The unchecked cast is covered by the isInstance check that settle waited for.
		return (T) main.getSupportFragmentManager().findFragmentByTag("dialog");
	}

	static void click(Fragment f, int id) {
		// The id is looked up inside the fragment's own view, so it resolves within that dialog
		// only.
		f.getView().findViewById(id).performClick();
	}

	static TextView text(Fragment f, int id) {
		return (TextView) f.getView().findViewById(id);
	}

	/** Taps the row at the position in the field's drop-down. */
	static void pick(AutoCompleteTextView field, int position) {
		// A new ListView given the field's adapter serves as the parent, so the listener can be
		// called directly without showing the popup.
		ListView dropDown = new ListView(field.getContext());
		dropDown.setAdapter(field.getAdapter());
		// The row view for the position is passed with id 0, as the listener's arguments when a
		// row is tapped.
		field.getOnItemClickListener().onItemClick(dropDown, field.getAdapter().getView(position, null, dropDown), position, 0);
	}

	/** Runs the app until it shows the toast, as a task in the background answers. */
	static void toast(String text) {
		try {
			// Start.settle is given the condition that the latest toast has this text.
			Start.settle(() -> text.equals(ShadowToast.getTextOfLatestToast()));
		} catch (AssertionError e) {
			// If waiting fails, this assertion reports the expected and the actual toast text
			// instead of a bare timeout.
			assertEquals(text, ShadowToast.getTextOfLatestToast());
		}
	}

	static Message message(String key, String from, String to, String subject, String text) {
		Message m = new Message();
		m.set_key(key);
		m.set_sender(from);
		m.set_recipient(to);
		m.set_subject(subject);
		m.set_message(text);
		// Every message gets the same fixed send time in timestamp form.
		m.set_dateSent("2024-01-02 03:04:05.0");
		return m;
	}

	/** The messages the backend holds for the recipient, by subject. */
	static Message sentTo(String recipient, String subject) {
		// Returns the first match among all stored messages, or null when none matches, which the
		// trimmed-address test relies on.
		for (Message m : Backend.store().messages.values())
			if (recipient.equals(m.get_recipient()) && subject.equals(m.get_subject()))
				return m;
		return null;
	}

	/**
	 * Keeps the order of the list, so the saved approved users can be compared with an ordered
	 * list.
	 */
	static List<String> ids(List<User> users) {
		List<String> ids = new ArrayList<String>();
		for (User u : users)
			ids.add(u.getUserID());
		return ids;
	}

	@Test
	public void d7AnItemIsSharedWithUsersAndGroupsWithAMessageAndAPrice() {
		String me = "d7@example.com";
		Cloud.register("bob7@example.com", "bobs", true);
		Cloud.register("carol7@example.com", "carols", true);
		// The group is owned by the sharing user and has carol as a member, so sharing with the
		// group should reach carol.
		User owner = new User(me);
		Group radiology = new Group("g7", "Radiology club");
		radiology.addMember("carol7@example.com");
		radiology.set_updateMembers(true);
		owner.addGroupOwnOrAdmin(radiology);
		// The group reaches the backend before the dashboard opens.
		Cloud.post("postNewGroup", "User", owner);
		Main main = dashboard(me, true);

		((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(0, false);
		ListView cases = (ListView) main.findViewById(R.id.lstCases);
		// Row 0 is the user's only case, the one restored from the other device.
		View share = cases.getAdapter().getView(0, null, cases).findViewById(R.id.btnShare);
		assertEquals(View.VISIBLE, share.getVisibility());
		share.performClick();
		ContentShareFragment f = dialog(main, ContentShareFragment.class);

		AutoCompleteTextView users = (AutoCompleteTextView) text(f, R.id.txtShareUsers);
		users.setText("bob7");
		click(f, R.id.imgbtnFindUsers);
		// The search answers in the background, and the adapter is set only once results arrive.
		Start.settle(() -> users.getAdapter() != null);
		assertEquals(1, users.getAdapter().getCount());
		pick(users, 0);
		click(f, R.id.btnAddTargetUser);
		ListView targetUsers = (ListView) f.getView().findViewById(R.id.lstTargetUsers);
		Start.settle(() -> targetUsers.getAdapter().getCount() == 1);
		// deleting the character before the "@" adds no domain
		users.setText("BOB77@example.com");
		users.getText().delete(4, 5);
		click(f, R.id.btnAddTargetUser);
		assertEquals("Can't add the same user twice.", ShadowToast.getTextOfLatestToast());
		assertEquals(1, targetUsers.getAdapter().getCount());

		AutoCompleteTextView groups = (AutoCompleteTextView) text(f, R.id.txtShareGroups);
		groups.setText("Rad");
		pick(groups, 0);
		click(f, R.id.btnAddTargetGroup);
		ListView targetGroups = (ListView) f.getView().findViewById(R.id.lstTargetGroups);
		Start.settle(() -> targetGroups.getAdapter().getCount() == 1);
		// the chosen targets stay when the user leaves the app and comes back
		for (ActivityController<? extends Activity> c : Start.controllers)
			if (c.get() == main)
				c.pause().stop().restart().start().resume();
		assertEquals(1, targetUsers.getAdapter().getCount());
		assertEquals(1, targetGroups.getAdapter().getCount());

		text(f, R.id.txtShareMessage).setText("A classic");
		click(f, R.id.chkMakePublic);
		((NumberPicker) f.getView().findViewById(R.id.numpicDollar)).setValue(3);
		((NumberPicker) f.getView().findViewById(R.id.numpicCents)).setValue(5);
		click(f, R.id.btnShareNow);

		toast("Content shared!");
		// The newest share is the last one in the backend's list.
		Backend.Share shared = Backend.store().shares.get(Backend.store().shares.size() - 1);
		assertEquals(me + "-case", shared.key);
		assertEquals("A classic", shared.message);
		assertTrue(shared.makePublic);
		assertEquals(305, shared.priceCents);
		// Bob was added directly and carol through the group; the owner is not a pending
		// recipient.
		assertEquals(Set.of("bob7@example.com", "carol7@example.com"), shared.pending);
	}

	@Test
	public void d9MessagesShowInTheBadgeAndAreDeletedAnsweredAndSent() {
		String me = "d9@example.com";
		Cloud.register("dan@example.com", "dans", true);
		Cloud.post("postNewMessage", "Message", message("m91", "dan@example.com", me, "Lunch", "At noon?"));
		Cloud.post("postNewMessage", "Message", message("m92", "dan@example.com", me, "Offer", "Buy now"));
		Main main = dashboard(me, false);

		// The badge is the action view of a menu item and shows the unread count, 2 here.
		View badge = shadowOf(main).getOptionsMenu().findItem(R.id.badge).getActionView();
		assertEquals("2", ((TextView) badge.findViewById(R.id.message_badge_textview)).getText().toString());
		badge.findViewById(R.id.message_icon).performClick();
		MessagingFragment inbox = dialog(main, MessagingFragment.class);
		assertEquals("New messages:", text(inbox, R.id.lblNewMessages).getText().toString());
		ListView list = (ListView) inbox.getView().findViewById(R.id.lstMessages);
		// Deleting row 1, the "Offer" message, marks it read on the backend rather than removing
		// it there.
		list.getAdapter().getView(1, null, list).findViewById(R.id.btnDeleteMessage).performClick();
		Start.settle(() -> list.getAdapter().getCount() == 1);
		assertNotNull(Backend.store().messages.get("m92").get_dateRead());

		// After the delete, row 0 is the remaining "Lunch" message.
		list.getAdapter().getView(0, null, list).findViewById(R.id.btnReply).performClick();
		NewMessageFragment reply = dialog(main, NewMessageFragment.class);
		// Opening a reply marks the original as read.
		Start.settle(() -> Backend.store().messages.get("m91").get_dateRead() != null);
		assertEquals("re: Lunch", text(reply, R.id.txtMessageSubject).getText().toString());
		assertEquals("dan@example.com", text(reply, R.id.txtRecipient).getText().toString());
		// A reply's recipient is fixed and cannot be edited.
		assertFalse(text(reply, R.id.txtRecipient).isEnabled());
		text(reply, R.id.txtMessageText).setText("Yes");
		click(reply, R.id.btnSendMessage);
		toast("Message sent!");
		assertEquals("m91", sentTo("dan@example.com", "re: Lunch").get_responseTo());
		assertEquals(me, sentTo("dan@example.com", "re: Lunch").get_sender());

		// After sending, the inbox is shown again and has nothing unread.
		inbox = dialog(main, MessagingFragment.class);
		assertEquals("No new messages", text(inbox, R.id.lblNewMessages).getText().toString());
		click(inbox, R.id.btnSendFeedback);
		NewMessageFragment feedback = dialog(main, NewMessageFragment.class);
		// The feedback form starts with its own recipient address filled in.
		assertEquals("feedback@mail.example", text(feedback, R.id.txtRecipient).getText().toString());
		text(feedback, R.id.txtMessageSubject).setText("Idea");
		text(feedback, R.id.txtMessageText).setText("More cases");
		click(feedback, R.id.btnSendMessage);
		// No toast is awaited here; the backend's copy of the message is the signal.
		Start.settle(() -> sentTo("feedback@mail.example", "Idea") != null);
		assertEquals("More cases", sentTo("feedback@mail.example", "Idea").get_message());

		inbox = dialog(main, MessagingFragment.class);
		inbox.getDialog().dismiss();
		Start.settle(() -> main.getSupportFragmentManager().findFragmentByTag("dialog") == null);
		badge = shadowOf(main).getOptionsMenu().findItem(R.id.badge).getActionView();
		// With no unread messages left, the badge count is hidden.
		assertEquals(View.GONE, badge.findViewById(R.id.message_badge_textview).getVisibility());
	}

	@Test
	public void d10ApprovedUsersAreFoundAddedRemovedAndSaved() {
		Cloud.register("bob@example.com", "bobs", true);
		Cloud.register("carol@example.com", "carols", true);
		Main main = dashboard("d10@example.com", false);
		// The preferences menu item opens the approved-users dialog.
		shadowOf(main).clickMenuItem(R.id.preferences);
		ApprovedUsersFragment f = dialog(main, ApprovedUsersFragment.class);
		AutoCompleteTextView name = (AutoCompleteTextView) text(f, R.id.txtUserName);
		ListView list = (ListView) f.getView().findViewById(R.id.lstAllowedUsers);

		name.setText("car");
		click(f, R.id.imgbtnFindUser);
		Start.settle(() -> name.getAdapter() != null);
		pick(name, 0);
		// Picking a search result fills the field with the full user id.
		assertEquals("carol@example.com", name.getText().toString());
		click(f, R.id.imgbtnAddUser);
		Start.settle(() -> list.getAdapter().getCount() == 1);
		// deleting the character before the "@" adds no domain
		name.setText("bobb@example.com ");
		name.getText().delete(3, 4);
		click(f, R.id.imgbtnAddUser);
		Start.settle(() -> list.getAdapter().getCount() == 2);
		// Row 0 is carol, added first, so only bob is left to save.
		list.getAdapter().getView(0, null, list).findViewById(R.id.imgbtnRemoveUser).performClick();
		click(f, R.id.btnSave);

		toast("Approved User list updated.");
		// The saved list is read from the backend, not from the app.
		assertEquals(Arrays.asList("bob@example.com"), ids(Backend.store().users.get("d10@example.com").getApprovedUsers()));
	}

	@Test
	public void d11TheGroupsMenuItemOpensManageGroups() {
		Main main = offlineDashboard("d11@example.com");
		shadowOf(main).clickMenuItem(R.id.groups);
		// The groups item leaves the dashboard for ManageGroups, a separate activity.
		ManageGroups groups = Start.follow(main, ManageGroups.class);
		assertNotNull(groups.findViewById(R.id.lstOwnerAdmin));
	}

	@Test
	public void aUserIsApprovedOnceAndMessagedAtTheTrimmedAddress() {
		Main main = offlineDashboard("twice@example.com");
		shadowOf(main).clickMenuItem(R.id.preferences);
		ApprovedUsersFragment approved = dialog(main, ApprovedUsersFragment.class);
		text(approved, R.id.txtUserName).setText("eve@example.com");
		click(approved, R.id.imgbtnAddUser);
		Start.settle(() -> ((ListView) approved.getView().findViewById(R.id.lstAllowedUsers)).getAdapter().getCount() == 1);
		// A leading space and a change of case still count as the same user.
		text(approved, R.id.txtUserName).setText(" Eve@Example.com");
		click(approved, R.id.imgbtnAddUser);
		assertEquals("Can't add the same user twice.", ShadowToast.getTextOfLatestToast());
		assertEquals(1, ((ListView) approved.getView().findViewById(R.id.lstAllowedUsers)).getAdapter().getCount());
		// Cancel drops the user added in this dialog, so the current user's approved list stays
		// empty.
		click(approved, R.id.btnCancel);
		Start.settle(() -> main.getSupportFragmentManager().findFragmentByTag("dialog") == null);
		assertTrue(((RADIANT) main.getApplication()).getmCurrentUser().getApprovedUsers().isEmpty());

		// The badge item opens the inbox, and its message button opens a blank new-message form.
		shadowOf(main).clickMenuItem(R.id.badge);
		click(dialog(main, MessagingFragment.class), R.id.btnMessageUser);
		NewMessageFragment m = dialog(main, NewMessageFragment.class);
		text(m, R.id.txtRecipient).setText(" eve@example.com ");
		text(m, R.id.txtMessageSubject).setText("Hello");
		text(m, R.id.txtMessageText).setText("Hi Eve");
		click(m, R.id.btnSendMessage);
		toast("Message sent!");
		assertNotNull(sentTo("eve@example.com", "Hello"));
		// The message is stored under the trimmed address, never the typed one with spaces.
		assertNull(sentTo(" eve@example.com ", "Hello"));
	}

	@Test
	public void rowButtonsActOnTheItemTheirReusedRowShowsNow() {
		String me = "rows@example.com";
		Main main = offlineDashboard(me);
		// A plain ListView is used as the parent, so the adapters can be called without the
		// dashboard's lists.
		ListView parent = new ListView(main);

		User ben = new User("ben@example.com");
		ben.setGivenName("Ben");
		ben.setFamilyName("Ode");
		// The backing list is mutable because the remove buttons change it in place.
		List<User> users = new ArrayList<User>(Arrays.asList(new User("ann@example.com"), ben));
		AdapterUsers userRows = new AdapterUsers(users, R.layout.user_row, main);
		userRows.setCanRemove(true);
		// Row 0's view is reused for position 1, so it must now show Ben's full name and its
		// remove button must act on Ben.
		View row = userRows.getView(1, userRows.getView(0, null, parent), parent);
		assertEquals(View.VISIBLE, row.findViewById(R.id.txtUserFullName).getVisibility());
		assertEquals("Ben Ode", ((TextView) row.findViewById(R.id.txtUserFullName)).getText().toString());
		row.findViewById(R.id.imgbtnRemoveUser).performClick();
		assertEquals(Arrays.asList("ann@example.com"), ids(users));

		List<Group> groups = new ArrayList<Group>(Arrays.asList(new Group("ga", "A"), new Group("gb", "B")));
		AdapterGroups groupRows = new AdapterGroups(groups, R.layout.group_search_row, main);
		groupRows.setCanRemove(true);
		// The same reuse for groups: the reused row removes "gb", not "ga".
		groupRows.getView(1, groupRows.getView(0, null, parent), parent).findViewById(R.id.imgbtnRemove).performClick();
		assertEquals(1, groups.size());
		assertEquals("ga", groups.get(0).get_key());

		List<Message> messages = new ArrayList<Message>(Arrays.asList(
				message("mr1", "dan@example.com", me, "One", "1"), message("mr2", "dan@example.com", me, "Two", "2"),
				message("mr3", "dan@example.com", me, "Three", "3")));
		// The messages exist on the backend, so a delete can mark them read there.
		for (Message m : messages)
			Cloud.post("postNewMessage", "Message", m);
		AdapterMessages messageRows = new AdapterMessages(messages, R.layout.message, main);
		// The reused row deletes mr2: mr2 is marked read and mr1 is left alone.
		messageRows.getView(1, messageRows.getView(0, null, parent), parent).findViewById(R.id.btnDeleteMessage).performClick();
		// The list shrinks only after the background delete.
		Start.settle(() -> messages.size() == 2);
		assertEquals("mr1", messages.get(0).get_key());
		assertNull(Backend.store().messages.get("mr1").get_dateRead());
		assertNotNull(Backend.store().messages.get("mr2").get_dateRead());
		// Position 1 is now mr3, so replying drafts "re: Three" and also removes mr3 from the
		// list, leaving mr1.
		messageRows.getView(1, messageRows.getView(0, null, parent), parent).findViewById(R.id.btnReply).performClick();
		assertEquals("re: Three", text(dialog(main, NewMessageFragment.class), R.id.txtMessageSubject).getText().toString());
		Start.settle(() -> messages.size() == 1);
		assertEquals("mr1", messages.get(0).get_key());
	}

	@Test
	public void aShareDialogMadeAgainFromItsStateSharesItsOwnItem() {
		String me = "d7again@example.com";
		Cloud.register("yves7@example.com", "yves", true);
		// The user gets two cases, so a restored dialog could point at either one.
		Cloud.register(me, "tablet", true);
		Cloud.persist(me, "tablet", Cloud.aCase(me + "-case", me, "Cough", Cloud.sha(40)));
		Cloud.persist(me, "tablet", Cloud.aCase(me + "-limp", me, "Limp", Cloud.sha(43)));
		Backend.store().users.get(me).setSubscription_status(Constants.SUBSCRIPTION_STATUS.VALID);
		Main main = Start.open(me, null, false);
		DashboardTest.shows(main, R.id.lstCases, "Cough", "Limp");
		DashboardTest.row(main, R.id.lstCases, "Cough").findViewById(R.id.btnShare).performClick();
		dialog(main, ContentShareFragment.class);
		// The state is saved while the dialog for "Cough" is open.
		Bundle state = DashboardRulesTest.saved(main);
		// Opening the dialog for "Limp" afterwards happens on the old dashboard and is not part of
		// the saved state.
		DashboardTest.row(main, R.id.lstCases, "Limp").findViewById(R.id.btnShare).performClick();

		// The restored dashboard is a new activity; its dialog must share "Cough", the item it was
		// saved with.
		ContentShareFragment f = dialog(DashboardRulesTest.restored(state), ContentShareFragment.class);
		text(f, R.id.txtShareUsers).setText("yves7@example.com");
		click(f, R.id.btnAddTargetUser);
		Start.settle(() -> ((ListView) f.getView().findViewById(R.id.lstTargetUsers)).getAdapter().getCount() == 1);
		click(f, R.id.btnShareNow);
		toast("Content shared!");
		assertEquals(me + "-case", Backend.store().shares.get(Backend.store().shares.size() - 1).key);
	}
}
