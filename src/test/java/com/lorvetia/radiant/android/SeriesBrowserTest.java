/*
 * Drives the series browser under Robolectric against real files. PNG folders are written to
 * external storage, a FindImagesService scan runs until the database holds a given number of
 * series, and series details are edited straight through the app's database. The browser is then
 * opened by Intent or from the dashboard row, and the tests read its views, menus and dialogs. The
 * helpers share the app() database and the Start.controllers list, and each test opens a dashboard
 * before it scans.
 */
package com.lorvetia.radiant.android;

import static com.lorvetia.radiant.android.CaseViewerTest.text;
import static com.lorvetia.radiant.android.DashboardTest.app;
import static com.lorvetia.radiant.android.DashboardTest.sorted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;

import com.lorvetia.radiant.shared.Constants;
import com.lorvetia.radiant.shared.Series;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** B1 to B3: the series browser offline, its filters, and series built from scanned folders. */
@RunWith(RobolectricTestRunner.class)
public class SeriesBrowserTest {

	/** Writes real PNG files into a folder of external storage; shades tell them apart. */
	static File folder(String name, int... shades) throws Exception {
		File dir = new File(Environment.getExternalStorageDirectory(), name);
		// mkdirs also creates missing parents, so "chest/knee" works as a subfolder; on a folder
		// that already exists it just adds files, as the rescan test needs.
		dir.mkdirs();
		for (int shade : shades) {
			BufferedImage img = new BufferedImage(16, 12, BufferedImage.TYPE_INT_RGB);
			for (int x = 0; x < 16; x++)
				for (int y = 0; y < 12; y++)
					img.setRGB(x, y, shade * 0x010203);
			// The file name carries the shade, which is how seriesOf finds it again.
			ImageIO.write(img, "png", new File(dir, "img" + shade + ".png"));
		}
		return dir;
	}

	/** Starts the scan that the app starts for a chosen folder, and runs the app until the folder's series are built. */
	static void scan(File dir, int seriesExpected) {
		app().startService(new Intent(app(), FindImagesService.class).putExtra("startDirectory", dir));
		// The count is the database's total, not the series this scan adds, so callers pass the
		// running total (1, 2, 3 in threeSeries).
		Start.settle(() -> app().getmDb().getSeries(null, null).size() == seriesExpected);
	}

	/** The key of the series that holds the image of this shade. */
	static String seriesOf(int shade) {
		// Walks every series and its images; yields null when no image has that name.
		for (String key : app().getmDb().getSeries(null, null))
			for (com.lorvetia.radiant.shared.SeriesImage i : app().getmDb().getSeriesByKey(key, false).get_images())
				if (i.get_file().equals("img" + shade + ".png"))
					return key;
		return null;
	}

	/** Opens the series browser with the Intent that the dashboard's series row sends. */
	static MainBrowseActivity browse(Activity from, String key) {
		from.startActivity(new Intent(from, MainBrowseActivity.class).putExtra("KEY", key));
		return shownFrom(from);
	}

	static MainBrowseActivity shownFrom(Activity from) {
		// Waits until the browser has loaded its series into iSeries before handing it back.
		MainBrowseActivity b = Start.follow(from, MainBrowseActivity.class);
		Start.settle(() -> b.iSeries != null);
		return b;
	}

	/** Taps the series' row on the dashboard's series page, which opens the series browser. */
	static MainBrowseActivity fromRow(Main main, String key) {
		ListView rows = DashboardTest.page(main, 4, R.id.lstSeries);
		// The loop does not stop at a match, so every row with this key is clicked.
		for (int i = 0; i < rows.getAdapter().getCount(); i++)
			if (key.equals(((Series) rows.getAdapter().getItem(i)).get_key()))
				rows.performItemClick(rows.getAdapter().getView(i, null, rows), i, i);
		return shownFrom(main);
	}

	/** The series browser shown now: a scan recreates it. */
	static MainBrowseActivity shownBrowser() {
		// The last controller is the newest activity, which is the replacement after a scan
		// recreates the browser; null when that is not a live browser.
		Activity a = Start.controllers.get(Start.controllers.size() - 1).get();
		return a instanceof MainBrowseActivity && !a.isDestroyed() ? (MainBrowseActivity) a : null;
	}

	/** The descriptions of the series that the image viewer cycles through, from the shown one on. */
	static List<String> shown(Activity a) {
		// Settling first lets a pending filter take effect before the series are counted.
		Start.settle(() -> true);
		ProgressBar series = (ProgressBar) a.findViewById(R.id.pbarSeries);
		List<String> seen = new ArrayList<String>();
		// When pbarSeries is shown, its maximum is the number of series; otherwise one series is
		// assumed. With three series, Next is clicked three times and three descriptions are
		// recorded.
		int count = series.getVisibility() == View.VISIBLE ? series.getMax() : 1;
		for (int i = 0; i < count; i++) {
			seen.add(text(a, R.id.txtDescription));
			a.findViewById(R.id.imgbtnNext).performClick();
		}
		return seen;
	}

	static void describe(String key, String description, String diagnosis, List<String> keywords, Integer... divisions) {
		// Each of the four fields is set on the loaded Series, then written with its own
		// updateEditableSeriesInfo call.
		Series s = app().getmDb().getSeriesByKey(key, false);
		s.set_description(description);
		s.set_diagnosis(diagnosis);
		s.set_keywords(keywords);
		s.set_divisions(Arrays.asList(divisions));
		for (Constants.SERIESEDITABLE f : new Constants.SERIESEDITABLE[] { Constants.SERIESEDITABLE.DESCRIPTION,
				Constants.SERIESEDITABLE.DIAGNOSIS, Constants.SERIESEDITABLE.KEYWORDS, Constants.SERIESEDITABLE.DIVISIONS })
			app().getmDb().updateEditableSeriesInfo(s, f);
	}

	static void menu(Activity a, int item) {
		// clickMenuItem returns false when no item handles the click, so a missing menu entry
		// fails here.
		assertTrue(shadowOf(a).clickMenuItem(item));
		Start.settle(() -> true);
	}

	static void pick(String label) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// Matches on each row's toString and throws when no row matches the label.
		for (int i = 0; i < d.getListView().getAdapter().getCount(); i++)
			if (d.getListView().getAdapter().getItem(i).toString().equals(label)) {
				shadowOf(d).clickOnItem(i);
				Start.settle(() -> true);
				return;
			}
		throw new AssertionError(label + " is not offered");
	}

	static ListView divisionDialog(MainBrowseActivity a) {
		menu(a, R.id.findbydivision);
		// The division chooser is the fragment tagged "dialog", and its list is read from the
		// fragment's dialog.
		return (ListView) ((android.support.v4.app.DialogFragment) a.getSupportFragmentManager().findFragmentByTag("dialog"))
				.getDialog().findViewById(R.id.lstDivisions);
	}

	static void chooseDivisions(MainBrowseActivity a, boolean or, int... divisions) {
		ListView list = divisionDialog(a);
		for (int d : divisions)
			list.performItemClick(list.getChildAt(d), d, d);
		View root = list.getRootView();
		// Without orFilter the dialog's default join is kept, which the first test shows to be
		// AND.
		if (or)
			root.findViewById(R.id.orFilter).performClick();
		root.findViewById(R.id.btnSave).performClick();
		Start.settle(() -> true);
	}

	@Test
	public void browsesSeriesWithImagesAndKeepsPanelVisibility() throws Exception {
		// the user's first start here scans a folder of chest images with a subfolder of knee images
		File chest = folder("chest", 10, 11, 12);
		folder("chest/knee", 20, 21);
		Cloud.register("b1@example.com", "tablet", true);
		Main main = Start.open("b1@example.com", chest, false);
		describe(seriesOf(10), "Chest PA", "Pneumonia", Arrays.asList("lung"), 3);

		MainBrowseActivity b = fromRow(main, seriesOf(10));
		assertEquals("Chest PA", text(b, R.id.txtDescription));
		assertEquals("Pneumonia", text(b, R.id.txtDiagnosis));
		// Division 3 is shown as "{ Chest }".
		assertEquals("{ Chest }", text(b, R.id.txtDivisions));
		assertEquals("{ lung }", text(b, R.id.txtKeywords));
		// Three images give a seek bar maximum of 2 (positions 0 to 2).
		assertEquals(2, ((SeekBar) b.findViewById(R.id.seekbarScrollImages)).getMax());
		assertNotNull(((ImageView) b.findViewById(R.id.imgImage)).getDrawable());
		assertEquals(View.GONE, b.findViewById(R.id.txtDiagnosis).getVisibility());

		b.findViewById(R.id.chkboxDiagnosis).performClick();
		assertEquals(View.VISIBLE, b.findViewById(R.id.txtDiagnosis).getVisibility());
		// Next moves to the knee series. It has no diagnosis and two images, hence the empty text
		// and a maximum of 1.
		b.findViewById(R.id.imgbtnNext).performClick();
		assertEquals("", text(b, R.id.txtDiagnosis));
		assertEquals(1, ((SeekBar) b.findViewById(R.id.seekbarScrollImages)).getMax());
		b.finish();

		MainBrowseActivity again = fromRow(main, seriesOf(20));
		assertEquals(View.VISIBLE, again.findViewById(R.id.txtDiagnosis).getVisibility());
		assertEquals(View.GONE, again.findViewById(R.id.txtFindings).getVisibility());
		assertTrue(((android.widget.CheckBox) again.findViewById(R.id.chkboxDiagnosis)).isChecked());
		// The chosen visibility is stored in preferences, which is why the reopened browser shows
		// the diagnosis too.
		assertEquals(View.VISIBLE, PreferenceManager.getDefaultSharedPreferences(app()).getInt("seriesDiagnosisVisibility", -1));
	}

	/** Three series: S1 Abdominal and Breast, Pneumonia, lung; S2 Breast, Fracture, bone; S3 Cardiac, no diagnosis, lung. */
	static MainBrowseActivity threeSeries() throws Exception {
		Main main = Teaching.dashboard();
		// Each scan adds one folder, so the expected totals climb 1, 2, 3.
		scan(folder("s1", 31, 32), 1);
		scan(folder("s2", 41, 42), 2);
		scan(folder("s3", 51), 3);
		describe(seriesOf(31), "S1", "Pneumonia", Arrays.asList("lung"), 0, 1);
		describe(seriesOf(41), "S2", "Fracture", Arrays.asList("bone"), 1);
		describe(seriesOf(51), "S3", null, Arrays.asList("lung"), 2);
		MainBrowseActivity b = browse(main, seriesOf(31));
		assertEquals(3, shown(b).size());
		return b;
	}

	@Test
	public void divisionsJoinWithAndOrAndStayChecked() throws Exception {
		MainBrowseActivity b = threeSeries();
		chooseDivisions(b, false, 0, 1);
		// Only S1 has both division 0 and division 1.
		assertEquals(Arrays.asList("S1"), shown(b));

		ListView list = divisionDialog(b);
		// The dialog reopens with the earlier choice still checked.
		assertEquals(2, list.getCheckedItemCount());
		assertTrue(list.isItemChecked(0) && list.isItemChecked(1));
		assertEquals(View.VISIBLE, list.getRootView().findViewById(R.id.radioAndOr).getVisibility());
		list.getRootView().findViewById(R.id.btnCancel).performClick();
		Start.settle(() -> true);

		// Rows 0 and 1 are already checked, so clicking 1 unchecks it and clicking 2 checks it. OR
		// on 0 and 2 leaves S1 and S3, not S2.
		chooseDivisions(b, true, 1, 2);
		assertEquals(Arrays.asList("S1", "S3"), sorted(shown(b)));
	}

	@Test
	public void keywordAndDiagnosisPicksKeepNarrowing() throws Exception {
		MainBrowseActivity b = threeSeries();
		menu(b, R.id.findbykeyword);
		pick("lung");
		// Only S1 and S3 carry the keyword lung.
		assertEquals(Arrays.asList("S1", "S3"), sorted(shown(b)));
		menu(b, R.id.findbydiagnosis);
		// Picking "no diagnosis" narrows the two lung series to S3 alone.
		pick(b.getString(R.string.noDiagnosisEntered));
		assertEquals(Arrays.asList("S3"), shown(b));
		// a pause keeps the narrowing; a pick that then leaves no series says so and shows them all again
		for (ActivityController<? extends Activity> c : Start.controllers)
			if (c.get() == b)
				c.pause().resume();
		menu(b, R.id.findbykeyword);
		// Within S3 nothing has the keyword bone, so the pick leaves no series.
		pick("bone");
		assertEquals("Invalid filter", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		assertFalse(b.isFinishing());
		assertEquals(Arrays.asList("S1", "S2", "S3"), sorted(shown(b)));
	}

	@Test
	public void importsImagesFromAFolderChosenInThePicker() throws Exception {
		Main main = Teaching.dashboard();
		// The browser starts with one series, so the picker's import has to add the second.
		scan(folder("first", 60), 1);
		folder("second", 61, 62);
		MainBrowseActivity b = browse(main, seriesOf(60));
		menu(b, R.id.newfolder);
		android.support.v4.app.DialogFragment picker = (android.support.v4.app.DialogFragment) b
				.getSupportFragmentManager().findFragmentByTag("dialog");
		ListView folders = (ListView) picker.getDialog().findViewById(R.id.lstFiles);
		// Finds the row labelled "second" among the folders the picker lists.
		int row = Arrays.asList(shownRows(folders)).indexOf("second");
		folders.performItemClick(folders.getChildAt(row), row, row);
		picker.getDialog().findViewById(R.id.btnChooseCurrentFolder).performClick();

		// Choosing the folder recreates the browser, so this waits for a new instance that has
		// loaded its series.
		Start.settle(() -> shownBrowser() != null && shownBrowser() != b && shownBrowser().iSeries != null);
		// The first and second folders give two series.
		assertEquals(2, ((ProgressBar) shownBrowser().findViewById(R.id.pbarSeries)).getMax());
		assertEquals(2, app().getmDb().getSeriesByKey(seriesOf(61), true).get_images().size());

		// closed, the browser stays closed when a later scan finds files
		shownBrowser().finish();
		Start.settle(() -> shownBrowser() == null);
		// This brings the total to three series while no browser is open.
		scan(folder("third", 63), 3);
		Start.settle(() -> true);
		assertNull(shownBrowser());
	}

	static String[] shownRows(ListView l) {
		String[] rows = new String[l.getAdapter().getCount()];
		for (int i = 0; i < rows.length; i++)
			rows[i] = l.getAdapter().getItem(i).toString();
		return rows;
	}

	@Test
	public void buildsOneSeriesPerFolderAndLinksNewImagesOnRescan() throws Exception {
		Teaching.dashboard();
		File top = folder("study", 70, 71, 72);
		folder("study/followup", 80, 81);
		// The top folder and its followup subfolder each become one series.
		scan(top, 2);
		Series s = app().getmDb().getSeriesByKey(seriesOf(70), true);
		assertEquals(3, s.get_images().size());
		assertEquals(2, app().getmDb().getSeriesByKey(seriesOf(80), true).get_images().size());
		assertFalse(seriesOf(70).equals(seriesOf(80)));

		scan(top, 2);
		// Rescanning the same files adds no duplicate images.
		assertEquals(3, app().getmDb().getSeriesByKey(seriesOf(70), true).get_images().size());

		// One image is replaced by a new one: it joins the series after the images it already has.
		new File(top, "img72.png").delete();
		folder("study", 73);
		scan(top, 2);
		// The series count stays at 2, so scan's own wait ends at once. This waits for the fourth
		// image instead: three kept plus img73, even though img72 is gone.
		Start.settle(() -> app().getmDb().getSeriesByKey(seriesOf(70), false).get_images().size() == 4);
		Series after = app().getmDb().getSeriesByKey(seriesOf(70), false);
		assertEquals("img73.png", after.getImage(3).get_file());
		// The new image takes order 4, after the three it joins.
		assertEquals(Integer.valueOf(4), after.getImage(3).get_order());
	}

	@Test
	public void downloadWithNothingMissingSaysSo() throws Exception {
		Main main = Teaching.dashboard();
		scan(folder("complete", 90), 1);
		MainBrowseActivity b = browse(main, seriesOf(90));
		menu(b, R.id.downloadImages);
		// The only series has every image, so the menu reports nothing to download.
		assertEquals("You have no image series with missing images.", ShadowToast.getTextOfLatestToast());
	}
}
