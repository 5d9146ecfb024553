/*
 * Names the catalogue table and its columns, which DataAdapter takes through a static import, and
 * creates that table on the first open at schema version 1.
 */
package com.velteza.osho;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DataOpenHelper extends SQLiteOpenHelper {

	public static final String DATABASE_NAME = "osho.db";
	public static final String TABLE_NAME = "catalogue";
	public static final String KEY_ID = "_id";
	public static final String FOLDER1 = "FOLDER1";
	public static final String FOLDER2 = "FOLDER2";
	public static final String FOLDER3 = "FOLDER3";
	public static final String FILE_NAME = "FILE_NAME";
	public static final String FILE_URL = "FILE_URL";

	public DataOpenHelper(Context context) {
		// Raising the version from 1 makes onUpgrade drop and recreate the table; insertRowsProd
		// then reloads it, because it finds the table empty.
		super(context, DATABASE_NAME, null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + TABLE_NAME + " (" + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ FOLDER1 + " TEXT, " + FOLDER2 + " TEXT, " + FOLDER3 + " TEXT, "
				+ FILE_NAME + " TEXT, " + FILE_URL + " TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
		onCreate(db);
	}
}
