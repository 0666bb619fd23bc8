package com.ixvonix.slices.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ixvonix.slices.model.PictureInfo;
import com.ixvonix.slices.model.Session;

import java.io.File;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Vector;

/** DatabaseHelper class designed to keep the informations about sessions and their photos in database **/
public class DatabaseHelper extends SQLiteOpenHelper {

	private static final String TAG = "DatabaseHelper";

	private static final int DATABASE_VERSION_OLD = 1;
	private static final int DATABASE_VERSION_NEW = 2;
	private static final String DATABASE_NAME = "session.db";
	private static final String TABLE_PHOTOS = "photos";
	private static final String TABLE_SESSION = "sessions";
	/*SESSIONS table columns */
	private static final String COLUMN_SESSION_ID = "session_id";
	private static final String COLUMN_SESSION_PATH = "session_path";
	private static final String COLUMN_LINE_1 = "line1";
	private static final String COLUMN_LINE_2 = "line2";
	private static final String COLUMN_SESSION_DATE = "date";
	/*PHOTOS table columns */
	private static final String COLUMN_PHOTOS_NAME = "photo_name";
	/**
	 * Must stay equal to COLUMN_SESSION_DATE: the sessions table is created with this name, but
	 * its queries sort by COLUMN_SESSION_DATE.
	 */
	private static final String COLUMN_DATE = "date";
	/** Photo rows of the session of the given path. */
	private static final String OF_SESSION = COLUMN_SESSION_ID + " IN (SELECT " + COLUMN_SESSION_ID + " FROM "
			+ TABLE_SESSION + " WHERE " + COLUMN_SESSION_PATH + "=?)";
	/**
	 * A photo row by its name, within the session of the given path: other sessions may hold a
	 * photo of the same name.
	 */
	private static final String PHOTO_IN_SESSION = COLUMN_PHOTOS_NAME + "=? AND " + OF_SESSION;

	/**
	 * Kept so deleteSession can reach XMLsHelper after removing a session.
	 */
	private Context mContext = null;

	public DatabaseHelper(Context context) {
		// Opening with version 2 makes SQLiteOpenHelper run onUpgrade on a database created at
		// version 1.
		super(context, DATABASE_NAME, null, DATABASE_VERSION_NEW);
		mContext = context;
	}

	@Override
	public void onCreate(SQLiteDatabase database) {
		database.execSQL("CREATE TABLE " + TABLE_SESSION + " (" + COLUMN_SESSION_ID
				+ " integer primary key autoincrement," + COLUMN_SESSION_PATH + " TEXT not null,"
				+ COLUMN_LINE_1 + " REAL not null," + COLUMN_LINE_2 + " REAL not null,"
				+ COLUMN_DATE + " NUMERIC not null);");

		// Photos link to sessions only through session_id, with no foreign key, so deleting a
		// session must delete its photo rows explicitly.
		database.execSQL("CREATE TABLE " + TABLE_PHOTOS + " (id integer primary key autoincrement,"
				+ COLUMN_PHOTOS_NAME + " TEXT not null," + COLUMN_SESSION_ID
				+ " integer not null," + COLUMN_DATE + " NUMERIC not null);");
	}

	@Override
	public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
		// Rows are read before the drop so they can be copied into the recreated table. Only name,
		// session id and date are kept, and each row gets a new autoincrement id. The sessions
		// table is left as it is.
		ArrayList<PictureFromDB> picturesInfo = getPhotosInfo(database);
		database.execSQL("DROP TABLE IF EXISTS " + TABLE_PHOTOS);
		database.execSQL("CREATE TABLE " + TABLE_PHOTOS + " (id integer primary key autoincrement,"
				+ COLUMN_PHOTOS_NAME + " TEXT not null," + COLUMN_SESSION_ID
				+ " integer not null," + COLUMN_DATE + " NUMERIC not null);");
		// getPhotosInfo returns null, not an empty list, when the table has no rows.
		if (picturesInfo != null)
			for (int i = 0; i < picturesInfo.size(); i++) {
				ContentValues cv = new ContentValues();
				cv.put(COLUMN_PHOTOS_NAME, picturesInfo.get(i).getName());
				cv.put(COLUMN_SESSION_ID, picturesInfo.get(i).getSessionId());
				cv.put(COLUMN_DATE, picturesInfo.get(i).getDate());
				database.insert(TABLE_PHOTOS, null, cv);
			}
	}

	/**
	 * Add a new session row in database, and return the path of the added session.
	 * @param sessionPath
	 * @param lines
	 * @return the session path or null if the insert failed
	 */
	public String addSession(String sessionPath, float[] lines) {
		SQLiteDatabase database = this.getWritableDatabase();
		// Lines are stored as US-formatted text with at most 3 decimals, e.g. 123.4567f becomes
		// "123.457". The REAL column stores it as a number.
		NumberFormat df = DefaultValues.getNumberFormatter();
		ContentValues cv = new ContentValues();
		cv.put(COLUMN_SESSION_PATH, sessionPath);
		cv.put(COLUMN_LINE_1, df.format(lines[0]));
		cv.put(COLUMN_LINE_2, df.format(lines[1]));
		cv.put(COLUMN_DATE, Calendar.getInstance().getTimeInMillis());

		// Returns null when the insert fails; the path is returned only after a successful insert.
		if (database.insert(TABLE_SESSION, null, cv) == -1)
			return null;
		else {
			database.close();
			return sessionPath;
		}
	}

	/**
	 * Add row in PHOTOS table a new picture. 
	 * Add the session id to the session to which it belongs.
	 * @param photoName
	 * @param sessionPath
	 * @return true if everything worked properly and false if the session does not exist or the insert failed.
	 */
	public boolean addPhotoInfo(String photoName, String sessionPath) {
		boolean addSuccessfully = false;
		// The session row must already exist. getSessionId opens and closes its own handle, so it
		// runs before this method opens one.
		int sessionId = getSessionId(sessionPath);

		if (sessionId != -1) {
			SQLiteDatabase database = this.getWritableDatabase();
			ContentValues cv = new ContentValues();
			cv.put(COLUMN_PHOTOS_NAME, photoName);
			cv.put(COLUMN_SESSION_ID, sessionId);
			cv.put(COLUMN_DATE, Calendar.getInstance().getTimeInMillis());
			long rowId = database.insert(TABLE_PHOTOS, null, cv);
			database.close();

			if (rowId != -1) {
				addSuccessfully = true;
			}
		}

		return addSuccessfully;
	}

	/**
	 * Delete all informations about one photo from the database and return true if delete operation worked properly 
	 * or false on no deletion
	 * @param photoName
	 * @param sessionPath - the path of the session that holds the photo
	 * @return
	 */
	public boolean deletePictureInfo(String photoName, String sessionPath) {
		SQLiteDatabase database = getWritableDatabase();

		int nrOfRowsDeletedPhoto = database.delete(TABLE_PHOTOS, PHOTO_IN_SESSION,
				new String[] { photoName, sessionPath });
		database.close();

		return (nrOfRowsDeletedPhoto > 0);
	}

	/**
	 * Search for the last created session by lines, and return it so we can go back to it.
	 * @param lines - session lines
	 * @return the session name or null if no session matches
	 */
	public String getLastCreatedSessionByLines(float[] lines) {
		SQLiteDatabase database = getWritableDatabase();
		// Line values are written as Java float text. They match only when that text equals the
		// stored value, so callers pass lines read back from this table, as deleteSession does.
		String order = "SELECT " + TABLE_SESSION + "." + COLUMN_SESSION_PATH + " FROM "
				+ TABLE_SESSION + " WHERE " + TABLE_SESSION + "." + COLUMN_LINE_1 + "="
				+ lines[0] + " and " + TABLE_SESSION + "." + COLUMN_LINE_2 + "="
				+ lines[1] + " ORDER BY " + TABLE_SESSION + "." + COLUMN_SESSION_DATE + " DESC";
		Cursor cr = database.rawQuery(order, null);
		String sessionPath = null;

		if (cr.moveToFirst()) {
			sessionPath = cr.getString(cr.getColumnIndex(COLUMN_SESSION_PATH));
		}

		cr.close();
		database.close();

		if (sessionPath != null)
			sessionPath = sessionPath.substring(sessionPath.lastIndexOf(File.separator) + 1);

		return sessionPath;
	}

	/**
	 * Get the number of pictures in session.
	 * @param sessionPath - the path of the session
	 * @return nr - number of pictures in session
	 */
	public int getNumberOfPicturesInSession(String sessionPath) {
		SQLiteDatabase database = this.getWritableDatabase();
		// Counts photo rows whose session has exactly this path. An unknown path gives 0.
		String order = "SELECT photos.photo_name FROM photos JOIN sessions WHERE "
				+ TABLE_SESSION + "." + COLUMN_SESSION_ID + " = "
				+ TABLE_PHOTOS + "." + COLUMN_SESSION_ID + " AND "
				+ TABLE_SESSION + "." + COLUMN_SESSION_PATH + " = "
				+ DatabaseUtils.sqlEscapeString(sessionPath);

		Cursor cr = database.rawQuery(order, null);
		int nr = cr.getCount();

		cr.close();
		database.close();

		return nr;
	}

	/**
	 * Get the number of pictures in session and update the database if it needs an update 
	 * @param sessionPath - the path of the session
	 * @return nr - number of pictures in session
	 */	
	public int getUpdatedNumberOfPicturesInSession(String sessionPath) {
		int nr;
		boolean isUpToDate = true;

		// Stale sessions are cleaned first. A failed cleanup throws IllegalStateException instead
		// of returning a count.
		if (needsUpdate(sessionPath)) {
			isUpToDate = updateDatabase(sessionPath);
			if (!isUpToDate)
				throw new IllegalStateException("Invalide number of phtos in database (update falled) for session: "
						+ sessionPath);
			// Recount after cleanup with the same query as getNumberOfPicturesInSession.
			SQLiteDatabase database = this.getWritableDatabase();
			String order = "SELECT photos.photo_name FROM photos JOIN sessions WHERE "
					+ TABLE_SESSION + "." + COLUMN_SESSION_ID + " = "
					+ TABLE_PHOTOS + "." + COLUMN_SESSION_ID + " AND "
					+ TABLE_SESSION + "." + COLUMN_SESSION_PATH + " = "
					+ DatabaseUtils.sqlEscapeString(sessionPath);

			Cursor cr = database.rawQuery(order, null);
			nr = cr.getCount();

			cr.close();
			database.close();
		} else
			nr = getNumberOfPicturesInSession(sessionPath);

		return nr;
	}

	/**
	 * Return all photo info from database in a ArrayList of PictureInfo.
	 * If the photo does not exist then delete his info from database.
	 * If session == null then search for the session path of this photo.
	 * @param sessionPath
	 * @return
	 */
	public ArrayList<PictureInfo> getPhotosInfoBySession(String sessionPath) {
		SQLiteDatabase database = this.getWritableDatabase();

		/* create the order in SQL */
		String order = "SELECT photos.photo_name FROM photos JOIN sessions WHERE "
				+ TABLE_SESSION + "." + COLUMN_SESSION_ID + " = "
				+ TABLE_PHOTOS + "." + COLUMN_SESSION_ID + " AND "
				+ TABLE_SESSION + "." + COLUMN_SESSION_PATH + " = "
				+ DatabaseUtils.sqlEscapeString(sessionPath);
		Cursor cr = database.rawQuery(order, null);
		// createPicturesInfo deletes rows for missing files, so the writable handle is closed only
		// after it returns.
		ArrayList<PictureInfo> pictures = createPicturesInfo(database, cr, sessionPath);
		cr.close();
		database.close();

		return pictures;
	}

	/**
	 * Return all photo info from database in a ArrayList of PictureFromDB.
	 * @param database
	 * @return
	 */
	public ArrayList<PictureFromDB> getPhotosInfo(SQLiteDatabase database) {
		String order = "SELECT * FROM " + TABLE_PHOTOS;
		Cursor cr = database.rawQuery(order, null);
		ArrayList<PictureFromDB> pictures = null;

		// Returns null, not an empty list, when the table is empty.
		if (cr.moveToFirst()) {
			String name = null;
			int sessionId = -1;
			long date = 0;

			for (int i = 0; i < cr.getCount(); i++) {
				name = cr.getString(cr.getColumnIndex(COLUMN_PHOTOS_NAME));
				sessionId = cr.getInt(cr.getColumnIndex(COLUMN_SESSION_ID));
				date = cr.getLong(cr.getColumnIndex(COLUMN_DATE));

				if (pictures == null)
					pictures = new ArrayList<PictureFromDB>();

				pictures.add(new PictureFromDB(name, sessionId, date));
				cr.moveToNext();
			}
		}
		cr.close();
		return pictures;
	}

	/**
	 * Return photo path from database in a ArrayList of String.
	 * If session == null then search for the session name of this photo.
	 * @param sessionPath
	 * @return
	 */
	public ArrayList<String> getPhotosPathBySession(String sessionPath) {
		SQLiteDatabase database = this.getWritableDatabase();

		/* create the order in SQL */
		String order = "SELECT photos.photo_name FROM photos JOIN sessions WHERE "
				+ TABLE_SESSION + "." + COLUMN_SESSION_ID + " = "
				+ TABLE_PHOTOS + "." + COLUMN_SESSION_ID + " AND "
				+ TABLE_SESSION + "." + COLUMN_SESSION_PATH + " = "
				+ DatabaseUtils.sqlEscapeString(sessionPath);
		Cursor cr = database.rawQuery(order, null);
		ArrayList<String> picturesPath = createPicturesPath(database, cr, sessionPath);
		cr.close();
		database.close();

		return picturesPath;
	}

	/**
	 * Create a ArrayList of pictures<String> based on the cursor that you pass
	 * @param database
	 * @param cursor
	 * @param sessionPath
	 * @return
	 */
	private ArrayList<String> createPicturesPath(SQLiteDatabase database, Cursor cursor,
			String sessionPath) {
		ArrayList<String> picturesPath = null;

		// An empty cursor gives null rather than an empty list.
		if (!cursor.moveToFirst())
			return picturesPath;

		if (sessionPath == null) {
			sessionPath = cursor.getString(cursor.getColumnIndex(COLUMN_SESSION_PATH));
		}

		for (int i = 0; i < cursor.getCount(); i++) {
			// Each path is sessionPath + separator + name, e.g. "/a/Beach" + "/" + "img1.jpg".
			StringBuffer photoPath = new StringBuffer();
			photoPath.append(sessionPath);
			photoPath.append(File.separator);
			String photoName = cursor.getString(cursor
					.getColumnIndex(COLUMN_PHOTOS_NAME));
			photoPath.append(photoName);

			if (picturesPath == null)
				picturesPath = new ArrayList<String>();

			// Here i always equals the list size, so this appends.
			picturesPath.add(i, photoPath.toString());
			cursor.moveToNext();
		}

		return picturesPath;
	}

	/**
	 * Create a ArrayList of pictures based on the cursor that you pass
	 * @param database
	 * @param cursor
	 * @param sessionPath
	 * @return
	 */
	private ArrayList<PictureInfo> createPicturesInfo(SQLiteDatabase database, Cursor cursor,
			String sessionPath) {
		ArrayList<PictureInfo> pictures = null;

		if (!cursor.moveToFirst())
			return pictures;

		if (sessionPath == null) {
			sessionPath = cursor.getString(cursor.getColumnIndex(COLUMN_SESSION_PATH));
		}

		for (int i = 0; i < cursor.getCount(); i++) {
			StringBuffer photoPath = new StringBuffer();
			photoPath.append(sessionPath);
			photoPath.append(File.separator);
			String photoName = cursor.getString(cursor
					.getColumnIndex(COLUMN_PHOTOS_NAME));
			photoPath.append(photoName);
			File photo = new File(photoPath.toString());

			// Reading has a side effect: rows of this session whose file is gone are deleted.
			if (!photo.exists())
				database.delete(TABLE_PHOTOS, PHOTO_IN_SESSION, new String[] { photoName, sessionPath });
			else {
				if (pictures == null)
					pictures = new ArrayList<PictureInfo>();

				pictures.add(new PictureInfo(photoPath.toString()));
			}
			cursor.moveToNext();
		}

		return pictures;
	}

	/**
	 * The lines of the most recently created session
	 * @return
	 */
	public float[] getFirstLines() {
		float firstLines[] = null;
		SQLiteDatabase database = this.getWritableDatabase();
		// Newest session first. Returns null when there are no sessions.
		Cursor cr = database.query(TABLE_SESSION, null, null, null, null, null, COLUMN_SESSION_DATE
				+ " DESC");

		if (cr.getCount() != 0) {
			cr.moveToFirst();
			firstLines = new float[] { cr.getFloat(cr.getColumnIndex(COLUMN_LINE_1)),
					cr.getFloat(cr.getColumnIndex(COLUMN_LINE_2)) };
		}

		cr.close();
		database.close();
		return firstLines;
	}

	/**
	 * Check in database whether the session is already added or not
	 * @param sessionPath
	 * @return
	 */
	public boolean isSessionAdded(String sessionPath) {
		boolean sessionAdded = false;
		SQLiteDatabase base = this.getWritableDatabase();
		Cursor cr = base.query(TABLE_SESSION, new String[] { COLUMN_SESSION_PATH },
				COLUMN_SESSION_PATH + "=" + DatabaseUtils.sqlEscapeString(sessionPath), null, null, null, null);
		cr.moveToFirst();

		if (cr.getCount() != 0 ) {
			sessionAdded = true;
		}

		cr.close();
		base.close();
		return sessionAdded;
	}

	/**
	 * Get lines of the session from database (lines values the way are inserted from user).
	 * @param sessionPath
	 * @return
	 */
	public float[] getSessionLines(String sessionPath) {
		float[] lines = null;
		SQLiteDatabase database = this.getWritableDatabase();

		Cursor cr = database.query(TABLE_SESSION, new String[] { COLUMN_LINE_1, COLUMN_LINE_2 },
				COLUMN_SESSION_PATH + "=" + DatabaseUtils.sqlEscapeString(sessionPath), null, null, null, null);
		if (cr.getCount() != 0) {
			cr.moveToFirst();
			lines = new float[] { cr.getFloat(cr.getColumnIndex(COLUMN_LINE_1)),
					cr.getFloat(cr.getColumnIndex(COLUMN_LINE_2)) };

		}

		cr.close();
		database.close();
		return lines;
	}

	/**
	 * Get the session id from the session table based on the path.
	 * If the path does not exist return -1.
	 * @param sessionPath
	 * @return
	 */
	public int getSessionId(String sessionPath) {
		// -1 when no row matches; if several rows share the path, the first is used.
		int sessionId = -1;
		SQLiteDatabase database = this.getWritableDatabase();

		Cursor cr = database.query(TABLE_SESSION, new String[] { COLUMN_SESSION_ID },
				COLUMN_SESSION_PATH + "=" + DatabaseUtils.sqlEscapeString(sessionPath), null, null, null, null);

		if (cr.getCount() != 0) {
			cr.moveToFirst();
			sessionId = cr.getInt(cr.getColumnIndex(COLUMN_SESSION_ID));
		}

		cr.close();
		database.close();
		return sessionId;
	}

	/**
	 * When the user wants to rename one session.
	 * Change the session path in SESSION table. The photos in PHOTOS table will remain in the session based on ID.
	 * @param oldSessionPath
	 * @param newSessionPath
	 * @return
	 */
	public boolean updateSessionPath(String oldSessionPath, String newSessionPath) {
		SQLiteDatabase database = this.getWritableDatabase();
		int rowsAffected;
		ContentValues cv = new ContentValues();
		cv.put(COLUMN_SESSION_PATH, newSessionPath);
		// Only the path changes. session_id stays the same, so photo rows remain linked.
		rowsAffected = database.update(TABLE_SESSION, cv, COLUMN_SESSION_PATH + " = "
				+ DatabaseUtils.sqlEscapeString(oldSessionPath), null);
		database.close();

		return rowsAffected > 0 ;
	}

	/**
	 * Get the number of valid SESSIONS in TABLE_SESSION from DATABASE.
	 * @return
	 */
	public int getNumberOfSessions() {
		// Sessions flagged by needsUpdate are not counted.
		SQLiteDatabase database = this.getReadableDatabase();
		String order = "SELECT * FROM " + TABLE_SESSION;
		Cursor cr = database.rawQuery(order, null);
		int nr = cr.getCount();
		int invalidSessions = 0;

		if (cr != null && cr.moveToFirst()) {
			String session = null;
			for (int i = 0; i < nr; i++) {
				session = cr.getString(cr.getColumnIndex(COLUMN_SESSION_PATH));

				if (needsUpdate(session))
					invalidSessions++;
				cr.moveToNext();
			}
		}

		cr.close();
		database.close();
		return nr - invalidSessions;
	}

	/**
	 * Delete a Session from database, also delete all photos info from it.
	 * @param sessionPath
	 * @return true if delete operation worked properly 
	 */
	public boolean deleteSession(String sessionPath) {
		SQLiteDatabase database = getWritableDatabase();
		Cursor cr = database.query(TABLE_SESSION, new String[] { COLUMN_SESSION_ID },
				COLUMN_SESSION_PATH + "=" + DatabaseUtils.sqlEscapeString(sessionPath), null, null, null, null);
		int rowsAffectedPhoto;
		// Holds the session id first, then the deleted-session count. It stays -1 when the path is
		// unknown, so both deletes then match nothing.
		int rowsAffected = -1;

		if (cr.getCount() != 0) {
			cr.moveToFirst();
			rowsAffected = cr.getInt(cr.getColumnIndex(COLUMN_SESSION_ID));
		}

		// Photo rows are removed before the session row that owns them.
		rowsAffectedPhoto = database.delete(TABLE_PHOTOS, COLUMN_SESSION_ID + "=" + rowsAffected,
				null);
		rowsAffected = database.delete(TABLE_SESSION, COLUMN_SESSION_ID + "=" + rowsAffected, null);

		cr.close();
		database.close();

		XMLsHelper xmlHelper = XMLsHelper.getInstance(mContext);

		// *** Check if session name in xmls has the same path with session path ***
		if (!xmlHelper.getLastSessionName().equals("")) {
			String lastSessionPath = PicturePathProvider.getInstance()
					.getSessionFileWithName(xmlHelper.getLastSessionName()).getPath();

			if (lastSessionPath.equals(sessionPath)) {
				String name = "";
				float lines[] = getFirstLines();

				if (lines != null) {
					name = getLastCreatedSessionByLines(lines);
				} else {
					lines = new float[2];
					lines[0] = lines[1] = -1;
				}

				xmlHelper.updateXML(name, lines);
			}
		}

		// True only when at least one photo row and exactly one session row were removed. A
		// session without photos reports false even though it was deleted.
		return rowsAffectedPhoto > 0 && rowsAffected == 1;
	}

	/**
	 * Clean database of sessions and photos that has been deleted from gallery. 
	 * @return true if some row has been deleted or false if everything it is allright 
	 */
	public boolean cleanDatabase() {
		SQLiteDatabase database = getWritableDatabase();
		String session = null;
		File sessionFile = null;

		Cursor cr = database.query(TABLE_SESSION, new String[] { COLUMN_SESSION_PATH }, null, null,
				null, null, null);
		boolean deleteSuccess = false;

		if (cr != null && cr.moveToFirst()) {

			for (int i = 0; i < cr.getCount(); i++) {
				session = cr.getString(cr.getColumnIndex(COLUMN_SESSION_PATH));

				sessionFile = new File(session);
				// Sessions whose folder no longer exists are removed together with their photos.
				if (!sessionFile.exists()) {
					deleteSession(session);
					deleteSuccess = true;
				}

				cr.moveToNext();
			}
			cr.close();
		}

		database.close();

		return deleteSuccess;
	}

	/**
	 * 
	 * Returns an array with all the sessions from the database*/
	public String[] getSessions() {
		SQLiteDatabase database = this.getWritableDatabase();
		Cursor cr = database.query(TABLE_SESSION, new String[] { COLUMN_SESSION_PATH }, null, null,
				null, null, null);
		// Starts empty and grows one slot at a time.
		Vector<String> sessions = new Vector<String>(0, 1);

		if (cr != null && cr.moveToFirst()) {
			for (int i = 0; i < cr.getCount(); i++) {
				String sessionPath = cr.getString(cr.getColumnIndex(COLUMN_SESSION_PATH));
				// Returns folder names only, not full paths.
				sessions.add(sessionPath.substring(sessionPath.lastIndexOf(File.separator) + 1));
				cr.moveToNext();
			}

			cr.close();
		}

		database.close();
		return sessions.toArray(new String[sessions.size()]);
	}

	/**
	 * First check if the sessions in the database differ from the ones on disk and if they do, 
	 * delete the missing sessions and their pictures from the database.
	 * Return false if the DB is up to date
	 * @return
	 */
	public boolean updateDatabase() {
		String[] sessions = PicturePathProvider.getInstance().getAllSessionsNames();
		// Compares only counts, not names. Returns false both when counts match and when
		// cleanDatabase removed nothing.
		if ((sessions == null && getNumberOfSessions() == 0)
				|| (sessions != null && getNumberOfSessions() == sessions.length))
			return false;

		return cleanDatabase();
	}

	/**
	 * Checks if the corresponding session, given by it's path, has pictures in database that don't 
	 * exists anymore, or that are recorded twice, to remove them and returns true in this case.
	 * @param sessionPath
	 * @return
	 */
	public boolean updateDatabase(String sessionPath) {
		// Stays false when no update was needed. It ends true only if every missing picture's
		// delete removed a row.
		boolean isUptodate = false;

		if (needsUpdate(sessionPath)) {
			/* delete from database all pictures that are missing */
			isUptodate = true;
			ArrayList<String> photosPath = getPhotosPathBySession(sessionPath);
			File file = null;

			for (String photoPath : photosPath) {
				file = new File(photoPath);
				if (!file.exists())
					isUptodate = deletePictureInfo(file.getName(), sessionPath) && isUptodate;
			}

			/* rows that repeat a picture of the session, as when it was added twice, are dropped but the first */
			SQLiteDatabase database = getWritableDatabase();
			database.delete(TABLE_PHOTOS, "id NOT IN (SELECT MIN(id) FROM " + TABLE_PHOTOS + " GROUP BY "
					+ COLUMN_SESSION_ID + ", " + COLUMN_PHOTOS_NAME + ") AND " + OF_SESSION, new String[] { sessionPath });
			database.close();

			/* if all pictures of the session were deleted then delete session from database and remove its empty folder */
			if (getNumberOfPicturesInSession(sessionPath) == 0) {
				deleteSession(sessionPath);
				file = new File(sessionPath);
				if (file.exists() && file.list().length == 0)
					file.delete();
			}
		}

		return isUptodate;
	}

	/**
	 * True only for an existing directory with fewer entries than recorded photo rows. list()
	 * counts every entry, not just pictures. A missing path or a plain file gives false.
	 */
	public boolean needsUpdate(String sessionPath) {
		File file = new File(sessionPath);
		return (file != null && file.isDirectory() && file.list().length < getNumberOfPicturesInSession(sessionPath));
	}

	/**
	 * Get the session name and the number of pictures for all the sessions in an array.
	 * @return array of all the sessions
	 */
	public ArrayList<Session> getSessionsWithNumbers() {
		ArrayList<Session> sessions = null;
		// The inner join with grouped counts omits sessions that have no photo rows. Sorting is
		// case-insensitive on the path.
		String order = "SELECT sessions.session_path,p.NumberOfPictures FROM sessions,"
				+ "(SELECT session_id, count(*) NumberOfPictures from photos "
				+ "GROUP BY photos.session_id)p WHERE p.session_id=sessions.session_id "
				+ "ORDER BY lower(sessions.session_path) ASC";

		SQLiteDatabase database = this.getWritableDatabase();
		Cursor cr = database.rawQuery(order, null);

		if (cr != null && cr.moveToFirst()) {
			String sessionPath = null;
			int nrOfSessions = cr.getCount();
			sessions = new ArrayList<Session>(nrOfSessions);

			for (int i = 0; i < nrOfSessions; i++) {
				sessionPath = cr.getString(cr.getColumnIndex(COLUMN_SESSION_PATH));

				// On the first stale session the cursor is released and the whole listing restarts
				// after cleanup. This repeats until no session is stale, or throws if a cleanup
				// fails.
				if (needsUpdate(sessionPath)) {
					cr.close();
					database.close();
					if (!updateDatabase(sessionPath))
						throw new IllegalStateException("Invalide number of phtos in database (update falled) for session: "
								+ sessionPath);
					return getSessionsWithNumbers();
				}

				sessions.add(new Session(sessionPath, cr.getInt(cr.getColumnIndex("NumberOfPictures"))));
				cr.moveToNext();
			}
			cr.close();
		}

		database.close();
		return sessions;
	}

	/** PictureFromDB class designed to keep all the informations about one photo in database **/
	private class PictureFromDB {
		private String name;
		private int sessionId;
		private long date;

		public PictureFromDB(String name, int sessionId, long date) {
			this.name = name;
			this.sessionId = sessionId;
			this.date = date;
		}

		public long getDate() {
			return date;
		}

		public String getName() {
			return name;
		}

		public int getSessionId() {
			return sessionId;
		}
	}
}
