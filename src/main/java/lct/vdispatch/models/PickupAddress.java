/*
 * Holds one dispatch job and moves it between three forms: pipe-split message fields (the String[]
 * constructor, fromAutoDispatch, toString), rows of the SQLite "jobs" table (GetContentValues,
 * populate, insert, update and delete), and display or speech text. _addressId links an instance
 * to its row. InsertPickUpToDB sets it from the insert result, and every update and delete matches
 * on it, so those calls need an inserted row, a populate result or setAddressId first. The status
 * methods write the shared column set plus one flag, and mirror that flag in memory. setCarIcon
 * maps the job's id to a drawable.
 */
package lct.vdispatch.models;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.widget.ImageView;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import lct.vdispatchLight.net.R;

/**
 * Serializable; every field is a String, a primitive or a Boolean.
 */
public class PickupAddress implements Serializable {

	private String _guid;
	private String _portNo;
	private int _recordID;
	private int _Id;
	private String _Pick;
	private String _Destination;
	private double _Price;
	private String _Comments;
	private String _job_date;
	private String _lat;
	private String _long;
	private String _dest_lat;
	private String _dest_long;
	/**
	 * Row id in the "jobs" table, separate from the _recordID and _Id that come from messages; it
	 * is the int cast of db.insert's result, which is -1 when the insert fails.
	 */
	private int _addressId;
	private int _accepted;
	private int _updated;
	private int _cancelled;
	private String _accNo;
	private Boolean _disabled;
	private String _signaturePath;
	private boolean _signatureSynced;
	
	/**
	 * Strings default to empty and coordinates to "0.0"; _job_date, _dest_lat, _dest_long, _accNo
	 * and _signaturePath stay null.
	 */
	public PickupAddress() {
		this._guid = "";
		this._portNo = "";
		this._recordID = 0;
		this._Id = 0;
		this._Pick = "";
		this._Destination = "";
		this._Price = 0;
		this._Comments = "";
		this._lat = "0.0";
		this._long = "0.0";
		this._accepted = 0;
		this._updated = 0;
		this._cancelled = 0;
		this._signatureSynced = false;
		this._disabled = false;
	}

	/**
	 * Reads from index 1 and never uses index 0. Indices 1, 2, 5 and 6 are unguarded, so an array
	 * shorter than 7 throws. For {"x","g","p","5","abc","A","B","9"} this gives recordID 5, Id 0
	 * because "abc" fails, price 9.0, comments "" because index 8 is missing, and all coordinates
	 * "0.0".
	 */
	public PickupAddress(String[] parametros) {

		/***************************************************************************
		 * 1 = guid 2 = port number 3 = recordId 4 = id 5 = pickup address
		 * 6 = destination address 7 = price 8 = comments 9 = latitude
		 * 10 = longitude 11 = destination latitude 12 = destination longitude
		 ***************************************************************************/
		
		this._guid = parametros[1];
		this._portNo = parametros[2];
		// Catching Exception means both an unparsable value and a missing index fall back to 0.
		try {
		this._recordID = Integer.parseInt(parametros[3]);
		} catch (Exception e) {
			this._recordID = 0;	
		}
		
		try {
		this._Id = Integer.parseInt(parametros[4]);
		} catch (Exception e) {
			this._Id = 0;	
		}
		
		this._Pick = parametros[5];
		this._Destination = parametros[6];
		try {
		this._Price = Double.parseDouble(parametros[7]);
		} catch (Exception e) {
			this._Price = 0;	
		}
		
		// A plain array read can only fail on a missing index, which is what brings in the default
		// here and in the coordinate blocks below.
		try {
		this._Comments = parametros[8];
		} catch (Exception e) {
			this._Comments = "";	
		}
		
		try {
		this._lat = parametros[9];
		} catch (Exception e) {
			this._lat = "0.0";
		}
		
		try {
		this._long = parametros[10];
		} catch (Exception e) {
			this._long = "0.0";
		}
		
		try {
			_dest_lat = parametros[11];
		} catch (Exception e) {
			_dest_lat = "0.0";
		}
		
		try {
			_dest_long = parametros[12];
		} catch (Exception e) {
			_dest_long = "0.0";
		}
		
		this._accepted = 0;
		this._updated = 0;
		this._cancelled = 0;
		
		_disabled = false;
	}
	
	/**
	 * The "RJ|" prefix followed by the same ten fields toString produces.
	 */
	public String RejectJob() {
		return ("RJ|" + this.toString());
	}

	@Override
	public String toString() {
		// Ten pipe-joined fields in the same order the String[] constructor reads them from index
		// 1. Destination coordinates, flags and the account number are left out, and price prints
		// through Double, e.g. 12.0.
		return (_guid + "|" + _portNo + "|" + _recordID + "|" + _Id + "|"
				+ _Pick + "|" + _Destination + "|" + _Price + "|" + _Comments
				+ "|" + _lat + "|" + _long);
	}

	public String Speak() {
		return "New job, Proceed to " + this._Pick;
	}

	//Converts a pick up address to my content values
	private ContentValues GetContentValues(){
		// The column set every save and status method writes. accepted, updated, cancelled and
		// job_date are absent, so an update leaves them alone unless the caller adds one. Price
		// goes in as GetPrice's string, so 0 is stored as "-" and 12.5 as "12.5".
		ContentValues _contentValues = new ContentValues();
		_contentValues.put("recordid", this.GetRecordID());
		_contentValues.put("pickup", this.GetPickUpAddress());
		_contentValues.put("destination", this.GetDestinationAddress());
		_contentValues.put("price", this.GetPrice());
		_contentValues.put("comments", this.GetComments());
		_contentValues.put("lat", this.GetLatitude());
		_contentValues.put("long", this.GetLongitude());
		_contentValues.put("guid", this.GetGuid());
		_contentValues.put("signaturePath", this.getSignaturePath());
		// Stored as 1 or 0; populate reads it back as true when greater than zero.
		_contentValues.put("signatureSynced", this.getSignatureSynced() ? 1 : 0);
		
		return _contentValues;
	}
	
	/**
	 * New rows start with all three flags at 0 and job_date set to the current local time as
	 * MM/dd/yyyy HH:mm:ss, and the same string is kept in memory. The id that insert returns
	 * becomes _addressId.
	 */
	public void InsertPickUpToDB(SQLiteDatabase db){
		ContentValues _cv = GetContentValues();
		_cv.put("accepted", 0);
		_cv.put("updated", 0);
		_cv.put("cancelled", 0);
		
		//Set the date
		SimpleDateFormat  _format = new SimpleDateFormat ("MM/dd/yyyy HH:mm:ss");
		Date _now = new Date();
		String _date = _format.format(_now);
		this._job_date = _date;
		_cv.put("job_date", _date);
		
		//Set the record in the db
		this._addressId = (int)db.insert("jobs", null, _cv);
	}
	
	/**
	 * Like Cancelled, Accepted and CancelAccepted: it sets one flag in both the row and the
	 * object. The WHERE clause matches the id column to _addressId, so nothing changes unless a
	 * row has that id.
	 */
	public void Updated(SQLiteDatabase db){
		ContentValues _cv = GetContentValues();
		_cv.put("updated", 1);
		
		this._updated = 1;
		db.update("jobs", _cv, "id = ?", new String[] { Integer.toString(this._addressId)});
	}
	
	public void Cancelled(SQLiteDatabase db){
		ContentValues _cv = GetContentValues();
		_cv.put("cancelled", 1);
		
		this._cancelled = 1;
		db.update("jobs", _cv, "id = ?", new String[] { Integer.toString(this._addressId)});
	}
	
	public void Accepted(SQLiteDatabase db){
		ContentValues _cv = GetContentValues();
		_cv.put("accepted", 1);
		
		this._accepted = 1;
		db.update("jobs", _cv, "id = ?", new String[] { Integer.toString(this._addressId)});
	}
	
	/**
	 * Clears only accepted; updated and cancelled keep their stored values.
	 */
	public void CancelAccepted(SQLiteDatabase db){
		ContentValues _cv = GetContentValues();
		_cv.put("accepted", 0);
		
		this._accepted = 0;
		db.update("jobs", _cv, "id = ?", new String[] { Integer.toString(this._addressId)});
	}
	
	public void save(SQLiteDatabase db){
		ContentValues _cv = GetContentValues();
		db.update("jobs", _cv, "id = ?", new String[] { Integer.toString(this._addressId)});
	}
	
	/**
	 * Opens its own helper and writable database for one save and closes both in finally, even
	 * when the update throws.
	 */
	public void save(Context ctx) {
		DBManager _helper = null;
		SQLiteDatabase db = null;
		
		try {
			_helper = new DBManager(ctx);
			db = _helper.getWritableDatabase();
			
			save(db);
		} finally {
			if (db != null){
				db.close();
				db = null;
			}
			
			if (_helper != null){
				_helper.close();
				_helper = null;
			}
		}
	} 
	
	public int GetId() {
		return _Id;
	}
	
	public int GetAddressId(){
		return _addressId;
	}
	
	public void setAddressId(int addressId){
		this._addressId = addressId;
	}
	
	public String GetPickUpAddress() {
		return _Pick;
	}
	
	public String GetDestinationAddress() {
		return _Destination;
	}
	
	/**
	 * Zero displays as "-"; any other value uses Double's text, so 12.5 gives "12.5" and the -1
	 * from fromAutoDispatch gives "-1.0".
	 */
	public String GetPrice() {
		return this._Price == 0 ? "-" : Double.toString(this._Price);
	}
	
	public String GetComments() {
		return _Comments;
	}
	
	public String get_job_date() {
		return _job_date;
	}
	
	public void set_job_date(String _job_date) {
		this._job_date = _job_date;
	}
	
	public String GetLatitude() {
		return _lat;
	}
	
	public String GetLongitude() {
		return _long;
	}
	
	public String GetDestLatitude() {
		return _dest_lat;
	}
	
	public String GetDestLongitude() {
		return _dest_long;
	}
	
	public int GetRecordID(){
		return _recordID;
	}
	
	public int GetAccepted(){
		return _accepted;
	}
	
	public int GetUpdated(){
		return _updated;
	}
	
	public int GetCancelled(){
		return _cancelled;
	}
	
	public void setRecordID(int value){
		_recordID = value;
	}
	
	public void setId(int _Id) {
		this._Id = _Id;
	}
	
	public String GetGuid(){
		return this._guid;
	}
	
	public Boolean GetDisabled(){
		return this._disabled;
	}

	public void setGuid(String _guid) {
		this._guid = _guid;		
	}
	
	public void setPortNo(String _portNo) {
		this._portNo = _portNo;	
	}

	public void setPick(String _Pick) {
		this._Pick = _Pick;	
	}

	public void setDestination(String _Destination) {
		this._Destination = _Destination;	
	}

	public void setPrice(double _Price) {
		this._Price = _Price;	
	}

	public void setComments(String _Comments) {
		this._Comments = _Comments;	
	}

	public void setLat(String _lat) {
		this._lat = _lat;		
	}

	public void setLong(String _long) {
		this._long = _long;	
	}
	
	public void setDestLat(String _dest_lat){
		this._dest_lat = _dest_lat;
	}
	
	public void setDestLong(String _dest_long){
		this._dest_long = _dest_long;
	}
	
	public void delete(SQLiteDatabase db){
		String _id = Integer.toString(this.GetAddressId());
		db.delete("jobs", "id=?", new String[] { _id });
	}
	
	/**
	 * Ignores this instance and empties the whole "jobs" table.
	 */
	public void deleteAll(SQLiteDatabase db){
		db.delete("jobs", null, null);
	}

	/**
	 * Uses a different layout from the String[] constructor: [1] guid, [2] id, [3] pickup, [4]
	 * destination, [5] price, [6] comments, [7] latitude, [8] longitude, and an optional [9]
	 * account number. An unparsable id or price becomes -1. Indices up to 8 are unguarded, so
	 * fewer than 9 elements throws.
	 */
	public static PickupAddress fromAutoDispatch(String[] parametros) {
		PickupAddress address = new PickupAddress();
		address.setGuid(parametros[1]);
		try {
		address.setId(Integer.parseInt(parametros[2]));
		} catch (Exception e) {
			address.setId(-1);	
		}
		address.setPick(parametros[3]);
		address.setDestination(parametros[4]);
		try {
		address.setPrice(Double.parseDouble(parametros[5]));
		} catch (Exception e ){
			address.setPrice(-1);	
		}
		address.setComments(parametros[6]);
		address.setLat(parametros[7]);
		address.setLong(parametros[8]);
		
		// The account number is set only for longer messages, and having it is what makes
		// isSpecialJob true.
		if (parametros.length > 9) {
			address.setAccNo(parametros[9]);
		}
		
		return address;
	}

	public String getAccNo() {
		return _accNo;
	}

	public void setAccNo(String _accNo) {
		this._accNo = _accNo;
	}

	public void setDisabled(boolean b) {
		_disabled = b;
		
	}
	
	public String getSignaturePath() {
		return _signaturePath;
	}
	
	public void setSignaturePath(String signaturePath) {
		this._signaturePath = signaturePath;
	}
	
	public boolean getSignatureSynced() {
		return _signatureSynced;
	}
	
	public void setSignatureSynced(boolean signatureSynced) {
		this._signatureSynced = signatureSynced;
	}
	
	public static PickupAddress GetByGuid(SQLiteDatabase db, String guid) {
		// Returns the first row with that guid, or null. The finally block closes the cursor even
		// on the early return.
		Cursor c = db.rawQuery("select * from jobs where guid = ?", new String[] { guid });
		
		try {
			if (c.moveToFirst()) {
				return populate(c);
			}
		} finally {
			if (c != null) {
				c.close();
				c = null;
			}
		}
		
		return null;
	}
	
	/**
	 * Walks from the last row back to the first, so the list is the reverse of the query's order;
	 * an empty table gives an empty list.
	 */
	public static List<PickupAddress> GetResults(SQLiteDatabase _db) {
		List<PickupAddress> _addresses = new ArrayList<PickupAddress>();
		
		Cursor c = _db.rawQuery("select * from jobs", null);
		try {
			
			if (c.getCount() > 0) {
				if (c.moveToLast()) {
					do {
						PickupAddress add = populate(c);

						_addresses.add(add);
					} while (c.moveToPrevious());
				}
			}
		} finally {
			if (c != null) {
				c.close();
				c = null;
			}
		}
		return _addresses;
	}
	
	/*
	 * Gets data from a cursor to a PickUpAddress
	 */
	private static PickupAddress populate(Cursor c) {
		// Reads columns by position, so these indices must match the "jobs" table's column order.
		// _Id, port number, destination coordinates and the account number are not restored and
		// keep the defaults set by the no-argument constructor.
		PickupAddress add = new PickupAddress();

		add._recordID	= c.getInt(0);
		add._addressId	= c.getInt(1);
		add._Pick 		= c.getString(2);
		add._Destination= c.getString(3);
		add._Price 		= c.getDouble(4);
		add._Comments	= c.getString(5);
		add._lat		= c.getString(6);
		add._long		= c.getString(7);
		add._accepted	= c.getInt(8);
		add._updated	= c.getInt(9);
		add._cancelled	= c.getInt(10);
		add._job_date	= c.getString(12);
		add._guid 		= c.getString(13);
		add._signaturePath = c.getString(14);
		add._signatureSynced = c.getInt(15) > 0;
				
		return add;
	}
	
	/**
	 * True for any non-empty account number, which only fromAutoDispatch or setAccNo supplies.
	 */
	public boolean isSpecialJob() {
		return !TextUtils.isEmpty(getAccNo());
	}
	
	public static int getCarIconResource(PickupAddress address){
		// Returns the same drawable whatever address is passed.
		return R.drawable.car_full_size_vans;
	}
	
	public static void setCarIcon(ImageView imageView, PickupAddress address) {
		int res = -1;
		
		// Ids 1 to 4 and 100 to 103 each select a drawable; any other id, including the -1 that
		// fromAutoDispatch uses, leaves res at -1.
		switch (address.GetId()) {
		case 1:
			res = R.drawable.car_honda_accord;
			break;
		case 2:
			res = R.drawable.car_mini_van;
			break;
		case 3:
			res = R.drawable.car_suburban_suv;
			break;
		case 4:
			res = R.drawable.car_lincoln;
			break;
		case 100:
			res = R.drawable.ic_voucher;
			break;
		case 101:
			res = R.drawable.ic_credit_card;
			break;
		case 102:
			res = R.drawable.ic_childseat;
			break;
		case 103:
			res = R.drawable.ic_pet;
			break;
		default:
			break;
		}
		
		// A res of -1 means no mapping, so the view is cleared rather than left showing an icon
		// from earlier.
		if (res < 0) {
			imageView.setImageBitmap(null);
		} else {
			imageView.setImageResource(res);
		}
	}
}
