/*
 * Login screen for a driver. On start it loads two stored unit-number and license pairs from
 * shared preferences into a spinner, and picking an entry copies that pair into read-only fields.
 * Pressing login joins the pair through Helper.LoginStr and sends it as the drvid argument of a
 * SOAP LOGON call on a background task. The reply's properties are joined with pipes and split
 * into gDriver_Info, and field 3 must read Active before HomeActivity opens. Alongside, it asks
 * for Bluetooth to be turned on, binds and starts BluetoothService, and registers a
 * BluetoothReceiver for the BluetoothMic broadcast; onStop and onDestroy tear these down.
 */
package lct.vdispatch.net;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import lct.vdispatch.models.DBManager;
import lct.vdispatch.models.Helper;
import lct.vdispatch.models.PrefsHandler;
import lct.vdispatch.ws.BluetoothReceiver;
import lct.vdispatch.ws.BluetoothService;
import lct.vdispatch.ws.TBPass;
import lct.vdispatch.ws.ValidateTB;
import lct.vdispatchLight.net.R;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

/**
 * Acts as its own spinner listener, so choosing a row in spDriverNo calls onItemSelected below.
 */
public class VdispatchActivity extends SherlockActivity implements AdapterView.OnItemSelectedListener {

	Intent bluetoothIntent;

	SharedPreferences prefs;

	/**
	 * Refreshed from the Dispatcher preference each time the options menu is created; defaults to
	 * OFF.
	 */
	public String dispAudio = "OFF";

	PrefsHandler	VPrefs;
	String NAMESPACE;
	String URL;
	String METHOD;
	String SOAPACTION;
	/**
	 * Request code that ties the enable-Bluetooth request made in onStart to the matching case in
	 * onActivityResult.
	 */
	private final int TURN_BLUETOOTH = 10;
	String login;
	EditText etDriverNo;
	EditText etTLC_LIC;
	DBManager dbManager;
	SQLiteDatabase db;
	String carid;
	/**
	 * drivers and tlc_lic are parallel lists: index i of each belongs to the same spinner row, so
	 * both are read at the same position.
	 */
	List<String> drivers;
	List<String> tlc_lic;
	Spinner spDriverNo;
	BluetoothReceiver myReceiver;
	private BluetoothAdapter bluetoothAdapter = null;
	/**
	 * Holds the last login reply split on pipes; it is static, so it outlives this activity
	 * instance.
	 */
	public static String[] gDriver_Info;
	Button btnLogin;
	Context c;
	AlertDialog.Builder alert;
	public static String Dispatcher = null;
	public static String ServerName;
	/**
	 * Set to D before ConfigActivity is opened from the Bluetooth menu item, and to S when the
	 * supervisor dialog opens.
	 */
	public static String whoconfig = "D";
	public static String DeviceType = "T";

	AlertDialog.Builder BluetoothAlert;
	/**
	 * Set once login succeeds; onResume then finishes this screen so it leaves the back stack
	 * behind HomeActivity.
	 */
	public Boolean move2home = false;

	BluetoothService BluetoothServiceBinder;



	/**
	 * Once the bind completes, keeps the service instance. If no service named BluetoothMic is
	 * running, it hands the binder to the receiver, calls getState on it and starts the service so
	 * it keeps running apart from the binding.
	 */
	private ServiceConnection connection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			BluetoothServiceBinder = ((BluetoothService.BluetoothBinder) service).getService();
			if (!isServiceRunning("BluetoothMic")) {
				myReceiver.binder = BluetoothServiceBinder;
				myReceiver.getState();
				startService(bluetoothIntent);
			}
		}
		@Override
		public void onServiceDisconnected(ComponentName className) {
			// This should include any code you want called when the Service crashes.
			BluetoothServiceBinder = null;
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		dbManager = new DBManager(this);
		// Opened readable here, closed in onStop and reopened in onStart.
		db = dbManager.getReadableDatabase();

		etDriverNo = (EditText) findViewById(R.id.etUnitNum);
		etTLC_LIC = (EditText) findViewById(R.id.etTLCLIC);

		spDriverNo = (Spinner) findViewById(R.id.spUnitNum);

		// spinner listener
		spDriverNo.setOnItemSelectedListener(this);

		// With no key listener the fields cannot be typed into; their text comes only from
		// preferences and the spinner.
		etTLC_LIC.setKeyListener(null);
		etDriverNo.setKeyListener(null);

		btnLogin = (Button) findViewById(R.id.btnLogin);
		alert = new AlertDialog.Builder(this);
		drivers = new ArrayList<String>();
		tlc_lic = new ArrayList<String>();
		etDriverNo.setEnabled(false);
		etTLC_LIC.setEnabled(false);
		// With readAgain false, the config defaults are written only when they have never been
		// applied before.
		PreferenceManager.setDefaultValues(this, R.layout.config, false);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		VPrefs = new PrefsHandler(this); 
		VPrefs.setChannel("1");
		NAMESPACE = VPrefs.getString("namespace",
				"http://www.service-ns.example/DispatchService/");
		URL = VPrefs.getString("url",
				"http://db.example:4820/VDWBservice.asmx");
		METHOD = "LOGON";
		// The SOAP action is the soapaction preference with the method name appended.
		SOAPACTION = VPrefs.getString("soapaction",
				"http://www.service-ns.example/DispatchService/")+METHOD;
		
		// //Server Setting

		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		ServerName = VPrefs.getString("serverip", "db.example");
		
		// If the adapter is null, then Bluetooth is not supported
		if (bluetoothAdapter == null) {
			Toast.makeText(this, "Bluetooth is not available",
					Toast.LENGTH_LONG).show();
		}

		Button btnClose = (Button) findViewById(R.id.btnClose);
		btnClose.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ActivityManager am = ((ActivityManager) getSystemService(ACTIVITY_SERVICE));
				List<ActivityManager.RunningAppProcessInfo> procInfos = am.getRunningAppProcesses();
				for (ActivityManager.RunningAppProcessInfo processInfo : procInfos) {
					String p_name = processInfo.processName;
					if ((p_name.indexOf("Vdispatch")) != -1) {
					}
					if ((p_name.indexOf("Bluetooth")) != -1) {
					}
				}
				// Closing finishes the activity; onDestroy then stops the Bluetooth service and
				// ends the process.
				finish();
			}
		});

		btnLogin.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Editable driver = etDriverNo.getText();
				Editable license = etTLC_LIC.getText();
				login = Helper.LoginStr(driver.toString(),license.toString());
				// Disabling login stops a second tap from starting another SignOn while one is in
				// flight; onPostExecute turns it back on.
				SetInputEnable(false);
				// Preferences are read again on each click, so settings changed in ConfigActivity
				// apply without recreating this screen.
				NAMESPACE = VPrefs.getString("namespace",
						"http://www.service-ns.example/DispatchService/");
				URL = VPrefs.getString("url",
						"http://db.example:4820/VDWBservice.asmx");
				METHOD = "LOGON";
				SOAPACTION = VPrefs.getString("soapaction",
						"http://www.service-ns.example/DispatchService/")+METHOD;
				new SignOn().execute(login);
			}
		});
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		// position indexes both parallel lists, which always hold two entries each.
		etDriverNo.setText(drivers.get(position));
		etTLC_LIC.setText(tlc_lic.get(position));
	}

	@Override
	public void onStart() {
		super.onStart();
		// The database is closed in onStop, so reopen it when coming back
		if (!db.isOpen()) {
			db = dbManager.getReadableDatabase();
		}
		// Returns whether Bluetooth is currently enabled. This state
		// may be changing at time of return, but is guaranteed to
		// return final States, BluetoothAdapter#STATE_ON or BluetoothAdapter#STATE_OFF.
		// Gets whether Bluetooth is supported on this device.
		if ((bluetoothAdapter!= null) && (!bluetoothAdapter.isEnabled())) {
			// The user's answer comes back to onActivityResult under TURN_BLUETOOTH, which
			// performs the Bluetooth setup.
			Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(enableIntent, TURN_BLUETOOTH);
		} else {
			// Setup runs only when no BluetoothMic service is found, so a second binding and
			// receiver are not created.
			if (!isServiceRunning("BluetoothMic")) {
				setupBluetooth();
			}
		}
		if (myReceiver!=null)
			myReceiver.getState();

		// The fields default to 0000 while the spinner rows below default to a dash.
		etDriverNo.setText(prefs.getString("unitno", "0000"));
		etTLC_LIC.setText(prefs.getString("tlclic", "0000"));
		// The lists are rebuilt on every start so edits to unitno, unitno2, tlclic and tlclic2
		// show up; each always holds exactly two entries.
		drivers = new ArrayList<String>();
		tlc_lic = new ArrayList<String>();
		drivers.add(prefs.getString("unitno", "-"));
		drivers.add(prefs.getString("unitno2", "-"));
		tlc_lic.add(prefs.getString("tlclic", "-"));
		tlc_lic.add(prefs.getString("tlclic2", "-"));

		// Creating adapter for Unit Numbers
		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(
				this, R.layout.spinner_item, drivers);

		// Drop down layout style - list view with radio button
		dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// attaching data adapter to spinner
		spDriverNo.setAdapter(dataAdapter);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, including the return from HomeActivity just before finishing.
		Helper.checkIfGPSEnabled(this);
		if (move2home){
			finish();
		}

	}

	/**
	 * Binding is asynchronous, so BluetoothServiceBinder may still be null when passed to the
	 * receiver here; onServiceConnected later sets myReceiver.binder.
	 */
	private void setupBluetooth() {
		bluetoothIntent = new Intent(VdispatchActivity.this, BluetoothService.class);
		bindService(bluetoothIntent,connection, Context.BIND_AUTO_CREATE);
		myReceiver = new BluetoothReceiver(null,
				(ImageView) findViewById(R.id.ico_bluetooth), this, null,
				BluetoothServiceBinder, BluetoothAlert);

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("BluetoothMic");
		// This registration is undone by unregisterReceiver in onStop.
		registerReceiver(myReceiver, intentFilter);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.layout.menu, menu);
		dispAudio = prefs.getString("Dispatcher", "OFF");
		return true;
	}

	/**
	 * Scans at most 50 running services and compares each full class name exactly with
	 * serviceName. It returns true if any matches, and the loop keeps going after a hit.
	 */
	private boolean isServiceRunning(String serviceName) {
		boolean serviceRunning = false;
		ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		List<ActivityManager.RunningServiceInfo> l = am.getRunningServices(50);
		Iterator<ActivityManager.RunningServiceInfo> i = l.iterator();

		while (i.hasNext()) {
			ActivityManager.RunningServiceInfo runningServiceInfo = i.next();
			if (runningServiceInfo.service.getClassName().equals(serviceName)) {
				serviceRunning = true;
			}
		}
		return serviceRunning;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case R.id.speaker:
			// Speaker and Earpiece both store their choice under Spk_HeadSet; commit writes
			// synchronously before returning.
			SharedPreferences.Editor S_editor = prefs.edit();
			S_editor.putString("Spk_HeadSet", "Speaker");
			S_editor.commit();
			return true;
		case R.id.Earpiece:
			SharedPreferences.Editor E_editor = prefs.edit();
			E_editor.putString("Spk_HeadSet", "Earpiece");
			E_editor.commit();
			return true;
		case R.id.BlueToothConfg:
			whoconfig = "D";
			Intent btc = new Intent(this, ConfigActivity.class);
			startActivity(btc);
			return true;
		case R.id.opciones:
			whoconfig = "S";
			alert = new AlertDialog.Builder(this);
			// c keeps the activity as a context for use inside the dialog listener, where this
			// would mean the listener.
			c = this;
			alert.setTitle("Supervisor Panel");
			alert.setMessage("Please type the password.");

			final EditText input = new EditText(this);
			// Password variation masks what is typed.
			input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			alert.setView(input);

			alert.setPositiveButton("Ok",
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,
						int whichButton) {
					String value = input.getText().toString().trim();

					// An empty or whitespace-only password only shows a toast, and no request is
					// sent.
					if(value.equals(""))
					{
						Toast.makeText(getApplicationContext(), 
								"Must enter a Password", Toast.LENGTH_SHORT).show();
					}
					else{
						String namespace = VPrefs.getString("namespace",
								"http://www.service-ns.example/DispatchService/");
						// have_data is the first column of the first voip row. An empty table
						// leaves it at 1 and selects ValidateTB3; only a stored 0 selects
						// validateTB2.
						int have_data = 1;
						Cursor cur = db.rawQuery("select * from voip",null);
						if(cur.getCount()>0){
							if(cur.moveToFirst()){
								have_data = cur.getInt(0);
							}
						}
						cur.close();
						String method = "";
						if(have_data==0){
							method = "validateTB2";
						}else{
							method = "ValidateTB3";
						}

						String soapaction = VPrefs.getString("soapaction",
								"http://www.service-ns.example/DispatchService/") + method;

						String url = VPrefs.getString("url",
								"http://db.example:4820/VDWBservice.asmx");

						new ValidateTB(c, namespace, method, soapaction, url)
						.execute(value);
					}
				}
			});

			alert.setNegativeButton("Cancel",
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,
						int whichButton) {
				}
			});
			alert.show();
			return true;

		case R.id.opciones_admin:
			alert = new AlertDialog.Builder(this);
			c = this;
			alert.setTitle("Administration Panel");
			alert.setMessage("Please type the password.");

			final EditText inpute = new EditText(this);
			inpute.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			alert.setView(inpute);

			alert.setPositiveButton("Ok",
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,
						int whichButton) {
					// Unlike the supervisor path, the value is not trimmed or checked for empty,
					// and the endpoint values are fixed rather than read from preferences.
					String value = inpute.getText().toString();
					new TBPass(c, "http://www.service-ns.example/DispatchService/", "TBpass", 
							"http://www.service-ns.example/DispatchService/TBpass", 
							"http://db.example:4820/VDWBservice.asmx").execute(value);
				}
			});

			alert.setNegativeButton("Cancel",
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,
						int whichButton) {
				}
			});
			alert.show();
			return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onStop() {
		unregisterReceiver(myReceiver);
		db.close();
		super.onStop();
	}

	// The on Destroy that is called when the application quits
	@Override
	public void onDestroy() {
		// Disconnects the service, stops and unbinds it, then System.exit ends the whole process
		// after the normal destroy.
		BluetoothServiceBinder.disconnect();
		stopService(new Intent(VdispatchActivity.this,BluetoothService.class ));
		unbindService(connection);
		super.onDestroy();
		System.exit(1);
	}

	public void SetInputEnable(Boolean ena) {
		// Only the login button is toggled; the two text fields stay disabled throughout.
		btnLogin.setEnabled(ena);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case TURN_BLUETOOTH:

			// Runs whatever the user answered: set up if no BluetoothMic service is running,
			// otherwise reconnect if the adapter is now enabled.
			if (!isServiceRunning("BluetoothMic")) {
				setupBluetooth();
			} else {
				if (bluetoothAdapter.isEnabled()) {
					BluetoothServiceBinder.startConnection();
				}
			}
			break;
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> arg0) {
	}

	/**
	 * params[0] is the joined login string; the result is either a pipe-joined reply or Error.
	 */
	protected class SignOn extends AsyncTask<Object, Integer, String> {
		@Override
		protected String doInBackground(Object... params) {
			String res = "";
			SoapObject request = new SoapObject(NAMESPACE, METHOD);
			PropertyInfo pi = new PropertyInfo();
			pi.setName("drvid");
			pi.setValue(params[0]);
			pi.setType(String.class);
			request.addProperty(pi);

			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
					SoapEnvelope.VER11);
			// dotNet selects the encoding style that ASMX services expect.
			envelope.dotNet = true;
			envelope.setOutputSoapObject(request);

			HttpTransportSE androidHttpTransport = new HttpTransportSE(URL);

			try {
				androidHttpTransport.call(SOAPACTION, envelope);
				SoapObject resultsSOAPRequest = (SoapObject) envelope
						.getResponse();
				// Twelve slots are always written. An index that fails gives a dash so positions
				// stay aligned, and a pipe follows each one. A reply of A, B, C, Active and no
				// more gives A|B|C|Active|-|…|-| with a trailing pipe; split drops the trailing
				// empty string, leaving 12 elements.
				for (int i = 0; i < 12; i++) {
					try {
						res += resultsSOAPRequest.getPropertyAsString(i);
					} catch (Exception ex) {
						res += "-";
					}
					if (i<12) res +="|";
				}
			} catch (Exception e) {
				// Any transport, fault or cast failure yields Error, which splits into a
				// one-element array.
				res = "Error";
				e.getMessage();
			}

			return res;
		}

		@Override
		protected void onPostExecute(String result) {
			String msg1;
			Log.d("Login Response",result);
			gDriver_Info = result.split("\\|");
			// The short-circuit keeps index 3 from being read when the reply is Error; the status
			// suffix appears only when the array has more than three elements.
			if (gDriver_Info[0].equals("Error") || !gDriver_Info[3].equals("Active")) {
				msg1 = "";
				if (gDriver_Info.length>3)
				   msg1 =  " (Status: " + gDriver_Info[3] + ")";
				Toast.makeText(VdispatchActivity.this,
						"Wrong UserID/License Combination" + msg1, Toast.LENGTH_SHORT)
				.show();
			} else {
				// Setting move2home lets onResume finish this screen when the user comes back to
				// it.
				move2home = true;
				Intent i = new Intent(VdispatchActivity.this, HomeActivity.class);
				startActivity(i);
			}
			SetInputEnable(true);
		}
	}
}
