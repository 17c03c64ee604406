/*
 * Robolectric tests for the chapter screens that open from the teaching-file page of the
 * dashboard. The first test answers the missing-images prompt through the folder picker and waits
 * until a new ChapterListActivity has been recorded in Teaching.shown and the database no longer
 * reports missing images for "tf1". It then walks from the chapter list to a chapter's detail and
 * one of its sub-chapters. The second test sends the "filesFound" broadcast after both list
 * screens are destroyed and checks that no new screen replaced them in Teaching.shown, which both
 * tests read.
 */
package com.lorvetia.radiant.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorvetia.radiant.android.Fragments.FilePickerFragment;

import java.io.File;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** T1: read a teaching file opened on the dashboard, after finding its missing images. */
@RunWith(RobolectricTestRunner.class)
public class ChapterScreensTest {

	/**
	 * The images are missing: the user picks "Local folder" and the folder that holds them; the
	 * scan stores them and the list is rebuilt. Then a chapter shows its text, its sub-chapter and
	 * its image, and the sub-chapter opens in a new tab.
	 */
	@org.junit.Test
	public void readsChaptersAfterFindingTheirImagesInAFolder() throws Exception {
		// The image file is placed under external storage, so the picker has a real folder to
		// find.
		File folder = new File(Environment.getExternalStorageDirectory(), "Chest scans");
		// Only c1 and c2 are top-level chapters; c1a is nested in c1, so the list later counts 2
		// rows and c1's sub-chapter list counts 1.
		Teaching.teachingFile("tf1", "Chest", Teaching.chapter("c1", "Anatomy", "Lungs have lobes.",
				Teaching.series("s1", Teaching.image(folder, 1, 64, 48)),
				Teaching.chapter("c1a", "Lobes", "Three on the right.", null)),
				Teaching.chapter("c2", "Pathology", "Pneumonia.", null));
		ChapterListActivity list = Teaching.open(Teaching.dashboard(), 2, R.id.lstTeachingFiles, ChapterListActivity.class);
		assertEquals("Chest", list.getTitle().toString());
		// The missing-images prompt is a plain AlertDialog, so it is read through the shadow's
		// latest dialog rather than by fragment tag.
		AlertDialog missing = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Where can I find the missing images?", shadowOf(missing).getTitle().toString());
		// Item 1 is the "Local folder" choice named in the test's description.
		shadowOf(missing).clickOnItem(1);
		Start.settle(() -> list.getSupportFragmentManager().findFragmentByTag("dialog") != null);
		FilePickerFragment picker = (FilePickerFragment) list.getSupportFragmentManager().findFragmentByTag("dialog");
		ListView folders = (ListView) picker.getView().findViewById(R.id.lstFiles);
		// Position 0 is taken to be the folder holding the images.
		folders.performItemClick(null, 0, 0);
		picker.getView().findViewById(R.id.btnChooseCurrentFolder).performClick();
		// Both conditions are needed: a different ChapterListActivity instance means the list was
		// rebuilt, and a null lookup for tf1 means the scan stored the images.
		Start.settle(() -> Teaching.shown.get(ChapterListActivity.class) != list
				&& Teaching.radiant().getmDb().findMissingImagesTFByKey("tf1") == null);

		// The old list activity is stale after the rebuild, so the newly recorded one is read.
		ChapterListActivity rebuilt = (ChapterListActivity) Teaching.shown.get(ChapterListActivity.class);
		ListView chapters = (ListView) rebuilt.findViewById(android.R.id.list);
		assertEquals(2, chapters.getCount());
		ChapterDetailActivity detail = Teaching.click(rebuilt, chapters, 0, ChapterDetailActivity.class);
		ImageView image = (ImageView) detail.findViewById(R.id.imgImage);
		// The text is checked only after the image has a drawable, so the detail screen has
		// finished loading.
		Start.settle(() -> image.getDrawable() != null);
		assertEquals("Lungs have lobes.", ((TextView) detail.findViewById(R.id.txtContent)).getText().toString());
		assertEquals("Anatomy", detail.getActionBar().getSelectedTab().getText().toString());
		ListView subs = (ListView) detail.findViewById(R.id.lstSubchapters);
		assertEquals(1, subs.getCount());
		// The row comes straight from the adapter, so its title can be read without a layout pass.
		View row = subs.getAdapter().getView(0, null, subs);
		assertEquals("Lobes", ((TextView) row.findViewById(R.id.txtChapterTitle)).getText().toString());

		subs.performItemClick(row, 0, 0);
		Start.settle(() -> ((TextView) detail.findViewById(R.id.txtContent)).getText().toString().equals("Three on the right."));
		// Two tabs: the opened chapter "Anatomy" plus a new one for "Lobes", which becomes the
		// selected tab.
		assertEquals(2, detail.getActionBar().getTabCount());
		assertEquals("Lobes", detail.getActionBar().getSelectedTab().getText().toString());
	}

	/** A scan that ends after the chapter and question lists were left changes nothing there. */
	@org.junit.Test
	public void aScanEndingAfterTheListsAreLeftLeavesThemAlone() {
		Teaching.teachingFile("tf2", "Knee", Teaching.chapter("k1", "Menisci", "Two of them.", null));
		Teaching.test("t3", "Knee quiz", "teacher@example.com", Teaching.question("kq1", "Which one tears?", 3, null));
		Main main = Teaching.dashboard();
		// Page 2 holds the teaching files and page 3 holds the tests, as the two open calls use
		// them.
		ChapterListActivity chapters = Teaching.open(main, 2, R.id.lstTeachingFiles, ChapterListActivity.class);
		chapters.onBackPressed();
		QuestionListActivity questions = Teaching.open(main, 3, R.id.lstTests, QuestionListActivity.class);
		questions.onBackPressed();
		// The broadcast is sent only once both screens are destroyed, so it reaches them after
		// they were left.
		Start.settle(() -> chapters.isDestroyed() && questions.isDestroyed());
		LocalBroadcastManager.getInstance(Teaching.radiant()).sendBroadcast(new Intent("filesFound"));
		// The condition is already true; the call only gives pending work, such as the broadcast's
		// receivers, a turn before the checks.
		Start.settle(() -> true);
		// assertSame proves that no new instance of either screen was recorded after the
		// broadcast.
		assertSame(chapters, Teaching.shown.get(ChapterListActivity.class));
		assertSame(questions, Teaching.shown.get(QuestionListActivity.class));
	}
}
