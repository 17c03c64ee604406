/*
 * Robolectric tests that drive the dashboard's case-pack page with the device offline.
 * casePackPage stores the user's cases in the app database before start-up, then opens the
 * dashboard on that page. newPack, tapCase and members then act on the page and read the result
 * back, and the tests check that the pack spinner, the casePacks and casePackCases tables and the
 * enabled state of the buttons agree after each step.
 */
package com.lorvetia.radiant.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.app.Fragment;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.lorvetia.radiant.shared.Case;
import com.lorvetia.radiant.shared.CasePack;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** D8: case packs on the dashboard's case-pack page, offline: create, run, add and remove cases, delete. */
@RunWith(RobolectricTestRunner.class)
public class CasePackTest {

	/**
	 * Owner of every case that casePackPage stores; the same user is signed in at start-up.
	 */
	static final String ME = "d8@example.com";
	/** The device holds the user's cases; start-up (offline) opens the dashboard at the case-pack page. */
	static Main casePackPage(String... keys) {
		RADIANT app = (RADIANT) RuntimeEnvironment.getApplication();
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, ConnectivityManager reports no connection, so start-up takes its
		// offline path.
		shadowOf(cm).setActiveNetworkInfo(null);
		for (String key : keys) {
			// Cases are stored before start-up so the dashboard already lists them when it is
			// created; each one's presentation and diagnosis carry its key.
			Case c = Cloud.aCase(key, ME, "Presentation " + key);
			c.set_diagnosis("Diagnosis " + key);
			app.getmDb().addCase(c);
		}
		Main main = Start.follow(Start.startSplash(ME), Main.class);
		// The javadoc's case-pack page is pager page 1, and lstCasePackCases is the view that page
		// must show.
		DashboardTest.page(main, 1, R.id.lstCasePackCases);
		return main;
	}

	/** Taps New, types the title and taps Save (or Cancel). */
	static void newPack(Main main, String title, int button) {
		main.findViewById(R.id.btnAddCasePack).performClick();
		// Waits until the dialog fragment is attached and its view is inflated; before that,
		// getView below would return null.
		Start.settle(() -> {
			Fragment f = main.getSupportFragmentManager().findFragmentByTag("dialog");
			return f instanceof CasePackDialog && f.getView() != null;
		});
		Fragment dialog = main.getSupportFragmentManager().findFragmentByTag("dialog");
		((TextView) dialog.getView().findViewById(R.id.txtCasePackTitle)).setText(title);
		dialog.getView().findViewById(button).performClick();
		// Lets the work that the Save or Cancel click posted run before the caller asserts.
		Start.settle(() -> true);
	}

	/** Taps the row of the case in the pack's case list. */
	static void tapCase(Main main, String key) {
		ListView list = (ListView) main.findViewById(R.id.lstCasePackCases);
		// Clicks every row whose case has the key, so a key listed twice would be toggled twice;
		// the id passed is the row position.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (((Case) list.getAdapter().getItem(i)).get_key().equals(key))
				list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
		Start.settle(() -> true);
	}

	/**
	 * Reads membership straight from the database, not from the list, so the tests check what was
	 * stored.
	 */
	static List<String> members(String pack) {
		return ((RADIANT) RuntimeEnvironment.getApplication()).getmDb().getCaseKeysByCasePackKey(pack);
	}

	@Test
	public void aPackIsCreatedRunEditedAndDeleted() {
		Main main = casePackPage("k1", "k2");
		Spinner packs = (Spinner) main.findViewById(R.id.spnCasePacks);

		newPack(main, "Chest", R.id.btnSave);
		assertEquals(1, packs.getAdapter().getCount());
		String key = ((CasePack) packs.getSelectedItem()).get_key();
		assertEquals("Chest", Cloud.query("SELECT _title FROM casePacks WHERE _key=?", key));

		// Each tap toggles membership: k2 in, k1 in, k2 out leaves only k1.
		tapCase(main, "k2");
		tapCase(main, "k1");
		tapCase(main, "k2");
		assertEquals(Arrays.asList("k1"), members(key));

		main.findViewById(R.id.btnViewCasePack).performClick();
		// The run button starts the case viewer with the pack's keys under the "CaseKeys" extra.
		Intent run = shadowOf(main).getNextStartedActivity();
		assertEquals(CaseNavigatorActivity.class.getName(), run.getComponent().getClassName());
		assertEquals(Arrays.asList("k1"), run.getStringArrayListExtra("CaseKeys"));

		// Waits until the spinner has laid out its selected row before delete is tapped.
		Start.settle(() -> packs.getChildCount() > 0);
		main.findViewById(R.id.btnDeleteCasePack).performClick();
		// Deleting removes the pack row and its memberships, and View is disabled once no pack is
		// left.
		assertEquals(0, packs.getAdapter().getCount());
		assertNull(Cloud.query("SELECT _title FROM casePacks WHERE _key=?", key));
		assertEquals(new ArrayList<String>(), members(key));
		assertFalse(main.findViewById(R.id.btnViewCasePack).isEnabled());
	}

	@Test
	public void cancelAddsNoPack() {
		Main main = casePackPage("k1");
		// With no pack yet, View, Delete and the case list are all disabled.
		assertFalse(main.findViewById(R.id.btnViewCasePack).isEnabled());
		assertFalse(main.findViewById(R.id.btnDeleteCasePack).isEnabled());
		assertFalse(main.findViewById(R.id.lstCasePackCases).isEnabled());

		newPack(main, "Knee", R.id.btnCancel);
		assertEquals(0, ((Spinner) main.findViewById(R.id.spnCasePacks)).getAdapter().getCount());
		// Cloud.query returns the count as text, hence "0".
		assertEquals("0", Cloud.query("SELECT count(*) FROM casePacks"));
	}

	@Test
	public void aPackEmptiedTwiceStaysEmpty() {
		Main main = casePackPage("k1");
		newPack(main, "Spine", R.id.btnSave);
		String key = ((CasePack) ((Spinner) main.findViewById(R.id.spnCasePacks)).getSelectedItem()).get_key();
		assertTrue(main.findViewById(R.id.lstCasePackCases).isEnabled());
		// Two rounds show that a case removed from a pack can be added again, and that each
		// removal leaves no membership row behind.
		for (int i = 0; i < 2; i++) {
			tapCase(main, "k1");
			assertEquals(Arrays.asList("k1"), members(key));
			tapCase(main, "k1");
			assertEquals(new ArrayList<String>(), members(key));
		}
		assertEquals("0", Cloud.query("SELECT count(*) FROM casePackCases"));
	}
}
