/*
 * Keeps a local SQLite table of uploaded files, with one text-only row per upload. A nested helper
 * creates or migrates the schema. open() must be called before any insert, delete or query,
 * because those use the db field it sets. close() releases the helper's connection.
 */
package com.app.sendspace.mobile.Database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DBUploadedFilesAdapter {
	public static final String KEY_ROWID = "_id";	
	public static final String FILE_NAME = "file_name";
	public static final String FILE_ID = "file_id";
	public static final String DESCRIPTION = "description";
	public static final String FILE_SIZE = "file_size";
	public static final String UP_TIME = "upload_time";
	public static final String FOLDER = "folder";
	public static final String PASSWORD = "password";
	public static final String DIRECT_URL = "direct_url";
	public static final String URL = "file_url";
	public static final String DELETE_URL = "delete_url";
	
	private static final String TAG = "DBUploadedFilesAdapter";
	
	private static final String DATABASE_NAME = "ss_files";
	private static final String DATABASE_TABLE = "files";
	/**
	 * Version 3 matches the create statement below, which already includes delete_url. Existing
	 * databases at a lower version go through onUpgrade.
	 */
	private static final int DATABASE_VERSION = 3;

	/**
	 * Every column besides _id is NOT NULL, so a row can only be stored when all ten values are
	 * non-null.
	 */
	private static final String DATABASE_CREATE =
	"create table files (_id integer primary key autoincrement, "
	+ "file_name text not null, " + "file_id text not null, "
	+ "description text not null, " + "file_size text not null, "
	+ "upload_time text not null, " + "folder text not null, "
	+ "password text not null, " + "direct_url text not null, "
	+ "file_url text not null, " + "delete_url text not null);";

	private final Context context;
	private DatabaseHelper DBHelper;
	private SQLiteDatabase db;

	public DBUploadedFilesAdapter(Context ctx)
	{
		this.context = ctx;
		DBHelper = new DatabaseHelper(context);
	}
	
	private static class DatabaseHelper extends SQLiteOpenHelper
	{
		DatabaseHelper(Context context)
		{
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db)
		{
			db.execSQL(DATABASE_CREATE);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
		{
			Log.w(TAG, "Upgrading database from version " + oldVersion 
					+ " to " + newVersion);
			
			// Only an upgrade from version 2 changes the schema. It adds delete_url with an
			// empty-string default so existing rows satisfy NOT NULL. From any other old version
			// the table is left as it is.
			switch (oldVersion) {
				case 2: 
					try {
						db.execSQL("ALTER TABLE " + DATABASE_TABLE + " ADD COLUMN "
								+ DELETE_URL + " TEXT NOT NULL DEFAULT ''");
					} catch (Exception e) {
						Log.w(TAG, "Upgrading database failed: " + e.getLocalizedMessage());
					}
					
					break;
			}

		}
	}
	
	public DBUploadedFilesAdapter open() throws SQLException
	{
		db = DBHelper.getWritableDatabase();
		return this;
	}

	public void close()
	{
		DBHelper.close();
	}

	/**
	 * Returns the new row id from insert, or -1 when the insert fails, for example when any
	 * argument is null and breaks a NOT NULL column.
	 */
	public long insertFile(String name,String id,String des,String size,String time,String folder,String pass,String direct_url,String url, String delete_url)
	{
		ContentValues initialValues = new ContentValues();
		initialValues.put(FILE_NAME, name);
		initialValues.put(FILE_ID, id);
		initialValues.put(DESCRIPTION, des);
		initialValues.put(FILE_SIZE, size);
		initialValues.put(UP_TIME, time);
		initialValues.put(FOLDER, folder);
		initialValues.put(PASSWORD, pass);
		initialValues.put(DIRECT_URL,direct_url);
		initialValues.put(DELETE_URL, delete_url);
		initialValues.put(URL, url);
		return db.insert(DATABASE_TABLE, null, initialValues);
	}

	public boolean deleteTitle(long rowId)
	{
		// Deletes by primary key, and returns true only when a row with that id existed and was
		// removed.
		return db.delete(DATABASE_TABLE, KEY_ROWID + "=" + rowId, null) > 0;
	}

	public Cursor getAllFiles()
	{
		return db.query(DATABASE_TABLE, new String[] {KEY_ROWID,FILE_NAME, FILE_ID,DESCRIPTION,FILE_SIZE,UP_TIME,FOLDER,PASSWORD,DIRECT_URL,URL,DELETE_URL}, null, null, null, null, null);
		
	}

	/**
	 * The cursor is moved to its first row before it is returned. When no row has that id, the
	 * cursor holds zero rows, moveToFirst just returns false, and the caller must check the count
	 * before reading.
	 */
	public Cursor getFile(long rowId) throws SQLException
	{
		Cursor mCursor =
			db.query(true, DATABASE_TABLE, new String[] {KEY_ROWID,FILE_NAME, FILE_ID,DESCRIPTION,FILE_SIZE,UP_TIME,FOLDER,PASSWORD,DIRECT_URL,URL,DELETE_URL}, 
					KEY_ROWID + "=" + rowId, null,
					null, null, null, null);
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}

}
