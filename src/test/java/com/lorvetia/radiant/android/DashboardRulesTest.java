/*
 * Robolectric tests for the dashboard's filters, the way shared and own rows are drawn, and the
 * branches of deleting content. The filter tests set the location radio buttons, the text filter,
 * the new-only box and the clear button, then compare the visible row titles. The delete tests
 * seed the device database and the backend, delete through the dialog or the database, and check
 * the rows, image files, in-memory inventories and backend that result. saved and restored drive
 * the dashboard's lifecycle through Start.controllers, so a dialog can be rebuilt from saved state
 * as after the process ended.
 */
package com.lorvetia.radiant.android;

import static com.lorvetia.radiant.android.DashboardTest.aCase;
import static com.lorvetia.radiant.android.DashboardTest.app;
import static com.lorvetia.radiant.android.DashboardTest.delete;
import static com.lorvetia.radiant.android.DashboardTest.local;
import static com.lorvetia.radiant.android.DashboardTest.page;
import static com.lorvetia.radiant.android.DashboardTest.shows;
import static com.lorvetia.radiant.android.DashboardTest.sql;
import static com.lorvetia.radiant.android.DashboardTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.lorvetia.radiant.android.Fragments.ContentDeleteFragment;
import com.lorvetia.radiant.backend.Backend;
import com.lorvetia.radiant.shared.Case;
import com.lorvetia.radiant.shared.CloudSyncPackage;
import com.lorvetia.radiant.shared.Constants;
import com.lorvetia.radiant.shared.Device;
import com.lorvetia.radiant.shared.RADIANTImage;
import com.lorvetia.radiant.shared.SeriesImage;
import com.lorvetia.radiant.shared.User;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The dashboard's filter rules, shared rows, and the branches of a delete. */
@RunWith(RobolectricTestRunner.class)
public class DashboardRulesTest {

	@Test
	public void aFilterThatMatchesNothingEmptiesEachList() {
		String me = "r1@example.com";
		DashboardTest.teachingFileAndTest(me, "r1");
		Main main = start(me);

		((RadioGroup) main.findViewById(R.id.radioLocationFilter)).check(R.id.cloudRadio);
		// Each list sits on the page matching its index in this array, and the loop opens page i
		// before checking list i.
		int[] lists = { R.id.lstCases, R.id.lstCasePackCases, R.id.lstTeachingFiles, R.id.lstTests, R.id.lstSeries };
		for (int i = 0; i < lists.length; i++) {
			page(main, i, lists[i]);
			// shows with no titles asserts that the list is empty.
			shows(main, lists[i]);
		}
	}

	@Test
	public void theCasePackListFiltersTextWhileTheCasePageIsAway() {
		String me = "r2@example.com";
		Case knee = aCase(me, "r2knee", "Knee pain", "Meniscal tear", Cloud.sha(3));
		knee.addKeyword("knee");
		// The case is stored only in the device database.
		local(knee);
		Main main = start(me);

		// Page 2 shows the teaching files, so the case page is off screen when the filter text
		// changes.
		page(main, 2, R.id.lstTeachingFiles);
		((TextView) main.findViewById(R.id.txtTextFilter)).setText("knee");
		// The case pack list still applies the text filter, matching on the keyword "knee".
		shows(main, R.id.lstCasePackCases, "Meniscal tear|Knee pain");
	}

	@Test
	public void sharedRowsShowTheirMessageAndOwnRowsHideIt() {
		String me = "r3@example.com";
		String friend = "friend3@example.com";
		Cloud.register(friend, "phone", true);
		CloudSyncPackage p = new CloudSyncPackage(new User(friend), new Device("phone", "acme", "phone"));
		p.getDeviceInventory().addCase(aCase(friend, "r3case", "Limp", "Perthes"));
		p.getDeviceInventory().addTeachingFile(DashboardTest.teachingFile(friend, "r3tf", "Hip atlas"));
		Cloud.post("persistDeviceEdits", "CloudSyncPackage", p);
		for (String key : new String[] { "r3case", "r3tf" })
			DashboardTest.share(friend, me, key);
		app().getmDb().addTeachingFile(DashboardTest.teachingFile(me, "r3own", "Own atlas"));
		Main main = start(me);

		shows(main, R.id.lstCases, "Cough", "Limp");
		// "Limp" is the shared case and "Cough" is the user's own.
		sharedAndOwnRows(main, R.id.lstCases, "Limp", "Cough");
		page(main, 2, R.id.lstTeachingFiles);
		shows(main, R.id.lstTeachingFiles, "Hip atlas", "Own atlas");
		sharedAndOwnRows(main, R.id.lstTeachingFiles, "Hip atlas", "Own atlas");
	}

	/** Draws the own row, then the shared one in its place, then the own one again, as the list reuses rows. */
	static void sharedAndOwnRows(Main main, int listId, String shared, String own) {
		ListView lv = (ListView) main.findViewById(listId);
		List<String> rows = DashboardTest.rows(main, listId);
		// rows gives titles in list order, so indexOf turns a title into an adapter position.
		View row = lv.getAdapter().getView(rows.indexOf(own), null, lv);
		assertShared(row, false);
		// Passing the previous row as the view to reuse checks that each state undoes the other.
		row = lv.getAdapter().getView(rows.indexOf(shared), row, lv);
		assertShared(row, true);
		assertShared(lv.getAdapter().getView(rows.indexOf(own), row, lv), false);
	}

	static void assertShared(View row, boolean shared) {
		// Shared rows show the intro and the quoted message; own rows hide both.
		int shown = shared ? View.VISIBLE : View.GONE;
		assertEquals(shown, row.findViewById(R.id.txtShareIntro).getVisibility());
		assertEquals(shown, row.findViewById(R.id.txtSharedMessage).getVisibility());
		// Own rows must also have empty message text, not text left from the row they reused.
		assertEquals(shared ? "\"Look at this\"" : "", ((TextView) row.findViewById(R.id.txtSharedMessage)).getText().toString());
	}

	@Test
	public void aLocalDeleteMovesOnlyThatItemToTheCloudInventory() {
		String me = "r4@example.com";
		Cloud.register(me, "tablet", true);
		for (String key : new String[] { "r4a", "r4b" }) {
			// The cloud copies are titled "Old r4a" and "Old r4b", while the local copies are
			// older, dated 2000-01-01.
			Cloud.persist(me, "tablet", aCase(me, key, "Old " + key, "Dx"));
			Case old = aCase(me, key, key, "Dx");
			old.set_lastUpdated("2000-01-01");
			local(old);
		}
		start(me);
		List<Case> held = app().getmCloudInventory().getDeviceInventory().getCases();
		assertEquals(2, held.size());
		// Order is read from the inventory itself, so the test does not depend on which case comes
		// first.
		String first = held.get(0).get_key(), second = held.get(1).get_key();

		// Only the second case is deleted, from the device database.
		app().getmDb().deleteLocalContent(Constants.CONTENT_TYPE.CASE, second, false);
		// held is the inventory's own list, so this reads the in-place removal: the first case
		// stays at index 0.
		assertEquals(first, held.get(0).get_key());
		assertEquals(1, held.size());
		List<Case> cloud = app().getmCloudInventory().getCloudInventory().getCases();
		// The deleted case is appended at the end of the cloud inventory.
		assertEquals(second, cloud.get(cloud.size() - 1).get_key());
		assertNull(sql("SELECT _key FROM cases WHERE _key=?", second));
	}

	/** Image files of the shas on this device, stored as images saved to the cloud. */
	static List<File> files(String... shas) throws Exception {
		List<File> files = new ArrayList<File>();
		List<RADIANTImage> saved = new ArrayList<RADIANTImage>();
		for (String sha : shas) {
			File f = new File(app().getFilesDir(), sha + ".png");
			// Each file has one byte, enough for it to exist on disk.
			Files.write(f.toPath(), new byte[] { 1 });
			files.add(f);
			app().getmDb().addOrUpdateImage(new SeriesImage(sha, 0, f.getParent(), f.getName()));
			saved.add(new RADIANTImage(sha));
		}
		// All the images are marked saved to the cloud in one call, after their rows exist.
		app().getmDb().updateSavedToCloud(saved);
		return files;
	}

	@Test
	public void deletingACaseDeletesEachImageAndItsFilesOnlyWhenAsked() throws Exception {
		String me = "r5@example.com";
		// This case exists only on the device.
		local(aCase(me, "r5keep", "Kept files", "Dx", Cloud.sha(51), Cloud.sha(52)));
		Cloud.register(me, "tablet", true);
		Cloud.persist(me, "tablet", aCase(me, "r5gone", "Gone files", "Dx"));
		Case gone = aCase(me, "r5gone", "Gone files", "Dx", Cloud.sha(53), Cloud.sha(54));
		// The local copy is dated later than the cloud copy persisted just above.
		gone.set_lastUpdated("9999-12-31");
		local(gone);
		Main main = start(me);
		// The files are created after start-up, so only these calls put them on disk.
		List<File> kept = files(Cloud.sha(51), Cloud.sha(52));
		List<File> removed = files(Cloud.sha(53), Cloud.sha(54));

		// Deleting only the local copy removes the image rows but leaves the image files on disk.
		delete(main, R.id.lstCases, "Kept files", R.id.chkDeleteLocal);
		assertEquals("0", sql("SELECT count(*) FROM images WHERE _sha256 IN (?, ?)", Cloud.sha(51), Cloud.sha(52)));
		assertTrue(kept.get(0).exists() && kept.get(1).exists());

		// the user is FREE: the cloud copy stays, the local one and its image files go
		delete(main, R.id.lstCases, "Gone files", R.id.chkDeleteLocal, R.id.chkDeleteLocalImages, R.id.chkDeleteCloud);
		// With the local-images box ticked, the image files are removed too.
		assertEquals("0", sql("SELECT count(*) FROM images WHERE _sha256 IN (?, ?)", Cloud.sha(53), Cloud.sha(54)));
		assertFalse(removed.get(0).exists() || removed.get(1).exists());
		assertTrue(Backend.store().cloud(me).contains("r5gone"));
		// The item is still listed, showing its cloud copy.
		shows(main, R.id.lstCases, "Cough", "Gone files");
	}

	@Test
	public void anOfflineDeleteRemovesTheLocalRows() {
		// Both cases are local only; the dashboard starts from Teaching.dashboard.
		local(aCase(Teaching.ME, "r6case", "Offline case", "Dx", Cloud.sha(61)));
		local(aCase(Teaching.ME, "r6kept", "Kept case", "Dx", Cloud.sha(62)));
		Main main = Teaching.dashboard();
		shows(main, R.id.lstCases, "Offline case", "Kept case");
		delete(main, R.id.lstCases, "Offline case", R.id.chkDeleteLocal);
		// Besides leaving the list, the deleted case's row is gone from the database.
		assertNull(sql("SELECT _key FROM cases WHERE _key=?", "r6case"));
		shows(main, R.id.lstCases, "Kept case");
	}

	@Test
	public void anotherLocationAndClearUntickNewContentOnly() {
		local(aCase(Teaching.ME, "r7seen", "Seen case", "Dx", Cloud.sha(71)));
		local(aCase(Teaching.ME, "r7new", "New case", "Dx", Cloud.sha(72)));
		// Marking "r7seen" as viewed leaves only "r7new" as new content.
		app().getmDb().updateLastViewed(Constants.CONTENT_TYPE.CASE, "r7seen");
		Main main = Teaching.dashboard();
		RadioGroup location = (RadioGroup) main.findViewById(R.id.radioLocationFilter);
		CheckBox newOnly = (CheckBox) main.findViewById(R.id.chkNewContentOnly);
		location.check(R.id.localRadio);
		newOnly.setChecked(true);
		shows(main, R.id.lstCases, "New case");
		// Clear unticks the new-only box.
		main.findViewById(R.id.btnClear).performClick();
		assertFalse(newOnly.isChecked());
		// The local location is set again, so the last check differs from the first only by the
		// new-only box.
		location.check(R.id.localRadio);
		shows(main, R.id.lstCases, "Seen case", "New case");
	}

	/** The state that the dashboard saves as the user leaves it; it then comes back to it. */
	static Bundle saved(Main main) {
		Bundle state = new Bundle();
		// Only this dashboard's controller is driven: pause, save state into the Bundle, stop,
		// restart, start and resume; the activity stays alive.
		for (ActivityController<? extends Activity> c : Start.controllers)
			if (c.get() == main)
				c.pause().saveInstanceState(state).stop().restart().start().resume();
		return state;
	}

	/** The dashboard as Android makes it again from its saved state, after the app's process ended. */
	static Main restored(Bundle state) {
		// A new controller stands for the activity that Android makes again.
		ActivityController<Main> c = Robolectric.buildActivity(Main.class);
		// It is registered so that saved and other helpers can find it among Start.controllers.
		Start.controllers.add(c);
		// setup with the Bundle creates, starts, restores and resumes the activity from the saved
		// state.
		return c.setup(state).get();
	}

	@Test
	public void aDeleteDialogMadeAgainFromItsStateDeletesItsOwnItem() {
		local(aCase(Teaching.ME, "r8fever", "Fever", "Dx", Cloud.sha(81)));
		local(aCase(Teaching.ME, "r8cough", "Cough", "Dx", Cloud.sha(82)));
		Main main = Teaching.dashboard();
		shows(main, R.id.lstCases, "Fever", "Cough");
		DashboardTest.row(main, R.id.lstCases, "Fever").findViewById(R.id.btnDiscard).performClick();
		DashboardPeopleTest.dialog(main, ContentDeleteFragment.class);
		// The state is saved while the delete dialog for "Fever" is open.
		Bundle state = saved(main);
		// The dialog for "Cough" is opened on the old dashboard only, after the state was saved.
		DashboardTest.row(main, R.id.lstCases, "Cough").findViewById(R.id.btnDiscard).performClick();

		View dialog = DashboardPeopleTest.dialog(restored(state), ContentDeleteFragment.class).getView();
		((CheckBox) dialog.findViewById(R.id.chkDeleteLocal)).setChecked(true);
		dialog.findViewById(R.id.btnDelete).performClick();
		// The restored dialog deletes "Fever", the item it was saved with, and "Cough" stays.
		assertNull(sql("SELECT _key FROM cases WHERE _key=?", "r8fever"));
		assertEquals("r8cough", sql("SELECT _key FROM cases WHERE _key=?", "r8cough"));
	}
}
