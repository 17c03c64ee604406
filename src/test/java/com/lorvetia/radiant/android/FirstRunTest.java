/*
 * Tests the first online start on a device without images for a user whose tablet backed up a
 * case. chooser prepares that user and returns the restore dialog; choose picks a row, taps Sync
 * and follows the splash to the dashboard. Restoring the tablet or all content brings the case
 * down; declining opens a folder picker whose chosen folder is scanned instead.
 */
package com.lorvetia.radiant.android;

import static org.junit.Assert.assertEquals;

import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.widget.ListView;
import android.widget.TextView;

import com.lorvetia.radiant.android.Fragments.DeviceSyncChooserFragment;
import com.lorvetia.radiant.android.Fragments.FilePickerFragment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** S6: the first run online on a device with no images restores from the cloud, or scans a folder. */
@RunWith(RobolectricTestRunner.class)
public class FirstRunTest {

	/** The user's tablet backed up a case; this new device starts and shows the restore chooser. */
	static DialogFragment chooser(String user) {
		Cloud.register(user, "tablet", true);
		// The case key is the user's address, so each test looks its case up by that address.
		Cloud.persist(user, "tablet", Cloud.aCase(user, user, "Headache", Cloud.sha(7)));
		Splash splash = Start.startSplash(user);
		return AccountTest.dialog(splash, DeviceSyncChooserFragment.class);
	}

	static Main choose(DialogFragment chooser, int row) {
		ListView rows = (ListView) chooser.getView().findViewById(R.id.lstDevices);
		// The chooser lists the tablet and one more row, which restoresAllContent picks.
		assertEquals(2, rows.getCount());
		// No view is passed; the click gives only the position and id.
		rows.performItemClick(null, row, row);
		chooser.getView().findViewById(R.id.btnSync).performClick();
		return Start.follow(Start.splash, Main.class);
	}

	@Test
	public void restoresTheChosenDevice() {
		DialogFragment chooser = chooser("s6a@example.com");
		ListView rows = (ListView) chooser.getView().findViewById(R.id.lstDevices);
		TextView tablet = (TextView) rows.getAdapter().getView(0, null, rows).findViewById(android.R.id.text1);
		assertEquals("ACME TAB", tablet.getText().toString());
		choose(chooser, 0);
		// The case backed up from the chosen tablet is now on this device.
		assertEquals("Headache", Cloud.query("SELECT _presentation FROM cases WHERE _key=?", "s6a@example.com"));
	}

	@Test
	public void restoresAllContent() {
		choose(chooser("s6b@example.com"), 1);
		assertEquals("Headache", Cloud.query("SELECT _presentation FROM cases WHERE _key=?", "s6b@example.com"));
	}

	@Test
	public void withoutRestoreTheFolderPickerStartsAScan() throws IOException {
		File folder = Files.createTempDirectory("s6").toFile();
		Files.write(new File(folder, "a.png").toPath(), new byte[] { 1 });
		Files.write(new File(folder, "b.jpg").toPath(), new byte[] { 2 });
		DialogFragment chooser = chooser("s6c@example.com");
		// Declining the restore is what opens the folder picker.
		chooser.getView().findViewById(R.id.btnDontSync).performClick();

		FilePickerFragment picker = (FilePickerFragment) AccountTest.dialog(Start.splash, FilePickerFragment.class);
		// Points the picker at the temporary folder instead of browsing to it.
		picker.updateFileList(folder);
		picker.getView().findViewById(R.id.btnChooseCurrentFolder).performClick();
		Main main = Start.follow(Start.splash, Main.class);

		// Both images in the chosen folder are stored as valid, and no case is restored.
		assertEquals("2", Cloud.query("SELECT COUNT(*) FROM images WHERE _folder=? AND _valid=1", folder.getPath()));
		assertEquals("0", Cloud.query("SELECT COUNT(*) FROM cases"));
	}

	@Test
	public void thePickerEntersTheSubfoldersOfTheSavedDefaultFolder() throws IOException {
		File scans = new File(Environment.getExternalStorageDirectory(), "library/scans");
		scans.mkdirs();
		Files.write(new File(scans, "a.png").toPath(), new byte[] { 1 });
		DialogFragment chooser = chooser("s6d@example.com");
		// The saved default is the parent of the scans folder, so the picker opens one level above
		// it.
		PreferenceManager.getDefaultSharedPreferences(Start.splash).edit().putString("defaultFolder", scans.getParent()).commit();
		chooser.getView().findViewById(R.id.btnDontSync).performClick();

		FilePickerFragment picker = (FilePickerFragment) AccountTest.dialog(Start.splash, FilePickerFragment.class);
		((ListView) picker.getView().findViewById(R.id.lstFiles)).performItemClick(null, 0, 0);
		assertEquals(scans.getPath(), ((TextView) picker.getView().findViewById(R.id.txtCurrentFolderPath)).getText().toString());
		picker.getView().findViewById(R.id.btnChooseCurrentFolder).performClick();
		Start.follow(Start.splash, Main.class);
		// The picker's current folder, not the saved default, is the one scanned.
		assertEquals("1", Cloud.query("SELECT COUNT(*) FROM images WHERE _folder=? AND _valid=1", scans.getPath()));
	}
}
