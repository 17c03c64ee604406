/*
 * Static helpers shared across the app: case-insensitive key lookups in lists, SHA-256 hex digests
 * of files and strings, file filters for folders, XML and images, and two AsyncTasks that run
 * database work off the UI thread. Because the static methods use radiant, it must be a static
 * field inherited from RADIANTActivity. Each AsyncTask calls its listener back on the UI thread
 * once the work is done, but only if a listener has been set by then.
 */
package com.lorvetia.radiant.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.view.View;

import com.lorvetia.radiant.shared.Case;
import com.lorvetia.radiant.shared.CloudSyncPackage;
import com.lorvetia.radiant.shared.RADIANTBase;
import com.lorvetia.radiant.shared.Series;
import com.lorvetia.radiant.shared.SeriesImage;
import com.lorvetia.radiant.shared.TeachingFile;
import com.lorvetia.radiant.shared.Test;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.security.MessageDigest;
import java.sql.Timestamp;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class Common extends RADIANTActivity{

	public static String currentToken;
	static SharedPreferences prefs;
	static SharedPreferences.Editor prefsEditor;

	public static Matrix currentMatrix = new Matrix();

	/**
	 * Removes only the first case whose key matches, ignoring case, and returns its canShare flag.
	 * It returns false when nothing matches. The iterator's remove is used so that the list can be
	 * changed mid-loop.
	 */
	private static boolean removeCaseFromList(List<Case> cases, String key){
		Boolean canShare = false;
		Iterator<Case> itrCase = cases.iterator();
		while (itrCase.hasNext())
		{
			Case c = itrCase.next();
			if (c.get_key().equalsIgnoreCase(key))
			{
				canShare = c.get_canShare();
				itrCase.remove();
				break;
			}
		}
		return canShare;
	}

	/**
	 * Same pattern as removeCaseFromList, for tests.
	 */
	private static Boolean removeTestFromList(List<Test> tests, String key){
		Boolean canShare = false;
		Iterator<Test> itrTest = tests.iterator();
		while (itrTest.hasNext())
		{
			Test t = itrTest.next();
			if (t.get_key().equalsIgnoreCase( key))
			{
				canShare = t.get_canShare();
				itrTest.remove();
				break;
			}
		}
		return canShare;
	}

	/**
	 * Same pattern, for teaching files.
	 */
	private static Boolean removeTFFromList(List<TeachingFile> tfs, String key){
		Boolean canShare = false;
		Iterator<TeachingFile> itrTF = tfs.iterator();
		while (itrTF.hasNext())
		{
			TeachingFile tf = itrTF.next();
			if (tf.get_key().equalsIgnoreCase(key))
			{
				canShare = tf.get_canShare();
				itrTF.remove();
				break;
			}
		}
		return canShare;	
	}

	/**
	 * Same pattern, for series.
	 */
	private static Boolean removeSeriesFromList(List<Series> series, String key){
		Boolean canShare = false;
		Iterator<Series> itrSeries = series.iterator();
		while (itrSeries.hasNext())
		{
			Series s = itrSeries.next();
			if (s.get_key().equalsIgnoreCase(key))
			{
				canShare = s.get_canShare();
				itrSeries.remove();
				break;
			}
		}
		return canShare;	
	}

	/**
	 * Stops at the first key that matches, ignoring case. An empty list gives false.
	 */
	public static Boolean searchRADIANTBaseListByKeyOnly(List<RADIANTBase> list, String key){

		for(RADIANTBase rb : list){
			if(rb.get_key().equalsIgnoreCase(key))
				return true;
		}
		return false;		
	}

	public static Boolean searchRADIANTBaseListByKeyAndUpdateDate(List<RADIANTBase> list, String key, String lastUpdated){

		for(RADIANTBase rb : list){
			// Both timestamps are parsed before comparing, so text forms that differ only in
			// trailing fraction digits still match. Text that is not in JDBC timestamp form makes
			// valueOf throw IllegalArgumentException.
			if(rb.get_key().equalsIgnoreCase(key) &&
					Timestamp.valueOf(rb.get_lastUpdated()).equals(Timestamp.valueOf(lastUpdated)))
				return true;
		}
		return false;		
	}

	/**
	 * Returns the first element matching ignoring case, or null if none does.
	 */
	public static RADIANTBase findRADIANTBaseInListByKey(List<RADIANTBase> list, String key){

		for(RADIANTBase rb : list){
			if(rb.get_key().equalsIgnoreCase(key))
				return rb;
		}
		return null;		
	}

	/**
	 * Reads the file in 1024-byte chunks, so memory use does not grow with file size, and returns
	 * 64 lowercase hex characters. It throws if the file cannot be opened or read.
	 */
	public static String checkSHA256Sum(String filePath) throws Exception {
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
			// Adding 0x100 forces three hex digits, and substring(1) drops the leading 1, so
			// leading zeros survive: byte 0x0a gives 266, which is "10a" and becomes "0a".
			sb.append(Integer.toString((mdbytes[i] & 0xff) + 0x100, 16).substring(1));
		}		
		return sb.toString();
	} 

	public static void clearBitmap(Bitmap bm){
		// After recycle the bitmap must not be drawn again. System.gc only requests a collection.
		bm.recycle();
		System.gc();
	}

	/**
	 * Shows or hides an image button together with the word laid over it: the two share a
	 * FrameLayout of their own, which takes the button's visibility too.
	 */
	public static void setButtonVisibility(View button, int visibility){
		// The button's parent must be a View, or the cast throws ClassCastException.
		button.setVisibility(visibility);
		((View) button.getParent()).setVisibility(visibility);
	}

	public static String getPathFromSHA256(String sha256, Context c){

		// Opens the database before the lookup, which is then answered from the stored image
		// paths.
		radiant.getmDb().getReadableDatabase();

		return radiant.getmDb().getPathFromSHA256(sha256);
	}

	public static String passwordSHA256Hash(String password) throws Exception { 
		MessageDigest md = MessageDigest.getInstance("SHA-256"); 
		// getBytes uses the platform's default charset, so the digest depends on that encoding.
		// The hex conversion below gives 64 characters, as in checkSHA256Sum.
		md.update(password.getBytes()); 

		byte[] digest = md.digest(); 
		String hexStr = ""; 
		for (int i = 0; i < digest.length; i++) { 
			hexStr += Integer.toString( ( digest[i] & 0xff ) + 0x100, 16).substring( 1 ); 
		} 

		return hexStr; 
	}  

	public static Boolean atRoot(File f){
		// A root path such as "/" has an empty name, so that is what marks it as root.
		if (f.getName().length() == 0){
			return true;
		}
		return false;
	}
	
	/**
	 * Writes a list of SeriesImage records to the database on a background thread, then notifies
	 * the listener.
	 */
	public static class ProcessImageList extends AsyncTask<Void, Void, Void>{

		List<SeriesImage> images;
		OnProcessImageListListener mListener;

		public ProcessImageList(List<SeriesImage> images){		
			this.images = images;
		}

		@Override
		protected Void doInBackground(Void... params){
			// Runs on the worker thread, so the UI stays responsive during large inserts.
			radiant.getmDb().processImageList(images);
			return null;
		}

		@Override
		protected void onPostExecute(Void params){

			if (mListener != null){
				mListener.onProcessImageListListener();
			}	
		}

		public void setProcessImageListListener(OnProcessImageListListener listener){
			mListener = listener;
		}

		public interface OnProcessImageListListener{
			void onProcessImageListListener();
		}

	}

	public static class DirFileFilter implements FileFilter{
		@Override
		public boolean accept(File file) {
			// Accepts visible directories only, which keeps hidden folders out of browsing and
			// scanning.
			return (!file.isHidden() && file.isDirectory());
		}
	}

	public static class XMLFileFilter implements FileFilter{
		@Override
		public boolean accept(File file) {
			// Matches names ending in the letters xml in any case, for example data.XML.
			return file.getName().toLowerCase(Locale.US).endsWith("xml");
		}
	}

	public static class IMGFileFilter implements FileFilter {
		String[] suffix = {"png", "gif", "jpg"}; 
		@Override
		public boolean accept(File file) {
			boolean ok = false;
			for ( String anExt : suffix ) {
				// The name is lower-cased first, so SCAN.JPG matches "jpg".
				if ( file.getName().toLowerCase(Locale.US).endsWith( anExt )) {
					ok = true;
					break;
				}
			}
			return ok;
		}
	}

	/**
	 * Applies a cloud sync package to the database in the background, then passes the number of
	 * invalid images to the listener.
	 */
	public static class ProcessInventoryUpdate extends AsyncTask<Void, Void, Integer> {

		CloudSyncPackage results;
		OnProcessInventoryUpdateListener mListener;

		public ProcessInventoryUpdate(CloudSyncPackage results) {
			this.results = results;
		}

		@Override
		protected Integer doInBackground(Void... params) {
			radiant.getmDb().processInventoryUpdateFromCloud(results);
			// Counted only after the update has been applied, so the number reflects the new
			// inventory.
			return radiant.getmDb().getInvalidImagesCount();
		}

		@Override
		protected void onPostExecute(Integer invalidImages) {

			if (mListener != null){
				mListener.onProcessInventoryUpdateListener(invalidImages);
			}	
		}

		public void setProcessInventoryUpdateListener(OnProcessInventoryUpdateListener listener){
			mListener = listener;
		}

		public interface OnProcessInventoryUpdateListener{
			void onProcessInventoryUpdateListener(Integer invalidImages);
		}
	}	


}
