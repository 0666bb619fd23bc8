/*
 * Checks DatabaseHelper under two conditions: a database file written in the version 1 layout,
 * which the helper must upgrade without losing photo rows, and sessions whose files were deleted
 * from disk, which the app's start and getSessionsWithNumbers must drop.
 */
package com.ixvonix.slices;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import com.ixvonix.slices.model.Session;
import com.ixvonix.slices.utils.DatabaseHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/** The version 1 to 2 upgrade and the cleanup of sessions and pictures whose files are gone. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {

	/**
	 * Counts photo rows with raw SQL, so rows of missing files are counted too.
	 */
	static int photoRows(DatabaseHelper db) {
		Cursor count = db.getReadableDatabase().rawQuery("SELECT count(*) FROM photos", null);
		count.moveToFirst();
		int rows = count.getInt(0);
		count.close();
		return rows;
	}

	@Test
	public void upgradeFromVersionOneKeepsThePhotoRows() {
		Context app = RuntimeEnvironment.getApplication();
		// The version 1 tables are built by hand at the path the helper opens, so creating the
		// helper runs its upgrade.
		File file = app.getDatabasePath("session.db");
		file.getParentFile().mkdirs();
		SQLiteDatabase v1 = SQLiteDatabase.openOrCreateDatabase(file, null);
		v1.execSQL("CREATE TABLE sessions (session_id integer primary key autoincrement,session_path TEXT not null,"
				+ "line1 REAL not null,line2 REAL not null,date NUMERIC not null);");
		v1.execSQL("CREATE TABLE photos (photo_name TEXT not null,session_id integer not null,date NUMERIC not null);");
		// Autoincrement gives this session id 1, which both photo rows name.
		v1.execSQL("INSERT INTO sessions (session_path,line1,line2,date) VALUES (?,200,400,1)", new Object[] { "/s/Trip" });
		v1.execSQL("INSERT INTO photos VALUES (?,?,?),(?,?,?)", new Object[] { "a.jpg", 1, 2, "b.jpg", 1, 3 });
		// Version 1 is what the helper reads as the old schema.
		v1.setVersion(1);
		v1.close();

		DatabaseHelper db = new DatabaseHelper(app);
		// Each path is the folder plus the photo name, in the order the rows were inserted.
		assertEquals(Arrays.asList("/s/Trip/a.jpg", "/s/Trip/b.jpg"), db.getPhotosPathBySession("/s/Trip"));
		db.addPhotoInfo("c.jpg", "/s/Trip");
		assertEquals(3, db.getNumberOfPicturesInSession("/s/Trip"));
		assertEquals(2, db.getReadableDatabase().getVersion());
	}

	@Test
	public void startDropsSessionsAndPicturesWhoseFilesAreGone() throws Exception {
		AppStartTest.reset();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());
		// Empty byte arrays suffice; only whether each file exists matters here.
		File kept = AppStartTest.session("Kept", SettingsTest.LINES, new byte[0], new byte[0]);
		File emptied = AppStartTest.session("Emptied", SettingsTest.LINES, new byte[0]);
		File gone = AppStartTest.session("Gone", SettingsTest.LINES, new byte[0]);
		new File(kept, "IMG_1.jpg").delete();
		new File(emptied, "IMG_0.jpg").delete();
		new File(gone, "IMG_0.jpg").delete();
		gone.delete();

		// The start drops Gone and its photo row, so four rows become three; the rows of Kept's
		// and Emptied's deleted pictures stay for now.
		ZipperTest.startReturning();
		assertArrayEquals(new String[] { "Kept", "Emptied" }, db.getSessions());
		assertEquals(3, photoRows(db));

		// Counting prunes the rows of missing files: Kept keeps 1 of its 2, and Emptied, left with
		// none, loses its row and its folder.
		ArrayList<Session> sessions = db.getSessionsWithNumbers();
		assertEquals(1, sessions.size());
		assertEquals("Kept (1)", sessions.get(0).getNameAndNumber());
		assertEquals(1, photoRows(db));
		assertFalse(emptied.exists());

		// a picture recorded twice is counted once
		File twice = AppStartTest.session("Twice", SettingsTest.LINES, new byte[0]);
		// A second row for the picture that session already recorded, with the same name and
		// folder.
		db.addPhotoInfo("IMG_0.jpg", twice.getPath());
		assertEquals("Twice (1)", db.getSessionsWithNumbers().get(1).getNameAndNumber());
	}
}
