/*
 * Turns one flat SQLite table into a three-level folder tree over its files. insertRowsProd loads
 * the table from a raw text resource only while the table is empty, so it must run before any
 * query returns rows. Each folder query gives the distinct values of one column under the parents
 * it is given, and queryFiles gives the rows at the bottom. All results come back in catalogue
 * order by _id.
 */
package com.velteza.osho;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import static com.velteza.osho.DataOpenHelper.*;

public class DataAdapter {

	private final Context context;
	private final SQLiteDatabase db;

	public DataAdapter(Context context) {
		this.context = context;
		db = new DataOpenHelper(context).getWritableDatabase();
	}

	// Fills the catalogue from res/raw/catalogue.txt once: FOLDER1|FOLDER2|FOLDER3|FILE_NAME|file on the media server
	public void insertRowsProd() {
		// Any existing row skips the whole load, so edits to the resource reach an installed
		// database only after onUpgrade drops the table.
		if (DatabaseUtils.queryNumEntries(db, TABLE_NAME) > 0) return;
		try (BufferedReader in = new BufferedReader(new InputStreamReader(
				context.getResources().openRawResource(R.raw.catalogue), "UTF-8"))) {
			String line;
			while ((line = in.readLine()) != null) {
				// split drops trailing empty fields, so "a|b|c|d|" gives four fields and f[4]
				// throws; every line needs five fields and a non-empty last one.
				String[] f = line.split("\\|");
				ContentValues values = new ContentValues();
				values.put(FOLDER1, f[0]);
				values.put(FOLDER2, f[1]);
				values.put(FOLDER3, f[2]);
				values.put(FILE_NAME, f[3]);
				values.put(FILE_URL, Utilities.MEDIA_SERVER + f[4]);
				db.insert(TABLE_NAME, null, values);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * MIN(_id) gives each distinct value the id of its first row, so ORDER BY keeps file order and
	 * the cursor still has an _id column; where must be empty or start with a space, and values
	 * travel only as bound args.
	 */
	private Cursor distinct(String column, String where, String... args) {
		return db.rawQuery("SELECT MIN(" + KEY_ID + ") AS " + KEY_ID + ", " + column + " FROM " + TABLE_NAME
				+ where + " GROUP BY " + column + " ORDER BY " + KEY_ID, args);
	}

	public Cursor queryFolder1() {
		return distinct(FOLDER1, "");
	}

	public Cursor queryFolder2(String folder1) {
		return distinct(FOLDER2, " WHERE " + FOLDER1 + " = ?", folder1);
	}

	public Cursor queryFolder3(String folder1, String folder2) {
		return distinct(FOLDER3, " WHERE " + FOLDER1 + " = ? AND " + FOLDER2 + " = ?", folder1, folder2);
	}

	public Cursor queryFiles(String folder1, String folder2, String folder3) {
		return db.query(TABLE_NAME, new String[] { KEY_ID, FILE_NAME, FILE_URL },
				FOLDER1 + " = ? AND " + FOLDER2 + " = ? AND " + FOLDER3 + " = ?",
				new String[] { folder1, folder2, folder3 }, null, null, KEY_ID);
	}
}
