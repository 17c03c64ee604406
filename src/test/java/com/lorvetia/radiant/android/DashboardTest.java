/*
 * Robolectric tests drive the dashboard through its view pager, shared filter views and list rows,
 * checking what each list shows and which screen a tap starts. Static helpers build content
 * (aCase, teachingFile), store it on the device (local, teachingFileAndTest) or in the cloud
 * (shared, share), and start the app for a user with start. The helpers page, rows and shows then
 * switch pages and read each row as its visible title and description joined by "|". shows waits
 * through Start.settle until the list holds exactly the wanted rows in any order. The download,
 * discard and delete tests also check the device database through sql and the backend's store.
 */
package com.lorvetia.radiant.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.lorvetia.radiant.android.Fragments.ContentDeleteFragment;
import com.lorvetia.radiant.backend.Backend;
import com.lorvetia.radiant.shared.Case;
import com.lorvetia.radiant.shared.CasePack;
import com.lorvetia.radiant.shared.Constants;
import com.lorvetia.radiant.shared.TeachingFile;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** D1 to D6: the dashboard's lists, filters, opening, downloading, discarding and deleting items. */
@RunWith(RobolectricTestRunner.class)
public class DashboardTest {

	/**
	 * The cast needs the test application to be a RADIANT; any other application class throws
	 * ClassCastException here.
	 */
	static RADIANT app() {
		return (RADIANT) RuntimeEnvironment.getApplication();
	}

	/** A case of the user with one series (diagnosis and images as given), not yet stored. */
	static Case aCase(String user, String key, String presentation, String diagnosis, String... images) {
		// Sets the diagnosis on the case and on its first series, so this relies on Cloud.aCase
		// giving at least one series; the Series page lists that series' diagnosis as its row,
		// which is why d1 expects "Pneumonia" there.
		Case c = Cloud.aCase(key, user, presentation, images);
		c.set_diagnosis(diagnosis);
		c.get_series().get(0).set_diagnosis(diagnosis);
		return c;
	}

	/** Stores the case on this device with the database's own add method. */
	static Case local(Case c) {
		// Returns the same instance so a call can wrap the builder, as in local(aCase(...)).
		app().getmDb().addCase(c);
		return c;
	}

	/**
	 * Only key, owner and title are set; every other field keeps the TeachingFile default.
	 */
	static TeachingFile teachingFile(String user, String key, String title) {
		TeachingFile tf = new TeachingFile();
		tf.set_key(key);
		tf.set_owner(user);
		tf.set_title(title);
		return tf;
	}

	/** Stores the teaching file "Knee MRI" and the test "Neuro quiz" (keys prefix + tf, test) on this device. */
	static void teachingFileAndTest(String user, String prefix) {
		app().getmDb().addTeachingFile(teachingFile(user, prefix + "tf", "Knee MRI"));
		// Fully qualified because the imported name Test is JUnit's annotation.
		com.lorvetia.radiant.shared.Test test = new com.lorvetia.radiant.shared.Test(prefix + "test", "Neuro quiz", "t@example.com", false);
		test.set_owner(user);
		app().getmDb().addTest(test);
	}

	/** A registered user (Pat) whose device holds a case with a series image, so start-up opens the dashboard. */
	static Main start(String user) {
		// Registration comes before storing the case and opening, so the app starts for a known
		// user and finds local content.
		Cloud.register(user, "tablet", true);
		local(aCase(user, "own", "Cough", "Pneumonia", Cloud.sha(9)));
		return Start.open(user, null, false);
	}

	/**
	 * smoothScroll false switches page without animation, so the settle below waits only for the
	 * list.
	 */
	static ListView page(Main main, int page, int listId) {
		((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(page, false);
		// The page's list may not exist, or may have no adapter yet, until the pager has built
		// that page, so the lookup waits for both.
		Start.settle(() -> main.findViewById(listId) != null && ((ListView) main.findViewById(listId)).getAdapter() != null);
		return (ListView) main.findViewById(listId);
	}

	/** Each row as shown: its visible title and description. */
	static List<String> rows(Main main, int listId) {
		// Returns an empty list when the list or its adapter is missing, so shows can keep polling
		// before the page is ready.
		List<String> shown = new ArrayList<String>();
		ListView lv = (ListView) main.findViewById(listId);
		for (int i = 0; lv != null && lv.getAdapter() != null && i < lv.getAdapter().getCount(); i++) {
			// A null convertView inflates a fresh row for every position, so the text read never
			// comes from a recycled view.
			View row = lv.getAdapter().getView(i, null, lv);
			String s = "";
			for (int id : new int[] { R.id.txtRowTitle, R.id.txtRowDescription }) {
				TextView t = (TextView) row.findViewById(id);
				// Hidden or empty text views are left out: title "Pneumonia" and description
				// "Cough" give "Pneumonia|Cough", a title alone gives just the title, and a row
				// with neither gives "" (as for the undiagnosed series in d4).
				if (t.getVisibility() == View.VISIBLE && t.getText().length() > 0)
					s += (s.isEmpty() ? "" : "|") + t.getText();
			}
			shown.add(s);
		}
		return shown;
	}

	/** Runs the app until the list shows these rows, in any order. */
	static void shows(Main main, int listId, String... want) {
		// Both sides are sorted copies, so order is ignored but duplicates and missing rows still
		// count.
		try {
			Start.settle(() -> sorted(Arrays.asList(want)).equals(sorted(rows(main, listId))));
		} catch (AssertionError e) {
			// If settling ends in an AssertionError, the same comparison is repeated with
			// assertEquals so the failure shows both sorted lists.
			assertEquals(sorted(Arrays.asList(want)), sorted(rows(main, listId)));
		}
	}

	static List<String> sorted(List<String> rows) {
		// Sorts a copy so the caller's list, possibly a fixed-size Arrays.asList view, is left as
		// it was.
		List<String> l = new ArrayList<String>(rows);
		Collections.sort(l);
		return l;
	}

	/** The row of the list that shows the text, as the list would draw it. */
	static View row(Main main, int listId, String text) {
		ListView lv = (ListView) main.findViewById(listId);
		// The text must equal a row's joined string exactly; otherwise indexOf gives -1 and no row
		// can be drawn.
		return lv.getAdapter().getView(rows(main, listId).indexOf(text), null, lv);
	}

	static Intent tap(Main main, int listId, String text) {
		ListView lv = (ListView) main.findViewById(listId);
		int i = rows(main, listId).indexOf(text);
		// performItemClick calls the list's item click listener with the row's position and id, as
		// a real tap would.
		lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, lv.getItemIdAtPosition(i));
		// Returns the intent of the activity the tap started, or null if it started none.
		return shadowOf(main).getNextStartedActivity();
	}

	/** Discards the row's item and answers the delete dialog with the boxes given. */
	static void delete(Main main, int listId, String text, int... boxes) {
		// The Discard button of a row opens the delete dialog, which is looked up under the tag
		// "dialog".
		row(main, listId, text).findViewById(R.id.btnDiscard).performClick();
		Start.settle(() -> main.getSupportFragmentManager().findFragmentByTag("dialog") instanceof ContentDeleteFragment);
		View dialog = main.getSupportFragmentManager().findFragmentByTag("dialog").getView();
		// Only the boxes passed are checked; any other box keeps its initial state.
		for (int box : boxes)
			((CheckBox) dialog.findViewById(box)).setChecked(true);
		dialog.findViewById(R.id.btnDelete).performClick();
		// Waiting for the dialog to leave ensures the deletion has been handled before the caller
		// checks the database.
		Start.settle(() -> main.getSupportFragmentManager().findFragmentByTag("dialog") == null);
	}

	static String sql(String query, String... args) {
		return Cloud.query(query, args);
	}

	@Test
	public void d1ListsEachKindWithTheUsersName() {
		String me = "d1@example.com";
		CasePack cp = new CasePack("pack", "Chest pack", "");
		cp.set_owner(me);
		// A single stored pack, so the pack spinner below has it selected.
		app().getmDb().addCasePack(cp);
		teachingFileAndTest(me, "");
		// start adds the "Cough" case, the only case on every list of this test.
		Main main = start(me);

		assertEquals("Pat", ((TextView) main.findViewById(R.id.txtFullName)).getText().toString());
		assertEquals(me, ((TextView) main.findViewById(R.id.txtEmailAddress)).getText().toString());
		shows(main, R.id.lstCases, "Cough");
		page(main, 1, R.id.lstCasePackCases);
		assertEquals("Chest pack", ((CasePack) ((Spinner) main.findViewById(R.id.spnCasePacks)).getSelectedItem()).get_title());
		// Case-pack rows show the diagnosis as title and the presentation as description.
		shows(main, R.id.lstCasePackCases, "Pneumonia|Cough");
		page(main, 2, R.id.lstTeachingFiles);
		shows(main, R.id.lstTeachingFiles, "Knee MRI");
		page(main, 3, R.id.lstTests);
		shows(main, R.id.lstTests, "Neuro quiz");
		page(main, 4, R.id.lstSeries);
		shows(main, R.id.lstSeries, "Pneumonia");
	}

	@Test
	public void d2FiltersNarrowTheCases() {
		String me = "d2@example.com";
		Case knee = aCase(me, "knee", "Knee pain", "Meniscal tear", Cloud.sha(1));
		knee.addKeyword("knee");
		knee.addDivision(6);
		local(knee);
		// A null diagnosis, used below to check that the diagnosis search skips a case without
		// one.
		local(aCase(me, "d2none", "Back pain", null, Cloud.sha(72)));
		// Marks the knee case as viewed, so the "new content only" box later drops it.
		app().getmDb().updateLastViewed(Constants.CONTENT_TYPE.CASE, "knee");
		teachingFileAndTest(me, "d2");
		com.lorvetia.radiant.shared.Test quiz = new com.lorvetia.radiant.shared.Test("d2quiz", "Knee quiz", "t@example.com", false);
		quiz.set_owner(me);
		quiz.addKeyword("meniscus");
		quiz.addDivision(6);
		Cloud.register(me, "tablet", true);
		// This case exists only in the cloud, so the cloud location filter alone shows it.
		Cloud.persist(me, "tablet", aCase(me, "d2far", "Headache", "Migraine"));
		Cloud.seed(me, 3, quiz);
		Main main = start(me);
		// Three local cases (two stored here plus the one from start) and the cloud-only one.
		shows(main, R.id.lstCases, "Back pain", "Cough", "Headache", "Knee pain");

		TextView text = (TextView) main.findViewById(R.id.txtTextFilter);
		// Upper-case "KNE" still finds "Knee pain", so the text filter ignores case.
		text.setText("KNE");
		shows(main, R.id.lstCases, "Knee pain");
		main.findViewById(R.id.btnClear).performClick();
		// The same filter views are used again on the Tests page below, so one filter panel serves
		// every page.
		ListView divisions = (ListView) main.findViewById(R.id.lstDivFilter2);
		// Tapping the second division row leaves only the knee case, the one given a division.
		divisions.performItemClick(divisions.getAdapter().getView(1, null, divisions), 1, 1);
		shows(main, R.id.lstCases, "Knee pain");
		main.findViewById(R.id.btnClear).performClick();
		RadioGroup location = (RadioGroup) main.findViewById(R.id.radioLocationFilter);
		location.check(R.id.cloudRadio);
		shows(main, R.id.lstCases, "Headache");
		// The "new content only" box is disabled while only cloud content is listed.
		assertFalse(main.findViewById(R.id.chkNewContentOnly).isEnabled());
		location.check(R.id.localRadio);
		shows(main, R.id.lstCases, "Back pain", "Cough", "Knee pain");
		((CheckBox) main.findViewById(R.id.chkNewContentOnly)).setChecked(true);
		// Only the viewed knee case disappears; the other two were never opened.
		shows(main, R.id.lstCases, "Back pain", "Cough");

		main.findViewById(R.id.btnClear).performClick();
		text.setText("tear");
		// "tear" occurs only in a diagnosis, so with diagnoses hidden no case matches.
		shows(main, R.id.lstCases);
		// the diagnosis search passes over the case without a diagnosis
		((CompoundButton) main.findViewById(R.id.switchShowDiagnosis)).setChecked(true);
		// With diagnoses shown, each row's title becomes its diagnosis.
		shows(main, R.id.lstCases, "Meniscal tear|Knee pain");

		// the Tests page: text matches the title or a keyword, divisions any of the test's
		main.findViewById(R.id.btnClear).performClick();
		page(main, 3, R.id.lstTests);
		// The test stored on the device and the one seeded in the cloud are both listed.
		shows(main, R.id.lstTests, "Neuro quiz", "Knee quiz");
		text.setText("zebra");
		shows(main, R.id.lstTests);
		text.setText("MENISCUS");
		// The upper-case text matches the quiz's keyword, not its title, so keywords are searched
		// case-insensitively too.
		shows(main, R.id.lstTests, "Knee quiz");
		main.findViewById(R.id.btnClear).performClick();
		divisions.performItemClick(divisions.getAdapter().getView(0, null, divisions), 0, 0);
		// The first division row matches no test's division.
		shows(main, R.id.lstTests);
		divisions.performItemClick(divisions.getAdapter().getView(1, null, divisions), 1, 1);
		shows(main, R.id.lstTests, "Knee quiz");
	}

	@Test
	public void d3OpensEachKindInItsScreen() {
		String me = "d3@example.com";
		teachingFileAndTest(me, "");
		Main main = start(me);

		Intent i = tap(main, R.id.lstCases, "Cough");
		assertEquals(CaseNavigatorActivity.class.getName(), i.getComponent().getClassName());
		// The navigator receives the tapped case's key as a one-item list.
		assertEquals(Arrays.asList("own"), i.getStringArrayListExtra("CaseKeys"));
		page(main, 2, R.id.lstTeachingFiles);
		i = tap(main, R.id.lstTeachingFiles, "Knee MRI");
		assertEquals(ChapterListActivity.class.getName(), i.getComponent().getClassName());
		assertEquals("tf", i.getStringExtra("KEY"));
		page(main, 3, R.id.lstTests);
		i = tap(main, R.id.lstTests, "Neuro quiz");
		assertEquals(QuestionListActivity.class.getName(), i.getComponent().getClassName());
		assertEquals("test", i.getStringExtra("KEY"));
		page(main, 4, R.id.lstSeries);
		i = tap(main, R.id.lstSeries, "Pneumonia");
		assertEquals(MainBrowseActivity.class.getName(), i.getComponent().getClassName());
		// The series of case "own" is opened by its series key.
		assertEquals("own-series", i.getStringExtra("KEY"));
	}

	/** The friend's case, shared with the user with a message. */
	static void shared(String friend, String me, String key, String presentation) {
		Cloud.register(friend, "phone", true);
		// The case is stored in the friend's cloud, not on this device.
		Cloud.persist(friend, "phone", Cloud.aCase(key, friend, presentation));
		share(friend, me, key);
	}

	/** The backend's record that the friend shares the content with the user, with a message. */
	static void share(String friend, String me, String key) {
		// The user goes into the share's pending list, which download and discard are expected to
		// empty.
		Backend.Share sh = new Backend.Share();
		sh.sharer = friend;
		sh.key = key;
		sh.message = "Look at this";
		sh.date = "2014-05-01";
		sh.pending.add(me);
		// Added straight to the backend's store, bypassing any app call.
		Backend.store().shares.add(sh);
	}

	static Backend.Share share(String key) {
		// Returns the first share with the key, or null if there is none.
		for (Backend.Share sh : Backend.store().shares)
			if (sh.key.equals(key))
				return sh;
		return null;
	}

	@Test
	public void d4DownloadsACloudCaseAndASharedOne() {
		String me = "d4@example.com";
		Cloud.register(me, "tablet", true);
		Cloud.persist(me, "tablet", aCase(me, "d4far", "Headache", "Migraine"));
		shared("friend4@example.com", me, "d4gift", "Limp");
		Main main = start(me);
		// The device case, the user's cloud case and the shared case are all listed.
		shows(main, R.id.lstCases, "Cough", "Headache", "Limp");

		row(main, R.id.lstCases, "Limp").findViewById(R.id.btnDownload).performClick();
		// Waits until the shared case's row appears in the device's cases table.
		Start.settle(() -> "Limp".equals(sql("SELECT _presentation FROM cases WHERE _key=?", "d4gift")));
		// Downloading a shared case removes the user from the share's pending list and adds the
		// case to the user's cloud.
		assertTrue(share("d4gift").pending.isEmpty());
		assertTrue(Backend.store().cloud(me).contains("d4gift"));

		row(main, R.id.lstCases, "Headache").findViewById(R.id.btnDownload).performClick();
		Start.settle(() -> "Headache".equals(sql("SELECT _presentation FROM cases WHERE _key=?", "d4far")));
		// Once a cloud case is on the device its row stays, without a Download button.
		Start.settle(() -> row(main, R.id.lstCases, "Headache").findViewById(R.id.btnDownload).getVisibility() == View.GONE);
		// the downloaded cases' series are listed without a restart (the shared one has no diagnosis)
		page(main, 4, R.id.lstSeries);
		// Three series: the start-up case's, the downloaded cloud case's, and "" for the shared
		// case, which has no diagnosis.
		shows(main, R.id.lstSeries, "Pneumonia", "Migraine", "");
	}

	@Test
	public void d5DiscardsASharedCase() {
		String me = "d5@example.com";
		shared("friend5@example.com", me, "d5gift", "Limp");
		Main main = start(me);
		shows(main, R.id.lstCases, "Cough", "Limp");

		View limp = row(main, R.id.lstCases, "Limp");
		// The shared row names who shared it and on which date.
		assertEquals("friend5@example.com shared this with you on 2014-05-01",
				((TextView) limp.findViewById(R.id.txtShareIntro)).getText().toString());
		// Unlike delete, discarding a shared case needs no dialog.
		limp.findViewById(R.id.btnDiscard).performClick();
		shows(main, R.id.lstCases, "Cough");
		// Discarding takes the user off the pending list and stores nothing on the device.
		assertTrue(share("d5gift").pending.isEmpty());
		assertNull(sql("SELECT _key FROM cases WHERE _key=?", "d5gift"));
	}

	@Test
	public void d6DeletesTheLocalCopyAndThePaidCloudCopy() {
		String me = "d6@example.com";
		Cloud.register(me, "tablet", true);
		// A valid subscription is what lets the cloud copy be deleted from the dashboard.
		Backend.store().users.get(me).setSubscription_status(Constants.SUBSCRIPTION_STATUS.VALID);
		Cloud.persist(me, "tablet", aCase(me, "d6near", "Fever", "Malaria"));
		Case near = aCase(me, "d6near", "Fever", "Malaria", Cloud.sha(2));
		// The local copy gets a later lastUpdated than the cloud copy stored above, under the same
		// key.
		near.set_lastUpdated("9999-12-31");
		local(near);
		Main main = start(me);
		shows(main, R.id.lstCases, "Cough", "Fever");
		// With a local copy on the device, the row shows no Download button.
		assertEquals(View.GONE, row(main, R.id.lstCases, "Fever").findViewById(R.id.btnDownload).getVisibility());

		// Deleting only the local copy removes the case row, its series row and the series' image
		// links.
		delete(main, R.id.lstCases, "Fever", R.id.chkDeleteLocal);
		assertNull(sql("SELECT _key FROM cases WHERE _key=?", "d6near"));
		assertNull(sql("SELECT _key FROM series WHERE _key=?", "d6near-series"));
		assertNull(sql("SELECT _sha256 FROM seriesImages WHERE _seriesKey=?", "d6near-series"));
		// The cloud copy remains, so the row stays and gets its Download button back.
		Start.settle(() -> row(main, R.id.lstCases, "Fever").findViewById(R.id.btnDownload).getVisibility() == View.VISIBLE);

		delete(main, R.id.lstCases, "Fever", R.id.chkDeleteCloud);
		// Deleting the cloud copy removes the key from the user's cloud list and from the
		// backend's documents, so the row goes too.
		assertFalse(Backend.store().cloud(me).contains("d6near"));
		assertFalse(Backend.store().docs.containsKey("d6near"));
		shows(main, R.id.lstCases, "Cough");
	}
}
