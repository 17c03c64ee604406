/*
 * Checks that a new device restores a user's cloud content at its first start and then takes later
 * cloud versions. It does so both at a second start and when a push message arrives. restoredHere
 * seeds a case from another device plus the first version of a teaching file, a test and a case
 * pack, then starts once. Each test then changes the cloud and checks the app's tables. The push
 * test also checks the registration id kept on the device and in the backend's device record, and
 * that the backend clears it after an unregistration intent.
 */
package com.lorvetia.radiant.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import com.google.android.gcm.GCMBroadcastReceiver;
import com.google.android.gcm.GCMRegistrar;
import com.lorvetia.radiant.backend.Backend;
import com.lorvetia.radiant.shared.CasePack;
import com.lorvetia.radiant.shared.Chapter;
import com.lorvetia.radiant.shared.Device;
import com.lorvetia.radiant.shared.Question;
import com.lorvetia.radiant.shared.TeachingFile;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** S2: start online for a known user; P1: a push message fetches the updated inventory and applies it. */
@RunWith(RobolectricTestRunner.class)
public class StartOnlineTest {

	/**
	 * The user's cloud holds a case (from its tablet), a teaching file, a test and a case pack
	 * (keyed by the user); this new device restores them all at its first start.
	 */
	static void restoredHere(String user) {
		Cloud.register(user, "tablet", true);
		Cloud.persist(user, "tablet", Cloud.aCase(user, user, "Cough", Cloud.sha(1), Cloud.sha(2)));
		// Version v1 carries two chapters, hence the count of 2 below.
		cloudVersion(user, "v1", "ch1", "ch2");
		Start.open(user, null, false);
		assertEquals("Cough", Cloud.query("SELECT _presentation FROM cases WHERE _key=?", user));
		assertEquals("2", Cloud.query("SELECT COUNT(*) FROM chapterLookup WHERE _parentKey=?", user + "-tf"));
		// The case's key is the user's own address, which the case pack also lists.
		assertEquals(user, Cloud.query("SELECT _caseKey FROM casePackCases WHERE _casePackKey=?", user + "-pack"));
	}

	/** A new version of the teaching file (with these chapters), the test and the case pack. */
	static void cloudVersion(String user, String title, String... chapters) {
		TeachingFile tf = new TeachingFile();
		tf.set_key(user + "-tf");
		tf.set_owner(user);
		tf.set_title(title);
		for (String key : chapters) {
			Chapter c = new Chapter();
			c.set_key(user + key);
			c.set_owner(user);
			c.set_title(key);
			// The series key joins user, chapter and version title, so a chapter's series gets a
			// new key in each version, for example ch2v1 becoming ch2v2.
			c.get_series().add(Cloud.series(user + key + title, user, Cloud.sha(4)));
			tf.addChapter(c);
		}
		// The type codes given to seed (2 teaching file, 3 test, 1 case pack) follow the order of
		// the backend's LISTS.
		Cloud.seed(user, 2, tf);
		com.lorvetia.radiant.shared.Test test = new com.lorvetia.radiant.shared.Test(user + "-test", title, user, true);
		test.set_owner(user);
		for (String key : chapters) {
			// Each question's answer options are the chapter names, so a version with only ch2
			// leaves "ch2" as the one option.
			Question q = new Question("Which?", true, 0, new ArrayList<>(List.of(Cloud.series(user + key + title, user, Cloud.sha(4)))),
					new ArrayList<>(List.of(chapters)), new ArrayList<>());
			q.set_key(user + key + "-q");
			test.addQuestion(q);
		}
		Cloud.seed(user, 3, test);
		CasePack pack = new CasePack(user + "-pack", title, "");
		pack.set_owner(user);
		pack.add_caseKey(user);
		Cloud.seed(user, 1, pack);
	}

	/** The backend's record of this device. */
	static Device here(String user) {
		String id = new Device().getCurrentDevice(RuntimeEnvironment.getApplication()).getDeviceID();
		// The backend keys devices as lower-case user plus a space plus the device id. This reads
		// the id this device sends and returns the stored device.
		return Backend.store().devices.get(user + " " + id).device;
	}

	@Test
	public void startsOnlineVerifiedAndAppliesTheCloudInventory() {
		String user = "s2@example.com";
		restoredHere(user);
		// The newer case keeps only image sha(3), replacing both earlier images.
		Cloud.persist(user, "tablet", Cloud.aCase(user, user, "Cough and fever", Cloud.sha(3)));
		// Version v2 drops ch1 from the teaching file and the test.
		cloudVersion(user, "v2", "ch2");

		Splash splash = Start.startSplash(user);
		Main main = Start.follow(splash, Main.class);

		String shown = ((TextView) splash.findViewById(R.id.txtMessages)).getText().toString();
		// The lines must appear in this order and next to each other.
		assertTrue(shown, shown.contains("> Verifying RADIANT account...\n> Hello, Pat!\n> Setting inventory...\n"));
		assertEquals(user, ((TextView) main.findViewById(R.id.txtEmailAddress)).getText().toString());
		assertEquals("Cough and fever", Cloud.query("SELECT _presentation FROM cases WHERE _key=?", user));
		assertEquals(Cloud.sha(3), Cloud.query("SELECT group_concat(_sha256) FROM seriesImages WHERE _seriesKey=?",
				user + "-series"));
		// Only ch2 may remain: the new chapter list replaces the old one rather than being merged
		// into it.
		assertEquals(user + "ch2", Cloud.query("SELECT group_concat(_childKey) FROM chapterLookup WHERE _parentKey=?",
				user + "-tf"));
		assertEquals(user + "ch2v2", Cloud.query("SELECT group_concat(_seriesKey) FROM chapterSeries WHERE _chapterKey=?",
				user + "ch2"));
		assertEquals("v2", Cloud.query("SELECT _title FROM tests WHERE _key=?", user + "-test"));
		assertEquals(user + "ch2-q", Cloud.query("SELECT group_concat(_childKey) FROM questionLookup WHERE _parentKey=?",
				user + "-test"));
		assertEquals("ch2", Cloud.query("SELECT group_concat(_title) FROM answerOptions WHERE _questionKey=?", user + "ch2-q"));
		assertEquals(user + "ch2v2", Cloud.query("SELECT group_concat(_seriesKey) FROM questionSeries WHERE _questionKey=?",
				user + "ch2-q"));
		assertEquals("v2", Cloud.query("SELECT _title FROM casePacks WHERE _key=?", user + "-pack"));
		assertEquals(user, Cloud.query("SELECT group_concat(_caseKey) FROM casePackCases WHERE _casePackKey=?",
				user + "-pack"));
	}

	@Test
	public void pushMessageFetchesTheUpdatedInventory() {
		String user = "p1@example.com";
		restoredHere(user);
		String regId = GCMRegistrar.getRegistrationId(RuntimeEnvironment.getApplication());
		// GCMRegistrar returns "" until register runs, so a non-empty id shows that the first
		// start registered this device.
		assertNotEquals("", regId);
		// The backend copies the id onto its device record at registration and keeps it when the
		// device record is refreshed.
		assertEquals(regId, here(user).getmGCMRegID());

		Cloud.persist(user, "tablet", Cloud.aCase(user, user, "Cough and fever", Cloud.sha(3)));
		// The receiver hands this intent to the app's GCMIntentService as a received message; it
		// carries no extras.
		new GCMBroadcastReceiver().onReceive(RuntimeEnvironment.getApplication(),
				new Intent("com.google.android.c2dm.intent.RECEIVE"));
		Start.settle(() -> Cloud.sha(3).equals(Cloud.query("SELECT group_concat(_sha256) FROM seriesImages WHERE _seriesKey=?",
				user + "-series")));
		assertEquals("Cough and fever", Cloud.query("SELECT _presentation FROM cases WHERE _key=?", user));

		new GCMBroadcastReceiver().onReceive(RuntimeEnvironment.getApplication(),
				new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("unregistered", "true"));
		// The backend clears the stored id when the id sent is null or matches the one it holds.
		Start.settle(() -> here(user).getmGCMRegID() == null);
	}
}
