/*
 * Drives the series browser's three cloud actions against the in-memory backend: sync now, image
 * upload and download of missing images. Each test builds its state through importAndBrowse or the
 * backend's store, taps a menu item, and then compares the app's database, read through
 * Cloud.query, with what Backend.store() holds. Paid status is set directly on the store's user
 * record, because the backend keeps every new user FREE. The download test reads the request
 * handed to DownloadManager and opens the zip that the backend serves at its address.
 */
package com.lorvetia.radiant.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;

import com.lorvetia.radiant.backend.Backend;
import com.lorvetia.radiant.shared.Constants;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** B4 to B6: sync now, upload images and download missing images from the series browser, online. */
@RunWith(RobolectricTestRunner.class)
public class SeriesCloudTest {

	/**
	 * The user, known to the backend from another device (and marked paid there by this test when
	 * asked), starts here the first time, imports a folder of images in the folder picker, and opens
	 * the imported series from the dashboard's series page.
	 */
	static MainBrowseActivity importAndBrowse(String user, boolean paid, int... shades) throws Exception {
		Cloud.register(user, "tablet", true);
		// The store keys users by lower-case account name, and the addresses used here are already
		// lower case, so the lookup finds the registered record.
		if (paid)
			Backend.store().users.get(user).setSubscription_status(Constants.SUBSCRIPTION_STATUS.VALID);
		Main main = Start.open(user, SeriesBrowserTest.folder("import", shades), false);
		return SeriesBrowserTest.fromRow(main, SeriesBrowserTest.seriesOf(shades[0]));
	}

	static int uploaded() {
		// count(*) always yields one row, so the parse always gets a number, 0 when nothing has
		// been uploaded.
		return Integer.parseInt(Cloud.query("SELECT count(*) FROM images WHERE _savedToCloud=1"));
	}

	@Test
	public void syncNowSendsTheImportedSeries() throws Exception {
		MainBrowseActivity b = importAndBrowse("b4@example.com", true, 101, 102);
		String key = b.iSeries.get_key();
		// A fresh import leaves the series marked edited (1); a finished sync turns the flag back
		// to 0.
		assertEquals("1", Cloud.query("SELECT _edited FROM series WHERE _key=?", key));

		SeriesBrowserTest.menu(b, R.id.syncNow);
		Start.settle(() -> "0".equals(Cloud.query("SELECT _edited FROM series WHERE _key=?", key)));
		Backend.Doc doc = Backend.store().docs.get(key);
		// Type code 4 is the backend's series list, the last entry of its LISTS array.
		assertEquals(4, doc.type);
		assertEquals(2, doc.body.getAsJsonArray("_images").size());
		// Storing an edited series also adds its key to the user's cloud inventory, which is why
		// it shows up there.
		assertTrue(Backend.store().cloud("b4@example.com").contains(key));
	}

	@Test
	public void uploadsImagesUntilNoneAreLeft() throws Exception {
		MainBrowseActivity b = importAndBrowse("b5@example.com", true, 103, 104);
		SeriesBrowserTest.menu(b, R.id.uploadImages);
		// The test expects each press to upload one image: one blob after the first press, two
		// after the second.
		Start.settle(() -> uploaded() == 1);
		SeriesBrowserTest.menu(b, R.id.uploadImages);
		Start.settle(() -> uploaded() == 2);
		for (com.lorvetia.radiant.shared.SeriesImage i : b.iSeries.get_images())
			assertTrue(Backend.store().blobs.containsKey(i.get_key()));

		// A third press with nothing left to send must leave the blob count unchanged.
		int blobs = Backend.store().blobs.size();
		SeriesBrowserTest.menu(b, R.id.uploadImages);
		CaseViewerTest.tasksDone();
		assertEquals(blobs, Backend.store().blobs.size());
	}

	@Test
	public void uploadStopsAtThePurchaseCheckForAnUnpaidUser() throws Exception {
		MainBrowseActivity b = importAndBrowse("free@example.com", false, 105);
		SeriesBrowserTest.menu(b, R.id.uploadImages);
		CaseViewerTest.tasksDone();
		CaseViewerTest.tasksDone();
		// No row is marked saved and no blob exists, because this user stays FREE on the backend.
		assertEquals(0, uploaded());
		assertFalse(Backend.store().blobs.containsKey(b.iSeries.get_images().get(0).get_key()));
	}

	@Test
	public void downloadRequestsTheMissingImages() throws Exception {
		String user = "b6@example.com";
		byte[] png = Files.readAllBytes(new File(SeriesBrowserTest.folder("tablet", 109), "img109.png").toPath());
		Backend.Blob blob = new Backend.Blob();
		blob.ext = ".png";
		blob.uploader = user;
		blob.bytes = png;
		// The digest is read as a positive BigInteger and padded to 64 hex digits, so a leading
		// zero byte still gives two digits, matching the backend's sha256 keys.
		String sha = String.format("%064x", new java.math.BigInteger(1, java.security.MessageDigest.getInstance("SHA-256").digest(png)));
		Backend.store().blobs.put(sha, blob);
		Cloud.register(user, "tablet", true);
		Cloud.persist(user, "tablet", Cloud.aCase("case-6", user, "Cough", sha));
		Main main = Start.open(user, null, false);
		// The image row restored at start must point at the blob stored above.
		assertEquals(sha, Cloud.query("SELECT _sha256 FROM seriesImages WHERE _seriesKey=?", "case-6-series"));
		SeriesBrowserTest.scan(SeriesBrowserTest.folder("here", 106), 2);
		MainBrowseActivity b = SeriesBrowserTest.browse(main, SeriesBrowserTest.seriesOf(106));

		SeriesBrowserTest.menu(b, R.id.downloadImages);
		Start.settle(() -> Cloud.query("SELECT _downloadID FROM downloads WHERE _key=?", "fetchall") != null);
		long id = Long.parseLong(Cloud.query("SELECT _downloadID FROM downloads WHERE _key=?", "fetchall"));
		DownloadManager dm = (DownloadManager) b.getSystemService(Context.DOWNLOAD_SERVICE);
		// Robolectric's DownloadManager shadow keeps each enqueued request under the id that the
		// downloads table recorded.
		DownloadManager.Request request = shadowOf(dm).getRequest(id);
		assertEquals("application/zip", shadowOf(request).getMimeType());
		// The URI points at the backend's download/<token> path, which serves the zip kept in
		// memory for that token.
		try (InputStream in = new URL(shadowOf(request).getUri().toString()).openStream();
				ZipInputStream zip = new ZipInputStream(in)) {
			ZipEntry e = zip.getNextEntry();
			// The backend writes an "images/" directory entry before any file, so directories are
			// skipped to reach the image.
			while (e.isDirectory())
				e = zip.getNextEntry();
			assertEquals("images/" + sha + ".png", e.getName());
			assertTrue(java.util.Arrays.equals(png, zip.readAllBytes()));
		}
	}
}
