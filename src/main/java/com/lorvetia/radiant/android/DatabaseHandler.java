/*
 * Stores the app's teaching content in a local SQLite database and rebuilds it as the shared model
 * objects. Packages from the cloud arrive through processInventoryUpdateFromCloud, which writes
 * cases, case packs, teaching files, tests and series with replace-on-conflict inserts, recursing
 * through chapter and question trees and ending in addSeries, which rewrites a series' image
 * links. Imported images enter through processImageList, which stores each image row and then
 * either appends the new images to a matching series or starts a new one. Edits set _edited = 1
 * through markEdited, and getLocalData and getLocalInventory read those rows back out for upload.
 * All SQL goes through the helper's getReadableDatabase or getWritableDatabase; the current user
 * and the cloud inventory come from the application object, and the addedSeries list is shared
 * between getSeriesByKey and getLocalData.
 */
package com.lorvetia.radiant.android;

import android.app.DownloadManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.preference.PreferenceManager;

import com.lorvetia.radiant.shared.Case;
import com.lorvetia.radiant.shared.CasePack;
import com.lorvetia.radiant.shared.Chapter;
import com.lorvetia.radiant.shared.CloudSyncPackage;
import com.lorvetia.radiant.shared.Constants;
import com.lorvetia.radiant.shared.Constants.CONTENT_TYPE;
import com.lorvetia.radiant.shared.Constants.IMAGEEDITABLE;
import com.lorvetia.radiant.shared.Constants.SERIESEDITABLE;
import com.lorvetia.radiant.shared.LocalContent;
import com.lorvetia.radiant.shared.Question;
import com.lorvetia.radiant.shared.RADIANTBase;
import com.lorvetia.radiant.shared.RADIANTImage;
import com.lorvetia.radiant.shared.Series;
import com.lorvetia.radiant.shared.SeriesImage;
import com.lorvetia.radiant.shared.TeachingFile;
import com.lorvetia.radiant.shared.Test;
import com.lorvetia.radiant.shared.ThumbnailInfo;
import com.lorvetia.radiant.shared.Thumbnails;

import java.io.File;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class DatabaseHandler extends SQLiteOpenHelper {

	// Database Version
	private static final int DATABASE_VERSION = 3;

	// Database Name
	private static final String DATABASE_NAME = "radiantDB";

	/**
	 * Set by every constructor call and read by processImageList and getImagePathsNotUploadedYet
	 * for the default shared preferences, and by getDiagnosisList and getSeriesListByDx for string
	 * resources. Because it is static, all handlers see the context of the most recently
	 * constructed one.
	 */
	private static Context context;

	/**
	 * Start time in milliseconds for the two timing printouts in getPathBySeriesKey; each of those
	 * phases overwrites it.
	 */
	private long timer;

	/**
	 * Keys of series already built. getSeriesByKey replaces this with a new list on each call and
	 * then adds the key it found, and getLocalData skips series keys listed here.
	 */
	private List<String> addedSeries;

	/**
	 * The application object, obtained by casting getApplicationContext(). It supplies the current
	 * user id for owner columns, the cloud inventory that deleteLocalContent moves items into, and
	 * the notification calls.
	 */
	RADIANT radiant;

	/**
	 * SQLiteOpenHelper opens the database lazily: on first open it runs onCreate, and when the
	 * stored version is lower than DATABASE_VERSION it runs onUpgrade. The cast throws
	 * ClassCastException unless the application class is RADIANT.
	 */
	public DatabaseHandler(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		DatabaseHandler.context = context;
		radiant = (RADIANT) context.getApplicationContext();
	}

	/**
	 * For a case, case pack, teaching file or test, when a cloud inventory exists, the item is
	 * moved into the cloud inventory before its local rows are deleted. A match in the shared or
	 * device base-object lists is rebuilt from the local rows without child content and added; a
	 * match in the device's full list is moved as it is. Each search compares keys
	 * case-insensitively and stops at the first hit. A key found in several lists is added once
	 * per hit. Series only lose their local rows.
	 */
	public void deleteLocalContent(CONTENT_TYPE type, String key,
			Boolean deleteLocalImages) {

		// Offline there is no cloud package to move the item into, so only the local rows go.
		switch (type) {
		case CASE:
			if (radiant.getmCloudInventory() == null) {
				deleteCaseByKey(key, deleteLocalImages);
				return;
			}
			// check shared
			Iterator<RADIANTBase> itrRB = radiant.getmCloudInventory()
					.getSharedInventory().getBaseObjects().iterator();
			while (itrRB.hasNext()) {
				RADIANTBase rb = itrRB.next();
				if (rb.get_key().equalsIgnoreCase(key)) {
					// Built before deleteCaseByKey runs, because buildCase reads the rows that the
					// delete removes. fullContent false leaves the series list out, so only the
					// header, keywords and divisions travel.
					Case tempCase = buildCase(key, false);
					radiant.getmCloudInventory().getCloudInventory()
							.addCase(tempCase);
					// Removing through the iterator keeps the loop valid; removing from the list
					// directly would throw ConcurrentModificationException on the next call to
					// next().
					itrRB.remove();
					break;
				}				
			}

			// check master device list
			itrRB = radiant.getmCloudInventory().getDeviceInventory()
					.getBaseObjects().iterator();
			while (itrRB.hasNext()) {
				RADIANTBase rb = itrRB.next();
				if (rb.get_key().equalsIgnoreCase(key)) {
					Case tempCase = buildCase(key, false);
					itrRB.remove();
					radiant.getmCloudInventory().getCloudInventory()
							.addCase(tempCase);
					break;
				}				
			}
			// This pass looks in the device's full Case objects, which already carry their
			// content, so they are moved as they are rather than rebuilt.
			Iterator<Case> itrCase = radiant.getmCloudInventory()
					.getDeviceInventory().getCases().iterator();
			while (itrCase.hasNext()) {
				Case c = itrCase.next();
				if (c.get_key().equalsIgnoreCase(key)) {
					radiant.getmCloudInventory().getCloudInventory().addCase(c);
					itrCase.remove();
					break;
				}
			}
			// delete from local db
			deleteCaseByKey(key, deleteLocalImages);
			return;
		// Unlike the other branches, both paths here end in break, not return, so a deleted case
		// pack also reaches the current-inventory update below.
		case CASEPACK:
			if (radiant.getmCloudInventory() == null) {
				deleteCasePackByKey(key);
				break;
			}
			// check shared
			itrRB = radiant.getmCloudInventory().getSharedInventory()
					.getBaseObjects().iterator();
			while (itrRB.hasNext()) {
				RADIANTBase rb = itrRB.next();
				if (rb.get_key().equalsIgnoreCase(key)) {
					CasePack tempCP = buildCasePack(key, false);
					radiant.getmCloudInventory().getCloudInventory()
							.addCasePack(tempCP);
					itrRB.remove();
					break;
				}				
			}

			// check master device list
			itrRB = radiant.getmCloudInventory().getDeviceInventory()
					.getBaseObjects().iterator();
			while (itrRB.hasNext()) {
				RADIANTBase rb = itrRB.next();
				if (rb.get_key().equalsIgnoreCase(key)) {
					// buildCasePack with false reads only title and description, so the pack goes
					// to the cloud inventory without its member keys.
					CasePack tempCP = buildCasePack(key, false);
					radiant.getmCloudInventory().getCloudInventory()
							.addCasePack(tempCP);
					itrRB.remove();
					break;
				}				
			}		
			Iterator<CasePack> itrCP = radiant.getmCloudInventory()
					.getDeviceInventory().getCasePacks().iterator();
			while (itrCP.hasNext()) {
				CasePack cp = itrCP.next();
				if (cp.get_key().equalsIgnoreCase(key)) {
					radiant.getmCloudInventory().getCloudInventory()
							.addCasePack(cp);
					itrCP.remove();
					break;
				}
			}
			// delete from local db
			deleteCasePackByKey(key);
			break;
		case TEACHINGFILE:
			if (radiant.getmCloudInventory() == null) {
				deleteTFByKey(key, deleteLocalImages);
				return;
			}
			// check shared
			itrRB = radiant.getmCloudInventory().getSharedInventory()
					.getBaseObjects().iterator();
			while (itrRB.hasNext()) {
				RADIANTBase rb = itrRB.next();
				if (rb.get_key().equalsIgnoreCase(key)) {
					TeachingFile tempTF = buildTeachingFile(key, false);
					radiant.getmCloudInventory().getCloudInventory()
							.addTeachingFile(tempTF);
					itrRB.remove();
					break;
				}				
			}
			// check master device list
			itrRB = radiant.getmCloudInventory().getDeviceInventory()
					.getBaseObjects().iterator();
			while (itrRB.hasNext()) {
				RADIANTBase rb = itrRB.next();
				if (rb.get_key().equalsIgnoreCase(key)) {
					TeachingFile tempTF = buildTeachingFile(key, false);
					radiant.getmCloudInventory().getCloudInventory()
							.addTeachingFile(tempTF);
					itrRB.remove();
					break;
				}				
			}	
			Iterator<TeachingFile> itrTF = radiant.getmCloudInventory()
					.getDeviceInventory().getTeachingFiles().iterator();
			while (itrTF.hasNext()) {
				TeachingFile tf = itrTF.next();
				if (tf.get_key().equalsIgnoreCase(key)) {
					radiant.getmCloudInventory().getCloudInventory()
							.addTeachingFile(tf);
					itrTF.remove();
					break;
				}
			}
			// delete from local db
			deleteTFByKey(key, deleteLocalImages);
			return;
		case TEST:
			if (radiant.getmCloudInventory() == null) {
				deleteTestByKey(key, deleteLocalImages);
				return;
			}
			// check shared
			itrRB = radiant.getmCloudInventory().getSharedInventory()
					.getBaseObjects().iterator();
			while (itrRB.hasNext()) {
				RADIANTBase rb = itrRB.next();
				if (rb.get_key().equalsIgnoreCase(key)) {
					Test tempTest = buildTest(key, false);
					radiant.getmCloudInventory().getCloudInventory()
							.addTest(tempTest);
					itrRB.remove();
					break;
				}				
			}
			// check master device list
			itrRB = radiant.getmCloudInventory().getDeviceInventory()
					.getBaseObjects().iterator();
			while (itrRB.hasNext()) {				
				RADIANTBase rb = itrRB.next();
				if (rb.get_key().equalsIgnoreCase(key)) {
					Test tempTest = buildTest(key, false);
					radiant.getmCloudInventory().getCloudInventory()
							.addTest(tempTest);
					itrRB.remove();
					break;
				}				
			}	
			Iterator<Test> itrTest = radiant.getmCloudInventory()
					.getDeviceInventory().getTests().iterator();
			while (itrTest.hasNext()) {
				Test t = itrTest.next();
				if (t.get_key().equalsIgnoreCase(key)) {
					radiant.getmCloudInventory().getCloudInventory().addTest(t);
					itrTest.remove();
					break;
				}
			}
			deleteTestByKey(key, deleteLocalImages);
			return;
		// Series get no cloud-inventory bookkeeping; deleteSeries removes the series rows and any
		// images that no other series links.
		case SERIES:
			deleteSeries(key, deleteLocalImages);
			return;
		}
		// Reached only after the CASEPACK branch, or for a type with no case here, since every
		// other branch returns first.
		if(radiant != null && radiant.getmCurrentInventory() != null)
			radiant.getmCurrentInventory().deleteLocalContentByKey(key);
	}

	/**
	 * Returns the member case keys of one pack in no defined order, or an empty list when the pack
	 * has no rows in casePackCases.
	 */
	public List<String> getCaseKeysByCasePackKey(String casePackKey) {
		List<String> tempList = new ArrayList<String>();

		Cursor c = getReadableDatabase().query("casePackCases",
				new String[] { "_caseKey" }, "_casePackKey=?",
				new String[] { casePackKey }, null, null, null);

		if (c.moveToFirst()) {
			do {
				tempList.add(c.getString(c.getColumnIndex("_caseKey")));
			} while (c.moveToNext());
		}

		return tempList;
	}

	/**
	 * UNION removes duplicate keys across the four tables, so a key stored in both cases and tests
	 * appears once. Only rows whose _owner equals the current user's id are listed.
	 */
	public List<String> getLocalContentKeys() {
		List<String> list = new ArrayList<String>();

		String userID = String.valueOf(radiant.getmCurrentUser().getUserID());
		String sql = "SELECT _key FROM cases WHERE _owner = ?"
				+ " UNION SELECT _key FROM casePacks WHERE _owner = ?"
				+ " UNION SELECT _key FROM teachingFiles WHERE _owner = ?"
				+ " UNION SELECT _key FROM tests WHERE _owner = ?";

		Cursor c = getReadableDatabase().rawQuery(sql,
				new String[] { userID, userID, userID, userID });

		if (c.moveToFirst()) {
			do {
				list.add(c.getString(c.getColumnIndex("_key")));
			} while (c.moveToNext());
		}

		return list;
	}

	/**
	 * The literal 0 to 3 tags each row with its source table: 0 cases, 1 casePacks, 2
	 * teachingFiles, 3 tests. Because UNION compares whole rows, the same key in two tables gives
	 * two entries, one per tag. The final false goes to the RADIANTBase constructor.
	 */
	public List<RADIANTBase> getListLocalRADIANTBase() {
		List<RADIANTBase> tempList = new ArrayList<RADIANTBase>();

		String userID = String.valueOf(radiant.getmCurrentUser().getUserID());
		String sql = "SELECT _key, _lastUpdated, 0 AS _contentType FROM cases WHERE _owner = ?"
				+ " UNION SELECT _key, _lastUpdated, 1 AS _contentType FROM casePacks WHERE _owner = ?"
				+ " UNION SELECT _key, _lastUpdated, 2 AS _contentType FROM teachingFiles WHERE _owner = ?"
				+ " UNION SELECT _key, _lastUpdated, 3 AS _contentType FROM tests WHERE _owner = ?";

		Cursor c = getReadableDatabase().rawQuery(sql,
				new String[] { userID, userID, userID, userID });

		if (c.moveToFirst()) {
			do {
				tempList.add(new RADIANTBase(c.getString(c
						.getColumnIndex("_key")), c.getString(c
						.getColumnIndex("_lastUpdated")), c.getInt(c
						.getColumnIndex("_contentType")), false));
			} while (c.moveToNext());
		}

		return tempList;
	}

	/**
	 * Deletes the pack's membership and inserts the new one, if any, in one transaction. If either
	 * fails, the exception is printed and the old membership remains.
	 */
	public void updateCasePackCases(String casePackKey, List<String> caseKeys) {
		// The statement is built before the transaction starts; for an empty list it holds the
		// placeholder from buildValuesCasePackKeys, but the check below means it never runs in
		// that case.
		String sql = "INSERT INTO casePackCases (_casePackKey, _caseKey) VALUES "
				+ buildValuesCasePackKeys(casePackKey, caseKeys);
		// SQLiteOpenHelper caches the open database, so each getWritableDatabase() call here
		// returns the same connection and all statements share one transaction.
		getWritableDatabase().beginTransaction();
		try {
			// delete all cases in pack
			getWritableDatabase().execSQL(
					"DELETE FROM casePackCases WHERE _casePackKey = ?",
					new Object[] { casePackKey });
			// insert new cases
			if (!caseKeys.isEmpty())
				getWritableDatabase().execSQL(sql);

			getWritableDatabase().setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			getWritableDatabase().endTransaction();
		}
	}

	/**
	 * Builds the VALUES list for a multi-row insert. Example: pack P with keys a and b'c gives
	 * ('P', 'a'), ('P', 'b''c'); the final substring cuts the trailing comma and space. A null key
	 * becomes the text null through String.valueOf. An empty list returns a single empty pair.
	 */
	public String buildValuesCasePackKeys(String casePackKey, List<String> keys) {
		String s = "";
		if (!keys.isEmpty()) {
			// single quotes are doubled so the keys stay SQL literals
			for (String key : keys) {
				s = s + "('" + String.valueOf(casePackKey).replace("'", "''")
						+ "', '" + String.valueOf(key).replace("'", "''") + "'), ";
			}
			return s.substring(0, s.length() - 2);
		} else
			return "('', '')";
	}

	/**
	 * _dateCreated is set to now, not taken from cp. An existing pack is replaced, and its cases
	 * are replaced by cp's.
	 */
	public void addCasePack(CasePack cp) {
		getWritableDatabase().beginTransaction();
		try {
			ContentValues values = new ContentValues();

			values.put("_key", cp.get_key());
			values.put("_title", cp.get_title());
			values.put("_description", cp.get_description());
			values.put("_owner", cp.get_owner());
			values.put("_dateCreated",
					new Timestamp(System.currentTimeMillis()).toString());

			// REPLACE on the _key primary key deletes any old row and inserts a new one, so
			// columns not put here, such as _lastUpdated, end up NULL for a replaced pack.
			getWritableDatabase().insertWithOnConflict("casePacks", null,
					values, SQLiteDatabase.CONFLICT_REPLACE);
			// The old membership is cleared first so that cases dropped from the pack do not
			// remain linked. get_caseKeys() must not be null.
			getWritableDatabase().delete("casePackCases", "_casePackKey=?",
					new String[] { cp.get_key() });
			for (String caseKey : cp.get_caseKeys()) {
				values = new ContentValues();
				values.put("_casePackKey", cp.get_key());
				values.put("_caseKey", caseKey);
				// insert() returns -1 rather than throwing, so a key listed twice in cp breaks the
				// (_casePackKey, _caseKey) primary key without aborting the transaction.
				getWritableDatabase().insert("casePackCases", null, values);
			}

			getWritableDatabase().setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			getWritableDatabase().endTransaction();
		}
	}

	/**
	 * Only cases, teachingFiles and tests have a _lastViewed column, so every other type returns
	 * without writing. An unknown key updates no rows.
	 */
	public void updateLastViewed(CONTENT_TYPE type, String key) {
		String table = null;
		switch (type) {
		case CASE:
			table = "cases";
			break;
		case TEACHINGFILE:
			table = "teachingFiles";
			break;
		case TEST:
			table = "tests";
			break;
		default:
			return;
		}

		ContentValues values = new ContentValues();
		values.put("_lastViewed", new Timestamp(System.currentTimeMillis()).toString());

		getWritableDatabase().update(table, values,
				"_key=?", new String[] { key });
	}
	
	/**
	 * Returns false without touching the disk or the database when the key is null or not 64
	 * characters long, the length of a SHA-256 digest in hex. Otherwise the file may be moved into
	 * the app's private images directory, and the row is upserted with _valid = 1 while the
	 * earlier _owner and _savedToCloud are kept.
	 */
	public boolean addOrUpdateImage(SeriesImage image) {
		boolean added = false;
		// check for valid sha256
		if (image.get_key() != null && image.get_key().length() == 64) {
			File dir = new ContextWrapper(radiant).getDir("images",
					Context.MODE_PRIVATE);

			// Only files in the downloaded-content folder or under the private images path are
			// moved; files elsewhere keep their folder.
			if (image.get_folder() != null
					&& ((image.get_folder().contains("/RADIANT Content/Downloaded")) || image
							.get_folder().contains(dir.getAbsolutePath() + "/images"))) {
				// move image to app's private directory
				File f = new File(image.get_folder()
						+ File.separator + image.get_file());

				// renameTo returns false when the move fails, and the folder then stays as it was,
				// so the row always points at wherever the file really is.
				image.set_folder(f.renameTo(new File(dir, image.get_file())) ? dir
						.getAbsolutePath() : image.get_folder());
			}
			// add to local db
			getWritableDatabase()
					.execSQL(
							"INSERT OR REPLACE INTO images (_sha256, _owner, _folder, _file, "
									+ "_valid, _savedToCloud) VALUES (?, coalesce((SELECT _owner FROM images WHERE _sha256=?), ?), ?, ?, "
									+ "1, coalesce((SELECT _savedToCloud FROM images WHERE _sha256 =?), 0))",
							new String[] { image.get_key(), image.get_key(),
									radiant.getmCurrentUser().getUserID(),
									image.get_folder(), image.get_file(),
									image.get_key() });
			added = true;
		}
		return added;
	}
	
	/**
	 * Splits the incoming images into those already linked to some series and new ones, counting
	 * per series how many of the incoming images it holds. The new ones are then appended to the
	 * best-matching series or put into a fresh series. The list passed in is changed: linked
	 * images are removed from it, and in one branch images are added back.
	 */
	public void processImageList(List<SeriesImage> images) {
		Integer initialCount = images.size();
		Iterator<SeriesImage> itrSeriesImage = images.iterator();		
		Map<String, Integer> seriesWithImage = new HashMap<String, Integer>();		
		List<SeriesImage> alreadyInSeriesImageTable = new ArrayList<SeriesImage>();
		// Read once per call from default shared preferences; when the key is absent the smart
		// series builder counts as enabled.
		Boolean smartSeriesBuilderEnabled = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("smartSeriesBuilderEnabled", true);
		SeriesImage tempImage;
					
		while (itrSeriesImage.hasNext()) {
			tempImage = itrSeriesImage.next();
			
			// The result is not checked, so an image with a missing or malformed key still goes on
			// to the series lookup.
			addOrUpdateImage(tempImage);
								
			// Grouped by _seriesKey, so each series appears at most once per image and its count
			// rises by one for each incoming image it already holds.
			Cursor c = getReadableDatabase().query("seriesImages",
					new String[] { "_seriesKey" }, "_sha256=?",
					new String[] { tempImage.get_key() }, "_seriesKey",
					null, null);
			
			if (c.moveToFirst()) {
				do {
					// is image in other series?				
					Integer count =  seriesWithImage.get(c.getString(c
							.getColumnIndex("_seriesKey")));
					if(count != null)
						seriesWithImage.put(c.getString(c
							.getColumnIndex("_seriesKey")), ++count);
					else
						seriesWithImage.put(c.getString(c
								.getColumnIndex("_seriesKey")), 1);
					// With the builder off, an already-linked image is remembered once for each
					// series that holds it, so that it can be put into the new series later.
					if(!smartSeriesBuilderEnabled)
						alreadyInSeriesImageTable.add(tempImage);
				} while (c.moveToNext());
				// An image found in any series leaves the list here; only images with no series
				// link stay for assignment below.
				itrSeriesImage.remove();
			}
			c.close();
		}

		// assign remaining images to the best matching existing series or a new one
		if(!images.isEmpty()){
			if(!seriesWithImage.isEmpty()) {
				Map.Entry<String, Integer> maxEntry = null;
				for(Map.Entry<String, Integer> entry : seriesWithImage.entrySet()) {
				   // Strictly greater keeps the first of equal counts, and HashMap iteration order
				   // decides which one that is.
				   if (maxEntry == null || entry.getValue().compareTo(maxEntry.getValue()) > 0) {
				    maxEntry = entry;
				   }
				}
				// Example: 10 images, 3 already in series S and 7 new: 3 > 1 and 3/10 = 0.3 ≥ 0.2,
				// so the 7 join S. With only 1 already in S, the count test fails and the 9
				// unlinked images start a new series. The ratio uses the size before any removals.
				if(smartSeriesBuilderEnabled && maxEntry.getValue() > 1 && ((double)maxEntry.getValue() / (double)initialCount) >= 0.2){
					// The images follow the series' last image, so their orders do not collide.
					Cursor cOrder = getReadableDatabase().rawQuery("SELECT MAX(_order) FROM seriesImages WHERE _seriesKey=?",
							new String[] { maxEntry.getKey() });
					// The chosen key came from seriesImages rows, so MAX finds at least one order.
					// Example: a series with orders 1 to 5 gives the new images 6, 7 and so on.
					int order = cOrder.moveToFirst() ? cOrder.getInt(0) : 0;
					cOrder.close();
					for (SeriesImage image : images)
						image.set_order(++order);
					addNewSeriesImages(images, maxEntry.getKey());
				}
				else {					
					// re-add images already linked to other series
					images.addAll(alreadyInSeriesImageTable);
					// start a new series
					startNewSeries(images);
				}				
			} else
				startNewSeries(images);
		}
	}
	
	/**
	 * Loads every case pack ordered by title, then issues one extra query per pack to attach its
	 * member case keys.
	 */
	public List<CasePack> localCasePackInventory() {
		List<CasePack> casePacks = new ArrayList<CasePack>();
		CasePack tempCasePack;

		Cursor c = getReadableDatabase().query(true, "casePacks",
				new String[] { "_key", "_title", "_description", "_owner",
						"_dateCreated" }, null, null, null, null, "_title",
				null);

		if (c.moveToFirst()) {
			do {
				tempCasePack = new CasePack();
				tempCasePack.set_key(c.getString(c.getColumnIndex("_key")));
				tempCasePack.set_title(c.getString(c.getColumnIndex("_title")));
				tempCasePack.set_description(c.getString(c
						.getColumnIndex("_description")));
				tempCasePack.set_owner(c.getString(c.getColumnIndex("_owner")));
				tempCasePack.set_dateCreated(c.getString(c
						.getColumnIndex("_dateCreated")));

				// get cases
				Cursor cases = getReadableDatabase().query(true, "casePackCases",
						new String[] { "_caseKey" }, "_casePackKey=?",
						new String[] { tempCasePack.get_key() }, null, null,
						null, null);

				if (cases.moveToFirst()) {
					do {
						tempCasePack
								.add_caseKey(cases.getString(cases
										.getColumnIndex("_caseKey")));
					} while (cases.moveToNext());
				}
				cases.close();

				// add to list
				casePacks.add(tempCasePack);
			} while (c.moveToNext());
		}
		c.close();

		return casePacks;
	}

	/**
	 * Loads every case ordered by key, with two extra queries per case for its divisions and
	 * keywords. Series are not loaded here.
	 */
	public List<Case> localCaseInventory() {
		List<Case> cases = new ArrayList<Case>();
		Case tempCase;

		Cursor c = getReadableDatabase().query(true, "cases", new String[] {
				"_key", "_presentation", "_diagnosis", "_lastViewed" }, null,
				null, null, null, "_key", null);

		if (c.moveToFirst()) {
			do {
				tempCase = new Case(c.getString(c.getColumnIndex("_key")),
						c.getString(c.getColumnIndex("_presentation")),
						c.getString(c.getColumnIndex("_diagnosis")),
						c.getString(c.getColumnIndex("_lastViewed")));

				// get divisions
				Cursor div = getReadableDatabase().query(true, "divisions",
						new String[] { "_division" }, "_key=?",
						new String[] { tempCase.get_key() }, null, null, null,
						null);

				if (div.moveToFirst()) {
					do {
						// The division is read as text and parsed, so a stored value that is not a
						// decimal integer would throw NumberFormatException.
						tempCase.addDivision(Integer.parseInt(div.getString(div
								.getColumnIndex("_division"))));
					} while (div.moveToNext());
				}
				div.close();

				// get keywords
				Cursor kw = getReadableDatabase().query(true, "keywords",
						new String[] { "_keyword" }, "_key=?",
						new String[] { tempCase.get_key() }, null, null, null,
						null);

				if (kw.moveToFirst()) {
					do {
						tempCase.addKeyword(kw.getString(kw
								.getColumnIndex("_keyword")));
					} while (kw.moveToNext());
				}
				kw.close();

				// add to list
				cases.add(tempCase);
			} while (c.moveToNext());
		}
		c.close();

		return cases;
	}

	/**
	 * Same pattern as localCaseInventory, ordered by title; chapters are not loaded.
	 */
	public List<TeachingFile> localTFInventory() {
		List<TeachingFile> tfs = new ArrayList<TeachingFile>();
		TeachingFile tempTF;

		Cursor c = getReadableDatabase().query(true, "teachingFiles",
				new String[] { "_key", "_title", "_lastViewed" }, null, null,
				null, null, "_title", null);

		if (c.moveToFirst()) {
			do {
				tempTF = new TeachingFile(c.getString(c.getColumnIndex("_key")),
						c.getString(c.getColumnIndex("_title")),
						c.getString(c.getColumnIndex("_lastViewed")));

				// get divisions
				Cursor div = getReadableDatabase().query(true, "divisions",
						new String[] { "_division" }, "_key=?",
						new String[] { tempTF.get_key() }, null, null, null,
						null);

				if (div.moveToFirst()) {
					do {
						tempTF.addDivision(Integer.parseInt(div.getString(div
								.getColumnIndex("_division"))));
					} while (div.moveToNext());
				}
				div.close();

				// get keywords
				Cursor kw = getReadableDatabase().query(true, "keywords",
						new String[] { "_keyword" }, "_key=?",
						new String[] { tempTF.get_key() }, null, null, null,
						null);

				if (kw.moveToFirst()) {
					do {
						tempTF.addKeyword(kw.getString(kw
								.getColumnIndex("_keyword")));
					} while (kw.moveToNext());
				}
				kw.close();

				// add to list
				tfs.add(tempTF);
			} while (c.moveToNext());
		}
		c.close();

		return tfs;
	}

	public List<Test> localTestInventory() {
		List<Test> tests = new ArrayList<Test>();
		Test test;

		// _dateDue is a TEXT column, so the descending sort compares strings rather than dates.
		Cursor c = getReadableDatabase().query(true, "tests", new String[] {
				"_key", "_title", "_dateDue", "_lastViewed" }, null, null,
				null, null, "_dateDue DESC", null);

		if (c.moveToFirst()) {
			do {
				test = new Test();

				test.set_key(c.getString(c.getColumnIndex("_key")));
				test.set_title(c.getString(c.getColumnIndex("_title")));
				test.set_dateDue(c.getString(c.getColumnIndex("_dateDue")));
				test.set_lastViewed(c.getString(c.getColumnIndex("_lastViewed")));

				// add to list
				tests.add(test);
			} while (c.moveToNext());
		}
		c.close();

		return tests;
	}
	
	/**
	 * Lists every series row whatever its _valid flag, with divisions and keywords but no images.
	 */
	public List<Series> localSeriesInventory(){
		List<Series> series = new ArrayList<Series>();
		Series tempSeries;
		
		Cursor c = getReadableDatabase().query(true, "series",
				new String[] { "_key", "_presentation", "_description", "_findings", "_diagnosis" }, null,
				null, null, null, "_key", null);
		
		if (c.moveToFirst()) {
			do {
				tempSeries = new Series(
						c.getString(c.getColumnIndex("_key")),
						c.getString(c.getColumnIndex("_presentation")),
						c.getString(c.getColumnIndex("_description")),
						c.getString(c.getColumnIndex("_findings")),
						c.getString(c.getColumnIndex("_diagnosis")));
				// get divisions
				Cursor div = getReadableDatabase().query(true, "divisions",
						new String[] { "_division" }, "_key=?",
						new String[] { tempSeries.get_key() }, null, null, null,
						null);

				if (div.moveToFirst()) {
					do {
						tempSeries.addDivision(Integer.parseInt(div.getString(div
								.getColumnIndex("_division"))));
					} while (div.moveToNext());
				}
				div.close();

				// get keywords
				Cursor kw = getReadableDatabase().query(true, "keywords",
						new String[] { "_keyword" }, "_key=?",
						new String[] { tempSeries.get_key() }, null, null, null,
						null);

				if (kw.moveToFirst()) {
					do {
						tempSeries.addKeyword(kw.getString(kw
								.getColumnIndex("_keyword")));
					} while (kw.moveToNext());
				}
				kw.close();
				
				// add to list
				series.add(tempSeries);
			} while (c.moveToNext());			
		}
		
		c.close();
		return series;
	}
	
	/**
	 * Collects every series linked from the teaching file's whole chapter tree, then returns the
	 * images of those series that have no images row or whose _valid is 0. Returns null, not an
	 * empty list, when none are missing. Without DISTINCT, an image linked from several of those
	 * series is listed once per link.
	 */
	public List<RADIANTImage> findMissingImagesTFByKey(String key) {
		List<RADIANTImage> tempImages = new ArrayList<RADIANTImage>();
		List<String> allTFSeries = new ArrayList<String>();
		Cursor c = getReadableDatabase()
				.rawQuery(
						"SELECT seriesImages._sha256 FROM seriesImages LEFT OUTER JOIN images ON "
								+ "(seriesImages._sha256 = images._sha256) WHERE seriesImages._seriesKey IN "
								+ buildValuesString(
										getSeriesKeysByTFKeyRecursive(key, allTFSeries))
								+ " AND (images._sha256 IS NULL OR images._valid = 0)",
						null);
		// On a new cursor, positioned before the first row, moveToNext lands on the first row, so
		// this works like moveToFirst.
		if (c.moveToNext())
			do {
				tempImages.add(new RADIANTImage(c.getString(c.getColumnIndex("_sha256"))));		
			} while (c.moveToNext());
		else
			tempImages = null;
		return tempImages;
	}

	/**
	 * Same as findMissingImagesTFByKey, but walks the question tree through questionLookup and
	 * questionSeries.
	 */
	public List<RADIANTImage> findMissingImagesTestByKey(String key) {
		List<RADIANTImage> tempImages = new ArrayList<RADIANTImage>();
		List<String> allTestSeries = new ArrayList<String>();
		Cursor c = getReadableDatabase().rawQuery("SELECT seriesImages._sha256 FROM seriesImages LEFT OUTER JOIN images ON " +
				"(seriesImages._sha256 = images._sha256) WHERE seriesImages._seriesKey IN " 
				+ buildValuesString(getSeriesKeysByTestKeyRecursive(key, allTestSeries))
				+ " AND (images._sha256 IS NULL OR images._valid = 0)", null);
		if (c.moveToNext())
			do {
				tempImages.add(new RADIANTImage(c.getString(c.getColumnIndex("_sha256"))));		
			} while (c.moveToNext());
		else
			tempImages = null;

		return tempImages;
	}

	/**
	 * Builds a parenthesised, quoted IN list. Example: a and b'c give ('a', 'b''c'). An empty list
	 * still yields a syntactically valid clause.
	 */
	private static String buildValuesString(List<String> values) {
		String s = "";
		if (!values.isEmpty()) {
			// single quotes are doubled so the values stay SQL literals
			for (String value : values) {
				s = s + "'" + String.valueOf(value).replace("'", "''") + "'" + ", ";
			}
			return "(" + s.substring(0, s.length() - 2) + ")";
		} else
			return "('')";
	}

	/**
	 * Depth-first walk from a test or question key: each child question's series keys are added
	 * once (checked with contains), then its own children are visited. The list passed in
	 * accumulates across the recursion and is returned. The lookup rows must form a tree; a
	 * question that is its own ancestor would make the recursion never end.
	 */
	private List<String> getSeriesKeysByTestKeyRecursive(String key, List<String> tempSeries) {
		Cursor c = getReadableDatabase().rawQuery(
				"SELECT DISTINCT _childKey FROM questionLookup WHERE _parentKey = ?",
				new String[] { String.valueOf(key) });
		if (c.moveToNext()) do {
			Cursor subC = getReadableDatabase().rawQuery("SELECT DISTINCT _seriesKey FROM questionSeries WHERE _questionKey = ?", new String[] { c.getString(c.getColumnIndex("_childKey")) });
			if (subC.moveToNext()) do {
				if (!tempSeries.contains(subC.getString(subC.getColumnIndex("_seriesKey")))) {
					tempSeries.add(subC.getString(subC.getColumnIndex("_seriesKey")));					
				}
			} while (subC.moveToNext());
			getSeriesKeysByTestKeyRecursive(c.getString(c.getColumnIndex("_childKey")), tempSeries);
		} while(c.moveToNext());
		return tempSeries;
	}
	
	/**
	 * The chapter-tree counterpart of getSeriesKeysByTestKeyRecursive, walking chapterLookup and
	 * chapterSeries with the same accumulator and tree precondition.
	 */
	private List<String> getSeriesKeysByTFKeyRecursive(String key, List<String> tempSeries) {
		Cursor c = getReadableDatabase().rawQuery(
				"SELECT DISTINCT _childKey FROM chapterLookup WHERE _parentKey = ?",
				new String[] { String.valueOf(key) });
		if (c.moveToNext()) do {
			Cursor subC = getReadableDatabase().rawQuery("SELECT DISTINCT _seriesKey FROM chapterSeries WHERE _chapterKey = ?", new String[] { c.getString(c.getColumnIndex("_childKey")) });
			if (subC.moveToNext()) do {
				if (!tempSeries.contains(subC.getString(subC.getColumnIndex("_seriesKey")))) {
					tempSeries.add(subC.getString(subC.getColumnIndex("_seriesKey")));					
				}
			} while (subC.moveToNext());
			getSeriesKeysByTFKeyRecursive(c.getString(c.getColumnIndex("_childKey")), tempSeries);
		} while(c.moveToNext());
		return tempSeries;
	}

	/**
	 * A single join from the case's series links to their images gives the missing or invalid
	 * images; DISTINCT lists each sha256 once. Returns null when none.
	 */
	public List<RADIANTImage> findMissingImagesCaseByKey(String key) {
		List<RADIANTImage> tempImages = new ArrayList<RADIANTImage>();

		Cursor c = getReadableDatabase()
				.rawQuery(
						"SELECT DISTINCT seriesImages._sha256 FROM caseSeries "
								+ "INNER JOIN seriesImages ON (caseSeries._seriesKey = seriesImages._seriesKey) "
								+ "LEFT OUTER JOIN images ON (seriesImages._sha256 = images._sha256) WHERE "
								+ "caseSeries._caseKey = ?"
								+ " AND (images._sha256 IS NULL OR images._valid = 0)",
						new String[] { String.valueOf(key) });
		if (c.moveToNext())
			do {
				tempImages.add(new RADIANTImage(c.getString(c
						.getColumnIndex("_sha256"))));
			} while (c.moveToNext());
		else
			tempImages = null;

		return tempImages;
	}

	/**
	 * The image row is deleted first, but its seriesImages links are kept, so the query below
	 * still finds each parent series. Any parent left with no valid image is set to _valid = 0,
	 * and the result tells whether at least one series changed. Example: a series with image A and
	 * invalid image B loses A and becomes invalid.
	 */
	public boolean deleteImageBySHA256(String sha256, Boolean deleteLocalFile) {
		boolean validSeriesUpdateNeeded = false;

		deleteImage(sha256, deleteLocalFile);

		// check for parent series and update validity
		Cursor c = getReadableDatabase().query(true, "seriesImages",
				new String[] { "_seriesKey" }, "_sha256=?",
				new String[] { sha256 }, null, null, null, null);

		if (c.moveToFirst()) {
			do {
				if (getSeriesValidImageCount(
						c.getString(c.getColumnIndex("_seriesKey"))).intValue() < 1) {
					ContentValues values = new ContentValues();
					values.put("_valid", 0);

					getWritableDatabase().updateWithOnConflict(
							"series",
							values,
							"_key=?",
							new String[] { c.getString(c
									.getColumnIndex("_seriesKey")) },
							SQLiteDatabase.CONFLICT_ROLLBACK);
					validSeriesUpdateNeeded = true;
				}
			} while (c.moveToNext());
		}

		return validSeriesUpdateNeeded;
	}
	
	/**
	 * One division gives its keys directly. With more, the first division's list is combined with
	 * each following one through MergeLists.intersection when filterLink is 0 or MergeLists.union
	 * when it is 1; any other value leaves the list unchanged. filterLink must not be null when
	 * two or more divisions are given, since switching on a null Integer throws. Example: [2, 5]
	 * with 0 keeps keys filed under both.
	 */
	public List<String> filterSeriesByDivision(List<Integer> divisions,
			Integer filterLink) {
		List<String> finalList = new ArrayList<String>();

		if (divisions != null && !divisions.isEmpty()) {
			boolean firstDiv = true;
			switch (divisions.size()) {
			case 1:
				finalList = getSeriesByDivision(divisions.get(0));
				break;
			default:
				for (Integer i : divisions) {
					if (firstDiv) {
						finalList = getSeriesByDivision(i);
						firstDiv = false;
					} else
						switch (filterLink) {
						case 0:
							finalList = MergeLists.intersection(finalList,
									getSeriesByDivision(i));
							break;
						case 1:
							finalList = MergeLists.union(finalList,
									getSeriesByDivision(i));
							break;
						}
				}
				break;
			}
		} else
			finalList = getSeries(null, null);
		
		// The divisions table also holds case and teaching-file keys, so intersecting with the
		// valid series is what reduces the result to series only.
		finalList = MergeLists.intersection(
				finalList,
				getSeries("_valid=?",
						new String[] { Integer.toString(1) }));
		if(finalList != null)
			Collections.sort(finalList);
		return finalList;
	}

	/**
	 * Maps each series key to its diagnosis, replacing null or empty ones with the
	 * noDiagnosisEntered string, and returns the distinct diagnoses sorted. getSeriesListByDx maps
	 * that placeholder back to null or empty diagnoses.
	 */
	public List<String> getDiagnosisList(List<String> seriesKeys) {
		List<String> seriesListWithDx = new ArrayList<String>();

		for (String s : seriesKeys) {
			String dx = getDiagnosis(s);

			if (dx == null || dx.isEmpty() || dx.length() == 0)
				dx = context.getResources().getString(
						R.string.noDiagnosisEntered);
			if (!seriesListWithDx.contains(dx))
				seriesListWithDx.add(dx);
		}
		Collections.sort(seriesListWithDx);

		return seriesListWithDx;
	}

	/**
	 * Counts cases, teaching files, series and images with one query each; case packs and tests
	 * are not counted.
	 */
	public LocalContent getLocalInventoryForDashboard() {
		LocalContent localContent = new LocalContent();
		Cursor c = getReadableDatabase().rawQuery(
				"SELECT count(_key) FROM cases", null);
		if (c.moveToFirst())
			localContent.set_numCases(c.getInt(0));

		c = getReadableDatabase().rawQuery(
				"SELECT count(_key) FROM teachingFiles", null);
		if (c.moveToFirst())
			localContent.set_numTeachingFiles(c.getInt(0));

		c = getReadableDatabase().rawQuery(
				"SELECT count(_key) FROM series", null);
		if (c.moveToFirst())
			localContent.set_numSeries(c.getInt(0));

		c = getReadableDatabase().rawQuery(
				"SELECT count(_sha256) FROM images", null);
		if (c.moveToFirst())
			localContent.set_numImages(c.getInt(0));

		return localContent;

	}

	/**
	 * Adds fully built cases, teaching files and series to the package's device inventory. With
	 * editedOnly only rows with _edited = 1 are taken, otherwise 0 or 1; a row whose _edited is
	 * NULL matches neither list. Case packs and tests are not included. The package passed in is
	 * filled and returned.
	 */
	public CloudSyncPackage getLocalData(CloudSyncPackage csp, Boolean editedOnly) {
		addedSeries = new ArrayList<String>();
		String editedFlag = null;
		Cursor c;

		if (editedOnly)
			editedFlag = "(1)";
		else
			editedFlag = "(0, 1)";

		c = getReadableDatabase().query("cases", new String[] { "_key" },
				"_edited IN " + editedFlag, null, null, null, null);
		if (c.moveToFirst())
			do {
				csp.getDeviceInventory().addCase(
						buildCase(c.getString(c.getColumnIndex("_key")), true));
			} while (c.moveToNext());

		c = getReadableDatabase().query("teachingFiles",
				new String[] { "_key" }, "_edited IN " + editedFlag, null,
				null, null, null);
		if (c.moveToFirst())
			do {
				csp.getDeviceInventory().addTeachingFile(
						buildTeachingFile(
								c.getString(c.getColumnIndex("_key")), true));
			} while (c.moveToNext());

		c = getReadableDatabase().query("series", new String[] { "_key" },
				"_edited IN " + editedFlag, null, null, null, null);

		if (c.moveToFirst())
			do {
				// Series already built in this call are meant to be skipped through addedSeries,
				// which getSeriesByKey also rewrites.
				if (!addedSeries.contains(c.getString(c.getColumnIndex("_key"))))
					csp.getDeviceInventory().addSeries(
							getSeriesByKey(
									c.getString(c.getColumnIndex("_key")),
									true));
			} while (c.moveToNext());

		return csp;
	}

	/**
	 * Returns null when no teachingFiles row has the key. Keywords and divisions are always read;
	 * the chapter tree only with fullContent.
	 */
	protected TeachingFile buildTeachingFile(String tfKey,
			Boolean fullContent) {
		Cursor c = getReadableDatabase().query("teachingFiles", new String[] {
				"_owner", "_title", "_lastUpdated" }, "_key = ?",
				new String[] { tfKey }, null, null, null);

		TeachingFile file = null;

		if (c.moveToFirst()) {
			file = new TeachingFile();
			file.set_key(tfKey);
			file.set_owner(c.getString(c.getColumnIndex("_owner")));
			file.set_title(c.getString(c.getColumnIndex("_title")));
			file.set_lastUpdated(c.getString(c.getColumnIndex("_lastUpdated")));
			file.set_keywords(getKeywordsByKey(tfKey));
			file.set_divisions(getDivisionsByKey(tfKey));
			if (fullContent)
				file.set_chapters(getChaptersByParentKey(tfKey));
		}
		return file;
	}

	/**
	 * Returns null when no tests row has the key. Tests store no keywords or divisions;
	 * fullContent loads the whole question tree, each question with its series.
	 */
	protected Test buildTest(String testKey, Boolean fullContent) {
		Cursor c = getReadableDatabase().query("tests", new String[] {
				"_owner", "_title", "_returnEmail", "_dateDue" }, "_key=?",
				new String[] { testKey }, null, null, null);

		Test test = null;

		if (c.moveToFirst()) {
			test = new Test();
			test.set_key(testKey);
			test.set_owner(c.getString(c.getColumnIndex("_owner")));
			test.set_title(c.getString(c.getColumnIndex("_title")));
			test.set_returnEmail(c.getString(c.getColumnIndex("_returnEmail")));
			test.set_dateDue(c.getString(c.getColumnIndex("_dateDue")));

			if (fullContent)
				test.set_questions(getQuestionsByParentKey(testKey));
		}

		return test;
	}

	/**
	 * Questions come back in _order, and each is loaded with includeLinked true, so the whole
	 * subtree below parentKey is read. Returns null, not an empty list, when the parent has no
	 * children.
	 */
	private List<Question> getQuestionsByParentKey(String parentKey) {
		Cursor c = getReadableDatabase().query("questionLookup",
				new String[] { "_childKey" }, "_parentKey=?",
				new String[] { parentKey }, null, null, "_order");

		List<Question> list = null;

		if (c.moveToFirst()) {
			list = new ArrayList<Question>();
			do {
				list.add(getQuestionByKey((c.getString(c
						.getColumnIndex("_childKey"))), true));
			} while (c.moveToNext());
		}
		return list;
	}

	/**
	 * Recursive through getChapterByKey, which calls back here for sub-chapters. A lookup row
	 * whose chapter row is missing adds a null entry. Returns null when there are no children.
	 */
	public List<Chapter> getChaptersByParentKey(String parentKey) {
		Cursor c = getReadableDatabase().query("chapterLookup",
				new String[] { "_childKey" }, "_parentKey =?",
				new String[] { parentKey }, null, null, "_order");

		List<Chapter> list = null;

		if (c.moveToFirst()) {
			list = new ArrayList<Chapter>();
			do {
				list.add(getChapterByKey(c.getString(c
						.getColumnIndex("_childKey"))));
			} while (c.moveToNext());
		}
		return list;
	}

	/**
	 * Returns an empty string when no chapter has the key or when its title is NULL in a result
	 * that the cursor reports as null.
	 */
	public String getChapterTitleByKey(String key) {
		Cursor c = getReadableDatabase().query(true, "chapters",
				new String[] { "_title" }, "_key=?", new String[] { key }, null,
				null, null, null);

		String title = "";

		if (c.moveToFirst()) {
			title = c.getString(c.getColumnIndex("_title"));
		}
		c.close();

		return title;
	}

	/**
	 * Returns null when no question has the key. _canReturn and _questionType are read as text and
	 * parsed; addQuestionsRecursively always writes 0 or 1 for _canReturn, so rows written there
	 * parse.
	 */
	public Question getQuestionByKey(String key, Boolean includeLinked) {
		Cursor c = getReadableDatabase().query("questions", new String[] {
				"_title", "_canReturn", "_questionType", "_answer" },
				"_key=?", new String[] { key }, null, null, null);

		Question question = null;

		if (c.moveToFirst()) {
			question = new Question();

			question.set_key(key);
			question.set_questionText(c.getString(c.getColumnIndex("_title")));
			question.set_canReturn(convertIntToBoolean(Integer.parseInt(c
					.getString(c.getColumnIndex("_canReturn")))));
			question.set_questionType(Integer.parseInt(c.getString(c
					.getColumnIndex("_questionType"))));
			question.set_answer(c.getString(c.getColumnIndex("_answer")));
			question.set_series(getQuestionSeriesByKey(key));
			question.set_answerOptions(getAnswerOptionsByKey(key));

			// Linked questions are loaded through getQuestionsByParentKey, which again passes
			// true, so the flag makes the load go to the bottom of the tree.
			if (includeLinked)
				question.set_linkedQuestions(getQuestionsByParentKey(key));
			
			c.close();
		} else
			c.close();

		return question;
	}

	/**
	 * Returns null when no chapter row exists; otherwise loads its series with valid images only
	 * and its whole sub-chapter tree.
	 */
	public Chapter getChapterByKey(String key) {
		Cursor c = getReadableDatabase().query("chapters", new String[] {
				"_owner", "_title", "_content" }, "_key = ?",
				new String[] { key }, null, null, null);

		Chapter chapter = null;

		if (c.moveToFirst()) {
			chapter = new Chapter();

			chapter.set_key(key);
			chapter.set_owner(c.getString(c.getColumnIndex("_owner")));
			chapter.set_title(c.getString(c.getColumnIndex("_title")));
			chapter.set_content(c.getString(c.getColumnIndex("_content")));
			chapter.set_series(getChapterSeriesByKey(key));
			chapter.set_subChapters(getChaptersByParentKey(key));

			c.close();
		} else
			c.close();

		return chapter;
	}

	/**
	 * Options come back in _order, or null when the question has none.
	 */
	private List<String> getAnswerOptionsByKey(String questionKey) {
		Cursor c = getReadableDatabase().query("answerOptions",
				new String[] { "_title" }, "_questionKey=?",
				new String[] { questionKey }, null, null, "_order");

		List<String> list = null;

		if (c.moveToFirst()) {
			list = new ArrayList<String>();
			do {
				list.add(c.getString(c.getColumnIndex("_title")));
			} while (c.moveToNext());
		}
		return list;
	}

	/**
	 * Each linked series is built with valid images only; a link to a missing series row adds a
	 * null entry. Returns null when there are no links.
	 */
	private List<Series> getQuestionSeriesByKey(String questionKey) {
		Cursor c = getReadableDatabase().query("questionSeries",
				new String[] { "_seriesKey" }, "_questionKey=?",
				new String[] { questionKey }, null, null, "_order");

		List<Series> list = null;

		if (c.moveToFirst()) {
			list = new ArrayList<Series>();
			do {
				list.add(getSeriesByKey(
						c.getString(c.getColumnIndex("_seriesKey")), true));
			} while (c.moveToNext());
		}
		return list;
	}

	private List<Series> getChapterSeriesByKey(String chapterKey) {
		Cursor c = getReadableDatabase().query("chapterSeries",
				new String[] { "_seriesKey" }, "_chapterKey =?",
				new String[] { chapterKey }, null, null, "_order");

		List<Series> list = null;

		if (c.moveToFirst()) {
			list = new ArrayList<Series>();
			do {
				list.add(getSeriesByKey(
						c.getString(c.getColumnIndex("_seriesKey")), true));
			} while (c.moveToNext());
		}

		return list;
	}

	/**
	 * Returns null when no cases row has the key. Keywords and divisions are always read; series,
	 * in caseSeries order and with valid images only, only with fullContent.
	 */
	protected Case buildCase(String caseKey, Boolean fullContent) {
		Cursor c = getReadableDatabase().query("cases",
				new String[] { "_presentation", "_findings", "_diagnosis",
						"_owner", "_lastUpdated", "_lastViewed" }, "_key= ?",
				new String[] { caseKey }, null, null, null);

		Case newCase = null;

		if (c.moveToFirst()) {
			newCase = new Case();
			newCase.set_key(caseKey);
			newCase.set_presentation(c.getString(c
					.getColumnIndex("_presentation")));
			newCase.set_findings(c.getString(c.getColumnIndex("_findings")));
			newCase.set_diagnosis(c.getString(c.getColumnIndex("_diagnosis")));
			newCase.set_owner(c.getString(c.getColumnIndex("_owner")));
			newCase.set_lastUpdated(c.getString(c.getColumnIndex("_lastUpdated")));
			newCase.set_lastViewed(c.getString(c.getColumnIndex("_lastViewed")));
			newCase.set_keywords(getKeywordsByKey(caseKey));
			newCase.set_divisions(getDivisionsByKey(caseKey));

			if (fullContent)
				newCase.set_series(getCaseSeriesByKey(caseKey));
		}
		return newCase;
	}

	/**
	 * Reads only title and description from the pack row; owner and dates are not loaded. Member
	 * keys are added only with fullContent.
	 */
	protected CasePack buildCasePack(String casePackKey,
			Boolean fullContent) {
		Cursor c = getReadableDatabase().query("casePacks", new String[] {
				"_title", "_description" }, "_key=?",
				new String[] { casePackKey }, null, null, null);

		CasePack tempCasePack = null;

		if (c.moveToFirst()) {
			tempCasePack = new CasePack();
			tempCasePack.set_key(casePackKey);
			tempCasePack.set_title(c.getString(c.getColumnIndex("_title")));
			tempCasePack.set_description(c.getString(c
					.getColumnIndex("_description")));
		}

		if (fullContent) {
			c = getReadableDatabase().query("casePackCases",
					new String[] { "_caseKey" }, "_casePackKey=?",
					new String[] { casePackKey }, null, null, null);

			if (c.moveToFirst()) {
				do {
					tempCasePack.add_caseKey(c.getString(c
							.getColumnIndex("_caseKey")));
				} while (c.moveToNext());
			}
		}
		return tempCasePack;
	}

	/**
	 * The empty result from Arrays.asList() is a fixed-size list, so callers that add to it get
	 * UnsupportedOperationException.
	 */
	private List<Integer> getDivisionsByKey(String key) {
		Cursor c = getReadableDatabase().query("divisions",
				new String[] { "_division" }, "_key =?",
				new String[] { key }, null, null, "_division");

		List<Integer> list;

		if (c.moveToFirst()) {
			list = new ArrayList<Integer>();
			do {
				list.add(c.getInt(c.getColumnIndex("_division")));
			} while (c.moveToNext());
		} else {
			list = Arrays.asList();
		}

		return list;
	}

	private List<Series> getCaseSeriesByKey(String caseKey) {
		Cursor c = getReadableDatabase().query("caseSeries",
				new String[] { "_seriesKey" }, "_caseKey =?",
				new String[] { caseKey }, null, null, "_order");

		List<Series> list = null;

		if (c.moveToFirst()) {
			list = new ArrayList<Series>();
			do {
				list.add(getSeriesByKey(
						c.getString(c.getColumnIndex("_seriesKey")), true));
			} while (c.moveToNext());
		}
		return list;
	}

	/**
	 * Builds one series with its divisions, keywords and images in seriesImages order, or returns
	 * null when no series row has the key. Images are joined to the images table, so a link with
	 * no image row is left out. addedSeries is replaced at the start and holds this key at the end
	 * when the series was found.
	 */
	public Series getSeriesByKey(String key, Boolean validImagesOnly) {
		Series series;
		String validFlag;

		addedSeries = new ArrayList<String>();
		Cursor c = getReadableDatabase().query("series", new String[] {
				"_description", "_presentation", "_findings",
				"_diagnosis", "_lastUpdated", "_owner" }, "_key =?",
				new String[] { key }, null, null, null);

		// True limits images to _valid = 1. False allows 0 or 1 but still
		// skips images whose _valid is NULL.
		if (validImagesOnly)
			validFlag = "(1)";
		else
			validFlag = "(0, 1)";

		if (c.moveToFirst()) {
			series = new Series();

			series.set_key(key);
			series.set_description(c.getString(c
					.getColumnIndex("_description")));
			series.set_presentation(c.getString(c
					.getColumnIndex("_presentation")));
			series.set_findings(c.getString(c
					.getColumnIndex("_findings")));
			series.set_diagnosis(c.getString(c
					.getColumnIndex("_diagnosis")));
			series.set_lastUpdated(c.getString(c
					.getColumnIndex("_lastUpdated")));
			series.set_owner(c.getString(c.getColumnIndex("_owner")));
			c.close();

			// get divisions
			series.set_divisions(getDivisionsByKey(key));
			
			// get keywords
			series.set_keywords(getKeywordsByKey(key));
			
			// get images
			c = getReadableDatabase()
					.rawQuery(
							"SELECT images._sha256, images._owner, images._folder, "
									+ "images._file, seriesImages._order, seriesImages._caption, seriesImages._keyImage "
									+ "FROM seriesImages INNER JOIN images ON seriesImages._sha256 = images._sha256 WHERE "
									+ "seriesImages._seriesKey=? AND images._valid IN "
									+ validFlag
									+ " ORDER BY seriesImages._order",
							new String[] { key });
			if (c.moveToFirst()) {
				do {
					series.addImage(new SeriesImage(c.getString(c
							.getColumnIndex("_sha256")), c.getString(c
							.getColumnIndex("_owner")), c.getString(c
							.getColumnIndex("_folder")), c.getString(c
							.getColumnIndex("_file")),
							Integer.valueOf(c.getInt(c
									.getColumnIndex("_order"))),c.getString(c
									.getColumnIndex("_caption")),
									convertIntToBoolean(Integer.valueOf(c.getInt(c
													.getColumnIndex("_keyImage"))))));					
				} while (c.moveToNext());
			}
			c.close();

			series.set_keywords(getKeywordsByKey(key));
			series.set_divisions(getDivisionsByKey(key));
			
			if(addedSeries == null)
				addedSeries = new ArrayList<String>();
			addedSeries.add(key);
		} else {
			c.close();
			series = null;
		}

		return series;
	}

	/**
	 * Any nonzero value counts as true, so 2 gives true as well. A null argument throws on
	 * unboxing.
	 */
	private Boolean convertIntToBoolean(Integer i) {
		return i == 0 ? false : true;
	}

	/**
	 * Null and false both give 0.
	 */
	private int convertBooleanToInt(Boolean b) {
		return (b != null && b) ? 1 : 0;
	}

	/**
	 * The caller owns the returned cursor, which holds every column of every image row, and must
	 * close it.
	 */
	public Cursor getImagesCursor() {
		return getReadableDatabase().rawQuery("SELECT * FROM images", null);
	}

	/**
	 * Counts only images whose _valid is exactly 0; rows with NULL are not counted.
	 */
	public int getInvalidImagesCount() {
		Cursor c = getReadableDatabase().rawQuery(
				"SELECT COUNT(_sha256) FROM images WHERE _valid = ?",
				new String[] { Integer.toString(0) });
		int count = 0;

		if (c.moveToFirst())
			count = c.getInt(0);
		c.close();

		return count;
	}

	public int getSeriesImagesCount() {
		Cursor c = getReadableDatabase().rawQuery(
				"SELECT COUNT(*) FROM seriesImages", null);
		int count = 0;

		if (c.moveToFirst())
			count = c.getInt(0);
		c.close();

		return count;
	}

	/**
	 * Hashes with no images row are skipped, so the result can be shorter than the input and
	 * positions do not line up with it.
	 */
	public List<RADIANTImage> getImagesFromList(List<String> sha256) {
		List<RADIANTImage> images = new ArrayList<RADIANTImage>();
		for (String s : sha256) {
			Cursor c = getReadableDatabase().rawQuery(
					"SELECT _folder, _file, _owner FROM images WHERE _sha256=?",
					new String[] { s });
			if (c.moveToFirst()) {
				images.add(new RADIANTImage(s, c.getString(c
						.getColumnIndex("_owner")), null, c.getString(c
						.getColumnIndex("_folder")), c.getString(c
						.getColumnIndex("_file")), null, null, null, null));
			}
		}
		return images;
	}
	
	/**
	 * An image counts as not uploaded when _savedToCloud is NULL or 0. Returns null, not an empty
	 * list, when there are none.
	 */
	public List<String> getImagesNotUploadedYet() {
		List<String> images = new ArrayList<String>();

		Cursor c = getReadableDatabase().query("images",
				new String[] { "_sha256" },
				"_savedToCloud IS NULL OR _savedToCloud=?",
				new String[] { Integer.toString(0) }, null, null, null);

		if (c.moveToFirst()) {
			do {
				images.add(c.getString(c.getColumnIndex("_sha256")));
			} while (c.moveToNext());
		} else
			images = null;

		return images;
	}

	/**
	 * The batchSize preference, default 1, is passed as the query's LIMIT, so a setting of 5
	 * returns at most 5 images. No order is given, so which images come first is up to SQLite.
	 * Returns null when nothing is pending.
	 */
	public List<RADIANTImage> getImagePathsNotUploadedYet() {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		String batch = prefs.getString("batchSize", "1");
		List<RADIANTImage> images = new ArrayList<RADIANTImage>();

		Cursor c = getReadableDatabase().query(true, "images",
				new String[] { "_sha256", "_folder", "_file" },
				"_savedToCloud IS NULL OR _savedToCloud=?",
				new String[] { Integer.toString(0) }, null, null, null, batch);

		if (c.moveToFirst()) {
			do {
				images.add(new RADIANTImage(c.getString(c
						.getColumnIndex("_sha256")), null, null, c
						.getString(c.getColumnIndex("_folder")), c
						.getString(c.getColumnIndex("_file")), null, null,
						null, null));
			} while (c.moveToNext());
		} else
			images = null;

		return images;
	}

	/**
	 * Returns the keywords of all given keys, combined through MergeLists.union and sorted.
	 */
	public List<String> getKeywordList(List<String> seriesKeys) {

		List<String> keywordsForFilteredSeries = new ArrayList<String>();
		List<String> keywords;
		for (String s : seriesKeys) {
			keywords = getKeywordsByKey(s);
			if (keywords != null && !keywords.isEmpty()
					&& keywords.size() > 0) {
				keywordsForFilteredSeries = MergeLists.union(
						keywordsForFilteredSeries, keywords);
			}
		}
		Collections.sort(keywordsForFilteredSeries);

		return keywordsForFilteredSeries;
	}

	/**
	 * Unlike getLocalData, this lists only keys and content types for series, cases and teaching
	 * files and replaces the device inventory's base-object list. The editedOnly rule is the same,
	 * including that rows with NULL _edited match neither list.
	 */
	public CloudSyncPackage getLocalInventory(CloudSyncPackage cloudSyncPackage, Boolean editedOnly) {
		String editedFlag = null;

		if (editedOnly)
			editedFlag = "(1)";
		else
			editedFlag = "(0, 1)";

		List<RADIANTBase> tempList = new ArrayList<RADIANTBase>();

		Cursor c = getReadableDatabase().query(true, "series",
				new String[] { "_key" }, "_edited IN " + editedFlag, null, null,
				null, null, null);
		if (c.moveToFirst())
			do {
				tempList.add(new RADIANTBase(c.getString(c.getColumnIndex("_key")), CONTENT_TYPE.toInteger(CONTENT_TYPE.SERIES), false));				
			} while (c.moveToNext());
		
		c = getReadableDatabase().query(true, "cases", new String[] { "_key" },
				"_edited IN " + editedFlag, null, null, null, null, null);
		if (c.moveToFirst())
			do {
				tempList.add(new RADIANTBase(c.getString(c.getColumnIndex("_key")), CONTENT_TYPE.toInteger(CONTENT_TYPE.CASE), false));				
			} while (c.moveToNext());

		c = getReadableDatabase().query(true, "teachingFiles",
				new String[] { "_key" }, "_edited IN " + editedFlag, null,
				null, null, null, null);
		if (c.moveToFirst())
			do {
				tempList.add(new RADIANTBase(c.getString(c.getColumnIndex("_key")), CONTENT_TYPE.toInteger(CONTENT_TYPE.TEACHINGFILE), false));				
			} while (c.moveToNext());		
		
		cloudSyncPackage.getDeviceInventory().setBaseObjects(tempList);
				
		return cloudSyncPackage;
	}

	/**
	 * Returns the valid images of a series in _order with their folder and file, or null when it
	 * has none. Cursor-load and list-fill times are printed to standard output.
	 */
	public List<SeriesImage> getPathBySeriesKey(String seriesKey) {
		timer = System.currentTimeMillis();
		List<SeriesImage> paths = new ArrayList<SeriesImage>();
		Cursor c = getReadableDatabase()
				.rawQuery(
						"SELECT seriesImages._order _order, seriesImages._sha256 _sha256, "
								+ "images._folder _folder, images._file _file FROM seriesImages "
								+ "INNER JOIN images ON seriesImages._sha256 = images._sha256 WHERE "
								+ "images._valid = 1 AND seriesImages._seriesKey = ? "
								+ "ORDER BY seriesImages._order",
						new String[] { seriesKey });
		System.out.println("getPathBySeriesKey/Cursor load: "
				+ (System.currentTimeMillis() - timer) + "mS");

		if (c.moveToFirst()) {
			timer = System.currentTimeMillis();
			do {
				paths.add(new SeriesImage(c.getString(c
						.getColumnIndex("_sha256")), Integer.valueOf(c
						.getInt(c.getColumnIndex("_order"))), c.getString(c
						.getColumnIndex("_folder")), c.getString(c
						.getColumnIndex("_file"))));
			} while (c.moveToNext());
			c.close();
			System.out.println("getPathBySeriesKey/fill List<>: "
					+ (System.currentTimeMillis() - timer) + "mS");
		} else {
			c.close();
			paths = null;
		}
		return paths;
	}

	/**
	 * Joins folder and file with a slash, or returns null when the hash is unknown. A NULL folder
	 * turns into the text null in the path.
	 */
	public String getPathFromSHA256(String sha256) {
		Cursor c = getReadableDatabase().query("images",
				new String[] { "_folder", "_file" }, "_sha256 = ?",
				new String[] { sha256 }, null, null, null);

		String path = null;

		if (c.moveToFirst()) {
			path = c.getString(c.getColumnIndex("_folder")) + "/"
					+ c.getString(c.getColumnIndex("_file"));
		}

		return path;
	}

	/**
	 * Selection and its arguments go straight to the query, so null and null list every series;
	 * keys are returned sorted.
	 */
	public List<String> getSeries(String selection, String[] selectionArgs) {
		Cursor c = getReadableDatabase().query(true, "series",
				new String[] { "_key" }, selection, selectionArgs, null, null,
				null, null);

		List<String> seriesIDs = new ArrayList<String>();

		if (c.moveToFirst()) {
			do {
				seriesIDs.add(c.getString(c.getColumnIndex("_key")));
			} while (c.moveToNext());
		}
		c.close();
		Collections.sort(seriesIDs);

		return seriesIDs;
	}

	public Case getCaseByKey(String caseKey, Boolean fullContent) {
		return buildCase(caseKey, fullContent);
	}

	public TeachingFile getTFByKey(String tfKey, Boolean fullContent) {
		return buildTeachingFile(tfKey, fullContent);
	}

	public Test getTestByKey(String testKey, Boolean fullContent) {
		return buildTest(testKey, fullContent);
	}

	public CasePack getCasePackByKey(String casePackKey,
			Boolean fullContent) {
		return buildCasePack(casePackKey, fullContent);
	}

	/**
	 * The noDiagnosisEntered placeholder matches series with a NULL or empty diagnosis; any other
	 * text must match exactly.
	 */
	public List<String> getSeriesListByDx(String diagnosis) {
		Cursor c;
		List<String> seriesListByDx = new ArrayList<String>();

		if (diagnosis.compareTo(context.getResources().getString(
				R.string.noDiagnosisEntered)) == 0) {
			c = getReadableDatabase().query(true, "series",
					new String[] { "_key" },
					"_diagnosis is null or _diagnosis=?", new String[] { "" },
					null, null, null, null);
		} else
			c = getReadableDatabase().query(true, "series",
					new String[] { "_key" }, "_diagnosis=?",
					new String[] { diagnosis }, null, null, null, null);

		if (c.moveToFirst()) {
			do {
				if (!seriesListByDx.contains(c.getString(c
						.getColumnIndex("_key"))))
					seriesListByDx.add(c.getString(c.getColumnIndex("_key")));
			} while (c.moveToNext());
		}
		Collections.sort(seriesListByDx);
		c.close();

		return seriesListByDx;
	}

	/**
	 * The keywords table also holds keys of cases and teaching files, so the result can contain
	 * more than series keys.
	 */
	public List<String> getSeriesListByKeyword(String keyword) {
		Cursor c = getReadableDatabase().query(true, "keywords",
				new String[] { "_key" }, "_keyword=?",
				new String[] { keyword }, null, null, null, null);

		List<String> seriesKeyListByKeyword = new ArrayList<String>();

		if (c.moveToFirst()) {
			do {
				if (!seriesKeyListByKeyword.contains(c.getString(c
						.getColumnIndex("_key"))))
					seriesKeyListByKeyword.add(c.getString(c
							.getColumnIndex("_key")));
			} while (c.moveToNext());
		}
		Collections.sort(seriesKeyListByKeyword);
		c.close();

		return seriesKeyListByKeyword;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// _key is the primary key, so the REPLACE in addCasePack swaps a whole pack row.
		String CREATE_CASEPACKS_TABLE = "CREATE TABLE casePacks(_key TEXT NOT NULL, _title TEXT NOT NULL, _description TEXT, "
				+ "_dateCreated TIMESTAMP, _owner TEXT NOT NULL, _lastUpdated TIMESTAMP, PRIMARY KEY (_key))";
		db.execSQL(CREATE_CASEPACKS_TABLE);

		String CREATE_CASEPACK_CASES_TABLE = "CREATE TABLE casePackCases(_casePackKey TEXT NOT NULL, _caseKey TEXT NOT NULL, "
				+ "PRIMARY KEY (_casePackKey, _caseKey))";
		db.execSQL(CREATE_CASEPACK_CASES_TABLE);

		String CREATE_CASESERIES_TABLE = "CREATE TABLE caseSeries(_caseKey TEXT NOT NULL, _seriesKey TEXT NOT NULL, "
				+ "_order INTEGER NOT NULL, PRIMARY KEY (_caseKey, _seriesKey, _order))";
		db.execSQL(CREATE_CASESERIES_TABLE);

		String CREATE_CASES_TABLE = "CREATE TABLE cases(_key TEXT NOT NULL, _presentation TEXT, _findings TEXT, _diagnosis TEXT, "
				+ "_valid INTEGER, _owner TEXT NOT NULL, _lastUpdated TIMESTAMP, _lastViewed TIMESTAMP, _edited INTEGER, PRIMARY KEY (_key))";
		db.execSQL(CREATE_CASES_TABLE);

		String CREATE_CHAPTER_LOOKUP_TABLE = "CREATE TABLE chapterLookup(_parentKey TEXT NOT NULL, _childKey TEXT NOT NULL, "
				+ "_order INTEGER NOT NULL, PRIMARY KEY (_parentKey, _childKey, _order))";
		db.execSQL(CREATE_CHAPTER_LOOKUP_TABLE);

		String CREATE_CHAPTERSERIES_TABLE = "CREATE TABLE chapterSeries(_chapterKey TEXT NOT NULL, _seriesKey TEXT NOT NULL, "
				+ "_order INTEGER NOT NULL, PRIMARY KEY (_chapterKey, _seriesKey, _order))";
		db.execSQL(CREATE_CHAPTERSERIES_TABLE);

		String CREATE_CHAPTERS_TABLE = "CREATE TABLE chapters(_key TEXT NOT NULL, _owner TEXT NOT NULL, _title TEXT NOT NULL, "
				+ "_content TEXT, PRIMARY KEY (_key))";
		db.execSQL(CREATE_CHAPTERS_TABLE);

		String CREATE_DIVISIONS_TABLE = "CREATE TABLE divisions(_key TEXT NOT NULL, _division INTEGER NOT NULL, "
				+ "PRIMARY KEY (_key, _division))";
		db.execSQL(CREATE_DIVISIONS_TABLE);

		String CREATE_IMAGES_TABLE = "CREATE TABLE images(_sha256 TEXT NOT NULL, _owner TEXT NOT NULL, _folder TEXT, _file TEXT, "
				+ "_valid INTEGER, _savedToCloud INTEGER, PRIMARY KEY (_sha256))";
		db.execSQL(CREATE_IMAGES_TABLE);

		String CREATE_KEYWORDS_TABLE = "CREATE TABLE keywords(_key TEXT NOT NULL, _keyword TEXT NOT NULL, "
				+ "PRIMARY KEY (_key, _keyword))";
		db.execSQL(CREATE_KEYWORDS_TABLE);

		String CREATE_SERIES_TABLE = "CREATE TABLE series(_key TEXT NOT NULL, _description TEXT, _presentation TEXT, "
				+ "_findings TEXT, _valid INTEGER, _diagnosis TEXT, _lastUpdated TIMESTAMP, _owner TEXT NOT NULL, _edited INTEGER, PRIMARY KEY (_key))";
		db.execSQL(CREATE_SERIES_TABLE);

		// The primary key is (_seriesKey, _order): two images cannot share a position in a series,
		// while one image may appear at several positions.
		String CREATE_SERIES_IMAGES_TABLE = "CREATE TABLE seriesImages(_order INTEGER NOT NULL, _seriesKey TEXT NOT NULL, "
				+ "_sha256 TEXT NOT NULL, _caption TEXT, _keyImage INTEGER, PRIMARY KEY (_seriesKey, _order))";
		db.execSQL(CREATE_SERIES_IMAGES_TABLE);

		String CREATE_TF_TABLE = "CREATE TABLE teachingFiles(_key TEXT NOT NULL, _owner TEXT NOT NULL, _title TEXT NOT NULL, "
				+ "_valid INTEGER, _lastUpdated TIMESTAMP, _lastViewed TIMESTAMP, _edited INTEGER, PRIMARY KEY (_key))";
		db.execSQL(CREATE_TF_TABLE);

		String CREATE_TEST_TABLE = "CREATE TABLE tests(_key TEXT NOT NULL, _owner TEXT NOT NULL, _title TEXT NOT NULL, _returnEmail TEXT NOT NULL, "
				+ "_lastViewed TIMESTAMP, _dateDue TEXT, _lastUpdated TIMESTAMP, PRIMARY KEY (_key))";
		db.execSQL(CREATE_TEST_TABLE);

		String CREATE_QUESTION_TABLE = "CREATE TABLE questions(_key TEXT NOT NULL, _title TEXT NOT NULL, _canReturn INTEGER, "
				+ "_questionType INTEGER, _answer TEXT, PRIMARY KEY (_key))";
		db.execSQL(CREATE_QUESTION_TABLE);

		// The question link tables use keys without _order, whereas the chapter and case link
		// tables above include _order, so there the same child can sit at two positions.
		String CREATE_QUESTION_LOOKUP_TABLE = "CREATE TABLE questionLookup(_parentKey TEXT NOT NULL, _childKey TEXT NOT NULL, "
				+ "_order INTEGER NOT NULL, PRIMARY KEY (_parentKey, _childKey))";
		db.execSQL(CREATE_QUESTION_LOOKUP_TABLE);

		String CREATE_QUESTION_SERIES_TABLE = "CREATE TABLE questionSeries(_questionKey TEXT NOT NULL, _seriesKey TEXT NOT NULL, "
				+ "_order INTEGER NOT NULL, PRIMARY KEY (_questionKey, _seriesKey))";
		db.execSQL(CREATE_QUESTION_SERIES_TABLE);

		String CREATE_ANSWER_OPTIONS_TABLE = "CREATE TABLE answerOptions(_questionKey TEXT NOT NULL, _order INTEGER NOT NULL, "
				+ "_title TEXT NOT NULL, PRIMARY KEY (_questionKey, _order))";
		db.execSQL(CREATE_ANSWER_OPTIONS_TABLE);

		// Holds the status, reason, byte counts and timestamp that updateDownload copies in for
		// each download id.
		String CREATE_DOWNLOADS_TABLE = "CREATE TABLE downloads(_downloadID INTEGER NOT NULL, _key TEXT NOT NULL, _owner TEXT NOT NULL, _dateCreated TIMESTAMP, _status INTEGER, "
				+ "bytes_so_far INTEGER, total_size INTEGER, last_modified_timestamp TIMESTAMP, reason TEXT, PRIMARY KEY (_downloadID))";
		db.execSQL(CREATE_DOWNLOADS_TABLE);
	}

	/**
	 * Drops each of the tables that onCreate makes and rebuilds them empty, so a version increase
	 * erases all local content, images and downloads.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS cases");
		db.execSQL("DROP TABLE IF EXISTS caseSeries");
		db.execSQL("DROP TABLE IF EXISTS casePacks");
		db.execSQL("DROP TABLE IF EXISTS casePackCases");
		db.execSQL("DROP TABLE IF EXISTS chapterSeries");
		db.execSQL("DROP TABLE IF EXISTS chapters");
		db.execSQL("DROP TABLE IF EXISTS chapterLookup");
		db.execSQL("DROP TABLE IF EXISTS downloads");
		db.execSQL("DROP TABLE IF EXISTS teachingFiles");
		db.execSQL("DROP TABLE IF EXISTS tests");
		db.execSQL("DROP TABLE IF EXISTS questions");
		db.execSQL("DROP TABLE IF EXISTS questionLookup");
		db.execSQL("DROP TABLE IF EXISTS questionSeries");
		db.execSQL("DROP TABLE IF EXISTS answerOptions");
		db.execSQL("DROP TABLE IF EXISTS series");
		db.execSQL("DROP TABLE IF EXISTS seriesImages");
		db.execSQL("DROP TABLE IF EXISTS images");
		db.execSQL("DROP TABLE IF EXISTS divisions");
		db.execSQL("DROP TABLE IF EXISTS keywords");
		onCreate(db);
	}

	/**
	 * Does nothing for a null package. Otherwise it writes, in order, the cases, case packs,
	 * teaching files, tests and series of the package's device inventory, each replacing any local
	 * copy, with a progress notification under id 0 per item. The notification is cancelled at the
	 * end, after the application is told that local inventory changed.
	 */
	public void processInventoryUpdateFromCloud(CloudSyncPackage csp) {
		int index;
		// send notification
		if (csp != null) {
			radiant.sendNotification("RADIANT CloudSync", "Processing updates...", 0);

			if (!csp.getDeviceInventory().getCases().isEmpty()) {
				index = 1;
				for (Case tempCase : csp.getDeviceInventory().getCases()) {
					radiant.sendNotification("RADIANT CloudSyc", "Case "
							+ index++ + " of "
							+ csp.getDeviceInventory().getCases().size(), 0);
					addCase(tempCase);
				}
			}
			if (!csp.getDeviceInventory().getCasePacks().isEmpty()) {
				index = 1;
				for (CasePack cp : csp.getDeviceInventory().getCasePacks()) {
					radiant.sendNotification("RADIANT CloudSync", "Case Pack "
							+ index++ + " of "
							+ csp.getDeviceInventory().getCasePacks().size(), 0);
					addCasePack(cp);
				}
			}
			if (!csp.getDeviceInventory().getTeachingFiles().isEmpty()) {
				index = 1;
				for (TeachingFile tempTF : csp.getDeviceInventory()
						.getTeachingFiles()) {
					radiant.sendNotification("RADIANT CloudSync",
							"Teaching File " + index++ + " of "
									+ csp.getDeviceInventory().getTeachingFiles().size(),
									0);
					addTeachingFile(tempTF);
				}
			}
			if (!csp.getDeviceInventory().getTests().isEmpty()) {
				index = 1;
				for (Test tempTest : csp.getDeviceInventory().getTests()) {
					radiant.sendNotification("RADIANT CloudSync", "Test "
							+ index++ + " of "
							+ csp.getDeviceInventory().getTests().size(), 0);
					addTest(tempTest);
				}
			}
			if (!csp.getDeviceInventory().getSeries().isEmpty()) {
				index = 1;
				for (Series tempSeries : csp.getDeviceInventory().getSeries()) {
					radiant.sendNotification("RADIANT CloudSync", "Series "
							+ index++ + " of "
							+ csp.getDeviceInventory().getSeries().size(), 0);
					addSeries(tempSeries);
				}
			}
			
			radiant.reflectLocalInventoryChange();			
			radiant.cancelNotifications(0);	
		}
	}

	/**
	 * Keywords and divisions go first, then the chapter tree with its series and unshared images,
	 * then the teaching file row itself.
	 */
	private void deleteTFByKey(String key, Boolean deleteLocalImages) {
		getWritableDatabase().delete("keywords", "_key=?",
				new String[] { key });
		getWritableDatabase().delete("divisions", "_key=?",
				new String[] { key });
		deleteChaptersByKeyRecursive(key, deleteLocalImages);
		getWritableDatabase().delete("teachingFiles", "_key=?",
				new String[] { key });
	}

	/**
	 * Tests have no keyword or division rows, so only the question tree and the tests row are
	 * removed.
	 */
	private void deleteTestByKey(String key, Boolean deleteLocalImages) {
		deleteQuestionsByKeyRecursive(key, deleteLocalImages);
		getWritableDatabase().delete("tests", "_key=?", new String[] { key });
	}

	/**
	 * Only the pack and its membership rows go; the member cases stay.
	 */
	private void deleteCasePackByKey(String key) {
		getWritableDatabase().delete("casePacks", "_key=?",
				new String[] { key });
		getWritableDatabase().delete("casePackCases", "_casePackKey=?",
				new String[] { key });
	}

	private void deleteCaseByKey(String key, Boolean deleteLocalImages) {
		getWritableDatabase().delete("keywords", "_key=?",
				new String[] { key });
		getWritableDatabase().delete("divisions", "_key=?",
				new String[] { key });
		deleteCaseSeries(key, deleteLocalImages);
		getWritableDatabase().delete("cases", "_key =?", new String[] { key });
	}

	/**
	 * Each series the case links is deleted outright, together with any of its images that no
	 * other series uses, before the case's link rows go.
	 */
	private void deleteCaseSeries(String key, Boolean deleteLocalImages) {
		Cursor c = getReadableDatabase().query("caseSeries",
				new String[] { "_seriesKey" }, "_caseKey=?",
				new String[] { key }, null, null, null);
		if (c.moveToFirst()) {
			do {
				deleteSeries(c.getString(c.getColumnIndex("_seriesKey")), deleteLocalImages);
			} while (c.moveToNext());
		}
		c.close();
		getWritableDatabase().delete("caseSeries", "_caseKey=?",
				new String[] { key });
	}

	/**
	 * Each child question loses its series, its row, its series links and its answer options, and
	 * then its own children are processed. The parent's lookup rows are deleted last because the
	 * cursor over them drives the loop.
	 */
	private void deleteQuestionsByKeyRecursive(String key, Boolean deleteLocalImages) {
		Cursor c = getReadableDatabase().query("questionLookup",
				new String[] { "_childKey" }, "_parentKey=?",
				new String[] { key }, null, null, null);
		if (c.moveToFirst()) {
			do {
				// get series
				Cursor cSeries = getReadableDatabase().query("questionSeries",
						new String[] { "_seriesKey" }, "_questionKey=?",
						new String[] { c.getString(c.getColumnIndex("_childKey")) }, null, null, null);
				if (cSeries.moveToFirst()) {
					do {
						deleteSeries(cSeries.getString(cSeries.getColumnIndex("_seriesKey")), deleteLocalImages);
					} while (cSeries.moveToNext());
				}
				cSeries.close();
				// delete question
				getWritableDatabase().delete(
						"questions",
						"_key=?",
						new String[] { c.getString(c
								.getColumnIndex("_childKey")) });
				// delete question series
				getWritableDatabase().delete(
						"questionSeries",
						"_questionKey=?",
						new String[] { c.getString(c
								.getColumnIndex("_childKey")) });
				// delete from answerOptions table
				getWritableDatabase().delete(
						"answerOptions",
						"_questionKey=?",
						new String[] { c.getString(c
								.getColumnIndex("_childKey")) });
				// step into any child keys
				deleteQuestionsByKeyRecursive(
						c.getString(c.getColumnIndex("_childKey")), deleteLocalImages);
			} while (c.moveToNext());
		}
		c.close();
		getWritableDatabase().delete("questionLookup", "_parentKey=?",
				new String[] { key });
	}

	/**
	 * Mirrors deleteQuestionsByKeyRecursive for chapters: series, chapter row and series links per
	 * child, then the sub-chapters, then the parent's lookup rows.
	 */
	private void deleteChaptersByKeyRecursive(String key, Boolean deleteLocalImages) {
		Cursor c = getReadableDatabase().query("chapterLookup",
				new String[] { "_childKey" }, "_parentKey=?",
				new String[] { key }, null, null, null);
		if (c.moveToFirst()) {
			do {
				// get series
				Cursor cSeries = getReadableDatabase().query("chapterSeries",
						new String[] { "_seriesKey" }, "_chapterKey=?",
						new String[] { c.getString(c.getColumnIndex("_childKey")) }, null, null, null);
				if (cSeries.moveToFirst()) {
					do {
						deleteSeries(cSeries.getString(cSeries.getColumnIndex("_seriesKey")), deleteLocalImages);
					} while (cSeries.moveToNext());
				}
				cSeries.close();
				// delete chapter
				getWritableDatabase().delete(
						"chapters",
						"_key=?",
						new String[] { c.getString(c
								.getColumnIndex("_childKey")) });
				// delete chapter series
				getWritableDatabase().delete(
						"chapterSeries",
						"_chapterKey=?",
						new String[] { c.getString(c
								.getColumnIndex("_childKey")) });
				// step into any child keys
				deleteChaptersByKeyRecursive(
						c.getString(c.getColumnIndex("_childKey")), deleteLocalImages);
			} while (c.moveToNext());
		}
		c.close();
		getWritableDatabase().delete("chapterLookup", "_parentKey=?",
				new String[] { key });
	}

	/**
	 * Records a new download as pending for the current user; REPLACE on the _downloadID key
	 * overwrites an earlier record with the same id.
	 */
	public void addDownload(long downloadID, String key) {
		ContentValues values = new ContentValues();

		values.put("_downloadID", downloadID);
		values.put("_key", key);
		values.put("_owner", radiant.getmCurrentUser().getUserID());
		values.put("_dateCreated",
				new Timestamp(System.currentTimeMillis()).toString());
		values.put("_status", DownloadManager.STATUS_PENDING);

		getWritableDatabase().insertWithOnConflict("downloads", null, values,
				SQLiteDatabase.CONFLICT_REPLACE);
	}

	/**
	 * _valid and _edited are written as 0, so content written here is not picked up by the
	 * edited-only sync. REPLACE rewrites the whole row, which also clears any earlier _lastViewed.
	 * Divisions, keywords and series must not be null, since each is iterated.
	 */
	public void addCase(Case mCase) {
		ContentValues values = new ContentValues();

		values.put("_key", mCase.get_key());
		values.put("_presentation", mCase.get_presentation());
		values.put("_findings", mCase.get_findings());
		values.put("_diagnosis", mCase.get_diagnosis());
		values.put(
				"_valid",
				0);
		values.put("_owner", mCase.get_owner());
		values.put("_lastUpdated", mCase.get_lastUpdated());
		values.put("_edited", 0);

		getWritableDatabase().insertWithOnConflict("cases", null, values,
				SQLiteDatabase.CONFLICT_REPLACE);

		updateDivisions(mCase.get_key(), mCase.get_divisions());
		updateKeywords(mCase.get_key(), mCase.get_keywords());
		addCaseSeries(mCase.get_key(), mCase.get_series());
	}

	/**
	 * Existing links are cleared, then each series is linked with order 1, 2 and so on in list
	 * order and written through addSeries.
	 */
	private void addCaseSeries(String caseKey, List<Series> seriesList) {
		getWritableDatabase().delete("caseSeries", "_caseKey=?", new String[] { caseKey });
		if(!seriesList.isEmpty()){
			Integer order = 1;
			for (Series s : seriesList) {
				// update caseseries		
				ContentValues values = new ContentValues();
				values.put("_caseKey", caseKey);
				values.put("_seriesKey", s.get_key());
				values.put("_order", order++);
				getWritableDatabase().insertWithOnConflict("caseSeries", null, values, SQLiteDatabase.CONFLICT_REPLACE);
				// add series
				addSeries(s);
			}
		}		
	}

	/**
	 * Series without an owner are only linked by their callers, never written, so a partly filled
	 * series does not replace a full local copy. The series' image links are rebuilt from
	 * get_images(); the images rows themselves are not written here.
	 */
	private void addSeries(Series mSeries) {		
		if(mSeries.get_owner() != null){ //i.e. fully built series
			
			ContentValues values = new ContentValues();			
			values.put("_key", mSeries.get_key());
			values.put("_description", mSeries.get_description());
			values.put("_presentation", mSeries.get_presentation());
			values.put("_findings", mSeries.get_findings());
			values.put(
					"_valid",
					0);
			values.put("_diagnosis", mSeries.get_diagnosis());
			values.put("_lastUpdated", mSeries.get_lastUpdated());
			values.put("_owner", mSeries.get_owner());
			values.put("_edited", 0);
	
			getWritableDatabase().insertWithOnConflict("series", null, values,
					SQLiteDatabase.CONFLICT_REPLACE);
	
			updateDivisions(mSeries.get_key(), mSeries.get_divisions());
			updateKeywords(mSeries.get_key(), mSeries.get_keywords());
			getWritableDatabase().delete("seriesImages", "_seriesKey=?", new String[] { mSeries.get_key() });
			addNewSeriesImages(mSeries.get_images(), mSeries.get_key());
		}
	}

	/**
	 * Written with _valid 0 and _edited 0 like addCase; then divisions and keywords are replaced
	 * and the chapter tree is written recursively. Chapters must not be null.
	 */
	public void addTeachingFile(TeachingFile tempTF) {
		ContentValues values = new ContentValues();

		values.put("_key", tempTF.get_key());
		values.put("_owner", tempTF.get_owner());
		values.put("_title", tempTF.get_title());
		values.put(
				"_valid",
				0);
		values.put("_lastUpdated", tempTF.get_lastUpdated());
		values.put("_edited", 0);

		getWritableDatabase().insertWithOnConflict("teachingFiles", null,
				values, SQLiteDatabase.CONFLICT_REPLACE);

		updateDivisions(tempTF.get_key(), tempTF.get_divisions());
		updateKeywords(tempTF.get_key(), tempTF.get_keywords());

		// add chapters
		addChaptersRecursively(tempTF.get_key(), tempTF.get_chapters());
	}

	/**
	 * The tests table has no _valid or _edited column, so only the header is written before the
	 * question tree.
	 */
	public void addTest(Test tempTest) {
		ContentValues values = new ContentValues();

		values.put("_key", tempTest.get_key());
		values.put("_owner", tempTest.get_owner());
		values.put("_title", tempTest.get_title());
		values.put("_returnEmail", tempTest.get_returnEmail());
		values.put("_dateDue", tempTest.get_dateDue());

		getWritableDatabase().insertWithOnConflict("tests", null, values,
				SQLiteDatabase.CONFLICT_REPLACE);

		addQuestionsRecursively(tempTest.get_key(), tempTest.get_questions());
	}

	/**
	 * Depth-first write of a question tree. Each level numbers its questions, answer options and
	 * series from 1. The parent's earlier lookup rows, and each question's earlier answer options
	 * and series links, are deleted first, so a new version replaces them. The lists must not be
	 * null.
	 */
	private void addQuestionsRecursively(String parentKey,
			List<Question> questions) {
		// step into basic question properties
		getWritableDatabase().delete("questionLookup", "_parentKey=?", new String[] { parentKey });
		if(!questions.isEmpty()){
			Integer questionOrder = 1;
			for (Question question : questions) {
				// question lookup
				ContentValues values = new ContentValues();
				values.put("_parentKey", parentKey);
				values.put("_childKey", question.get_key());
				values.put("_order", questionOrder++);
				getWritableDatabase().insertWithOnConflict("questionLookup", null,
						values, SQLiteDatabase.CONFLICT_REPLACE);
				// question
				values = new ContentValues();
				values.put("_key", question.get_key());
				values.put("_title", question.get_questionText());
				values.put("_canReturn",
						convertBooleanToInt(question.get_canReturn()));
				values.put("_questionType", question.get_questionType());
				values.put("_answer", question.get_answer());
				getWritableDatabase().insertWithOnConflict("questions", null, values,
						SQLiteDatabase.CONFLICT_REPLACE);
				// answerOption
				getWritableDatabase().delete("answerOptions", "_questionKey=?", new String[] { question.get_key() });
				Integer answerOrder = 1;
				for (String answer : question.get_answerOptions()) {
					values = new ContentValues();
					values.put("_questionKey", question.get_key());
					values.put("_order", answerOrder++);
					values.put("_title", answer);
					getWritableDatabase().insertWithOnConflict("answerOptions", null,
							values, SQLiteDatabase.CONFLICT_REPLACE);
				}
				// series
				getWritableDatabase().delete("questionSeries", "_questionKey=?", new String[] { question.get_key() });
				Integer seriesOrder = 1;
				for (Series s : question.get_series()) {
					values = new ContentValues();
					values.put("_questionKey", question.get_key());
					values.put("_seriesKey", s.get_key());
					values.put("_order", seriesOrder++);
					getWritableDatabase().insertWithOnConflict("questionSeries", null,
							values, SQLiteDatabase.CONFLICT_REPLACE);
					// Each linked series is written through addSeries, which skips series without
					// an owner.
					addSeries(s);
				}
				// next tier
				addQuestionsRecursively(question.get_key(),
						question.get_linkedQuestions());
			}
		}
	}

	/**
	 * Depth-first write of a chapter tree. The parent's earlier lookup rows are deleted and each
	 * level is numbered from 1. A chapter row is written only when the chapter has an owner, but
	 * its lookup row and series links are always rewritten. get_series() and get_subChapters()
	 * must not be null.
	 */
	private void addChaptersRecursively(String parentKey,
			List<Chapter> chapters) {
		// step into basic chapter properties
		getWritableDatabase().delete("chapterLookup", "_parentKey=?", new String[] { parentKey });
		if(!chapters.isEmpty()){
			Integer chapterOrder = 1;		
			for (Chapter chapter : chapters) {
				// lookup
				ContentValues values = new ContentValues();
				values.put("_parentKey", parentKey);
				values.put("_childKey", chapter.get_key());
				values.put("_order", chapterOrder++);
				getWritableDatabase().insertWithOnConflict("chapterLookup", null,
						values, SQLiteDatabase.CONFLICT_REPLACE);
				if(chapter.get_owner() != null){
					// chapter
					// handle new/updated insertions separately (below)				
					values = new ContentValues();
					values.put("_key", chapter.get_key());
					values.put("_owner", chapter.get_owner());
					values.put("_title", chapter.get_title());
					values.put("_content", chapter.get_content());
					getWritableDatabase().insertWithOnConflict("chapters", null, values,
							SQLiteDatabase.CONFLICT_REPLACE);
				}
				// new/updated chapter series
				getWritableDatabase().delete("chapterSeries", "_chapterKey=?", new String[] { chapter.get_key() });
				if(!chapter.get_series().isEmpty()){
					Integer seriesOrder = 1;
					for (Series series : chapter.get_series()) {
						// Null series and series without a key are skipped without using up an
						// order number, so [S1, null, S2] gives orders 1 and 2.
						if(series != null && series.get_key() != null){
							values = new ContentValues();
							values.put("_chapterKey", chapter.get_key());
							values.put("_seriesKey", series.get_key());
							values.put("_order", seriesOrder++);
							getWritableDatabase().insertWithOnConflict("chapterSeries", null,
									values, SQLiteDatabase.CONFLICT_REPLACE);
							//update series
							addSeries(series);
						}
					}
				}						
				// next tier
				addChaptersRecursively(chapter.get_key(), chapter.get_subChapters());
			}
		}
	}

	/**
	 * For each base object the cloud returned in the shared inventory, stores the cloud's
	 * _lastUpdated and clears _edited on the matching local row, chosen by content type, so the
	 * row is not sent again as edited.
	 */
	public void processUpdateCloudFromLocalResults(CloudSyncPackage results) {
		// update local db based on results from cloud
		if (!results.getSharedInventory().getBaseObjects().isEmpty()) {
			// add master device list package to local db
			for (RADIANTBase rb : results.getSharedInventory().getBaseObjects()) {
				ContentValues values = new ContentValues();

				values.put("_lastUpdated", rb.get_lastUpdated());
				values.put("_edited", 0);
				// update local db
				String tableName = null;
				switch (Constants.CONTENT_TYPE.fromInteger(rb.get_contentType())) {
				case CASE:
					tableName = "cases";
					break;
				case CASEPACK:
					tableName = "casePacks";
					break;
				case TEACHINGFILE:
					tableName = "teachingFiles";
					break;
				case TEST:
					tableName = "tests";
					break;
				case SERIES:
					tableName = "series";
					break;
				default:
					break;
				}
				getWritableDatabase().updateWithOnConflict(tableName, values,
						"_key =?", new String[] { rb.get_key() },
						SQLiteDatabase.CONFLICT_ROLLBACK);
			}
		}
	}

	/**
	 * Creates image rows for hashes known to the cloud, with the user as owner and _savedToCloud
	 * 1; folder, file and validity stay empty until the image is stored locally.
	 */
	public void processRetrievedBackup(CloudSyncPackage retrievedUpdates) {
		for (RADIANTImage image : retrievedUpdates.getImagesSHAandBlob()) {
			ContentValues values = new ContentValues();

			values.put("_owner", retrievedUpdates.getUser().getUserID());
			values.put("_sha256", image.get_key());
			values.put("_savedToCloud", 1);

			getWritableDatabase().insertWithOnConflict("images", null, values,
					SQLiteDatabase.CONFLICT_ROLLBACK);
		}
	}

	/**
	 * Every series is first marked invalid; the join then returns the series that have at least
	 * one valid image, and those are marked valid.
	 */
	public void setSeriesValidity() {
		ContentValues invalid = new ContentValues();
		// ContentValues stores a Boolean as an integer, so false becomes 0, the value the _valid
		// checks compare with.
		invalid.put("_valid", false);
		getWritableDatabase().update("series", invalid, null, null);
		// map valid images per series
		Cursor c = getReadableDatabase()
				.rawQuery(
						"SELECT si._seriesKey AS _seriesKey, COUNT(i._sha256) imageCount "
								+ "FROM seriesImages si  JOIN images i ON si._sha256 = i._sha256 WHERE i._valid=? GROUP BY si._seriesKey",
						new String[] { Integer.toString(1) });
		
		if (c.moveToFirst()) {
			do {
				ContentValues values = new ContentValues();

				// The inner join with GROUP BY only returns series with at least one valid image,
				// so the count is at least 1 and every series listed is set valid.
				values.put(
						"_valid",
						c.getInt(c.getColumnIndex("imageCount")) > 0);

				getWritableDatabase().update("series", values, "_key=?",
						new String[] { c.getString(c
								.getColumnIndex("_seriesKey")) });
			} while (c.moveToNext());
		}
		c.close();
	}

	/**
	 * The value is put as the text 1, which the INTEGER column stores as the number 1, so
	 * deleteImage's getInt check sees 1.
	 */
	public void updateSavedToCloud(List<RADIANTImage> listImages) {
		for (RADIANTImage i : listImages) {
			ContentValues v = new ContentValues();

			v.put("_savedToCloud", Integer.toString(1));

			getWritableDatabase().updateWithOnConflict("images", v,
					"_sha256=?", new String[] { i.get_key() },
					SQLiteDatabase.CONFLICT_ROLLBACK);
		}
	}

	/**
	 * Same update as updateSavedToCloud: each listed image is marked as saved to the cloud.
	 */
	public void updateImagesBackupInfo(List<RADIANTImage> listImages) {
		for (RADIANTImage i : listImages) {
			ContentValues values = new ContentValues();

			values.put("_savedToCloud", Integer.toString(1));

			getWritableDatabase().updateWithOnConflict("images", values,
					"_sha256=?", new String[] { i.get_key() },
					SQLiteDatabase.CONFLICT_ROLLBACK);
		}
	}

	/**
	 * Sets _valid to the given value for every listed image inside one transaction; an empty list
	 * does nothing.
	 */
	public void updateValidity(List<String> sha256, int validity) {
		if (!sha256.isEmpty()) {
			ContentValues values = new ContentValues();
			values.put("_valid", validity);
			getWritableDatabase().beginTransaction();
			for (String s : sha256)
				getWritableDatabase().update("images", values, "_sha256=?",
						new String[] { s });
			getWritableDatabase().setTransactionSuccessful();
			getWritableDatabase().endTransaction();
		}
	}

	/**
	 * Lists links whose image has no images row at all; rows with _valid 0 are not reported,
	 * unlike the findMissingImages methods. Without DISTINCT, an image linked twice is listed
	 * twice. Returns null when nothing is missing.
	 */
	public List<RADIANTImage> getMissingImageList() {
		List<RADIANTImage> images = null;
		String sql = "SELECT seriesImages._sha256 FROM seriesImages LEFT JOIN images ON seriesImages._sha256 = images._sha256 "
				+ "WHERE images._sha256 IS NULL";
		Cursor c = getReadableDatabase().rawQuery(sql, null);

		if (c.moveToFirst()) {
			images = new ArrayList<RADIANTImage>();
			do {
				images.add(new RADIANTImage(c.getString(c
						.getColumnIndex("_sha256"))));
			} while (c.moveToNext());
		}

		return images;
	}

	/**
	 * Rewrites all of a series' image links in thumbnail order starting at 1, with each
	 * thumbnail's caption and key-image flag; links missing from the thumbnail list are dropped.
	 * The series is then marked edited, after the transaction.
	 */
	public void updateSortOrder(Thumbnails thumbnails) {
		getWritableDatabase().beginTransaction();
		getWritableDatabase().delete("seriesImages", "_seriesKey=?",
				new String[] { thumbnails.get_seriesKey() });

		Integer index = 1;

		for (ThumbnailInfo tni : thumbnails.get_thumbnails()) {
			ContentValues value = new ContentValues();

			value.put("_seriesKey", thumbnails.get_seriesKey());
			value.put("_order", index++);
			value.put("_sha256", tni.get_key());
			value.put("_caption", tni.get_caption());
			value.put("_keyImage", tni.get_keyImage());

			getWritableDatabase().insertWithOnConflict("seriesImages", null,
					value, SQLiteDatabase.CONFLICT_ROLLBACK);
		}

		getWritableDatabase().setTransactionSuccessful();
		getWritableDatabase().endTransaction();
		markEdited("series", thumbnails.get_seriesKey());
	}
	
	/**
	 * Only the key-image flag is handled; it is written as 0 or 1 to the image's link rows in that
	 * series and the series is marked edited. The result is always true.
	 */
	public boolean updateEditableImageInfo(SeriesImage image, String seriesKey, IMAGEEDITABLE field) {
		switch (field) {
		case KEYIMAGE:
			updateImageField("_keyImage", Integer.toString(convertBooleanToInt(image.get_keyImage())), seriesKey, image.get_key());
			markEdited("series", seriesKey);
			break;
		}
		return true;
	}

	/**
	 * markEdited runs after every branch and leaves _edited at 1, whatever updateTextField wrote
	 * first. Keywords and divisions are replaced as whole sets.
	 */
	public boolean updateEditableSeriesInfo(Series iSeries, SERIESEDITABLE field) {
		switch (field) {
		case DESCRIPTION:
			updateTextField("series", "_description", iSeries.get_description(),
					iSeries.get_key());
			break;
		case PRESENTATION:
			updateTextField("series", "_presentation",
					iSeries.get_presentation(), iSeries.get_key());
			break;
		case FINDINGS:
			updateTextField("series", "_findings",
					iSeries.get_findings(), iSeries.get_key());
			break;
		case DIAGNOSIS:
			updateTextField("series", "_diagnosis", iSeries.get_diagnosis(),
					iSeries.get_key());
			break;
		case KEYWORDS:
			updateKeywords(iSeries.get_key(), iSeries.get_keywords());
			break;
		case DIVISIONS:
			updateDivisions(iSeries.get_key(), iSeries.get_divisions());
			break;
		}
		markEdited("series", iSeries.get_key());
		
		return true;
	}

	/**
	 * Only presentation, findings and diagnosis are written; any other field only marks the case
	 * edited.
	 */
	public boolean updateEditableCaseInfo(Case tempCase, SERIESEDITABLE field) {
		switch (field) {
		case PRESENTATION:
			updateTextField("cases", "_presentation",
					tempCase.get_presentation(), tempCase.get_key());
			break;
		case FINDINGS:
			updateTextField("cases", "_findings",
					tempCase.get_findings(), tempCase.get_key());
			break;
		case DIAGNOSIS:
			updateTextField("cases", "_diagnosis", tempCase.get_diagnosis(),
					tempCase.get_key());
			break;
		}
		markEdited("cases", tempCase.get_key());
		
		return true;
	}

	/**
	 * Removes the series with its divisions, keywords and image links, then puts each former image
	 * into its own new series under a random UUID, at order 1, owned by the current user and
	 * marked edited. The new series get no _valid value and none of the old divisions or keywords.
	 */
	public void unlinkSeries(String seriesKey) {
		// the images are read before their links go
		List<String> sha256s = getSHA256BySeriesKey(seriesKey);
		// delete old series info
		getWritableDatabase().delete("divisions", "_key=?",
				new String[] { seriesKey });
		getWritableDatabase().delete("keywords", "_key=?",
				new String[] { seriesKey });
		getWritableDatabase().delete("seriesImages", "_seriesKey=?",
				new String[] { seriesKey });
		getWritableDatabase().delete("series", "_key=?",
				new String[] { seriesKey });

		for (Iterator<String> itr = sha256s.iterator(); itr
				.hasNext();)
			try {
				String tempSeriesKey = UUID.randomUUID().toString();
				// create new series
				ContentValues values = new ContentValues();
				values.put("_key", tempSeriesKey);
				values.put("_owner", radiant.getmCurrentUser().getUserID());
				values.put("_edited", 1);
				values.put("_lastUpdated", new Timestamp(System
						.currentTimeMillis()).toString());
				getWritableDatabase().insertWithOnConflict("series", null,
						values, SQLiteDatabase.CONFLICT_ROLLBACK);

				ContentValues linkValues = new ContentValues();
				linkValues.put("_seriesKey", tempSeriesKey);
				linkValues.put("_sha256", itr.next());
				linkValues.put("_order", 1);
				getWritableDatabase().insertWithOnConflict("seriesImages",
						null, linkValues, SQLiteDatabase.CONFLICT_ROLLBACK);
			} catch (Exception e) {
				e.printStackTrace();
			}
	}
	
	/**
	 * Creates a series under a random UUID, valid when the list is not empty, links the images
	 * with their own _order values and marks it edited. addNewSeriesImages opens a nested
	 * transaction, which commits only with this outer one; an exception is printed and everything
	 * is rolled back.
	 */
	public void startNewSeries(List<SeriesImage> images) {
		System.out.println("startNewSeries");

		getWritableDatabase().beginTransaction();
		try {
			String seriesKey = UUID.randomUUID().toString();

			ContentValues values = new ContentValues();
			values.put("_key", seriesKey);
			values.put("_valid", images.size() > 0);
			values.put("_owner", radiant.getmCurrentUser().getUserID());
			getWritableDatabase().insertWithOnConflict("series", null, values,
					SQLiteDatabase.CONFLICT_ROLLBACK);

			addNewSeriesImages(images, seriesKey);
			markEdited("series", seriesKey);
			getWritableDatabase().setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			getWritableDatabase().endTransaction();
		}
	}
	
	/**
	 * For each image of the series, the image row is deleted only when no other series links it.
	 * Example: series S holds A and B, and B is also in T; only A's row goes and 1 is returned.
	 * The series, divisions, links and keywords are deleted last.
	 */
	private Integer deleteSeries(String seriesKey, Boolean deleteLocalImages) {
		String sha256;
		Integer deletedImages = 0;
		Cursor c;
		Cursor cImages = getReadableDatabase().query(true, "seriesImages",
				new String[] { "_sha256" }, "_seriesKey=?",
				new String[] { seriesKey }, null, null, null, null);
		// moveToNext on a new cursor lands on the first row, so every image of the series is
		// visited.
		while (cImages.moveToNext()) {
			sha256 = cImages
					.getString(cImages.getColumnIndex("_sha256"));
			c = getReadableDatabase().query("seriesImages",
					new String[] { "_seriesKey" },
					"_seriesKey != ? AND _sha256 =?",
					new String[] { seriesKey, sha256 }, null, null,
					null);
			if (!c.moveToFirst())
				deletedImages += deleteImage(sha256, deleteLocalImages);
			c.close();
		}
		cImages.close();
		// series
		getWritableDatabase().delete("series", "_key=?",
				new String[] { seriesKey });
		// divisions
		getWritableDatabase().delete("divisions", "_key=?",
				new String[] { seriesKey });
		// seriesImages
		getWritableDatabase().delete("seriesImages", "_seriesKey=?",
				new String[] { seriesKey });
		// keywords
		getWritableDatabase().delete("keywords", "_key=?",
				new String[] { seriesKey });
		return deletedImages;
	}
	
	/**
	 * Plain insert with _savedToCloud 0; insert returns -1 when it fails, for instance when the
	 * hash already has a row, and the method then returns null instead of the key.
	 */
	private String addImage(RADIANTImage imageInfo) {
		ContentValues values = new ContentValues();
		values.put("_folder", imageInfo.get_folder());
		values.put("_file", imageInfo.get_file());
		values.put("_owner", imageInfo.get_owner());
		// join data
		values.put("_sha256", imageInfo.get_key());
		values.put("_valid", imageInfo.get_valid());
		values.put(
				"_savedToCloud",
				0);

		return getWritableDatabase().insert("images", null, values) != -1 ? imageInfo
				.get_key() : null;
	}
	
	/**
	 * Returns only the images whose rows were newly inserted.
	 */
	private List<SeriesImage> addListOfImages(
			List<SeriesImage> imageList) {
		List<SeriesImage> addedImages = new ArrayList<SeriesImage>();
		for (SeriesImage imageInfo : imageList) {
			if (addImage(imageInfo) != null)
				addedImages.add(imageInfo);
		}
		return addedImages;
	}
	
	/**
	 * One compiled statement is reused, with its bindings overwritten for each image. Every image
	 * needs a non-null key and order, and orders must be unique within the series because of the
	 * (_seriesKey, _order) key. When any insert throws, the transaction rolls back, no link is
	 * kept and false is returned. Captions are not written.
	 */
	private boolean addNewSeriesImages(List<SeriesImage> images,
			String seriesKey) {
		try {
			getWritableDatabase().beginTransaction();
			String sql = "INSERT INTO seriesImages (_seriesKey, _sha256, _keyImage, "
					+ "_order) VALUES (?, ?, ?, ?)";
			SQLiteStatement insert = getWritableDatabase().compileStatement(sql);

			for (SeriesImage image : images) {
				insert.bindString(1, seriesKey);
				insert.bindString(2, image.get_key());
				insert.bindLong(3, convertBooleanToInt(image.get_keyImage()));
				insert.bindLong(4, image.get_order().intValue());
				insert.execute();
			}

			getWritableDatabase().setTransactionSuccessful();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			getWritableDatabase().endTransaction();
		}
		return false;
	}
	
	/**
	 * The file is deleted only when local images are to be deleted and the image is recorded as
	 * saved to the cloud, so a file not yet uploaded stays on disk. Returns the number of image rows removed, which is 0 or 1 because
	 * _sha256 is the key.
	 */
	private Integer deleteImage(String sha256, Boolean deleteLocalImages) {
		Cursor c = getReadableDatabase().query("images",
				new String[] { "_folder", "_file", "_savedToCloud" },
				"_sha256=?",
				new String[] { sha256 }, null, null, null);
		// delete local copy
		if (c.moveToFirst()) {
			if (deleteLocalImages && c.getInt(c.getColumnIndex("_savedToCloud")) == 1) {
				File file = new File(c.getString(c
						.getColumnIndex("_folder")), c.getString(c
						.getColumnIndex("_file")));
				file.delete();
			}
		}
		c.close();
		return getWritableDatabase().delete("images", "_sha256=?",
				new String[] { sha256 });
	}
	
	/**
	 * Returns null when the series is missing or its diagnosis is NULL.
	 */
	private String getDiagnosis(String seriesKey) {
		Cursor c = getReadableDatabase().query(
				true,
				"series",
				new String[] { "_diagnosis" },
				"_key=?", new String[] { seriesKey }, null, null, null, null);

		String diagnosis = null;

		if (c.moveToFirst()) {
			diagnosis = c.getString(c.getColumnIndex("_diagnosis"));
			c.close();
		}
		return diagnosis;
	}

	/**
	 * Keywords come back sorted and without repeats; when the key has none the result is a
	 * fixed-size empty list that cannot be added to.
	 */
	private List<String> getKeywordsByKey(String key) {
		Cursor c = getReadableDatabase().query("keywords",
				new String[] { "_keyword" }, "_key =?", new String[] { key },
				null, null, "_keyword");

		List<String> list;

		if (c.moveToFirst()) {
			list = new ArrayList<String>();
			do {
				if (!list.contains(c.getString(c.getColumnIndex("_keyword"))))
					list.add(c.getString(c.getColumnIndex("_keyword")));
			} while (c.moveToNext());
			c.close();
		} else
			list = Arrays.asList();
		return list;
	}

	/**
	 * The divisions table holds case, teaching-file and series keys alike, so all of them are
	 * returned. Returns null when none is filed under the division.
	 */
	private List<String> getSeriesByDivision(Integer division) {
		Cursor c = getReadableDatabase().query(true, "divisions",
				new String[] { "_key" }, "_division=?", new String[] { Integer.toString(division) },
				null, null, null, null);

		List<String> list = null;

		if (c.moveToFirst()) {
			list = new ArrayList<String>();
			do {
				if (!list.contains(c.getString(c.getColumnIndex("_key"))))
					list.add(c.getString(c.getColumnIndex("_key")));
			} while (c.moveToNext());
		}
		return list;
	}

	/**
	 * Counts link rows, not distinct images, so an image placed twice in the series counts twice.
	 */
	private Integer getSeriesValidImageCount(String seriesKey) {
		Cursor c = getReadableDatabase()
				.rawQuery(
						"SELECT COUNT(seriesImages._seriesKey) imageCount FROM "
								+ "seriesImages JOIN images ON seriesImages._sha256 = images._sha256 WHERE "
								+ "images._valid=? AND seriesImages._seriesKey=?",
						new String[] { Integer.toString(1), seriesKey });

		return c.moveToFirst() ? Integer.valueOf(c.getInt(c
				.getColumnIndex("imageCount"))) : 0;
	}

	/**
	 * Lists every download recorded for the current user, whatever its status.
	 */
	public List<Long> getInProgressDownloads() {
		List<Long> downloadIDs = new ArrayList<Long>();
		Cursor c = getReadableDatabase().query("downloads",
				new String[] { "_downloadID" }, "_owner=?",
				new String[] { radiant.getmCurrentUser().getUserID() }, null, null, null);
		if (c.moveToFirst()) {
			do {
				downloadIDs.add(c.getLong(c.getColumnIndex("_downloadID")));
			} while (c.moveToNext());
		}
		return downloadIDs;
	}

	/**
	 * Returns an empty list when the series has no image links.
	 */
	private List<String> getSHA256BySeriesKey(String seriesKey) {
		List<String> sha256s = new ArrayList<String>();
		Cursor c = getReadableDatabase().query(true, "seriesImages",
				new String[] { "_sha256" }, "_seriesKey=?",
				new String[] { seriesKey }, null, null, null, null);

		if (c.moveToFirst()) {
			do {
				sha256s.add(c.getString(c.getColumnIndex("_sha256")));
			} while (c.moveToNext());
		}
		return sha256s;
	}

	/**
	 * Sets _edited to 1 and _lastUpdated to now, which is what makes getLocalData and
	 * getLocalInventory with editedOnly pick the row up. Failures are printed, not thrown.
	 */
	private void markEdited(String table, String key) {
		try {
			ContentValues values = new ContentValues();
			values.put("_edited", 1);
			values.put("_lastUpdated",
					new Timestamp(System.currentTimeMillis()).toString());

			getWritableDatabase().updateWithOnConflict(table, values,
					"_key = ?", new String[] { key },
					SQLiteDatabase.CONFLICT_ROLLBACK);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The old set is deleted, then each entry is inserted. A duplicate entry breaks the (_key,
	 * _division) key, throws, and the method returns false, keeping the entries inserted before
	 * it. The list must not be null.
	 */
	private boolean updateDivisions(String key, List<Integer> divisions) {
		// delete old divisions
		getWritableDatabase().delete("divisions", "_key=?",
				new String[] { key });
		try {
			for (Integer i : divisions) {
				ContentValues values = new ContentValues();
				values.put("_key", key);
				values.put("_division", i);
				getWritableDatabase().insertWithOnConflict("divisions", null,
						values, SQLiteDatabase.CONFLICT_ROLLBACK);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * Same rules as updateDivisions, for the (_key, _keyword) key.
	 */
	private boolean updateKeywords(String key, List<String> keywords) {
		// delete old keywords
		getWritableDatabase().delete("keywords", "_key=?",
				new String[] { key });
		try {
			for (String s : keywords) {
				ContentValues values = new ContentValues();
				values.put("_key", key);
				values.put("_keyword", s);
				getWritableDatabase().insertWithOnConflict("keywords", null,
						values, SQLiteDatabase.CONFLICT_ROLLBACK);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * Copies the given progress into the record with this id; an unknown id updates nothing.
	 */
	public void updateDownload(Long id, int status, String reason, long bytesSoFar, long totalSize,
			String lastModifiedTimestamp) {
		ContentValues values = new ContentValues();

		values.put("_status", status);
		values.put("reason", reason);
		values.put("bytes_so_far", bytesSoFar);
		values.put("total_size", totalSize);
		values.put("last_modified_timestamp", lastModifiedTimestamp);

		getWritableDatabase().update("downloads", values, "_downloadID=?",
				new String[] { Long.toString(id) });
	}
	
	/**
	 * Writes one column with _edited 0 and a fresh _lastUpdated; the callers shown call markEdited
	 * afterwards, which sets _edited back to 1. Always returns true.
	 */
	private boolean updateTextField(String tableName, String columnName, String newValue,
			String key) {
		ContentValues values = new ContentValues();
		values.put(columnName, newValue);
		values.put("_edited", 0);
		values.put("_lastUpdated",
				new Timestamp(System.currentTimeMillis()).toString());
		getWritableDatabase().updateWithOnConflict(tableName, values,
				"_key=?", new String[] { key },
				SQLiteDatabase.CONFLICT_ROLLBACK);	
		return true;
	}

	/**
	 * Updates every link of this image in the series, so an image placed at several positions
	 * changes at all of them. Always returns true.
	 */
	private boolean updateImageField(String columnName, String newValue,
			String seriesKey, String sha256) {
		ContentValues values = new ContentValues();
		values.put(columnName, newValue);
		getWritableDatabase().updateWithOnConflict("seriesImages", values,
				"_seriesKey = ? AND _sha256 = ?",
				new String[] { seriesKey, sha256 },
				SQLiteDatabase.CONFLICT_REPLACE);
		return true;
	}

	/**
	 * Deletes the record for this download id; an unknown id deletes nothing.
	 */
	public void removeDownload(Long id) {
		getWritableDatabase().delete("downloads", "_downloadID=?", new String[] { Long.toString(id) });
	}
	
}
