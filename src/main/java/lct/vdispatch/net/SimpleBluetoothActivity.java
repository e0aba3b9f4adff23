/*
 * Lists the adapter's bonded devices by name and address. Tapping one appends its name and address
 * as a row in the bluetooth table, returns RESULT_OK and closes the screen. BluetoothService reads
 * the last row of that table, so the latest choice is the one used.
 */
package lct.vdispatch.net;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import lct.vdispatch.models.DBManager;

/**
 * Lists the bonded Bluetooth devices; the one tapped is stored in the bluetooth table.
 */
public class SimpleBluetoothActivity extends Activity {
	/**
	 * Filled in the same order as the list items, so a tapped position indexes the matching
	 * device.
	 */
	List<BluetoothDevice> devices = new ArrayList<BluetoothDevice>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (bluetoothAdapter == null) {
			Toast.makeText(this, "Bluetooth is not available", Toast.LENGTH_LONG).show();
			finish();
			return;
		}
		List<String> items = new ArrayList<String>();
		try {
			for (BluetoothDevice d : bluetoothAdapter.getBondedDevices()) {
				devices.add(d);
				items.add(d.getName() + "\n" + d.getAddress());
			}
		} catch (SecurityException ex) {
			Toast.makeText(this, "Bluetooth permission denied", Toast.LENGTH_LONG).show();
		}
		setTitle("Select a device");
		ListView lv = new ListView(this);
		lv.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, items));
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				SaveDevice(devices.get(position));
			}
		});
		setContentView(lv);
	}

	private void SaveDevice(BluetoothDevice d) {
		ContentValues cv = new ContentValues();
		String name;
		try {
			name = d.getName();
		} catch (SecurityException ex) {
			name = "";
		}
		cv.put("name", name);
		cv.put("address", d.getAddress());
		DBManager dbManager = new DBManager(this);
		SQLiteDatabase db = dbManager.getWritableDatabase();
		// This appends a row rather than replacing one, so earlier choices stay in the table.
		db.insert("bluetooth", null, cv);
		dbManager.close();
		setResult(RESULT_OK);
		finish();
	}
}
