/*
 * Reads and writes a per-name logged-in flag in the "sessions" table through a database the caller
 * opens and owns.
 */
package lct.vdispatch.models;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class Sessions {

	SQLiteDatabase db;
	
	public Sessions(SQLiteDatabase db) {
		this.db = db;
	}
	
	/**
	 * True only when column index 1 of the last matching row equals 1; a name with no row gives
	 * false.
	 */
	public boolean isLoggedIn(String name) {
		int result = 0;
		Cursor c = db.rawQuery("select * from sessions where name=?", new String[] { name });
		
		if (c.getCount() > 0) {
			if (c.moveToLast()) {
				result = c.getInt(1);
			}
		}
		c.close();
		
		return result == 1;
	}
	
	/**
	 * Both methods return constants, true for Login and false for Logout, matching the state they
	 * set.
	 */
	public boolean Login(String name) {
		setState(name, 1);
		return true;
	}
	
	public boolean Logout(String name) {
		setState(name, 0);
		return false;
	}
	
	private void setState(String name, int value) {
		ContentValues _cv = new ContentValues();
		_cv.put("logged", value);
		// Update only, so a name without an existing row is never added and isLoggedIn stays false
		// for it.
		db.update("sessions", _cv, "name = ?", new String[]{name});
	} 
}
