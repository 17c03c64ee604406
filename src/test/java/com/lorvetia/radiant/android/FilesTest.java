/*
 * Checks two start-up jobs of the splash screen. The first test scans a folder, deletes one file
 * and starts again, expecting the file check to count valid and invalid images and store each
 * image's and series' validity. The second asks the fake backend for a zip of two images, fetches
 * it as the host's DownloadManager would, serves it through the Downloads provider and marks it
 * finished; the next start must unpack the images into the app's private folder and clear the
 * download record. sha256 gives the hex keys the images table and the backend's blobs use.
 */
package com.lorvetia.radiant.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.widget.TextView;

import com.lorvetia.radiant.android.CloudServices.CloudSync;
import com.lorvetia.radiant.backend.Backend;
import com.lorvetia.radiant.shared.RADIANTImage;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;

/** S7: the file check at start; S8: finished downloads are unzipped and scanned at start. */
@RunWith(RobolectricTestRunner.class)
public class FilesTest {

	/**
	 * Each digest byte becomes two lower-case hex digits; %x on a negative byte adds 256 first, so
	 * 32 bytes always give 64 characters.
	 */
	static String sha256(byte[] bytes) throws Exception {
		StringBuilder hex = new StringBuilder();
		for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes))
			hex.append(String.format("%02x", b));
		return hex.toString();
	}

	@Test
	public void theFileCheckCountsValidAndInvalidImagesAndStoresSeriesValidity() throws Exception {
		// Three images in two subfolders; opening with this folder stores them before the check
		// runs.
		File folder = Files.createTempDirectory("s7").toFile();
		new File(folder, "one").mkdir();
		new File(folder, "two").mkdir();
		Files.write(new File(folder, "one/a.png").toPath(), new byte[] { 1 });
		Files.write(new File(folder, "one/b.png").toPath(), new byte[] { 2 });
		Files.write(new File(folder, "two/c.gif").toPath(), new byte[] { 3 });
		Start.open("s7@example.com", folder, false);

		// Removed after the first start, so the second start's file check finds one stored image
		// missing.
		new File(folder, "two/c.gif").delete();
		Splash splash = Start.startSplash("s7@example.com");
		Start.follow(splash, Main.class);

		String shown = ((TextView) splash.findViewById(R.id.txtMessages)).getText().toString();
		// Two files remain and one is gone, giving the counts in the splash messages.
		assertTrue(shown, shown.contains("> 2 valid files; 1 invalid files\n"));
		assertEquals("0", Cloud.query("SELECT _valid FROM images WHERE _sha256=?", sha256(new byte[] { 3 })));
		String series = "SELECT s._valid FROM series s JOIN seriesImages si ON si._seriesKey=s._key WHERE si._sha256=?";
		// The series joined to the first image stays valid and the one joined to the deleted image
		// is stored as invalid.
		assertEquals("1", Cloud.query(series, sha256(new byte[] { 1 })));
		assertEquals("0", Cloud.query(series, sha256(new byte[] { 3 })));
	}

	/** The host's download store: the file that the DownloadManager fetched. */
	public static class Downloads extends ContentProvider {
		/**
		 * Static so the test can set it before Robolectric creates the provider; openFile of every
		 * instance reads it.
		 */
		static File file;

		@Override
		public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
			// Ignores the uri and the mode and always opens the one file read-only.
			return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
		}

		/**
		 * Returning true reports the provider as loaded; the other overrides are empty stubs.
		 */
		public boolean onCreate() {
			return true;
		}

		public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
			return null;
		}

		public String getType(Uri uri) {
			return null;
		}

		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		public int delete(Uri uri, String s, String[] a) {
			return 0;
		}

		public int update(Uri uri, ContentValues values, String s, String[] a) {
			return 0;
		}
	}

	@Test
	public void finishedDownloadsAreUnzippedAndScannedAtStart() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// No active network, so the starts below run as if offline.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		byte[][] images = { { 4, 4 }, { 5, 5 } };
		for (byte[] bytes : images) {
			Backend.Blob blob = new Backend.Blob();
			blob.bytes = bytes;
			blob.ext = ".png";
			blob.uploader = "s8@example.com";
			// Blobs are keyed by the SHA-256 of their bytes, the same key the images below are
			// requested by.
			Backend.store().blobs.put(sha256(bytes), blob);
		}
		// A first start, so the image request below runs with the dashboard open.
		Start.follow(Start.startSplash("s8@example.com"), Main.class);

		// a viewer asks the cloud for missing images: the app requests the download of the zip
		new CloudSync.FetchGCSImages(List.of(new RADIANTImage(sha256(images[0])), new RADIANTImage(sha256(images[1]))),
				"s8-case").execute();
		ShadowDownloadManager downloads = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
		// The request is done once a download id is stored under the content key.
		Start.settle(() -> Cloud.query("SELECT _downloadID FROM downloads WHERE _key=?", "s8-case") != null);
		long id = Long.parseLong(Cloud.query("SELECT _downloadID FROM downloads WHERE _key=?", "s8-case"));

		// the host's DownloadManager fetches it with a plain GET and reports it finished
		DownloadManager.Request request = downloads.getRequest(id);
		Downloads.file = new File(app.getCacheDir(), "download.zip");
		// The request's URI is opened with a plain URL stream, so the zip comes from the backend
		// as any HTTP client would get it.
		try (InputStream in = new URL(((ShadowDownloadManager.ShadowRequest) Shadow.extract(request)).getUri().toString())
				.openStream()) {
			Files.write(Downloads.file.toPath(), in.readAllBytes());
		}
		((ShadowDownloadManager.ShadowRequest) Shadow.extract(request)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
		// Registers the stub under the authority "downloads", where the finished file is read
		// from.
		Robolectric.buildContentProvider(Downloads.class).create("downloads");

		Splash splash = Start.startSplash("s8@example.com");
		Start.follow(splash, Main.class);
		// The second start imports both images; waiting on the row count covers the unzip and the
		// scan.
		Start.settle(() -> "2".equals(Cloud.query("SELECT COUNT(*) FROM images")));

		File dir = app.getDir("images", Context.MODE_PRIVATE);
		// Imported images are filed under the app's private "images" folder.
		assertEquals(dir.getPath(), Cloud.query("SELECT _folder FROM images WHERE _sha256=?", sha256(images[1])));
		assertTrue(new File(dir, sha256(images[1]) + ".png").exists());
		// No folder named by that path with "images" added straight after it, without a separator.
		assertFalse(new File(dir.getPath() + "images").exists());
		// The download record is removed once its zip is handled.
		assertNull(Cloud.query("SELECT _downloadID FROM downloads"));
	}
}
