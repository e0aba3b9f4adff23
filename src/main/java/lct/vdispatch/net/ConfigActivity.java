/*
 * Lets the user choose a Bluetooth device and reconnect to it. Once Bluetooth is on,
 * setupBluetooth shows the last device stored in the bluetooth table, binds BluetoothService and
 * registers a BluetoothReceiver for "BluetoothMic" broadcasts. The binder arrives later through
 * connection and is handed to the receiver then. Picking a device goes through
 * SimpleBluetoothActivity, and its OK result reruns setup. The receiver lives from onStart to
 * onStop; the binding and the database last until onDestroy.
 */
package lct.vdispatch.net;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import lct.vdispatch.models.DBManager;
import lct.vdispatch.ws.BluetoothReceiver;
import lct.vdispatch.ws.BluetoothService;
import lct.vdispatchLight.net.R;

public class ConfigActivity extends PreferenceActivity{ 
	public static int validate=0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// whoconfig is copied from VdispatchActivity when the instance is built, and it decides
		// whether the preference screen is added above the Bluetooth layout.
		if(whoconfig=="S"){
			addPreferencesFromResource(R.layout.config);
		}
		setContentView(R.layout.config_bluetooth);
		dbManager=new DBManager(this);
		db=dbManager.getReadableDatabase();
		bluetoothAdapter=BluetoothAdapter.getDefaultAdapter();
		set_bluetooth=(Button)findViewById(R.id.set_bluetooth);
		reconnect=(Button)findViewById(R.id.reconnect);
		// Both buttons stay off until onStart or the enable prompt finds Bluetooth on.
		set_bluetooth.setEnabled(false);
		reconnect.setEnabled(false);

		if (bluetoothAdapter == null) { //Device does not support Bluetooth
			Toast.makeText(this, "Bluetooth is not available", Toast.LENGTH_LONG).show();
		}
		device=(TextView)findViewById(R.id.device);
		reconnect.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Does nothing until onServiceConnected has delivered the service.
				if(BluetoothServiceBinder!=null){
					BluetoothServiceBinder.start();
					BluetoothServiceBinder.startConnection();
				}
			}
		});
		set_bluetooth.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent in =new Intent(ConfigActivity.this, BluetoothService.class);
				// Stopping BluetoothService before the device list opens ends the old connection;
				// the choice comes back in onActivityResult under REQUEST_CODE.
				stopService(in);
				Intent i = new Intent(ConfigActivity.this, SimpleBluetoothActivity.class);
				startActivityForResult(i, REQUEST_CODE);
			}
		});  
	}
	@Override
	public void onStart(){
		super.onStart();

		// With no adapter this test fails and the else branch runs, so setup still reads the
		// stored device.
		if (bluetoothAdapter != null && !bluetoothAdapter.isEnabled()) {
			Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(enableIntent, TURN_BLUETOOTH);
		} else{
			set_bluetooth.setEnabled(true);
			setupBluetooth();	
		}
		if(myReceiver!=null)myReceiver.getState();
	}
	@Override
	public void onStop(){
		super.onStop();
		// No receiver is registered while Bluetooth is off and setupBluetooth never ran.
		if(myReceiver!=null){
			unregisterReceiver(myReceiver);
			myReceiver=null;
		}
	}
	@Override
	public void onDestroy(){
		super.onDestroy();
		// Unbinds only while a service is held, since connection sets it in onServiceConnected and
		// clears it on disconnect.
		if(BluetoothServiceBinder!=null)unbindService(connection);
		db.close();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_CODE:
			if (resultCode == Activity.RESULT_OK) {
				setupBluetooth();	
				// bindService connects asynchronously, so the binder may not be there yet.
				if(BluetoothServiceBinder!=null)
					BluetoothServiceBinder.start();
			}
			break;
		case TURN_BLUETOOTH:			
			// bluetoothAdapter is non-null here because the enable prompt is sent only when an
			// adapter exists.
			if (bluetoothAdapter.isEnabled()) {// Bluetooth turned on.
				set_bluetooth.setEnabled(true);
				setupBluetooth();
			}
			break;
		}
	}

	private void setupBluetooth(){
		String address="";
		String name="";
		// Takes the last row, with column 0 as the name and column 1 as the address; with an empty
		// table both stay empty and the label shows only the separator.
		Cursor c= db.rawQuery("select * from bluetooth", null);
		if(c.getCount()>0)
			if(c.moveToLast()){
				address=c.getString(1);
				name=c.getString(0);
			}
		c.close();
		device.setText(name+" "+address+" | ...");
		Intent intent=new Intent(ConfigActivity.this, BluetoothService.class);
		// BIND_AUTO_CREATE creates the service if it is not running, and the result arrives later
		// through connection.
		bindService(intent, connection, Context.BIND_AUTO_CREATE);
		// onStart and onActivityResult both get here on a return from the device list
		if(myReceiver!=null)unregisterReceiver(myReceiver);
		// BluetoothServiceBinder may still be null here; onServiceConnected fills in the
		// receiver's binder once it arrives.
		myReceiver=new BluetoothReceiver(device,null,ConfigActivity.this,null, BluetoothServiceBinder,reconnect);
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("BluetoothMic");
		registerReceiver(myReceiver, intentFilter);
	}
	private ServiceConnection connection=new ServiceConnection(){
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The cast needs the service to hand back its BluetoothBinder within the same process.
			BluetoothService.BluetoothBinder binder= (BluetoothService.BluetoothBinder)service;
			BluetoothServiceBinder=binder.getService();
			if(myReceiver!=null){
				myReceiver.binder=BluetoothServiceBinder;
				myReceiver.getState();
			}
		}
		public void onServiceDisconnected(ComponentName className) {
			BluetoothServiceBinder = null;
		}
	};


	/**
	 * Separate request codes let onActivityResult tell the device list from the enable prompt.
	 */
	private final int REQUEST_CODE = 1;
	private final int TURN_BLUETOOTH = 10;
	private String whoconfig=VdispatchActivity.whoconfig;
	/**
	 * Stores one string in the default shared preferences; commit writes it before returning.
	 */
	public static void Write(Context pa,String key, String Value) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(pa);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(key, Value);
		editor.commit();}

	BluetoothReceiver myReceiver;



	BluetoothService BluetoothServiceBinder;
	DBManager dbManager;
	SQLiteDatabase db;
	private BluetoothAdapter bluetoothAdapter=null;
	Button set_bluetooth,reconnect;
	private TextView device;
}
