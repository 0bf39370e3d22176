/*
 * Keeps pass/fail results for a list of test items in one SQLite table, with columns item, name,
 * classname, preresult and result. A constructor picks the database file and table name and stores
 * them in static fields. DatabaseHelper reads those fields when the file is opened or created. On
 * creation it seeds one row per configured item, with both results set to "0". Callers must call
 * open before any query or update, since db is set only there, and close when done.
 */
package com.velrolia.midtest;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DBAdapter {
	private static final String TAG = "DBAdapter";

	/**
	 * Raising this number makes onUpgrade drop the table and re-seed it, losing all stored
	 * results.
	 */
	private static final int DATABASE_VERSION = 6;

	/**
	 * Static, so the last constructor run decides the name used by every later DBAdapter and
	 * helper.
	 */
	private static String DATABASE_NAME = "midtest.db";

	private static String DATABASE_TABLE = "midtest";

	private final Context context;

	private DatabaseHelper DBHelper;
	private SQLiteDatabase db;

	public DBAdapter(Context ctx) {
		this.context = ctx;
		DBHelper = new DatabaseHelper(context);
	}

	/**
	 * Modes 1–4 pick a database and table. Any other value leaves the names from the previous
	 * construction.
	 */
	public DBAdapter(Context ctx, int test_mode) {
		if (test_mode == 1) {
			DATABASE_NAME = "maintest.db";
			DATABASE_TABLE = "maintest";
		} else if (test_mode == 2) {
			DATABASE_NAME = "midtest.db";
			DATABASE_TABLE = "midtest";
		} else if (test_mode == 3) {
			DATABASE_NAME = "midtestagain.db";
			DATABASE_TABLE = "midtestagain";
		} else if (test_mode == 4) {
			DATABASE_NAME = "midtestinternal.db";
			DATABASE_TABLE = "midtestinternal";
		}
		this.context = ctx;
		DBHelper = new DatabaseHelper(context);
	}
	
	public DBAdapter(Context ctx, String dbname) {
			DATABASE_NAME = dbname + ".db";
			DATABASE_TABLE = "dbname";
		this.context = ctx;
		DBHelper = new DatabaseHelper(context);
	}

	// Open the database
	public DBAdapter open() throws SQLException {
		db = DBHelper.getWritableDatabase();
		return this;
	}

	// close the database
	public void close() {
		DBHelper.close();
	}

	/**
	 * For each row, copies result into preresult and resets result to "0". For example, item "3"
	 * with result "2" ends with preresult "2" and result "0". The item value goes into the where
	 * clause without quotes.
	 */
	public void moveResultToPre() {

		Log.i(TAG, "this is databaseinit move\n");

		String[] col = { "item", "preresult", "result" };

		Cursor cur = db.query(DATABASE_TABLE, col, null, null, null, null, null);
		cur.moveToFirst();
		while (cur.isAfterLast() == false) {
			ContentValues cv = new ContentValues();
			cv.put("preresult", cur.getString(2));
			cv.put("result", "0");
			db.update(DATABASE_TABLE, cv, "item =" + cur.getString(0), null);
			cur.moveToNext();
		}
		cur.close();

	}

	/**
	 * Returns the new row id, or -1 if the insert fails.
	 */
	public long insertTitle(String item, String name, String classname,
			String pre_result, String result) {
		ContentValues initialValues = new ContentValues();
		initialValues.put("item", item);
		initialValues.put("name", name);
		initialValues.put("classname", classname);
		initialValues.put("preresult", pre_result);
		initialValues.put("result", result);
		return db.insert(DATABASE_TABLE, null, initialValues);
	}

	public boolean deleteTitle(String classname) {
		// True when at least one row with this classname was removed.
		return db.delete(DATABASE_TABLE, "classname = ?", new String[] { classname }) > 0;
	}

	/**
	 * Returns a cursor already on its first row, holding the item, name and result of rows whose
	 * result equals the argument. The caller must close it.
	 */
	public Cursor getResultTitle(String result) throws SQLException {
		String[] col = { "item", "name", "result" };
		Cursor cur = db.query(DATABASE_TABLE, col, "result = ?", new String[] { result },
				null, null, null);
		if (cur != null) {
			cur.moveToFirst();
		}
		return cur;
	}

	public Cursor getPreResultTitle(String result) throws SQLException {
		String[] col = { "item", "name", "preresult" };
		Cursor cur = db.query(DATABASE_TABLE, col, "preresult = ?",
				new String[] { result }, null, null, null);
		if (cur != null) {
			cur.moveToFirst();
		}
		return cur;
	}

	/**
	 * A pass stores "1" and a fail stores "2", next to the seeded "0". Returns true even when no
	 * row matches the classname, and false only if the update throws.
	 */
	public boolean updateTitle(String classname, boolean result) {

	try{
	 ContentValues cv = new ContentValues();
	 Log.i(TAG, "this is update data\n");
	 if (result)
	 {
	  cv.put("result", "1");
	 }
	 else 
	 {
	  cv.put("result", "2");
	 }
	 db.update(DATABASE_TABLE, cv, "classname = ?", new String[] { classname });
	 return true;
	}catch(SQLException e) {
		  Log.e("ERROR", e.toString());
	 return false;
	 }
	 
	 }

	private static class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context) {

			super(context, DATABASE_NAME, null, DATABASE_VERSION);

		}

		@Override
		public void onCreate(SQLiteDatabase db) {

			try {

				String creat_database = "create table "
						+ DATABASE_TABLE
						+ "(item text not null, name text, classname text, preresult text, result text)";

				db.execSQL(creat_database);

				Log.i(TAG, "this is databaseinit creat\n");

				// Seeds count rows with item numbers 1..count and names and classnames taken from
				// Config by index. For example, index 0 becomes item "1".
				int count = Config.get_count();
				Log.i("count: ", Integer.toString(count));
				String[] sql = new String[count];

				for (int i = 0; i < count; i++) {
					sql[i] = "insert into "
							+ DATABASE_TABLE
							+ "(item, name, classname, preresult, result) values(\""
							+ Integer.toString(i + 1) + "\","+"\""
							+ Config.get_item_name(i) + "\", " + "\""
							+ Config.get_item_classname(i)
							+ "\", '0', '0');";
				}

				int i = 0;
				while (i < count) {
					try {
						db.execSQL(sql[i]);
						i++;
					} catch (SQLException e) {
						Log.e("ERROR", e.toString());
						// Stops at the first failed insert, keeping the rows already added.
						return;
					}
				}

			} catch (SQLException e) {
				Log.e("ERROR", e.toString());
			}
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int OldVersion, int newVersion) {
			Log.e(TAG, "Upgrading database from version " + OldVersion + " to "
					+ newVersion + ", which will destory all old data");
			db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE);
			onCreate(db);
		}

	}
}
