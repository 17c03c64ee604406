/*
 * Robolectric tests of the case viewer (CaseNavigatorActivity) as reached from the dashboard.
 * image, series and store put cases into the app database before start; start registers the user
 * with the in-process Backend, opens the dashboard and then records the given images as present on
 * the device; openCase taps the first case and waits until its image is shown. The tests then work
 * the viewer's buttons, menus, dialogs and touch events, and they check views, SQL rows, the
 * Backend store, the shadow DownloadManager and the zoom matrix that TouchListener keeps
 * statically. The static dashboard field, set by start, lets a test leave the viewer and open the
 * case again.
 */
package com.lorvetia.radiant.android;

import static com.lorvetia.radiant.android.DashboardTest.app;
import static com.lorvetia.radiant.android.DashboardTest.sql;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.lorvetia.radiant.android.Fragments.FilePickerFragment;
import com.lorvetia.radiant.android.TouchListeners.PaintView;
import com.lorvetia.radiant.android.TouchListeners.TouchListener;
import com.lorvetia.radiant.backend.Backend;
import com.lorvetia.radiant.shared.Case;
import com.lorvetia.radiant.shared.CasePack;
import com.lorvetia.radiant.shared.Constants;
import com.lorvetia.radiant.shared.Series;
import com.lorvetia.radiant.shared.SeriesImage;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** C1 to C5: the case viewer and its image viewer, opened from the dashboard. */
@RunWith(RobolectricTestRunner.class)
public class CaseViewerTest {

	/** A PNG of the size in the folder; its series image carries the file's sha256, as the scanner makes it. */
	static SeriesImage image(File dir, int order, int w, int h) throws Exception {
		// Teaching.image writes the PNG and builds the record; marking it valid makes it count as
		// a usable image.
		SeriesImage i = Teaching.image(dir, order, w, h);
		i.set_valid(true);
		return i;
	}

	static File files(String name) {
		// Test folders live under the app's private files directory.
		return new File(app().getFilesDir(), name);
	}

	static Series series(String owner, String key, String description, SeriesImage... images) {
		Series s = new Series(key);
		s.set_owner(owner);
		s.set_description(description);
		// Copied into an ArrayList because Arrays.asList gives a fixed-size list backed by the
		// varargs array.
		s.set_images(new ArrayList<SeriesImage>(Arrays.asList(images)));
		return s;
	}

	/** The case, stored with the database's own add method. */
	static Case store(String owner, String key, String presentation, String diagnosis, Series... series) {
		Case c = new Case();
		c.set_key(key);
		c.set_owner(owner);
		c.set_presentation(presentation);
		c.set_diagnosis(diagnosis);
		// Every stored case has the findings "Opacity", which c1 sees as "Discussion: Opacity".
		c.set_findings("Opacity");
		c.set_series(new ArrayList<Series>(Arrays.asList(series)));
		app().getmDb().addCase(c);
		return c;
	}

	/**
	 * The user is known to the backend (paid if asked, by test code); start-up runs to the dashboard;
	 * the images given are then on the device, stored as a scan stores them.
	 */
	static Main start(String me, boolean paid, SeriesImage... present) {
		Cloud.register(me, "tablet", true);
		if (paid)
			Backend.store().users.get(me).setSubscription_status(Constants.SUBSCRIPTION_STATUS.VALID);
		// Kept in the static field so that a test can reopen the case from the dashboard after
		// leaving the viewer.
		Main main = dashboard = Start.open(me, null, false);
		// Only the images passed here are marked present; any other image of a stored case stays
		// missing.
		app().getmDb().processImageList(new ArrayList<SeriesImage>(Arrays.asList(present)));
		return main;
	}

	/** The case viewer created last (a scan recreates it). */
	static CaseNavigatorActivity shown() {
		// Start.created holds the latest instance per class, so a viewer recreated after a scan
		// replaces the older one.
		return (CaseNavigatorActivity) Start.created.get(CaseNavigatorActivity.class);
	}
	static Main dashboard;

	/** Waits for the app's background tasks started so far: they run one after another. */
	static void tasksDone() {
		// One-element array so that the lambda can set the flag. SERIAL_EXECUTOR runs tasks one at
		// a time in order, so the marker runs only after every task queued before it.
		boolean[] done = { false };
		AsyncTask.SERIAL_EXECUTOR.execute(() -> done[0] = true);
		Start.settle(() -> done[0]);
		// A second pass lets results that finished tasks posted to the main thread run.
		Start.settle(() -> true);
	}

	/** Taps the first case on the dashboard and opens the viewer it starts, with its image shown. */
	static CaseNavigatorActivity openCase(Main main) {
		ListView cases = (ListView) main.findViewById(R.id.lstCases);
		// The list fills asynchronously, so the test waits for at least one row before tapping row
		// 0.
		Start.settle(() -> cases.getAdapter() != null && cases.getAdapter().getCount() > 0);
		cases.performItemClick(cases.getAdapter().getView(0, null, cases), 0, cases.getItemIdAtPosition(0));
		CaseNavigatorActivity nav = Start.follow(main, CaseNavigatorActivity.class);
		// The image view's tag is set to the shown image's size, so a non-null tag means an image
		// is on screen.
		Start.settle(() -> ((ImageView) nav.findViewById(R.id.imgImage)).getTag() != null);
		return nav;
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Edit menu, the field's entry, the new text, Save. */
	static void edit(CaseNavigatorActivity nav, int which, String text) {
		shadowOf(nav).clickMenuItem(R.id.edit);
		// Index into the edit menu's list: the tests use 0 for presentation, 1 for diagnosis and 2
		// for findings.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
		Start.settle(() -> dialog(nav) != null && dialog(nav).getView() != null);
		View v = dialog(nav).getView();
		((TextView) v.findViewById(R.id.txtEditText)).setText(text);
		v.findViewById(R.id.btnSave).performClick();
		// Waits until Save has dismissed the dialog, so the edit is applied before the caller
		// asserts.
		Start.settle(() -> dialog(nav) == null);
	}

	static Fragment dialog(Activity a) {
		// The edit, case-pack and file-picker dialogs are all added under the tag "dialog".
		return ((android.support.v4.app.FragmentActivity) a).getSupportFragmentManager().findFragmentByTag("dialog");
	}

	static Point shownSize(Activity nav) {
		// Width and height, in pixels, of the image now shown, as the viewer stored it in the tag.
		return (Point) ((ImageView) nav.findViewById(R.id.imgImage)).getTag();
	}

	@Test
	public void c1ViewsACaseWithItsSeriesAndACasePacksCasesOneByOne() throws Exception {
		String me = "c1@example.com";
		// Image a belongs to both cases, so one stored image serves two series.
		SeriesImage a = image(files("a"), 1, 64, 48), b = image(files("b"), 1, 80, 60);
		store(me, "k1", "Cough", "Pneumonia", series(me, "s1", "Chest PA", a), series(me, "s2", "Lateral", b));
		store(me, "k2", "Limp", "Fracture", series(me, "s3", "Hip", a));
		CasePack cp = new CasePack("pack", "Mixed", "");
		cp.set_owner(me);
		cp.set_caseKeys(new ArrayList<String>(Arrays.asList("k1", "k2")));
		app().getmDb().addCasePack(cp);
		Main main = start(me, false, a, b);

		CaseNavigatorActivity nav = openCase(main);
		assertEquals("Cough", text(nav, R.id.txtPresentation));
		assertEquals("Chest PA", text(nav, R.id.txtSeriesDescription));
		// The series bar's maximum is the case's number of series: two for k1.
		assertEquals(2, ((ProgressBar) nav.findViewById(R.id.pbarSeries)).getMax());
		assertEquals(View.GONE, nav.findViewById(R.id.lloMissingImages).getVisibility());
		// The diagnosis stays hidden until the toggle is tapped; a second tap hides it again.
		assertEquals(View.GONE, nav.findViewById(R.id.txtCaseDiagnosis).getVisibility());
		nav.findViewById(R.id.tglDiagnosis).performClick();
		assertEquals(View.VISIBLE, nav.findViewById(R.id.txtCaseDiagnosis).getVisibility());
		assertEquals("Pneumonia", text(nav, R.id.txtCaseDiagnosis));
		assertEquals("Discussion: Opacity", text(nav, R.id.txtCaseDiscussion));
		nav.findViewById(R.id.tglDiagnosis).performClick();
		assertEquals(View.GONE, nav.findViewById(R.id.txtCaseDiagnosis).getVisibility());
		// Opening a case stamps _lastViewed in its row.
		assertTrue(sql("SELECT _lastViewed FROM cases WHERE _key=?", "k1") != null);
		nav.onBackPressed();

		((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(1, false);
		Start.settle(() -> main.findViewById(R.id.btnViewCasePack) != null);
		main.findViewById(R.id.btnViewCasePack).performClick();
		CaseNavigatorActivity pack = Start.follow(main, CaseNavigatorActivity.class);
		// One navigation item per case in the pack.
		assertEquals(2, pack.getActionBar().getNavigationItemCount());
		String first = text(pack, R.id.txtPresentation);
		pack.getActionBar().setSelectedNavigationItem(1);
		// The pack's case order is not fixed, so the test waits for the text to change and then
		// compares the two presentations as a set.
		Start.settle(() -> !text(pack, R.id.txtPresentation).equals(first));
		assertEquals(new HashSet<String>(Arrays.asList("Cough", "Limp")),
				new HashSet<String>(Arrays.asList(first, text(pack, R.id.txtPresentation))));
	}

	/** How many receivers a finished download reaches. */
	static int downloadReceivers() {
		// Counts the receivers registered for ACTION_DOWNLOAD_COMPLETE; a viewer that failed to
		// unregister its receiver would raise the count.
		return shadowOf(app()).getReceiversForIntent(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)).size();
	}

	/**
	 * A case pack's second case is in view when found images recreate the viewer: the list keeps
	 * its (shuffled) order and that case. Each load of a case keeps one download receiver.
	 */
	@Test
	public void aRecreatedViewerKeepsTheCaseInViewAndOneDownloadReceiver() throws Exception {
		String me = "keep@example.com";
		SeriesImage a = image(files("a"), 1, 64, 48);
		List<String> keys = Arrays.asList("k1", "k2", "k3", "k4", "k5");
		for (String k : keys)
			store(me, k, "Case " + k, "Pneumonia", series(me, "s" + k, "Chest PA", a));
		CasePack cp = new CasePack("pack", "Mixed", "");
		cp.set_owner(me);
		cp.set_caseKeys(new ArrayList<String>(keys));
		app().getmDb().addCasePack(cp);
		Main main = start(me, false, a);
		((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(1, false);
		Start.settle(() -> main.findViewById(R.id.btnViewCasePack) != null);
		main.findViewById(R.id.btnViewCasePack).performClick();
		CaseNavigatorActivity pack = Start.follow(main, CaseNavigatorActivity.class);
		// A single receiver after the first case loads.
		assertEquals(1, downloadReceivers());
		String first = text(pack, R.id.txtPresentation);
		pack.getActionBar().setSelectedNavigationItem(1);
		Start.settle(() -> !text(pack, R.id.txtPresentation).equals(first));
		String viewed = text(pack, R.id.txtPresentation);
		// Copied before recreation so that the old order can be compared with the new viewer's
		// list.
		List<String> order = new ArrayList<String>(pack.currCases);
		// Moving to a second case still leaves one receiver, so the earlier one is no longer
		// registered.
		assertEquals(1, downloadReceivers());

		// Sends the local broadcast that a scan sends when it finds files; the viewer then
		// recreates itself.
		LocalBroadcastManager.getInstance(app()).sendBroadcast(new Intent("filesFound"));
		// Waits for a new viewer instance that has loaded a case.
		Start.settle(() -> shown() != pack && shown().currCase != null);
		CaseNavigatorActivity again = shown();
		assertEquals(order, again.currCases);
		assertEquals(viewed, text(again, R.id.txtPresentation));
		// The selected navigation item must point at the case that is loaded.
		assertEquals(again.currCase.get_key(), again.currCases.get(again.getActionBar().getSelectedNavigationIndex()));
		assertEquals(1, downloadReceivers());
	}

	/** One case (Cough, Pneumonia) of one series with one image on the device; start-up to the viewer. */
	static CaseNavigatorActivity oneCase(String me, boolean paid) throws Exception {
		SeriesImage i = image(files("one"), 1, 64, 48);
		store(me, "k", "Cough", "Pneumonia", series(me, "k-s", "Chest PA", i));
		// The single image is both stored and marked present, so nothing is missing.
		return openCase(start(me, paid, i));
	}

	@Test
	public void c2EditsAreSavedHereAndSentToTheCloudOnLeaving() throws Exception {
		String me = "c2@example.com";
		CaseNavigatorActivity nav = oneCase(me, true);
		edit(nav, 1, "Lobar pneumonia");
		nav.findViewById(R.id.tglDiagnosis).performClick();
		assertEquals("Lobar pneumonia", text(nav, R.id.txtCaseDiagnosis));
		assertEquals("Lobar pneumonia", sql("SELECT _diagnosis FROM cases WHERE _key=?", "k"));
		// _edited "1" marks a local change that has not been sent to the cloud.
		assertEquals("1", sql("SELECT _edited FROM cases WHERE _key=?", "k"));

		nav.onBackPressed();
		// Leaving the viewer sends a paid user's edited case to the Backend and clears the flag
		// back to "0".
		Start.settle(() -> "0".equals(sql("SELECT _edited FROM cases WHERE _key=?", "k")));
		assertEquals("Lobar pneumonia", Backend.store().docs.get("k").body.get("_diagnosis").getAsString());
		assertTrue(Backend.store().cloud(me).contains("k"));
	}

	@Test
	public void editsKeepUnchangedAndEmptyTextAndStayLocalForAFreeUser() throws Exception {
		String me = "edits@example.com";
		CaseNavigatorActivity nav = oneCase(me, false);
		// Saving unchanged text does not mark the case edited.
		edit(nav, 0, "Cough");
		assertEquals("0", sql("SELECT _edited FROM cases WHERE _key=?", "k"));
		// Empty text is ignored: the diagnosis keeps its value and the flag stays "0".
		edit(nav, 1, "");
		assertEquals("Pneumonia", sql("SELECT _diagnosis FROM cases WHERE _key=?", "k"));
		assertEquals("0", sql("SELECT _edited FROM cases WHERE _key=?", "k"));
		edit(nav, 2, "Air bronchograms");
		assertEquals("Discussion: Air bronchograms", text(nav, R.id.txtCaseDiscussion));
		assertEquals("Air bronchograms", sql("SELECT _findings FROM cases WHERE _key=?", "k"));

		nav.onBackPressed();
		// Waits for the viewer to be destroyed and the queued tasks to finish before checking that
		// nothing was sent.
		Start.settle(nav::isDestroyed);
		tasksDone();
		// For a free user the edit stays local: the flag remains "1" and the Backend holds no
		// document for the case.
		assertEquals("1", sql("SELECT _edited FROM cases WHERE _key=?", "k"));
		assertFalse(Backend.store().docs.containsKey("k"));
	}

	/** The case's second image is not on the device: its sha256 is the PNG's, written into the folder. */
	static CaseNavigatorActivity missingOne(String me, File folder) throws Exception {
		// The second PNG is written into the folder given, but only the first is passed to start,
		// so the second counts as missing.
		SeriesImage here = image(files("here"), 1, 64, 48), away = image(folder, 2, 80, 60);
		store(me, "k", "Cough", "Pneumonia", series(me, "k-s", "Chest PA", here, away));
		return openCase(start(me, false, here));
	}

	@Test
	public void c3MissingImagesAreFetchedFromTheCloudOrFoundInAFolder() throws Exception {
		String me = "c3@example.com";
		File folder = new File(Environment.getExternalStorageDirectory(), "Case scans");
		CaseNavigatorActivity nav = missingOne(me, folder);
		assertEquals(View.VISIBLE, nav.findViewById(R.id.lloMissingImages).getVisibility());
		// The missing image's key is its sha256, which is the key the Backend blob must have.
		String sha = app().getmDb().findMissingImagesCaseByKey("k").get(0).get_key();
		Backend.Blob blob = new Backend.Blob();
		blob.ext = ".png";
		blob.uploader = me;
		blob.bytes = Files.readAllBytes(new File(folder, "img2.png").toPath());
		// With this blob under the sha, the Backend can serve the missing image for download.
		Backend.store().blobs.put(sha, blob);

		nav.findViewById(R.id.imgbtnDownloadMissingImages).performClick();
		// The find-local button is hidden once a download has been asked for.
		assertEquals(View.GONE, nav.findViewById(R.id.imgbtnFindLocal).getVisibility());
		// A downloads row for the case appears once the request has been made; its _downloadID
		// names the DownloadManager request.
		Start.settle(() -> sql("SELECT _downloadID FROM downloads WHERE _key=?", "k") != null);
		DownloadManager dm = (DownloadManager) app().getSystemService(Context.DOWNLOAD_SERVICE);
		String url = shadowOf(shadowOf(dm).getRequest(Long.parseLong(sql("SELECT _downloadID FROM downloads WHERE _key=?", "k"))))
				.getUri().toString();
		assertTrue(url, url.startsWith("http://cloud-backend.example/download/"));
		List<String> zipped = new ArrayList<String>();
		// Reads the archive at the request's URL and lists its entry names; the missing image is
		// expected under images/ with its sha and extension.
		try (InputStream in = new URL(url).openStream(); ZipInputStream zip = new ZipInputStream(in)) {
			for (ZipEntry e; (e = zip.getNextEntry()) != null;)
				zipped.add(e.getName());
		}
		assertTrue(zipped.toString(), zipped.contains("images/" + sha + ".png"));

		nav.onBackPressed();
		// Reopens the case from the dashboard so that the missing-images bar shows again.
		CaseNavigatorActivity again = openCase(dashboard);
		again.findViewById(R.id.imgbtnFindLocal).performClick();
		Start.settle(() -> dialog(again) != null && dialog(again).getView() != null);
		ListView folders = (ListView) dialog(again).getView().findViewById(R.id.lstFiles);
		// The picker's first row is expected to open the scans folder, which the path assertion
		// confirms.
		folders.performItemClick(null, 0, 0);
		assertEquals(folder.getPath(), text(dialog(again).getView(), R.id.txtCurrentFolderPath));
		dialog(again).getView().findViewById(R.id.btnChooseCurrentFolder).performClick();
		// Choosing the folder makes the viewer find the image and recreate itself, after which the
		// case has no missing images (null).
		Start.settle(() -> shown() != again);
		assertNull(app().getmDb().findMissingImagesCaseByKey("k"));
		assertEquals(View.GONE, shown().findViewById(R.id.lloMissingImages).getVisibility());
	}

	/**
	 * Overload for dialog views, which are not activities.
	 */
	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	@Test
	public void missingImagesTheCloudAndTheFolderLackStayMissing() throws Exception {
		String me = "lack@example.com";
		File empty = new File(Environment.getExternalStorageDirectory(), "Empty");
		empty.mkdirs();
		// The image is written to a folder that neither the Backend nor the picker is given.
		CaseNavigatorActivity nav = missingOne(me, files("elsewhere"));
		nav.findViewById(R.id.imgbtnDownloadMissingImages).performClick();
		tasksDone();
		DownloadManager dm = (DownloadManager) app().getSystemService(Context.DOWNLOAD_SERVICE);
		// No request is made when the Backend has no blob, so no downloads row is written.
		assertEquals(0, shadowOf(dm).getRequestCount());
		assertNull(sql("SELECT _downloadID FROM downloads WHERE _key=?", "k"));

		nav.onBackPressed();
		CaseNavigatorActivity again = openCase(dashboard);
		again.findViewById(R.id.imgbtnFindLocal).performClick();
		Start.settle(() -> dialog(again) != null && dialog(again).getView() != null);
		((FilePickerFragment) dialog(again)).updateFileList(empty);
		dialog(again).getView().findViewById(R.id.btnChooseCurrentFolder).performClick();
		Start.settle(() -> shown() != again);
		// Nothing was found, so the missing-images bar and the find-local button are still shown.
		assertEquals(View.VISIBLE, shown().findViewById(R.id.lloMissingImages).getVisibility());
		assertEquals(View.VISIBLE, shown().findViewById(R.id.imgbtnFindLocal).getVisibility());
	}

	/** A touch at the points given (x, y of each finger) on the view. */
	static void touch(View v, int action, float... xy) {
		// Two floats per finger, e.g. {100, 100, 140, 100} gives two pointers; an odd trailing
		// float is ignored.
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] pp = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] pc = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			pp[i] = new MotionEvent.PointerProperties();
			pp[i].id = i;
			pc[i] = new MotionEvent.PointerCoords();
			pc[i].x = xy[2 * i];
			pc[i].y = xy[2 * i + 1];
		}
		// Down time and event time are 0, precisions are 1, and meta state, device, edge flags,
		// source and flags are all 0.
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, n, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	/**
	 * ACTION_POINTER_DOWN with pointer index 1 in its index bits: the second finger touching down.
	 */
	static final int SECOND_DOWN = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);

	static float[] matrix() {
		float[] m = new float[9];
		// TouchListener's current matrix is static, so it reflects the viewer's pan and zoom.
		TouchListener.getCurMatrix().getValues(m);
		return m;
	}

	/** Picks the tool from the viewer's tool list, as a user would. */
	static void tool(Activity nav, int position) {
		Spinner tools = (Spinner) nav.findViewById(R.id.spnToolSelector);
		tools.setSelection(position);
		// Position 0 hides the paint canvas and every other tool shows it, so the test waits for
		// the matching visibility.
		Start.settle(() -> ((PaintView) nav.findViewById(R.id.paintCanvas)).getVisibility() == (position == 0 ? View.GONE : View.VISIBLE));
	}

	@Test
	public void c4BrowsesSeriesAndImagesPlaysZoomsDrawsAndKeepsAKeyImage() throws Exception {
		String me = "c4@example.com";
		SeriesImage a1 = image(files("a"), 1, 64, 48), a2 = image(files("a"), 2, 80, 60), a3 = image(files("a"), 3, 96, 72),
				b1 = image(files("b"), 1, 50, 50);
		store(me, "k", "Cough", "Pneumonia", series(me, "s1", "Chest PA", a1, a2, a3), series(me, "s2", "Lateral", b1));
		CaseNavigatorActivity nav = openCase(start(me, false, a1, a2, a3, b1));
		SeekBar seek = (SeekBar) nav.findViewById(R.id.seekbarScrollImages);
		ProgressBar seriesBar = (ProgressBar) nav.findViewById(R.id.pbarSeries);
		assertEquals(new Point(64, 48), shownSize(nav));
		nav.findViewById(R.id.imgbtnSeekNext).performClick();
		assertEquals(new Point(80, 60), shownSize(nav));
		nav.findViewById(R.id.imgbtnSeekPrev).performClick();
		assertEquals(new Point(64, 48), shownSize(nav));
		// The seek bar indexes the series' images: 2 picks the third one, 96x72.
		seek.setProgress(2);
		assertEquals(new Point(96, 72), shownSize(nav));

		nav.findViewById(R.id.imgbtnNext).performClick();
		assertEquals("Lateral", text(nav, R.id.txtSeriesDescription));
		// The series bar counts from 1: 2 is the second series.
		assertEquals(2, seriesBar.getProgress());
		assertEquals(new Point(50, 50), shownSize(nav));
		// The seek bar is hidden for a series of a single image.
		assertEquals(View.GONE, seek.getVisibility());
		// Next wraps from the last series to the first, and Prev wraps back.
		nav.findViewById(R.id.imgbtnNext).performClick();
		assertEquals("Chest PA", text(nav, R.id.txtSeriesDescription));
		nav.findViewById(R.id.imgbtnPrev).performClick();
		assertEquals("Lateral", text(nav, R.id.txtSeriesDescription));
		nav.findViewById(R.id.imgbtnPrev).performClick();
		assertEquals(1, seriesBar.getProgress());
		assertEquals(0, seek.getProgress());

		ToggleButton play = (ToggleButton) nav.findViewById(R.id.btnPlay);
		play.performClick();
		// Playing advances the seek bar by itself.
		Start.settle(() -> seek.getProgress() != 0);
		play.performClick();
		assertFalse(play.isChecked());

		float[] fit = matrix();
		View image = nav.findViewById(R.id.imgImage);
		touch(image, MotionEvent.ACTION_DOWN, 100, 100);
		// The fingers start 40 px apart and move to 80 px apart, so the scale doubles.
		touch(image, SECOND_DOWN, 100, 100, 140, 100);
		touch(image, MotionEvent.ACTION_MOVE, 100, 100, 180, 100);
		assertEquals(2 * fit[Matrix.MSCALE_X], matrix()[Matrix.MSCALE_X], 0.001);
		nav.findViewById(R.id.imgbtnReset).performClick();
		// Reset restores the matrix to the fitted one exactly.
		assertTrue(Arrays.equals(fit, matrix()));

		tool(nav, 2);
		assertEquals(PaintView.SHAPES.STRAIGHT, ((PaintView) nav.findViewById(R.id.paintCanvas)).getselectedTool());
		assertEquals(View.VISIBLE, nav.findViewById(R.id.imgbtnRevert).getVisibility());

		// Marks the second image (a2) of series s1 as the key image, which also flags the series
		// as edited.
		seek.setProgress(1);
		nav.findViewById(R.id.tglbtnKeyImage).performClick();
		assertEquals("1", sql("SELECT _keyImage FROM seriesImages WHERE _seriesKey=? AND _sha256=?", "s1", a2.get_key()));
		assertEquals("1", sql("SELECT _edited FROM series WHERE _key=?", "s1"));
	}

	/** How many bitmaps (arrows, red dots) the view draws. */
	static int bitmapsDrawn(View v) {
		int[] n = { 0 };
		// The Canvas is backed by a 400x400 bitmap; only the four-argument drawBitmap overload is
		// counted.
		v.draw(new Canvas(Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawBitmap(Bitmap b, float left, float top, Paint p) {
				n[0]++;
			}
		});
		return n[0];
	}

	@Test
	public void arrowsAndRedDotsStayAfterTheLiftAndRevertReturnsToPanAndZoom() throws Exception {
		CaseNavigatorActivity nav = oneCase("tools@example.com", false);
		PaintView canvas = (PaintView) nav.findViewById(R.id.paintCanvas);
		// Tools 6 and 7 each place one bitmap with a tap, so two are drawn after the lift.
		tool(nav, 6);
		touch(canvas, MotionEvent.ACTION_DOWN, 50, 200);
		touch(canvas, MotionEvent.ACTION_UP, 50, 200);
		tool(nav, 7);
		touch(canvas, MotionEvent.ACTION_DOWN, 60, 150);
		touch(canvas, MotionEvent.ACTION_UP, 60, 150);
		assertEquals(2, bitmapsDrawn(canvas));

		// Revert clears the drawing, hides the canvas and its own button, and touches reach the
		// image frame again.
		nav.findViewById(R.id.imgbtnRevert).performClick();
		assertEquals(0, bitmapsDrawn(canvas));
		assertEquals(View.GONE, canvas.getVisibility());
		assertEquals(View.INVISIBLE, nav.findViewById(R.id.imgbtnRevert).getVisibility());
		ViewGroup frame = (ViewGroup) canvas.getParent();
		float x = matrix()[Matrix.MTRANS_X];
		touch(frame, MotionEvent.ACTION_DOWN, 100, 100);
		touch(frame, MotionEvent.ACTION_MOVE, 130, 100);
		// A 30 px drag moves the matrix's x translation by 30.
		assertEquals(x + 30, matrix()[Matrix.MTRANS_X], 0.001);
	}

	@Test
	public void aCircleDrawnAfterABullseyeKeepsTheBullseye() throws Exception {
		CaseNavigatorActivity nav = oneCase("bullseye@example.com", false);
		PaintView canvas = (PaintView) nav.findViewById(R.id.paintCanvas);
		// Tool 5 draws a bullseye with a tap, and tool 3 draws a circle with a drag.
		tool(nav, 5);
		touch(canvas, MotionEvent.ACTION_DOWN, 50, 50);
		touch(canvas, MotionEvent.ACTION_UP, 50, 50);
		tool(nav, 3);
		touch(canvas, MotionEvent.ACTION_DOWN, 150, 150);
		touch(canvas, MotionEvent.ACTION_MOVE, 180, 150);
		touch(canvas, MotionEvent.ACTION_UP, 180, 150);
		// the bullseye's two circles and the drawn circle
		int[] circles = { 0 };
		canvas.draw(new Canvas(Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawCircle(float cx, float cy, float radius, Paint p) {
				circles[0]++;
			}
		});
		assertEquals(3, circles[0]);
	}

	@Test
	public void aDragStartsAtItsTrueDistanceAndANarrowPinchDoesNotZoom() throws Exception {
		CaseNavigatorActivity nav = oneCase("touch@example.com", false);
		View image = nav.findViewById(R.id.imgImage);
		float[] before = matrix();
		touch(image, MotionEvent.ACTION_DOWN, 100, 100);
		// A 6 px diagonal move does not pan the image.
		touch(image, MotionEvent.ACTION_MOVE, 106, 106);
		assertTrue(Arrays.equals(before, matrix()));
		touch(image, MotionEvent.ACTION_MOVE, 130, 100);
		// Once the drag starts it moves by the full 30 px from the down point, not by the distance
		// beyond the first small move.
		assertEquals(before[Matrix.MTRANS_X] + 30, matrix()[Matrix.MTRANS_X], 0.001);
		touch(image, MotionEvent.ACTION_UP, 130, 100);

		before = matrix();
		touch(image, MotionEvent.ACTION_DOWN, 100, 100);
		touch(image, SECOND_DOWN, 100, 100, 110, 100);
		// The fingers start 10 px apart and move to 20 px apart, and the matrix stays unchanged.
		touch(image, MotionEvent.ACTION_MOVE, 100, 100, 120, 100);
		assertTrue(Arrays.equals(before, matrix()));
	}

	@Test
	public void anAccountThatCannotBeConfirmedIsSaidSo() {
		// the device has the chosen account, but no authenticator that confirms it
		shadowOf(AccountManager.get(app())).addAccount(new Account("c5no@example.com", "com.google"));
		AccountUtils.setAccountName(app(), "c5no@example.com");
		// Started with the action that the share menu's intent resolves to; with no authenticator
		// it finishes with a toast.
		AuthActivity auth = Robolectric.buildActivity(AuthActivity.class, new Intent("com.lorvetia.radiant.android.AuthActivity")).setup().get();
		Start.settle(auth::isFinishing);
		assertEquals("Your Google account could not be confirmed.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void c5ConfirmsTheAccountForSharingFromTheCaseMenu() throws Exception {
		String me = "c5@example.com";
		CaseNavigatorActivity nav = oneCase(me, false);
		shadowOf(AccountManager.get(app())).addAccount(new Account(me, "com.google"));
		shadowOf(AccountManager.get(app())).addAuthenticator("com.google");
		// Sharing first opens the account check, so the started intent must resolve to
		// AuthActivity.
		shadowOf(nav).clickMenuItem(R.id.shareWithIndividual);
		Intent started = shadowOf(nav).getNextStartedActivity();
		assertEquals(AuthActivity.class.getName(),
				app().getPackageManager().resolveActivity(started, 0).activityInfo.name);

		ActivityController<AuthActivity> c = Robolectric.buildActivity(AuthActivity.class, started).setup();
		Intent picker = shadowOf(c.get()).getNextStartedActivityForResult().intent;
		// Pause, result, resume: the order in which a real activity gets a result back from the
		// account picker.
		c.pause();
		shadowOf(c.get()).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, me));
		c.resume();
		Start.settle(c.get()::isFinishing);
		// The chosen account is saved as the app's account name.
		assertEquals(me, AccountUtils.getAccountName(app()));
		assertEquals("Valid account!", ShadowToast.getTextOfLatestToast());
	}
}
