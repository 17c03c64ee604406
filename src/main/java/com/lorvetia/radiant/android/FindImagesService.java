/*
 * Walks a folder tree depth-first on the IntentService worker thread. In each folder it hashes
 * every png, gif or jpg file, stores the results in the database and updates one progress
 * notification with a running total. When the service is destroyed, it removes that notification
 * and sends a local "filesFound" broadcast, which ChapterListActivity answers by recreating
 * itself.
 */
package com.lorvetia.radiant.android;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.lorvetia.radiant.shared.SeriesImage;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * An {@link IntentService} subclass that scans a directory tree for images
 * on a separate handler thread.
 */
public class FindImagesService extends IntentService {
	
	/**
	 * Set in onHandleIntent and later used by onDestroy.
	 */
	RADIANT radiant;
	/**
	 * Running image total for this service instance, which is shown in each notification.
	 */
	Integer totalNumImages = 0;
	Integer mFiles;

	/**
	 * Overwritten by every nested recurseFolders call, but each loop keeps iterating over the list
	 * it started with.
	 */
	List<File> fileList;

	public FindImagesService() {
		super("FindImagesService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		radiant = (RADIANT) getApplicationContext();
		// The start folder comes from the "startDirectory" extra that ChapterListActivity sets.
		recurseFolders((File)intent.getSerializableExtra("startDirectory"));
	}

    @Override
    public void onDestroy() { 
    	super.onDestroy();
    	// Notification id 0 is the one scanForImages posts progress under.
    	radiant.cancelNotifications(0);
    	
    	// Sent after the whole scan, because IntentService stops itself once onHandleIntent
    	// returns.
    	Intent i = new Intent("filesFound");
    	LocalBroadcastManager.getInstance(radiant).sendBroadcast(i);
    }

	private void recurseFolders(File fileDir){
		// Scans the folder itself first, then recurses into each visible subfolder in the order
		// listFiles returns.
		scanForImages(fileDir, false);
		fileList = listFiles(fileDir, new DirFileFilter(), false);
		for (File f : fileList){
			recurseFolders(f);
		}
	}

	private void scanForImages(File f, Boolean recursive){
		List<SeriesImage> mlistImages = listImages(f, new IMGFileFilter());
    	switch(mlistImages.size()){
    	// A folder without images posts nothing and stores nothing.
    	case 0: break;
    	default:
    		totalNumImages = totalNumImages + mlistImages.size();
    		// For example, 3 images found after 5 earlier gives "Found 3 more images (total: 8)!".
    		radiant.sendNotification(f.getName(), "Found " + mlistImages.size() + " more images (total: " + totalNumImages + ")!", 0);
    		// Stored before the service ends, so "filesFound" finds them stored.
    		radiant.getmDb().processImageList(mlistImages);
    	}
	}
	
	/**
	 * With recursive false, as called here, it returns only the direct entries accepted by the
	 * filter. The contains check keeps duplicates out.
	 */
	private List<File> listFiles(File rootDir, FileFilter filter, boolean recursive) {
		List<File> result = new ArrayList<File>();
		if (rootDir.exists() && rootDir.isDirectory()) {
			File[] files = rootDir.listFiles(filter);
			// A folder that cannot be read lists nothing.
			if (files == null) return result;
			for (File f : files) {
				if (!result.contains(f)) {
					result.add(f);
				}
			}
			if (recursive) {
				File[] dirs = rootDir.listFiles(new DirFileFilter());
				for (File f : dirs) {
					if (f.canRead()) {
						result.addAll(listFiles(f, filter, recursive));
					}
				}
			}
			return result;
		}
		return result;
	}
	
	private List<SeriesImage> listImages(File rootDir, FileFilter filter) {
		List<SeriesImage> result = new ArrayList<SeriesImage>();
		if (rootDir.exists() && rootDir.isDirectory()) {
			File[] files = rootDir.listFiles(filter);
			// A folder that cannot be read lists no images.
			if (files == null) return result;
			// The number is 1-based within the folder. i++ runs only after a successful hash, so a
			// file that fails is skipped without leaving a gap: if 3 files are listed and the
			// second fails, the others get 1 and 2.
			Integer i = 1;
			for (File f : files) {
				try {
					String sha256 = checkSHA256Sum(f.getAbsolutePath());
					result.add(new SeriesImage(sha256, true, f.getParent(), f.getName(), i++));
				} catch (Exception e) {
					e.printStackTrace();
				} 								
			}
		}
		return result;
	}

	/**
	 * Produces the same 64-character lowercase hex digest as Common.checkSHA256Sum.
	 */
	private static String checkSHA256Sum(String filePath) throws Exception {
		MessageDigest md = MessageDigest.getInstance("SHA-256");
		FileInputStream fis = new FileInputStream(filePath);
		byte[] dataBytes = new byte[1024];

		int nread = 0; 

		while ((nread = fis.read(dataBytes)) != -1) {
			md.update(dataBytes, 0, nread);
		};

		fis.close();

		byte[] mdbytes = md.digest();

		//convert the bytes to hex format
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < mdbytes.length; i++) {
			sb.append(Integer.toString((mdbytes[i] & 0xff) + 0x100, 16).substring(1));
		}		
		return sb.toString();
	} 
	 

	/**
	 * Same rule as Common.DirFileFilter: visible directories only.
	 */
	private static class DirFileFilter implements FileFilter{
		@Override
		public boolean accept(File file) {
			return (!file.isHidden() && file.isDirectory());
		}
	}

	/**
	 * Same suffix test as Common.IMGFileFilter.
	 */
	private static class IMGFileFilter implements FileFilter {
		String[] suffix = {"png", "gif", "jpg"}; 
		@Override
		public boolean accept(File file) {
			boolean ok = false;
			for ( String anExt : suffix ) {
				if ( file.getName().toLowerCase(Locale.US).endsWith( anExt )) {
					ok = true;
					break;
				}
			}
			return ok;
		}
	}
}
