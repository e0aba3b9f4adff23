/*
 * Creates the app's SQLite database at version 1 through SQLiteOpenHelper. The first time it is
 * opened, onCreate builds five tables: jobs, voip, bluetooth, sessions and driver. onUpgrade does
 * nothing.
 */
package lct.vdispatch.models;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the app's SQLite database "vdispatch.db" and creates its tables.
 */
public class DBManager extends SQLiteOpenHelper {

	private static final String DB_NAME = "vdispatch.db";
	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade on databases that already exist, instead
	 * of onCreate.
	 */
	private static final int DB_VERSION = 1;

	public DBManager(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// PickupAddress.populate reads the jobs columns by index: keep this order.
		db.execSQL("create table jobs (recordid INTEGER, id INTEGER PRIMARY KEY AUTOINCREMENT, pickup TEXT, "
				+ "destination TEXT, price REAL, comments TEXT, lat TEXT, long TEXT, accepted INTEGER, updated INTEGER, "
				+ "cancelled INTEGER, jobno TEXT, job_date TEXT, guid TEXT, signaturePath TEXT, signatureSynced INTEGER)");
		db.execSQL("create table voip (have_data INTEGER)");
		// The voip table starts with exactly one row, whose have_data is 0.
		db.execSQL("insert into voip (have_data) values (0)");
		db.execSQL("create table bluetooth (name TEXT, address TEXT)");
		db.execSQL("create table sessions (name TEXT, logged INTEGER)");
		db.execSQL("create table driver (guid TEXT, driverid TEXT, driverno TEXT, name TEXT, status TEXT, "
				+ "driverclass TEXT, autodispatch TEXT, cmpyno TEXT, browse TEXT, showkeyup TEXT, license TEXT, "
				+ "cellcalls TEXT, timeout TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Only version 1 exists.
	}
}
