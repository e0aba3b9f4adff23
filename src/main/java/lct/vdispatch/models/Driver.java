package lct.vdispatch.models;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * The logged-in driver (the 12 LOGON fields) and the lines it sends to the dispatch server.
 */
public class Driver {

	// Columns of the driver table after guid, in the order of the LOGON fields.
	private static final String[] COLUMNS = { "driverid", "driverno", "name", "status", "driverclass",
			"autodispatch", "cmpyno", "browse", "showkeyup", "license", "cellcalls", "timeout" };

	/***************************************************************************
	 * 0 = driver id 1 = unit no 2 = name 3 = status 4 = driver class
	 * 5 = autodispatch Y/N 6 = company no 7 = browse Y/N 8 = show key-up Y/N
	 * 9 = licence 10 = cell calls Y/N 11 = time-out
	 ***************************************************************************/
	private String[] _info;
	private String _guid;
	private String _portNo;

	/**
	 * info must hold the 12 LOGON fields in the order above, because the getters index it
	 * directly. The array is kept, not copied, so setDriverNo also changes the caller's array.
	 */
	public Driver(String[] info) {
		this._info = info;
		// guid goes into every line this class builds, so set it before building any.
		this._guid = "";
		this._portNo = "";
	}

	public String getGuid() {
		return _guid;
	}

	public void setGuid(String guid) {
		this._guid = guid;
	}

	public void setPortNo(String portNo) {
		this._portNo = portNo;
	}

	public String getDriverNo() {
		return _info[1];
	}

	public void setDriverNo(String driverNo) {
		_info[1] = driverNo;
	}

	public String getDriverClass() {
		return _info[4];
	}

	public String getCMPY_NO() {
		return _info[6];
	}

	public String getshowkeyup() {
		return _info[8];
	}

	public String Login(String lat, String lon) {
		return "LG|" + _guid + "|" + getDriverNo() + "|" + lat + "|" + lon;
	}

	public String KeyUp(String lat, String lon) {
		return "KA|" + _guid + "|" + getDriverNo() + "|" + lat + "|" + lon;
	}

	/**
	 * job is an Object and is printed by string concatenation; null prints as "null".
	 */
	public String AcceptJob(int recordId, Object job, String lat, String lon) {
		return "AC" + jobPart(recordId, job, lat, lon);
	}

	public String TimeToLive(int recordId, int job, String lat, String lon) {
		return "TL" + jobPart(recordId, job, lat, lon);
	}

	public String LocationRequest(int recordId, int job, String lat, String lon) {
		return "LC" + jobPart(recordId, job, lat, lon);
	}

	// "|guid|unit|recordId|job|lat|lon"
	private String jobPart(int recordId, Object job, String lat, String lon) {
		// Example: with guid "g" and unit "12", AcceptJob(5, 77, "1.0", "2.0") gives
		// "AC|g|12|5|77|1.0|2.0".
		return "|" + _guid + "|" + getDriverNo() + "|" + recordId + "|" + job + "|" + lat + "|" + lon;
	}

	/**
	 * Replaces the stored driver with this one.
	 */
	public void saveCurrentDriver(SQLiteDatabase db) {
		ContentValues _cv = new ContentValues();
		_cv.put("guid", _guid);
		for (int i = 0; i < COLUMNS.length; i++) {
			_cv.put(COLUMNS[i], _info[i]);
		}
		// Deleting first keeps the table at one driver row.
		db.delete("driver", null, null);
		db.insert("driver", null, _cv);
	}

	/**
	 * The last stored driver, or null when none is stored.
	 */
	public static Driver getLastDriver(SQLiteDatabase db) {
		Cursor c = db.rawQuery("select * from driver", null);
		try {
			// If several rows exist, the last one is used.
			if (!c.moveToLast()) return null;
			String[] info = new String[COLUMNS.length];
			for (int i = 0; i < COLUMNS.length; i++) {
				// Columns are looked up by name, so the table's column order does not matter here.
				info[i] = c.getString(c.getColumnIndex(COLUMNS[i]));
			}
			Driver drv = new Driver(info);
			drv.setGuid(c.getString(c.getColumnIndex("guid")));
			return drv;
		} finally {
			c.close();
		}
	}
}
