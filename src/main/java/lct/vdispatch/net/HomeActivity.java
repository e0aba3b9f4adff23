/*
 * Runs the driver's home screen for a dispatch client. onCreate reads the driver info array, sets
 * up audio, opens the local database and wires each button. Each button builds a pipe-separated
 * command and sends it through SendToServer, which writes to the bound TCP service; when that
 * throws, or TCP is switched off in preferences, the command goes through a SendRequest to the
 * configured SOAP endpoint instead. Server commands reach PostClientReceived from TCPReceiver
 * broadcasts or from GCM notifications, and it branches on the leading code. Handlers share
 * _activeAddress (the current job), the data list with its txtPositions slot map (browse mode
 * offers), and static flags such as MicPress and TTL_counter. onResume binds the Bluetooth and TCP
 * services and registers the receivers; onStop and onDestroy release them.
 */
package lct.vdispatch.net;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.KeyListener;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import lct.vdispatch.gcm.GcmManager;
import lct.vdispatch.gcm.JobNotification;
import lct.vdispatch.models.Autodispatch;
import lct.vdispatch.models.DBManager;
import lct.vdispatch.models.Driver;
import lct.vdispatch.models.Helper;
import lct.vdispatch.models.PickupAddress;
import lct.vdispatch.models.PrefsHandler;
import lct.vdispatch.models.SoundPoolPlayer;
import lct.vdispatch.models.Speaker;
import lct.vdispatch.net.signature.SignatureActivity;
import lct.vdispatch.net.signature.SyncSignatureAsyncTask;
import lct.vdispatch.ws.BluetoothReceiver;
import lct.vdispatch.ws.BluetoothService;
import lct.vdispatch.ws.GPS;
import lct.vdispatch.ws.GetSMSList;
import lct.vdispatch.ws.ICallback;
import lct.vdispatch.ws.SendRequest;
import lct.vdispatch.ws.Services;
import lct.vdispatch.ws.TBPass;
import lct.vdispatch.ws.ValidateTB;
import lct.vdispatchLight.net.R;

/**
 * The activity is also its own View.OnClickListener; only the signature button is routed to
 * onClick near the end of the class.
 */
public class HomeActivity extends com.actionbarsherlock.app.SherlockActivity implements android.view.View.OnClickListener {
    String				 											TAG = "lct.net.app";
    int 															selected=0;
    Dialog 															bookingDialog,smsDialog;
    AlertDialog.Builder												builder, alert; 
    ImageView														img, imgch, tcpIcon; 
    Socket															socket;
	SendRequest														sendRequest;
	/**
	 * Static, so it is shared by every instance; keyup holds it true while it sends, and TTL skips
	 * its heartbeat whenever it is true.
	 */
	static	Boolean													MicPress=false;
	public static	Boolean											spk_Address=false;
	String[] 														info;
	Button 															btncls,btnmsg,btn_navi,btn_navi2,btntalk,btnch2,btnBack;
	Spinner															spSMS;	
	String															whoconfig,ActiveScr="Home";
	Speaker															spk;
	Button															btnKeyUp,btnAccept,btnCancel,btnLightHeavy,btnExit,btnViewJobs;	
	Intent															navigate_to;
	SharedPreferences												prefs, vdActivity_prefs;
	AudioManager													am;
	/**
	 * Switching_channel is read back through Get_SwitchChannels and onStart; exit_app is set by
	 * the Exit button before the Bluetooth service is stopped.
	 */
	static	Boolean													Switching_channel=false,exit_app=false;
	TextView														jobno, pickupaddress, destination, price, comments, destView;
	RelativeLayout 													homeListLayout, homeLayout,rlJobItem1,rlJobItem2,rlJobItem3,rlJobItem4;
	LinearLayout 													navLayout; 
	TextView 														txtPick1,txtPick2,txtPick3,txtPick4;
	ImageView														imgJobType1,imgJobType2,imgJobType3,imgJobType4;
	/**
	 * Job offers shown in browse mode. setBrowse, UnsetBrowse and clearTable replace the list; BA
	 * commands add to it, while DE commands and each offer's timer remove from it.
	 */
	List<PickupAddress> 											data;
	/**
	 * Maps each PickupAddress on screen to the TextView slot showing it, so a timeout or DE
	 * command can blank that slot; lookups use the address object itself as the key.
	 */
	Hashtable 														txtPositions = new Hashtable<>(); 
	public static	Boolean											NewJobWarning=false;
	static	Boolean													JobReceived=false,doneTalking=false,callkeyup=false;
	/**
	 * Counts TCP broadcasts since the last reset. ProcesarType increments it and sends a heartbeat
	 * once it passes 3; keyup and the WA, AD, RS, JB and TL commands set it back to zero.
	 */
	static	int														TTL_counter=0;
	String[] 														smsList, smsCode, smsMsg, smsListFinal;
	
	String															line = "";		
	private Button													btnSignature;
	
	private KeyListener												listener; 
	PickupAddress 													_activeAddress;
	/**
	 * timeOut is the lifetime of a browse-mode offer in milliseconds, taken from info[11]; puerto
	 * falls back to 8000 when the stored port is missing or not numeric.
	 */
	int																sk_repeat=0,keyupCounter=0,timeOut=0,soundId,Activech=1,AudioRouteSet=0,puerto=8000,AddressID =0;
	Autodispatch													ad; 
	Driver 															_drv; 
	public	Double													Lat = 0.0,Long=0.0;
	public	boolean													BTisOff=true,eVoip=false,AllowCellCalls=true;
	/**
	 * TCPKeyUp is read again from preferences (default true) in keyup and PostClientReceived, and
	 * it chooses between the socket and the SOAP request.
	 */
	boolean															KillCall,TCPKeyUp,receivingJob=false,connected=false;
	Boolean															keyupNotAvailable=false;
	public	String													dispAudio="OFF";
	String															Drv_status="A";
	/**
	 * The pool plays at most five streams at once on the music stream, which onCreate raises to
	 * full volume.
	 */
	SoundPool 														AlertSound = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
	Boolean															browse=false,AutoDispatch=false,isLight=true; 
	String															Account_Room, serverIpAddress;
	Integer															accountToCall=1;
	/**
	 * lastGuid stops the same active job from being inserted into the database twice in a row;
	 * lastGuidSent records the last offer the driver tapped.
	 */
	String															NAMESPACE, URL, SOAPACTION, METHOD, lastGuid="", lastGuidSent="";
	CountDownTimer													waitTimer,keyupWaitTimer; 
	SQLiteDatabase													db;
	DBManager														dbManager;
	BluetoothService												BluetoothServiceBinder;
	BluetoothReceiver												bluetoothReceiver;
	GPSReceiver														gpsReceiver;
	TCPReceiver														tcpReceiver;
	Intent															tcpIntent, serviceIntent = null;
	PrefsHandler VPrefs;
	SoundPoolPlayer sound;
	Handler handler = new Handler(),TL_handler = new Handler(); 
	Context context = this;
	BlockCallReceiver blockcalls = new BlockCallReceiver();
	private Services serviceBinder;
	private BroadcastReceiver registrationReceiver;
	private boolean has_tried_once_to_activate_account = false;
	private Activity contextToBindTo = this; 
	/**
	 * Compared both with serviceBinder.getStatus() in keyup and with the broadcast "type" extra in
	 * ProcesarType.
	 */
	protected static final int CONNECTED = 1;

	/**
	 * Binding hands back the TCP service; starting it as well keeps it running apart from this
	 * binding, so unbinding in onDestroy does not necessarily end it.
	 */
	private ServiceConnection connection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {       
			serviceBinder = ((Services.TCPBinder) service).getService();
			if(!isServiceRunning("TCP")){
				startService(tcpIntent);	
			}
			//Instancio servicio Bluetooth para compartir TCP.
			if(bluetoothReceiver != null){
				bluetoothReceiver.tcp = serviceBinder;
			}
			
		}
		public void onServiceDisconnected(ComponentName className) {
			serviceBinder = null;
		}
	};

	/**
	 * Once the Bluetooth service is bound, the receiver gets both binders and is asked for the
	 * current state so its icon matches.
	 */
	private ServiceConnection BluetoothConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder serviceBlue) {
			BluetoothServiceBinder = ((BluetoothService.BluetoothBinder) serviceBlue).getService();
			if(bluetoothReceiver != null){
				bluetoothReceiver.binder = BluetoothServiceBinder;
				bluetoothReceiver.tcp = serviceBinder;
				bluetoothReceiver.getState();
				bluetoothReceiver.getState();
			}
		}
		public void onServiceDisconnected(ComponentName className) {
			BluetoothServiceBinder = null;
		}
	};

	/**
	 * Disabling the tapped button first stops a second tap from sending another keyup for the same
	 * job; the job's guid becomes the auto-dispatch job number before keyup sends it.
	 */
	View.OnClickListener keyUpListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			((Button) v).setEnabled(false);
			PickupAddress address = (PickupAddress) v.getTag();
			FillAddress(address);
			ad.setSessID(_drv.getGuid());
			ad.setJobNo(address.GetGuid());
			keyup();
		}
	};

	/**
	 * Hides the home detail layout only after its collapse animation ends, so the animation stays
	 * visible.
	 */
	Animation.AnimationListener collapseListenerHome = new Animation.AnimationListener() {
		@Override
		public void onAnimationEnd(Animation animation) {
			homeLayout.setVisibility(View.GONE);
		}

		@Override
		public void onAnimationRepeat(Animation animation) {}

		@Override
		public void onAnimationStart(Animation animation) {}
	};

	Animation.AnimationListener collapseListener = new Animation.AnimationListener() {
		@Override
		public void onAnimationEnd(Animation animation) {
			homeListLayout.setVisibility(View.GONE);
		}

		@Override
		public void onAnimationRepeat(Animation animation) {}

		@Override
		public void onAnimationStart(Animation animation) {}
	};

	/**
	 * The neutral button closes the dialog and asks the TCP service to connect again.
	 */
	DialogInterface.OnClickListener dialogTCPClickListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			switch (which){
			case DialogInterface.BUTTON_NEUTRAL:
				dialog.dismiss();
				serviceBinder.Connect();
				break;
			}
		}
	};
	
	@Override
    public void onCreate(Bundle savedInstancestate) {
		// setContentView must run before any findViewById below, or each lookup returns null.
		super.onCreate(savedInstancestate);
		setContentView(R.layout.home);
		
		// These three local receivers live for the whole activity; onDestroy unregisters them,
		// while the GPS and Bluetooth receivers follow onResume and onStop.
		LocalBroadcastManager.getInstance(this).registerReceiver(mSyncSignatureMessageReceiver,
				new IntentFilter("SYNC_SIGNATURE_EXCEUTE_COMPLETED_SUCCESS_ACTION"));
		LocalBroadcastManager.getInstance(this).registerReceiver(mGcmRegistrationReceiver,
				new IntentFilter("GcmManager_ACTION_REGISTER_ID_CHANGED"));
		LocalBroadcastManager.getInstance(this).registerReceiver(mGcmJobReceiver,
				new IntentFilter("GcmManager_ACTION_NOTIFICATION"));
		
		// The audio setting is copied from a static field of VdispatchActivity and refreshed on
		// every ProcesarType call.
		dispAudio = VdispatchActivity.Dispatcher;
		
		// Turns off vibration for the ringer and for notifications, and sets the music stream to
		// its maximum. The ringer is set to silent and then back to normal. Any failure here is
		// ignored.
		try{
			am = ((AudioManager) getSystemService(AUDIO_SERVICE));
			am.setVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER, AudioManager.VIBRATE_SETTING_OFF);
			am.setVibrateSetting(AudioManager.VIBRATE_TYPE_NOTIFICATION, AudioManager.VIBRATE_SETTING_OFF);
			am.setStreamVolume(AudioManager.STREAM_MUSIC, am.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
			am.setRingerMode(AudioManager.RINGER_MODE_SILENT);
			am.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
		}catch(Exception ex){}
		
		// The call-blocking receiver listens for phone state changes with priority 100, but it is
		// registered only when the driver may not take cell calls.
		IntentFilter callFilter = new IntentFilter("lct.vdispatch.net.BlockCallReceiver");
		callFilter.addAction("android.intent.action.PHONE_STATE");

		callFilter.setPriority(100);
		 
		// Driver info array from the login screen. Indices used here: 1 and 2 build the titles, 5
		// turns on auto-dispatch, 7 turns on browse, 10 allows cell calls and 11 is the offer
		// timeout in seconds.
		info = VdispatchActivity.gDriver_Info;
		soundId = AlertSound.load(this, R.raw.alert,1);
		
		// Seconds to milliseconds, e.g. "30" gives 30000. A value that is not numeric throws out
		// of onCreate.
		timeOut = Integer.parseInt(info[11]) * 1000;
		
		// Any value other than "Y" blocks calls and registers the receiver; a missing entry
		// throws, and the catch then allows calls.
		try
		{
			if (info[10].equals("Y")) 
			{
				AllowCellCalls=true;
			}
			else
			{
				AllowCellCalls=false;
				registerReceiver(blockcalls, callFilter);
			}
		}
		catch(Exception ex11){ AllowCellCalls=true; }
		
		// Browse mode is read only when auto-dispatch is on, so info[7] has no effect for manually
		// dispatched drivers.
		if(info[5].equals("Y"))
		{
			setAutoDispatch(true);
			AutoDispatch = true;
			try{
				if(info[7].equals("Y")){
					browse=true;
				}
			}catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		
		_drv = new Driver(info);
		_activeAddress = new PickupAddress();

		// A 1.5 s timer ticking every 100 ms; only its finish does work, clearing the keyup-busy
		// flag and counter.
		keyupWaitTimer = new CountDownTimer(1500, 100) {
		    public void onTick(long millisUntilFinished) {
		    }
		    public void onFinish() {
		    	keyupNotAvailable = false;
		    	keyupCounter = 0;
		    }
		};

		// One writable database is kept in db; later handlers reopen it when they find it closed.
		dbManager = new DBManager(this);
		db = dbManager.getWritableDatabase();

		_drv.saveCurrentDriver(this.db);
		ad = new Autodispatch();
		
		VPrefs = new PrefsHandler(this);
		VPrefs.setChannel("1");
		
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		
		// Each endpoint comes from PrefsHandler with a built-in default when nothing is stored.
		serverIpAddress = VPrefs.getString("serverip", "10.0.0.4");
		try {
			puerto = Integer.parseInt(VPrefs.getString("puerto", "8000"));
		} catch (Exception e) {
			puerto = 8000;
		}

		NAMESPACE = VPrefs.getString("namespace", "http://www.ws-namespace.example/DispatchService/");
		URL = VPrefs.getString("url", "http://db-host.example:4820/VDWBservice.asmx");
		METHOD = "SendRequest";
		// The SOAP action is the stored prefix followed by the method name, so changing METHOD
		// also requires rebuilding SOAPACTION, as web_ttl does.
		SOAPACTION = VPrefs.getString("soapaction", "http://www.ws-namespace.example/DispatchService/") + METHOD;

		getSupportActionBar().setNavigationMode(8);

      	// Each canned message reads "CODE|Text"; e.g. "A1 | On my way" yields code "A1" and text
      	// "On my way". An entry without a pipe throws an ArrayIndexOutOfBoundsException here.
      	smsList =  getResources().getStringArray(R.array.sms_array);
    	smsCode = new String[smsList.length];
    	smsMsg = new String[smsList.length];
    	
    	int i=0;
    	for(String m: smsList){
    		String[] mSplit = m.split("\\|");
    		smsCode[i] = mSplit[0].trim();
    		smsMsg[i] = mSplit[1].trim();
    		i++;
    	}
    	
    	CheckFileAlert();
		
		if (!AutoDispatch)
			getSupportActionBar().setTitle("Welcome " + info[2] + " - " + info[1] + "! - VDispatch Mobile");
		else
			getSupportActionBar().setTitle("Auto-Dispatch | " + info[2] + " - " + info[1] + "! - VDispatch Mobile");
		
		// The existing line comment applies; onStart sets the same flag again after the activity
		// returns to the foreground.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); // Mantiene la pantalla encendida.
		
      	findViewById(R.id.buttonAsterisk).setVisibility(View.GONE);
      	findViewById(R.id.buttonPound).setVisibility(View.GONE);
      	
      	final Button btnCH2 = (Button) findViewById(R.id.btch2);
     
      	VPrefs.setChannel("1");
      	
    	btnKeyUp = (Button) findViewById(R.id.btnKeyup);
    	btnAccept = (Button) findViewById(R.id.btnAccept);
    	btnCancel = (Button) findViewById(R.id.btnCancel);
    	// Cancel stays disabled until a job arrives or the driver switches to Light.
    	btnCancel.setEnabled(false);
    	btnLightHeavy = (Button) findViewById(R.id.btnLightHeavy);
    	btnExit = (Button) findViewById(R.id.btnExit);
    	btnViewJobs = (Button) findViewById(R.id.btnViewJobs);

        jobno = (TextView) findViewById(R.id.jobno);
        pickupaddress = (TextView) findViewById(R.id.pickupaddress_text);
        destination = (TextView) findViewById(R.id.destination_text);
        
    	imgJobType1 = (ImageView) findViewById(R.id.imgJobType1);
    	imgJobType2 = (ImageView) findViewById(R.id.imgJobType2);
    	imgJobType3 = (ImageView) findViewById(R.id.imgJobType3);
    	imgJobType4 = (ImageView) findViewById(R.id.imgJobType4);
    	
    	txtPick1 = (TextView) findViewById(R.id.txtPick1);
    	txtPick2 = (TextView) findViewById(R.id.txtPick2);
    	txtPick3 = (TextView) findViewById(R.id.txtPick3);
    	txtPick4 = (TextView) findViewById(R.id.txtPick4);
    	
    	txtPick1.setText("");
    	txtPick2.setText("");
    	txtPick3.setText("");
    	txtPick4.setText("");

    	rlJobItem1 = (RelativeLayout) findViewById(R.id.rlJobItem1);
    	rlJobItem2 = (RelativeLayout) findViewById(R.id.rlJobItem2);
    	rlJobItem3 = (RelativeLayout) findViewById(R.id.rlJobItem3);
    	rlJobItem4 = (RelativeLayout) findViewById(R.id.rlJobItem4);
    	
    	rlJobItem1.setClickable(true);
    	rlJobItem2.setClickable(true);
    	rlJobItem3.setClickable(true);
    	rlJobItem4.setClickable(true);
    	
        destView = (TextView) findViewById(R.id.destination);
        price = (TextView) findViewById(R.id.price_text);
        comments = (TextView) findViewById(R.id.comments_text);
    	img = (ImageView) findViewById(R.id.ico_bluetooth);
    	imgch = (ImageView) findViewById(R.id.ico_ch);

    	imgch.setVisibility(View.INVISIBLE);
    	btnCH2.setVisibility(View.INVISIBLE);
    	builder = new AlertDialog.Builder(this);
    	alert = new AlertDialog.Builder(this);

    	//Botón de TCP
    	tcpIcon = (ImageView) findViewById(R.id.ico_tcp);
    	// The TCP icon starts green; ProcesarType turns it red whenever a broadcast type is not
    	// CONNECTED.
    	tcpIcon.setImageResource(R.drawable.green);
		tcpIcon.setVisibility(View.VISIBLE);
		
		btn_navi = (Button) findViewById(R.id.btn_nav);
    	btn_navi2 = (Button) findViewById(R.id.btn_nav2);
    	final Button btncls = (Button) findViewById(R.id.btncls);  
    	btnBack = (Button) findViewById(R.id.btnClsBack);
    	btnmsg = (Button) findViewById(R.id.btnmsg); 
    	btnSignature = (Button) findViewById(R.id.btnSignature);
    	// The signature button shows only while an assigned job is open in browse mode (AD or RS)
    	// and hides again through CLSListener.
    	btnSignature.setVisibility(View.GONE);
    	btnSignature.setOnClickListener(this);
    	
    	KillCall = true; 
    	  
    	// setBrowse uses the buttons and layouts found above, so it has to come after those
    	// lookups.
    	if(browse)
    	{
    		setBrowse();
    	} 
    	
    	//Obtengo listado de mensajes desde el server.
    	GetSMSList getSMS = new GetSMSList(new ICallback(){
    		public void onFinish(String[] result) { 
    			if(result != null){
    				smsList = result;
    				smsCode = new String[smsList.length];
    				smsMsg = new String[smsList.length];
    				
    				int i=0;
    	    		for(String m: smsList){
    	    			String[] mSplit = m.split("\\|");
    	    			smsCode[i] = mSplit[0].trim();
    	    			smsMsg[i] = mSplit[1].trim();
    	    			i++;
    	    		}
    			}
    		}
    	});
    	getSMS.setConfig(NAMESPACE, URL);
    	getSMS.execute();
    	
    	// The list is parsed again on each open, so a list that arrived from the server after
    	// onCreate is the one shown; the selected index is kept between openings.
    	btnmsg.setOnClickListener(new OnClickListener() {
  		  public void onClick(View v) { 
  			  AlertDialog.Builder builder = new AlertDialog.Builder(context);
  			  builder.setTitle("Show dialog");
 
  			smsCode = new String[smsList.length];
    	    smsMsg = new String[smsList.length];
    	    
    	  	int i=0;
    		for(String m: smsList){
    			String[] mSplit = m.split("\\|");
    			smsCode[i] = mSplit[0].trim();
    			smsMsg[i] = mSplit[1].trim();
    			i++;
    		}

  			  builder.setSingleChoiceItems(smsMsg, selected, new DialogInterface.OnClickListener() {
  				public void onClick(DialogInterface dialog, int which) { 
  					selected = which; 
  				}
  			});
  				  
  			builder.setCancelable(true)
  			.setPositiveButton("Send", new DialogInterface.OnClickListener() {
  			 public void onClick(DialogInterface dialog, int id) { 
  				Toast.makeText(context, "Select " + smsCode[selected], Toast.LENGTH_SHORT).show();
  			    // Sends an empty job guid when there is no active job; e.g. code "A1" with job g1
  			    // becomes "A1|On my way|g1".
  			    String jobguid = _activeAddress != null ? _activeAddress.GetGuid() : "";
    				String cmd = smsCode[selected] + "|" + smsMsg[selected] + "|" + jobguid;
    				// Shared send pattern: try the socket first, and on any exception post through
    				// SOAP. Each SendRequest instance is used for one execute, so a fresh one
    				// replaces it right away. A disconnected TCP service is asked to connect
    				// again.
    				if (TCPKeyUp)
    					try {
    						SendToServer(cmd); 
    					} catch (Exception ex) {
    						sendRequest.execute(cmd); 
    						sendRequest = new SendRequest(NAMESPACE, METHOD, SOAPACTION, URL);
    						if (serviceBinder.getStatus() == Services.STATUS_DISCONNECTED){
    							serviceBinder.Connect();
    						}
    					}
  				else {
  					sendRequest.execute(cmd);
  					sendRequest = new SendRequest(NAMESPACE, METHOD, SOAPACTION, URL);
  					if (serviceBinder.getStatus() == Services.STATUS_DISCONNECTED){
						serviceBinder.Connect();
					}
  					
  				}
  			   }
  		  })
  		  .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
  				  public void onClick(DialogInterface dialog, int which) { 
  					  dialog.dismiss();
  				  }
  			  });
  			  
  			AlertDialog alert = builder.create();
  			alert.show();
  		} 
  	});
    	
    	
    	// Close and Back share CLSListener, which clears the job detail and in browse mode returns
    	// to the offer list.
    	btncls.setOnClickListener(CLSListener);
    	btnBack.setOnClickListener(CLSListener);
    	
    	
    	// Switches between channels 1 and 2. It saves the new channel, swaps the channel icon and
    	// rereads the account room. It then disconnects the socket, rebuilds the browse layout
    	// when browse is on, reconnects and clears the switching flag.
    	btnCH2.setOnClickListener(new OnClickListener() {
    		public void onClick(View v) {

    			int cid = 0;
    			if (cid > 0) {
    				AlertDialog alertDialog = new AlertDialog.Builder(HomeActivity.this).create();

    				// Setting Dialog Title
    				alertDialog.setTitle("Switching Channels");

    				// Setting Dialog Message
    				alertDialog.setMessage("Please Try Again");

    				// Setting Icon to Dialog
    				alertDialog.setIcon(R.drawable.cancel1);

    				alertDialog.setButton("OK", new DialogInterface.OnClickListener()
    				{
    					@Override
    					public void onClick(DialogInterface dialog, int which) {
    						alertDialog.dismiss();
    					}
    				});
    				alertDialog.show();
    			} else {
    				AlertDialog alertDialog = new AlertDialog.Builder(HomeActivity.this).create();
    				alertDialog.setIcon(R.drawable.accept48);

    				// Setting Dialog Title
    				alertDialog.setTitle("Successfuly Disconnected");

    				// Setting Dialog Message
    				alertDialog.setMessage("Please Select New Channel Now");

    				// Setting OK Button
    				alertDialog.setButton("OK", new DialogInterface.OnClickListener()
    				{
    					public void onClick(DialogInterface dialog, int which) {
    						alertDialog.dismiss();

    						String msg;
    						if (Activech == 1) {
    							VPrefs.setChannel("2");
    							accountToCall = 2;
    							Activech = 2;
    							Account_Room = VPrefs.getString("acc_room", "");
    							imgch.setImageResource(R.drawable.chw2);
 
    							msg = "Changing to Channel 2";
    							serviceBinder.Disconnect();
    							if(browse)
    							{
    								setBrowse();
    							}
    						} else {
    							VPrefs.setChannel("1");
    							accountToCall = 1;
    							Activech = 1;
    							Account_Room = VPrefs.getString("acc_room", "");
    							imgch.setImageResource(R.drawable.chw1);

    							msg = "Changing to Channel 1";
    							serviceBinder.Disconnect();
    							if(browse)
    							{
    								setBrowse();
    							}
    						}

    						Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();

    						// After the old socket's thread has ended, or its Disconnect closes the new socket.
    						serviceBinder.Reconnect();
    						
    						Set_Switching_channels(false);
    					}
    				});
    				alertDialog.show();
    			}
    		}
    	});
    	
    	destView.setOnClickListener(new OnClickListener()
    	{
    		public void onClick(View v) {
    			destination.setEnabled(true);
    			destination.setFocusable(true);
    		}
    	});
    	
    	
    	btn_navi.setOnClickListener(new OnClickListener()
    	{
    		public void onClick(View v) {
    			// Opens a navigation intent using the full pickup address as the query; it needs
    			// an app that handles the google.navigation scheme.
    			navigate_to = new Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=" + _activeAddress.GetPickUpAddress()));
    			startActivity(navigate_to);
    		}
    	});

    	btn_navi2.setOnClickListener(new OnClickListener()
    	{
    		public void onClick(View v) {
    			// KillCall is cleared before leaving the screen for the navigation app.
    			KillCall = false;
    			String dest = _activeAddress.GetDestinationAddress().trim();
    			navigate_to = new Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=" + dest));
    			startActivity(navigate_to);
    		}
    	});

    	spk = new Speaker(HomeActivity.this,false);
    	
    	// The speakerphone is used only when the saved choice is "Speaker" and VoIP is off; a
    	// choice made in the menu is read again only on the next onCreate.
    	if (prefs.getString("Spk_HeadSet", "NA").equals("Speaker") && ! eVoip)
    	{
    		am.setMode(AudioManager.MODE_IN_CALL);
    		am.setSpeakerphoneOn(true);
    	}
    	
				
		// The first SOAP request object; each send replaces it after it is used.
		sendRequest = new SendRequest(NAMESPACE, METHOD, SOAPACTION, URL);
		
		// Swaps the driver between the two unit numbers saved in preferences; "0" in unitno2 means
		// there is no second number. The sequence is: disconnect, switch the number and title,
		// send a login, wait 500 ms on the UI thread, then reconnect.
		tcpIcon.setOnClickListener(new OnClickListener() {
			public void onClick(View v) { 
				String drvNo = prefs.getString("unitno", "-");
				String drvNo2 = prefs.getString("unitno2", "-");
				String CurrentTitle;
				if (!drvNo2.equals("0")) {
					serviceBinder.Disconnect();
					
					if (_drv.getDriverNo().equals(drvNo)) {
						_drv.setDriverNo(drvNo2);
						CurrentTitle = "Welcome " + info[2] + " - " + drvNo2 + " - VDispatch Mobile";
						getSupportActionBar().setTitle(CurrentTitle);
					} else {
						_drv.setDriverNo(drvNo);
						CurrentTitle = "Welcome " + info[2] + " - " + drvNo + " - VDispatch Mobile";
						getSupportActionBar().setTitle(CurrentTitle);
					}
	
					try {
						SendToServer(_drv.Login(Lat.toString(), Long.toString()));
						
						Toast.makeText(getApplicationContext(), "Changing to driver number " + _drv.getDriverNo() + " ...", Toast.LENGTH_LONG).show();
					} catch (Exception ex) {
						ShowAlert("Oops!", "Could not establish link to Server. Contact the administrator.");
					}
					
					try{
						Thread.sleep(500);
						serviceBinder.Reconnect();
					}catch(Exception ex){}
				} else {
					Toast.makeText(getApplicationContext(), "Second Driver Number has not been defined  ", Toast.LENGTH_LONG).show();
				}
			}
		});
		
		img.setOnClickListener(new View.OnClickListener() { 
			public void onClick(View v) { 
				ConnectBluetooth();
			}
		});
		
		btnViewJobs.setOnClickListener(new OnClickListener() { 
			public void onClick(View v) { 
				KillCall = false;
				ActiveScr = "ViewJobs";
				Intent i = new Intent(HomeActivity.this, ViewJobsActivity.class);
				startActivity(i);
			}
		});

		// Returning false leaves the touch unconsumed, so the click listener below still fires.
		btnKeyUp.setOnTouchListener(new View.OnTouchListener() 
		{ 
			public boolean onTouch(View view, MotionEvent motionEvent) 
			{  
				return false;
			} 
		});
		
		// Any exception from keyup, such as a service that is not bound yet, is swallowed here.
		btnKeyUp.setOnClickListener(new View.OnClickListener() 
		{ 
			public void onClick(View args0) 
			{ 
				MicPress = true; 
				try
				{
					keyup();
				}
				catch(Exception ex){}
			}
		});
		
		// Clears the job detail and flips the driver between Heavy and Light, updating the icon
		// and the Cancel button. It then sends LightOrAvailable or HeavyOrBusy with the current
		// position and no job number. This path falls back to SOAP with a new SendRequest and does
		// not ask the service to reconnect.
		btnLightHeavy.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{ 
				MicPress = true;
				TextView mypickup = (TextView) findViewById(R.id.pickupaddress_text);
				TextView mydest = (TextView) findViewById(R.id.destination_text);
				TextView myprice = (TextView) findViewById(R.id.price_text);
				TextView mycomments = (TextView) findViewById(R.id.comments_text);
		        TextView myjob = (TextView) findViewById(R.id.jobno);
		        
		        mypickup.setText("");
				mydest.setText("");
				myprice.setText("");
				mycomments.setText("");
				myjob.setText("");
				if (Drv_status == "H")  //If Prev Status is Heavy, make Light
				{
					Drv_status = "L";
					Drawable drawableTop = getResources().getDrawable(R.drawable.traffic2);
					btnLightHeavy.setCompoundDrawablesWithIntrinsicBounds(null, drawableTop, null, null);  
					btnLightHeavy.setText("Light");
					btnCancel.setEnabled(true);
				}
				else //Make Heavy
				{
					Drv_status = "H"; 
					btnCancel.setEnabled(false);
					Drawable drawableTop = getResources().getDrawable(R.drawable.lightred48);
					btnLightHeavy.setCompoundDrawablesWithIntrinsicBounds(null, drawableTop, null, null);  
					btnLightHeavy.setText("Heavy");
				}
				ad.setSessID(_drv.getGuid());
				ad.setDrvNo(_drv.getDriverNo());
				ad.setJobNo(null);
				String cmd;
				if (Drv_status == "L")
					cmd = ad.LightOrAvailable(Lat.toString(), Long.toString());
				else
					cmd = ad.HeavyOrBusy(Lat.toString(), Long.toString());
				
				if (TCPKeyUp)
				{
					try
					{
						SendToServer(cmd);
					}
					catch(Exception ex)
					{ 
						new SendRequest(NAMESPACE, METHOD, SOAPACTION, URL).execute(cmd);
					}
				}
				else
				{
					new SendRequest(NAMESPACE, METHOD, SOAPACTION, URL).execute(cmd);
				}
				MicPress = false;
			}
		});
		
		btnCancel.setOnClickListener(new View.OnClickListener()
		{ 
			public void onClick(View arg0) 
			{
				if (_activeAddress == null)
					_activeAddress = new PickupAddress();
					
				MicPress = false;
				// Rejection command: "RJ|jobGuid|driverGuid|driverNo|lat|lon", e.g.
				// "RJ|g1|s9|42|0.0|0.0" before any GPS fix. It is built before Clear_Screen runs
				// and is not affected by it.
				String cmd = "RJ|" + _activeAddress.GetGuid() + "|" + _drv.getGuid() + "|" + _drv.getDriverNo() + "|" + Lat.toString() + "|" + Long.toString();
				Clear_Screen();
				
				try
				{
					// The database may have been closed, for example by a suspension, so it is
					// reopened before the job is marked as cancelled; a failure here does not stop
					// the send.
					if (db == null || ! db.isOpen())
						db = dbManager.getWritableDatabase();
					_activeAddress.CancelAccepted(db);
				}
				catch(Exception ex1){}
						
				if (TCPKeyUp)
				{
					try
					{
						SendToServer(cmd);
					}
					catch(Exception ex)
					{ 
						sendRequest.execute(cmd);
						sendRequest = new SendRequest(NAMESPACE, METHOD, SOAPACTION, URL);
						if (serviceBinder.getStatus() == Services.STATUS_DISCONNECTED){
							serviceBinder.Connect();
						}
					}
				}
				else
				{
					sendRequest.execute(cmd);
					sendRequest = new SendRequest(NAMESPACE, METHOD, SOAPACTION, URL);
					if (serviceBinder.getStatus() == Services.STATUS_DISCONNECTED){
						serviceBinder.Connect();
					}
				} 
			}
		}); 
		
		// Accept opens the booking dialog, which places the driver in a booking line or removes
		// them from it.
		btnAccept.setOnClickListener(new View.OnClickListener() { 
			public void onClick(View v) {
				
				bookingDialog = new Dialog(context);    
				bookingDialog.setContentView(R.layout.booking);
				bookingDialog.setTitle("Auto-Booking Lines");  
				final Spinner spBooking = (Spinner) bookingDialog.findViewById(R.id.spBooking);
				final Button btnSendBooking = (Button) bookingDialog.findViewById(R.id.btnSendBooking);
				Button btnExitBooking = (Button) bookingDialog.findViewById(R.id.btnExitBooking);
				Button btnRemoveBooking = (Button) bookingDialog.findViewById(R.id.btnRemoveBooking);
				final String[] booking = getResources().getStringArray(R.array.booking_array);
		    	
		    	btnSendBooking.setOnClickListener(new OnClickListener() {
		    		public void onClick(View v) {
		    			 int i = spBooking.getSelectedItemPosition();
		    			 final String selected = booking[i];
		    			 Toast.makeText(context, "Sending booking... " + selected, Toast.LENGTH_SHORT).show();
		    			 
	    				// Booking command "BK|driverNo|line"; the main button then shows "in-"
	    				// plus the line name until a removal sets it back to "Lines".
	    				String cmd = "BK|" + _drv.getDriverNo() + "|" + selected;
	    				btnAccept.setText("in-" + selected);
	    				if (TCPKeyUp) {
	    					try {
	    						SendToServer(cmd);
	    						bookingDialog.dismiss();
	    					} catch (Exception ex) {
	    						sendRequest.execute(cmd);
	    						sendRequest = new SendRequest(NAMESPACE, METHOD, SOAPACTION, URL);
		    					bookingDialog.dismiss();
		    					if (serviceBinder.getStatus() == Services.STATUS_DISCONNECTED){
		    						serviceBinder.Connect();
		    					}
	    					}
	    				} else {
	    					sendRequest.execute(cmd);
	    					bookingDialog.dismiss();
	    					sendRequest = new SendRequest(NAMESPACE, METHOD, SOAPACTION, URL);
	    					if (serviceBinder.getStatus() == Services.STATUS_DISCONNECTED){
	    						serviceBinder.Connect();
	    					}
	    				}
		    		}
		    	});
		    	
		    	btnExitBooking.setOnClickListener(new OnClickListener() {
		    		public void onClick(View v) {  
		    			bookingDialog.dismiss();
		    		}  
		    	});
		    	
		    	btnRemoveBooking.setOnClickListener(new OnClickListener() {
		    		public void onClick(View v) {
		    			 int i = spBooking.getSelectedItemPosition();
		    			 final String selected = booking[i];
	    				// Removal uses the same format with "RM" and sends the line currently
	    				// selected in the spinner.
	    				String cmd = "RM|" + _drv.getDriverNo() + "|" + selected;
	    				btnAccept.setText("Lines");
	    				if (TCPKeyUp) {
	    					try {
	    						SendToServer(cmd);
	    						bookingDialog.dismiss();
	    					} catch (Exception ex) {
	    						sendRequest.execute(cmd);
	    						sendRequest = new SendRequest(NAMESPACE, METHOD, SOAPACTION, URL);
		    					bookingDialog.dismiss();
		    					if (serviceBinder.getStatus() == Services.STATUS_DISCONNECTED){
		    						serviceBinder.Connect();
		    					}
	    					}
	    				} else {
	    					sendRequest.execute(cmd);
	    					sendRequest = new SendRequest(NAMESPACE, METHOD, SOAPACTION, URL);
	    					bookingDialog.dismiss();
	    					if (serviceBinder.getStatus() == Services.STATUS_DISCONNECTED){
	    						serviceBinder.Connect();
	    					}
	    				}
		    		}
		    	});
 

		    	bookingDialog.show();
			}   
		});
		
		// Marks the app as exiting, stops and unbinds the Bluetooth service and tells the TCP
		// service not to stay connected before finishing; onDestroy releases the rest.
		btnExit.setOnClickListener(new View.OnClickListener() { 
			public void onClick(View arg0) 
			{
				try
				{
					exit_app = true;
					stopService(new Intent(HomeActivity.this, BluetoothService.class));
					unbindService(BluetoothConnection);
					serviceBinder.keepConnected=false;
				}
				catch(Exception ex)
				{
					ex.printStackTrace();
				}
			    HomeActivity.this.finish(); 
			}
		});
		
		// Shows "-" placeholders and starts with an empty PickupAddress, so handlers that read
		// _activeAddress have an object to call.
		EmptyAddress();
    }

	/**
	 * Adds a fixed sample job to the first free slot and then posts itself again one second later
	 * on the main looper, so each call starts a loop that repeats every second.
	 */
	private void hello()
	{
		PickupAddress address = new PickupAddress("AD|33|33|#3|33|33|22|22|222|222|222".split("\\|"));
		addAddressToTable(address);
		new Handler(getMainLooper()).postDelayed(new Runnable() {
			public void run() {
				hello();
			}
		}, 1000);
	}

	public void longclick()
	{
		Toast.makeText(this, "Why did you do that? That REALLY hurts!!!", Toast.LENGTH_LONG).show();
	}
	

	/******************************************
	 * Chequea la existencia en memoria externa 
	 * del archivo .wav, para reproducir el aviso. 
	*******************************************/
	public void CheckFileAlert()
	{
		// Looks for alert.wav inside the app's external cache directory and copies the assets only
		// when it is not there.
		File alert = new File(this.getExternalCacheDir() , "/alert.wav");
		if(!alert.exists()){			
			copyAssets();
		}
	}
	
	/********************************************************
	 * Si el archivo alert.wav no existe en memoria externa, 
	 * lo copia desde la carpeta assets.
	 ********************************************************/	 
	private void copyAssets() {
		AssetManager assetManager = getAssets();
		String[] files = null;
		try {
			// Lists the assets at the root of the assets folder; the loop below copies every
			// listed file, not only the alert.
			files = assetManager.list("");
		} catch (IOException e) {}
		for(String filename : files) {
			InputStream in = null;
			OutputStream out = null;
			try {
				in = assetManager.open(filename);
				// Each asset is written to the root of external storage under its own name; an
				// IOException on one file skips that file and moves on to the next.
				File outFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + filename);
				out = new FileOutputStream(outFile);
				copyFile(in, out);
				in.close();
				in = null;
				out.flush();
				out.close();
				out = null;
			} catch(IOException e) {
			}       
		}
	}

	
	/**********************************
	 * Escribe el contenido en out.
	 **********************************/
	private void copyFile(InputStream in, OutputStream out) throws IOException {
		// Copies in 1 KB chunks until read returns -1 at end of stream; the caller flushes and
		// closes both streams.
		byte[] buffer = new byte[1024];
		int read;
		while((read = in.read(buffer)) != -1){
			out.write(buffer, 0, read);
		}
	}

	public void alertSound(int wav)
	{
	}
	
	/**
	 * Looks the detail views up again by id rather than using the fields, and ignores any failure.
	 */
	public void Clear_Screen()
	{
		try
		{
			TextView mypickup = (TextView) findViewById(R.id.pickupaddress_text);
	        TextView mydest = (TextView) findViewById(R.id.destination_text);
	        TextView myprice = (TextView) findViewById(R.id.price_text);
	        TextView mycomments = (TextView) findViewById(R.id.comments_text);
	        TextView myjob = (TextView) findViewById(R.id.jobno); 
	        
	        mypickup.setText("");
	        mydest.setText("");
	        myprice.setText("");
	        mycomments.setText("");
	        myjob.setText(""); 
		}catch(Exception ex){}
	}

	/**
	 * Switches the screen to browse mode. It relabels the mic button "Talk", shows channel 2 and
	 * Accept, and hides Cancel and Light/Heavy. It lays the offer list out beside the navigation
	 * column, resets the offers, attaches the slot click handler and shows the list.
	 */
	private void setBrowse()
	{ 
		Drawable drawableTop = getResources().getDrawable(R.drawable.micg);
    	btnKeyUp.setCompoundDrawablesWithIntrinsicBounds(null, drawableTop, null, null);  
    	btnKeyUp.setText("Talk");  
    	final Button btnCH2 = (Button) findViewById(R.id.btch2);
    	btnCH2.setVisibility(View.VISIBLE);
    	btnAccept.setVisibility(View.VISIBLE);
    	btnCancel.setVisibility(View.GONE);
    	btnLightHeavy.setVisibility(View.GONE); 
    	tcpIcon = (ImageView) findViewById(R.id.ico_tcp);
    	
    	homeLayout = (RelativeLayout) findViewById(R.id.lyHome);
    	
    	homeListLayout = (RelativeLayout) findViewById(R.id.lyHomeList);
    	navLayout = (LinearLayout) findViewById(R.id.layoutNav);
    	
    	navLayout.setOrientation(LinearLayout.VERTICAL);
		  
		// The list is stretched from top to bottom and placed left of the navigation column.
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) homeListLayout.getLayoutParams();
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		params.addRule(RelativeLayout.LEFT_OF, R.id.layoutNav);
		homeListLayout.setLayoutParams(params);
		
		RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) homeLayout.getLayoutParams();
		// Add rule by own
		p.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		p.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		
		LinearLayout.LayoutParams tcpIconParams = (LinearLayout.LayoutParams) tcpIcon.getLayoutParams();
		
		// Only normal and large screens move the TCP icon; other size classes keep the margins
		// from the layout file.
		int screenSize = getResources().getConfiguration().screenLayout &
        		Configuration.SCREENLAYOUT_SIZE_MASK;

   		switch(screenSize) {
   		    case Configuration.SCREENLAYOUT_SIZE_NORMAL:
   		    	// For example, on a 240 dpi screen 130 dp becomes 195 px of right margin.
   		    	int RightItem = convertDpToPixel(130, this.getApplicationContext());
   				int TopItem = convertDpToPixel(2, this.getApplicationContext());
   				tcpIconParams.setMargins(0, TopItem, RightItem, 0);
   				tcpIcon.setLayoutParams(tcpIconParams);
   		    	break;
   		    case Configuration.SCREENLAYOUT_SIZE_LARGE:
   		    	int right = convertDpToPixel(200, this.getApplicationContext());
   				int top = convertDpToPixel(2, this.getApplicationContext());
   				tcpIconParams.setMargins(0, top, right, 0);
   				tcpIcon.setLayoutParams(tcpIconParams);
   		    	break; 
   		    default:
   		    	break;
   		}
		homeLayout.setLayoutParams(p);
		
		data = new ArrayList<PickupAddress>();
		// Tapping an offer claims it. Slots already disabled are ignored. Otherwise the slot gets
		// a greyed background matching its type and is disabled, the job fills the detail view,
		// and keyup sends the claim with the job's guid as the job number.
		View.OnClickListener jobClickListener = new View.OnClickListener() {
    		  @Override
    		  public void onClick(View v) {
    			  
	    		  PickupAddress address = (PickupAddress)v.getTag();
	    		  if(!address.GetDisabled()){
	    			  lastGuidSent = address.GetGuid();
	    			  if(address.isSpecialJob()){
	    				  v.setBackgroundResource(R.drawable.rounded_corner_disabled_special_job);
	    			  }else{
	    				  int res = R.drawable.rounded_corner_disabled;
	    				  // Per the code's own notes, id 100 is a voucher and 101 a credit card;
	    				  // any other id uses the plain disabled background.
	    				  switch(address.GetId()){
	    				  	case 100: res = R.drawable.rounded_corner_voucher_disabled; break; //Voucher
	    				  	case 101: res = R.drawable.rounded_corner_credit_card_disabled; break; //Credit Card
	    				  }
	    				  v.setBackgroundResource(res);
	    			  }
	    			  v.setEnabled(false);
	    			  FillAddress(address);
	    			  ad.setSessID(_drv.getGuid());
	    			  ad.setJobNo(address.GetGuid());
	    			  keyup();
	    		  }
    		  }
    	};
		rlJobItem1.setOnClickListener(jobClickListener);
		rlJobItem2.setOnClickListener(jobClickListener);
		rlJobItem3.setOnClickListener(jobClickListener);
		rlJobItem4.setOnClickListener(jobClickListener);
		
		clearTable();
		toggleLayout(1);
		
		// Each call loads the alert again and keeps the newest sample id in soundId, which all
		// later play calls use.
		try{
			soundId = AlertSound.load(HomeActivity.this, R.raw.alert,1);
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	/**
	 * Scales by densityDpi / 160 and truncates, e.g. 2 dp at 320 dpi gives 4 px and 130 dp at 160
	 * dpi gives 130 px.
	 */
	public static int convertDpToPixel(float dp, Context context){
	    Resources resources = context.getResources();
	    DisplayMetrics metrics = resources.getDisplayMetrics();
	    float px = dp * (metrics.densityDpi / 160f);
	    return (int)px;
	}
	
	/**
	 * Leaves browse mode. It shows every action button again, pins the detail layout top-right,
	 * resets the offer list and shows the detail view.
	 */
	private void UnsetBrowse() { 
    	btnKeyUp.setVisibility(View.VISIBLE);
    	btnAccept.setVisibility(View.VISIBLE);
    	btnCancel.setVisibility(View.VISIBLE);
    	btnLightHeavy.setVisibility(View.VISIBLE); 
    	
    	homeLayout = (RelativeLayout) findViewById(R.id.lyHome);
    	
        homeListLayout = (RelativeLayout) findViewById(R.id.lyHomeList);
        navLayout = (LinearLayout) findViewById(R.id.layoutNav);
         
        // The requested orientation is set to SENSOR and then to USER, and USER is the value left
        // in place.
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) homeLayout.getLayoutParams();
		params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		homeLayout.setLayoutParams(params);
		
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
		data = new ArrayList<PickupAddress>();
		
		toggleLayout(2);

	}
	
	/**
	 * Places at most one address per call: the first one with no slot gets one, then the loop
	 * stops. E.g. with [A on screen, B, C] only B is placed; C waits until the next add or removal
	 * calls this again.
	 */
	public void fillTable(List<PickupAddress> adresses){
		for (PickupAddress pickupAddress : adresses) { 
			TextView tv = (TextView)txtPositions.get(pickupAddress);
			if(tv == null){
				addAddressToTable(pickupAddress);
				break;
			}
		}
	}

	/**
	 * Uses the first of the four slots whose text is empty. When all four hold text, nothing is
	 * shown and the address gets no mapping.
	 */
	public void addAddressToTable(PickupAddress address){
		ImageView img = null;
		TextView tv = null;  
		RelativeLayout rl = null;
		for (int i = 1; i <= 4; i++) { 
			switch (i) {
				case 1: 
					if(txtPick1.getText().equals("")){
						img = imgJobType1;
						tv = txtPick1;
						rl = rlJobItem1;
					}
					break;
				case 2: 
					if(txtPick2.getText().equals("")){
						img = imgJobType2;
						tv = txtPick2;
						rl = rlJobItem2;
					}
					break;
				case 3: 
					if(txtPick3.getText().equals("")){
						img = imgJobType3;
						tv = txtPick3;
						rl = rlJobItem3;
					}
					break;
				case 4: 
					if(txtPick4.getText().equals("")){
						img = imgJobType4;
						tv = txtPick4;
						rl = rlJobItem4;
					}
					break;
			}
			
			if(tv != null){
				rl.setVisibility(View.VISIBLE);
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)rl.getLayoutParams();
				// Both the 12 px top margin and the 95 px height are raw pixels and are not scaled
				// for density.
				params.setMargins(0, 12, 0, 0);
				rl.setLayoutParams(params);
				rl.setEnabled(true); 
				tv.setText(address.GetPickUpAddress());
				tv.setHeight(95);
				rl.setTag(address);
				// Recording the slot lets the offer's timer and DE commands blank that exact slot
				// later.
				txtPositions.put(address, tv);
				// Special jobs take their own background; otherwise the id picks the voucher
				// (100), credit card (101) or default style, matching the disabled styles used on
				// tap.
				if(address.isSpecialJob()){
					rl.setBackgroundResource(R.drawable.rounded_corner_special_job);
				}else{
					int res = R.drawable.rounded_corner;
					switch(address.GetId()){
						case 100: res = R.drawable.rounded_corner_voucher; break; //Voucher
						case 101: res = R.drawable.rounded_corner_credit_card; break; //Credit Card
					}
					rl.setBackgroundResource(res);
				}
				if(img != null) PickupAddress.setCarIcon(img, address);
				break;
			}
		}
	}
	
	/**
	 * Resets only the list; slot texts and txtPositions keep whatever they held.
	 */
	public void clearTable(){
		data = new ArrayList<PickupAddress>();
	}
	
	/**
	 * 1 shows the offer list; any other value shows the job detail.
	 */
	public void toggleLayout(int num){
		if(num == 1){
			homeListLayout.setVisibility(View.VISIBLE);
			homeLayout.setVisibility(View.GONE);
		}else{
			homeListLayout.setVisibility(View.GONE);
			homeLayout.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{ 
		getSupportMenuInflater().inflate(R.layout.menu, menu);
		return true;
	}
	
    public boolean onOptionsItemSelected(MenuItem item) { 
        switch (item.getItemId()) { 
        	case R.id.speaker:
        	case R.id.Earpiece:
        		// Both menu items share this case and store "Speaker" or "Earpiece"; onCreate
        		// reads the choice.
        		prefs.edit().putString("Spk_HeadSet", item.getItemId() == R.id.speaker ? "Speaker" : "Earpiece").commit();
        		break;
        	case R.id.BlueToothConfg:
        		VdispatchActivity.whoconfig = "D"; 
        		Intent btc = new Intent(this, ConfigActivity.class); 
        		startActivity(btc);  
        		break;
        		
        	case R.id.opciones:      
        		// Opens a password prompt for the supervisor panel and validates the entered text
        		// asynchronously through ValidateTB; empty input only shows a toast.
        		VdispatchActivity.whoconfig = "S"; 
        		alert = new AlertDialog.Builder(HomeActivity.this);
				alert.setTitle("Supervisor Panel");
				alert.setMessage("Please type the password.");
				// Text box for password.
				final EditText input = new EditText(HomeActivity.this);
				// Password input type.
				input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				alert.setView(input);
				 
				alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						String value = input.getText().toString().trim();
						if(value.equals("")){
							Toast.makeText(getApplicationContext(), "Must enter a Password", Toast.LENGTH_SHORT).show();
						} else {
							String namespace = VPrefs.getString("namespace", "http://www.ws-namespace.example/DispatchService/");
							String method;
							int have_data = 1;
							// The first column of the first voip row selects the method: 0 gives
							// "validateTB2", and any other value gives "ValidateTB3". An empty
							// table keeps the default of 1, so it also gives "ValidateTB3".
							Cursor cur = db.rawQuery("select * from voip", null);
							if (cur.getCount() > 0) {
								if (cur.moveToFirst()) {
									have_data = cur.getInt(0);
								}
							}
							cur.close();
							
							if (have_data == 0)
								method = "validateTB2";
							else
								method = "ValidateTB3";
							String soapaction = VPrefs.getString("soapaction", "http://www.ws-namespace.example/DispatchService/") + method;
							String url = VPrefs.getString("url", "http://db-host.example:4820/VDWBservice.asmx");
							ValidateTB validate = new ValidateTB(context, namespace, method, soapaction, url);
							validate.execute(value);
						}
					}
				});
				 
				alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Canceled.
					}
				});
				 
				alert.show();
        		break; 
        		
        	case R.id.opciones_admin:      
        		alert = new AlertDialog.Builder(HomeActivity.this);
				alert.setTitle("Administration Panel");
				alert.setMessage("Please type the password.");
				// Text box for password.
				final EditText inpute = new EditText(HomeActivity.this);
				// Password input type.
				inpute.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				alert.setView(inpute);
				 
				alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						String value = inpute.getText().toString();
						// The admin check uses fixed endpoint strings rather than the values
						// stored in PrefsHandler.
						TBPass tbpass = new TBPass(context, "http://www.ws-namespace.example/DispatchService/", "TBpass", "http://www.ws-namespace.example/DispatchService/TBpass", "http://db-host.example:4820/VDWBservice.asmx"); 
						tbpass.execute(value);
					}
				});
				 
				alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Canceled.
					}
				});
				 
				alert.show();
        		break; 
        	default:
        		return super.onOptionsItemSelected(item);
        } 
        return true;
	} 
    
	public void Set_Switching_channels(Boolean swch)
	{
		Switching_channel = swch;
	}
	
	public static Boolean Get_SwitchChannels()
	{
		return Switching_channel;
	}
	
	/**
	 * Sets the flag whatever action string is passed.
	 */
	public static void Set_DoneTalking(String eventAction)
	{
		doneTalking  = true; 
	}
 
    public static void enable_audio()
    {
    	MicPress = true;
    	spk_Address = false;
    	doneTalking = true;
    	NewJobWarning  = false;
    	callkeyup=true;
    }
    
    /**
     * Sends the driver's keyup. A manually dispatched driver sends Driver.KeyUp, over TCP only
     * when the pref allows it and the service status equals CONNECTED. An auto-dispatch driver
     * sends Autodispatch.Keyup with position, session and company, over TCP whenever the pref
     * allows it. Every failure falls back to SOAP.
     */
    public void keyup()
	{ 
    	MicPress=true;
    	
    	//TCP
    	TCPKeyUp = prefs.getBoolean("TCPKeyUp", true);
		
    	// Resetting the counter postpones the next heartbeat from ProcesarType.
    	TTL_counter = 0;
    	String cmd = _drv.KeyUp(Lat.toString(),Long.toString());
    	if (! AutoDispatch)
    	{
    		if (TCPKeyUp && serviceBinder.getStatus() == CONNECTED)
    		{
    			try
    			{
    				SendToServer(cmd);
    			}
    			catch(Exception ex)
    			{
    				sendRequest.execute(cmd);
					sendRequest = new SendRequest(NAMESPACE, METHOD, SOAPACTION, URL);
    				// This fallback asks for a connection without first checking for the
    				// disconnected status, unlike the other paths.
    				serviceBinder.Connect();
    			}
    		}
    		else
    		{
    			sendRequest.execute(cmd);
				sendRequest = new SendRequest(NAMESPACE, METHOD, SOAPACTION, URL);
				if (serviceBinder.getStatus() == Services.STATUS_DISCONNECTED){
					serviceBinder.Connect();
				}
    		}
    	}
    	else
    	{
    		ad.setLat(Lat.toString());
	    	ad.setLon(Long.toString());
	    	ad.setDrvNo(_drv.getDriverNo());
	    	ad.setSessID(_drv.getGuid());
	    	cmd = ad.Keyup("w", _drv.getCMPY_NO());
	    	if (TCPKeyUp)
	    	{
	    		try
	    		{
	    			SendToServer(cmd);
	    		}
	    		catch(Exception ex)
	    		{
	    			sendRequest.execute(cmd);
	    			sendRequest = new SendRequest(NAMESPACE, METHOD, SOAPACTION, URL);
	    			if (serviceBinder.getStatus() == Services.STATUS_DISCONNECTED){
	    				serviceBinder.Connect();
	    			}
	    		}
	    	}
	    	else
	    	{
	    		sendRequest.execute(cmd);
				sendRequest = new SendRequest(NAMESPACE, METHOD, SOAPACTION, URL);
				if (serviceBinder.getStatus() == Services.STATUS_DISCONNECTED){
					serviceBinder.Connect();
				}
	    	}
    	}
    	MicPress=false;
	}

    /**
     * Outside browse mode, any Bluetooth state other than 3 restarts the microphone link: state 0,
     * start, then startConnection. A service that is not bound yet throws, and the catch ignores
     * it.
     */
    public void ConnectBluetooth()
    {
    	try
		{
			if (! browse)
			{
				int btstate = BluetoothServiceBinder.getState();
	    		BluetoothServiceBinder.setState(btstate);
				if (btstate != 3)
				{
					BluetoothServiceBinder.setState(0);
					BluetoothServiceBinder.start();
					BluetoothServiceBinder.startConnection();
					Toast.makeText(getApplicationContext(), "Connecting to Mic....", Toast.LENGTH_SHORT).show();
				}
			}
		}
		catch(Exception ex){}
    }

	/**
	 * Checks up to 50 running services and compares each full class name with the given string; it
	 * keeps scanning after a match.
	 */
	private boolean isServiceRunning(String serviceName) {
		boolean serviceRunning = false;
		ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		List<ActivityManager.RunningServiceInfo> l = am.getRunningServices(50);
		Iterator<ActivityManager.RunningServiceInfo> i = l.iterator();
		while (i.hasNext()) {
			ActivityManager.RunningServiceInfo runningServiceInfo = i.next();
			if(runningServiceInfo.service.getClassName().equals(serviceName)) {
				serviceRunning = true;
			}
		}
		return serviceRunning;
	}
	
	protected void onStart() 
	{
		KillCall = false;
		// Hides the keyup button when the driver's profile says "N", unless browse mode needs it
		// as the Talk button.
		if (_drv.getshowkeyup().equals("N") && (! browse))
		{
			btnKeyUp.setVisibility(View.GONE);
		}
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		try
		{ 
			if (Switching_channel !=true)
			{
				browse.booleanValue();
			}
		}
		catch(Exception ex){}
		
		super.onStart();
	}
	
	/**
	 * True only when there is an active network and it reports as connected.
	 */
	protected boolean isConnectedInternet(){
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		return ni != null && ni.isConnected();
	}
	
	/**
	 * Unregisters the Bluetooth and GPS receivers and stops the GPS service; onResume registers
	 * both receivers again and restarts GPS.
	 */
	protected void onStop()
	{
		try
		{
			unregisterReceiver(bluetoothReceiver);
			unregisterReceiver(gpsReceiver);
		}
		catch(Exception ex){}

		try
		{
			stopService(new Intent(this, GPS.class));
		}	
		catch(Exception ex){}

		super.onStop();
	}
	
    @Override
    protected void onDestroy() {
    	try {
    		LocalBroadcastManager.getInstance(this).unregisterReceiver(mSyncSignatureMessageReceiver);
    		LocalBroadcastManager.getInstance(this).unregisterReceiver(mGcmRegistrationReceiver);
    		LocalBroadcastManager.getInstance(this).unregisterReceiver(mGcmJobReceiver);
    	} catch (Exception e) {}
    	// The call blocker was registered only when cell calls are not allowed, so it is
    	// unregistered under the same condition.
    	if(AllowCellCalls == false) try { unregisterReceiver(blockcalls); } catch (Exception ex) { ex.printStackTrace(); }
    	// onResume binds both; Exit or a suspension may have unbound them already
    	try { unbindService(connection); } catch (Exception e) {}
    	try { unbindService(BluetoothConnection); } catch (Exception e) {}
    	// The database and sound pool are released last, after every receiver and binding is gone.
    	db.close();
    	AlertSound.release();
    	super.onDestroy();
    }
	    
	/**
	 * Stores each GPS fix (0 when an extra is missing) and copies it as strings to the Bluetooth
	 * receiver; onResume creates that receiver before it registers this one.
	 */
	private class GPSReceiver extends BroadcastReceiver
	{
		public void onReceive(Context context, Intent intent)
		{
			Lat = intent.getDoubleExtra("LAT", 0);
			Long = intent.getDoubleExtra("LONG", 0);
			bluetoothReceiver.Lat = Lat.toString();
			bluetoothReceiver.Long = Long.toString();
		}
	}

	/**
	 * Runs three independent steps, each in its own try, so a failure in one does not skip the
	 * others: process the PARAMS command, update the icon and heartbeat from the "type" extra,
	 * then try to restore the Bluetooth mic.
	 */
	private class TCPReceiver extends BroadcastReceiver
	{
	    public void onReceive(Context context, Intent intent)
	    {
	    	try
	    	{
	    		String[] params = intent.getStringArrayExtra("PARAMS");
    			PostClientReceived(params);
	    	}
	    	catch(Exception ex){}
	    	
	    	try
	    	{
	    		int type = intent.getIntExtra("type", -1);
	    		if (eVoip == true)
		  		{
	    			dispAudio.equals("ON");
		  		}
	    		
	    		tcpIcon.setImageResource(R.drawable.green);
	    		
	    		ProcesarType(type);
	    	}
	    	catch(Exception ex){}
	    	
	    	try
	    	{
	    		// From the second broadcast after a reset, when not in browse mode and the mic
	    		// state is not 3, a reconnect starts only if the bluetooth table has a saved row.
	    		if ((browse != true) && (TTL_counter > 1))
	    		{
	    			int btConn = BluetoothServiceBinder.getState();
	    			if (btConn != 3)
	    			{
    					// This replaces the shared db field with a readable handle, which later
    					// writes in PostClientReceived use.
    					db = dbManager.getReadableDatabase();
			    		Cursor c = db.rawQuery("select * from bluetooth", null);
			    		if (c.getCount() > 0)
			    		{
			    			Toast.makeText(getApplicationContext(), "Connecting to Mic....", Toast.LENGTH_SHORT).show();
			    			BluetoothServiceBinder.start();
							BluetoothServiceBinder.startConnection();
			    		}
			    		c.close();
	    			}
	    		
	    		}
	    		
	    	}
	    	catch(Exception ex){}
	    	
	    	
	    }
	}
		
		/**
		 * After a signature sync, replaces the first offer with the same id by the updated copy
		 * and makes it the active job; an id with no match changes nothing.
		 */
		private BroadcastReceiver mSyncSignatureMessageReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				if(data != null) {
					
					PickupAddress updatedAddress = SyncSignatureAsyncTask.getPickupAddress(intent);
					if(updatedAddress != null && data != null) {
						
						int foundIndex = -1;
						int size = data.size();
						int i = 0;
						for(i = 0; i < size; i++) {
							PickupAddress pa = data.get(i);
							if(pa.GetId() == updatedAddress.GetId()) {
								foundIndex = i;
								break;
							}
						}
						
						if(foundIndex != -1) {
							data.set(foundIndex, updatedAddress);
							_activeAddress = updatedAddress;
						}
						
					}
					
					
				}
			}
		};

	//Procesa los comandos recibidos por los diferentes métodos (WebService, SMS, etc)
	public  void PostClientReceived(String[] parametros)
	{
		// Strips the reply prefixes, e.g. " Server Reply: MG|Hello" becomes code "MG". Callers
		// split on the pipe, so the remaining fields sit at fixed indices per code, and a short
		// array throws to the caller.
		parametros[0] = parametros[0].replace("Server Reply:", "");
		parametros[0] = parametros[0].replace("Server Msg:", "");
		parametros[0] = parametros[0].trim();
		TCPKeyUp = prefs.getBoolean("TCPKeyUp", true);
    	// LG counts as a login request only when field 3 reads "Login Please"; it stores the
    	// session guid and port, logs in and registers for GCM. Any other LG message falls through
    	// to the final "Not Recognized." reply.
    	if (parametros[0].equals("LG") && parametros[3].equals("Login Please"))
    	{
 			_drv.setGuid(parametros[1]);
 			_drv.setPortNo(parametros[2]);
 			try{
 				SendToServer(_drv.Login(Lat.toString(), Long.toString()));
 				
 				sendGcmRegisterId();
 				
 			}catch(Exception ex){
 				ShowAlert("Oops!", "Could not establish link to Server. Contact the administrator.");
 			}
 		}
 		else if (parametros[0].equals("SA"))
 		{
 			AutoDispatch = true;
 			bluetoothReceiver.isAutodispatch = AutoDispatch;
 			setAutoDispatch(true);
 		}
 		else if (parametros[0].equals("SB"))
 		{	
 			AutoDispatch = true;
 			bluetoothReceiver.isAutodispatch = AutoDispatch;
 			setAutoDispatch(true);

 			if(AutoDispatch){
 				browse = true;
	    		setBrowse();
 				toggleLayout(1);
 			}
 		}
 		else if (parametros[0].equals("MD"))
 		{
 			AutoDispatch = false;
 			bluetoothReceiver.isAutodispatch = AutoDispatch;
 			setAutoDispatch(false);
 			browse = false;
 			UnsetBrowse();
 		}
 		else if(parametros[0].equals("WA")){
 			sk_repeat = 0;
			TTL_counter = 0;
			String lg = Locale.getDefault().getLanguage();
			ad.getWarning(parametros); 
			if(lg.equals("en")){
				try { spk.Speak("New Job: New Job", "New Job"); } catch (Exception e) {}
			} else {
				try { spk.Speak("Nuevo Trabajo", "New Job"); } catch (Exception e) {}
			} 

			SetAcceptCancelEnabled(true);
		}
		else if(parametros[0].equals("BA"))
		{
			PickupAddress address = PickupAddress.fromAutoDispatch(parametros);
			PickupAddress addressInData = null;
			for (PickupAddress a : data) {
				if(a.GetGuid().equals(address.GetGuid())){
					addressInData = a;
					break;
				}
			}
			
			if(addressInData == null && data.size() <= 4 ){
				data.add(address);
				new CountDownTimer(timeOut, 1000) { 
					public void onTick(long millisUntilFinished) {}
			     	public void onFinish() {
			     		// The timer also fires for an offer that DE already removed; by then both
			     		// removals find nothing and the slot is left alone.
			     		data.remove(address);
			     		TextView tv = ((TextView)txtPositions.get(address));
			     		if(tv != null){
			     			tv.setText("");
			     			txtPositions.remove(address);
			     			((RelativeLayout)tv.getParent()).setVisibility(View.INVISIBLE);
			     		}
			     		fillTable(data);
			     	}
			  }.start();
	  
			  try{AlertSound.play(soundId,1,1,0,0,1);}catch(Exception e){}
			  fillTable(data);
			}
		}
		else if(parametros[0].equals("DE"))
		{
			String guid = parametros[1];
			PickupAddress addressInData = null; 
			for (PickupAddress a : data) {
				if(a.GetGuid().equals(guid)){
					addressInData = a;
					break;
				}
			}
			if(addressInData != null){
				data.remove(addressInData);
				TextView tv = ((TextView)txtPositions.remove(addressInData));
				if(tv != null){
					tv.setText("");
					((RelativeLayout)tv.getParent()).setVisibility(View.INVISIBLE);
				}
			}
			fillTable(data);
		}
		else if(parametros[0].equals("AD"))
		{
			PickupAddress newActiveAddress = PickupAddress.fromAutoDispatch(parametros); 
			try{ 
				if(db == null || !db.isOpen()) db = dbManager.getWritableDatabase();
				PickupAddress oldInsertedAddresss = PickupAddress.GetByGuid(db, newActiveAddress.GetGuid());
				if(oldInsertedAddresss != null & oldInsertedAddresss.GetAccepted() != 0) return;
			}catch(Exception ex){}
			
			receivingJob = true;
			sk_repeat = 0;
			TTL_counter = 0;
			// In browse mode the detail view replaces the list, with Back and Signature in place
			// of Accept and View Jobs.
			if(browse){
				toggleLayout(2);
		     	btnBack.setVisibility(View.VISIBLE);
		     	btnSignature.setVisibility(View.VISIBLE);
		     	btnAccept.setVisibility(View.GONE);
		     	btnViewJobs.setVisibility(View.GONE);
		     	receivingJob = false; 
			}
	    	SetAcceptCancelEnabled(true);
	    	btnLightHeavy.setEnabled(true);
	    	Drv_status = "H";
	    	Drawable drawableTop = getResources().getDrawable(R.drawable.lightred48);
	    	btnLightHeavy.setCompoundDrawablesWithIntrinsicBounds(null, drawableTop, null, null);  
	    	btnLightHeavy.setText("Heavy");
	    	
	    	try{
	    		// The alert plays only when the guid differs from the current job, so a repeated
	    		// AD for the same job is silent.
	    		if( _activeAddress == null ||  _activeAddress.GetGuid() == null || ! _activeAddress.GetGuid().equals(newActiveAddress.GetGuid())){
	    			AlertSound.play(soundId,1,1,0,0,1);
	    		}
			}catch(Exception ex){}
	    	_activeAddress = newActiveAddress;
			FillAddress(_activeAddress);
			try{
				if(! db.isOpen()) db = dbManager.getWritableDatabase();
				// Inserts the job once per new guid and then marks it accepted.
				if(! _activeAddress.GetGuid().equals(lastGuid)){
					_activeAddress.InsertPickUpToDB(db);
					lastGuid = _activeAddress.GetGuid();
				}
			}catch(Exception ex){}
			try{ _activeAddress.Accepted(db); }catch(Exception ex){}
			
			// Field 2 becomes the auto-dispatch session and field 1 the job number.
			ad.setSessID(parametros[2]);
			ad.setJobNo(parametros[1]);
			
			String cmd = _drv.AcceptJob(_activeAddress.GetRecordID(),_activeAddress.GetGuid(),Lat.toString(),Long.toString());
			// Acceptance is confirmed only over TCP, with no SOAP fallback; a send failure
			// propagates out to the caller.
			if (TCPKeyUp)
				{SendToServer(cmd);}
		} else if(parametros[0].equals("RS"))
		{
			// RS works like AD without the database check, and the alert always plays.
			PickupAddress newActiveAddress = PickupAddress.fromAutoDispatch(parametros); 
			
			receivingJob = true;
			sk_repeat = 0;
			TTL_counter = 0;
			if(browse){ 
				toggleLayout(2);
		     	btnBack.setVisibility(View.VISIBLE);
		     	btnSignature.setVisibility(View.VISIBLE);
		     	btnAccept.setVisibility(View.GONE);
		     	btnViewJobs.setVisibility(View.GONE);
		     	receivingJob = false; 
			}
	    	SetAcceptCancelEnabled(true);
	    	btnLightHeavy.setEnabled(true);
	    	Drv_status = "H";
	    	Drawable drawableTop = getResources().getDrawable(R.drawable.lightred48);
	    	btnLightHeavy.setCompoundDrawablesWithIntrinsicBounds(null, drawableTop, null, null);  
	    	btnLightHeavy.setText("Heavy");

	    	try{AlertSound.play(soundId,1,1,0,0,1);}catch(Exception e){}
	    	
	    	_activeAddress = newActiveAddress;
			FillAddress(_activeAddress);
			try{
				if(! db.isOpen()) db = dbManager.getWritableDatabase();
				if(! _activeAddress.GetGuid().equals(lastGuid)){
					_activeAddress.InsertPickUpToDB(db);
					lastGuid = _activeAddress.GetGuid();
				}
			}catch(Exception ex){}
			
			try{ _activeAddress.Accepted(db); }catch(Exception ex){}
			
			ad.setSessID(parametros[2]);
			ad.setJobNo(parametros[1]);
			
			String cmd = _drv.AcceptJob(_activeAddress.GetRecordID(),_activeAddress.GetGuid(),Lat.toString(),Long.toString());
			if (TCPKeyUp)
				{SendToServer(cmd);}
		}
		else if (parametros[0].equals("JB"))
		{
			try{AlertSound.play(soundId,1,1,0,0,1);}catch(Exception e){}
			// JB carries a whole job in the manual-dispatch format, with its guid in field 4. It
			// is inserted and accepted with no lastGuid check, and the confirmation sends the job
			// id.
			_activeAddress = new PickupAddress(parametros);
			_activeAddress.setGuid(parametros[4]);
			FillAddress(_activeAddress);
			TTL_counter = 0;
			SetAcceptCancelEnabled(true);
			try{ _activeAddress.InsertPickUpToDB(db);} catch(Exception ex){}
			try{ _activeAddress.Accepted(db); }catch(Exception ex){}

			//Envio confirmación del trabajo al servidor.
			String cmd = _drv.AcceptJob(_activeAddress.GetRecordID(),_activeAddress.GetId(),Lat.toString(),Long.toString());
			if (TCPKeyUp)
			{
				try{ 
					SendToServer(cmd); 
	 				// The Heavy status is set only when the TCP send succeeds; the SOAP paths
	 				// leave the status button unchanged.
	 				Drv_status = "H";
	 				Drawable drawableTop = getResources().getDrawable(R.drawable.lightred48);
	 				btnLightHeavy.setCompoundDrawablesWithIntrinsicBounds(null, drawableTop, null, null);  
	 				btnLightHeavy.setText("Heavy");
				}
				catch(Exception ex){ new SendRequest(NAMESPACE, METHOD, SOAPACTION, URL).execute(cmd);}
			}
			else
				{new SendRequest(NAMESPACE, METHOD, SOAPACTION, URL).execute(cmd);}
		}
		else if (parametros[0].equals("CJ"))
		{
			// CJ announces the cancellation, marks the job cancelled in the database and clears
			// the detail view.
			spk.Speak("Job Canceled by Dispatcher.", "Job Cancel");
			ShowAlert("Job Canceled", "The Job was canceled by the dispatcher.");
			_activeAddress.Cancelled(db);
			EmptyAddress();
     	}
		else if (parametros[0].equals("UP"))
     	{
     		spk.Speak("Job Updated", "Job Updated");
     		ShowAlert("Job Updated", "The Job was Updated, Please take a look at It.");
     		// UP rebuilds the job from the new fields but keeps the local address id, so Updated
     		// can find the stored row.
     		int addressId = _activeAddress.GetAddressId();
     		_activeAddress = new PickupAddress(parametros);
     		_activeAddress.setGuid(parametros[4]);
     		_activeAddress.setAddressId(addressId);
     		FillAddress(_activeAddress);
     		_activeAddress.Updated(db);
		}
		else if (parametros[0].equals("MG"))
     	{
			//{MG|MESSAGE}
     		spk.Speak("New Message," + parametros[1], "New Message");
     		ShowAlert("Message", "Dispatcher Says: " + parametros[1]);
     	}
		else if (parametros[0].equals("TL"))
     	{
     		// TL is the server's heartbeat request; the reply carries the active job's record and
     		// id, or 0 when none can be read. While receivingJob is true the reply goes through
     		// SOAP.
     		TTL_counter = 0;
			int recordId = 0;
     		try{ recordId = _activeAddress.GetRecordID(); }catch(Exception ex){}
     		int jobNo = 0;
     		try{ jobNo = _activeAddress.GetId();}catch(Exception ex){}
     		String cmd = _drv.TimeToLive(recordId, jobNo, Lat.toString(), Long.toString());
     		if (TCPKeyUp && !receivingJob)
     		{
     			try{ SendToServer(cmd);}
     			catch(Exception ex) { new SendRequest(NAMESPACE, METHOD, SOAPACTION, URL).execute(cmd);} 
     		}
     		else
     			{new SendRequest(NAMESPACE, METHOD, SOAPACTION, URL).execute(cmd);} 
     	}
		else if (parametros[0].equals("MU"))
     	{
			// ignored
     	}
		else if (parametros[0].equals("OM"))
		{
			if (! parametros[1].equals("O"))
			{
				if (eVoip)
				{
					dispAudio.equals("ON");
				}
			} 
		}
	 	
		else if (parametros[0].equals("LC"))
	 	{
			int recordId = 0;
	 		try{ recordId = _activeAddress.GetRecordID();}catch(Exception ex){}
	 		int jobNo = 0;
	 		try{ jobNo = _activeAddress.GetId();}catch(Exception ex){}
	 		// LC asks for the current position, which is sent with the active job's ids in the
	 		// same way.
	 		String cmd = _drv.LocationRequest(recordId, jobNo, Lat.toString(), Long.toString()); 
	 		if (TCPKeyUp)
	 		{
	 			try{ SendToServer(cmd);}
	 			catch(Exception ex){ new SendRequest(NAMESPACE, METHOD, SOAPACTION, URL).execute(cmd); }
	 		}
	 		else {
	 			new SendRequest(NAMESPACE, METHOD, SOAPACTION, URL).execute(cmd);
	 		}
	 		
	 	}
	 	else if (parametros[0].equals("SU")) //SUSPEND DRIVER
	 	{
	 		//Terminamos el servicio del GPS
	 		db.close();
	 		unregisterReceiver(gpsReceiver);
	 		unregisterReceiver(tcpReceiver);
	 		unregisterReceiver(bluetoothReceiver);
	 		stopService(new Intent(this, GPS.class));
	 		stopService(new Intent(this, Services.class));
	 		unbindService(connection);
	 		stopService(new Intent(this, BluetoothService.class));
	 		unbindService(BluetoothConnection);
	 		
	 		String message = "Reason: " + parametros[3];
	 		// Its Ok closes the app (dialogSuspended), once the reason has been read.
	 		builder.setTitle("Driver Suspended").setMessage(message).setNeutralButton("Ok", dialogSuspended).show();
	 	}
		else // UNKNOWN ORDER
		{
     		// Any other code, including an LG without the login text, is answered with "Not
     		// Recognized.".
     		String cmd = "Not Recognized.";
     		if (TCPKeyUp)
     		{
     			try{ SendToServer(cmd);}
     			catch(Exception ex){ new SendRequest(NAMESPACE, METHOD, SOAPACTION, URL).execute(cmd); }
     		}
     		else
     			{new SendRequest(NAMESPACE, METHOD, SOAPACTION, URL).execute(cmd); }
     	}
    }
	
	public void web_ttl()
	{
		// This changes the shared METHOD and SOAPACTION fields, so every SendRequest built from
		// them later also targets SendTL.
		METHOD = "SendTL";
		SOAPACTION = VPrefs.getString("soapaction", "http://www.ws-namespace.example/DispatchService/") + METHOD;
		// Heartbeat over SOAP: "driverNo|driverGuid|lat|lon".
		String cmd = _drv.getDriverNo() + "|" + _drv.getGuid() + "|" + Lat.toString() + "|" + Long.toString();
		new SendRequest(NAMESPACE, METHOD, SOAPACTION, URL).execute(cmd);
	}
	
    /**
     * Sends a heartbeat only while no keyup is running; without an active job the ids stay 0.
     */
    public void TTL()
    {
    	int id = 0;
		if (!MicPress)
		{
			int recordId = 0; 
			try{recordId = _activeAddress.GetRecordID();}catch(Exception ex){}
			try{id = _activeAddress.GetId();}catch(Exception ex){} 
			String cmd = _drv.TimeToLive(recordId,id,Lat.toString(),Long.toString());
			//TCP/UDP
			if (TCPKeyUp)
			{
				try {SendToServer(cmd);}
				catch(Exception ex){ new SendRequest( NAMESPACE, METHOD, SOAPACTION, URL).execute(cmd); }
			}
			else
			{
				new SendRequest( NAMESPACE, METHOD, SOAPACTION, URL).execute(cmd);
			}
		}
    }
    
    /**
     * Called once per TCP broadcast. On CONNECTED, the fourth broadcast since the last reset sends
     * a heartbeat. E.g. from 0, broadcasts give 1, 2, 3, 4 and the fourth sends. A TL in the same
     * broadcast resets to 0 first, so the count resumes at 1.
     */
    public void ProcesarType(int type)
	{
  		dispAudio = VdispatchActivity.Dispatcher;
  		TTL_counter ++;
  		if (type == CONNECTED)
  		{
  			tcpIcon.setImageResource(R.drawable.green);
  			if (TTL_counter > 3) 
  			{  
  				TTL_counter = 0;
  				TTL(); 			
  				TTL_counter = 0;
  			}
  		}
  		else 
  		{
  			tcpIcon.setImageResource(R.drawable.red);
  		}
	}

	/**
	 * Before the TCP service is bound, serviceBinder is null and this throws; the callers' catch
	 * blocks turn that into the SOAP fallback.
	 */
	public void SendToServer(String command)
	{
		serviceBinder.Write(command);
	}
	
	public void ShowAlert(String title, String text)
	{
		// A new builder: the menu's password prompts leave their field and Ok action on alert
		new AlertDialog.Builder(this).setTitle(title).setMessage(text).setNeutralButton("Ok", null).show();
	}

	@Override
	protected void onResume() 
	{
		// Runs on every resume. It checks GPS, binds the Bluetooth service, creates the Bluetooth
		// receiver once, registers it and a new GPS receiver, starts GPS when needed and binds the
		// TCP service.
		super.onResume();
		//Verifica si el GPS está activo.
		Helper.checkIfGPSEnabled(this);
		
		ActiveScr="Home";
		//Iniciamos el Bluetooth.
		Intent BluetoothIntent = new Intent(this, BluetoothService.class);
		bindService(BluetoothIntent, BluetoothConnection, Context.BIND_AUTO_CREATE);		
		if (bluetoothReceiver == null)
		{
			// The binders may still be null here; the service connection callbacks fill them into
			// the receiver once binding completes.
			bluetoothReceiver = new BluetoothReceiver(null, (ImageView) findViewById(R.id.ico_bluetooth), this, _drv,BluetoothServiceBinder, serviceBinder);
			//Asociamos a autodispatch el bluetooth
			bluetoothReceiver.ad = ad;
			bluetoothReceiver.isAutodispatch = AutoDispatch;
		}
		//Register intent
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("BluetoothMic");
		registerReceiver(bluetoothReceiver, intentFilter);
		
		//Iniciamos el GPS.
		gpsReceiver = new GPSReceiver();
		IntentFilter gpsIntentFilter = new IntentFilter();
		gpsIntentFilter.addAction("GPS");
		registerReceiver(gpsReceiver, gpsIntentFilter);
		
		// Registered once: onStop keeps it, so that Home hears the server while another screen is on top.
		if (tcpReceiver == null) {
		tcpReceiver = new TCPReceiver();
		IntentFilter tcpIntentFilter = new IntentFilter();
		tcpIntentFilter.addAction("TCP");
		registerReceiver(tcpReceiver, tcpIntentFilter);
		}
		
		// isServiceRunning compares full class names with the plain strings "GPS" and "TCP".
		if(!isServiceRunning("GPS")){
			Intent gpsIntent = new Intent(this, GPS.class);
			startService(gpsIntent);
		}
		if(!isServiceRunning("TCP")){
			tcpIntent = new Intent(this, Services.class);
			bindService(tcpIntent, connection, Context.BIND_AUTO_CREATE);
		}

		bluetoothReceiver.getState();
	} 

	@Override
	protected void onPause() {
	    super.onPause(); 
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		// Back finishes the activity before the default key handling runs.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}
	
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
			case R.id.btnSignature:
				// Opens the signature screen for the current job; the button shows only while an
				// assigned job is open.
				if(_activeAddress == null) return; 
				Intent intent = SignatureActivity.createIntent(HomeActivity.this, _activeAddress);
				startActivity(intent);
			break;
			default: break;
		}
		
	}
	
	/**
	 * Clears the job detail and the auto-dispatch job number; in browse mode it goes back to the
	 * list and restores Accept and View Jobs.
	 */
	View.OnClickListener CLSListener = new View.OnClickListener() {
		      @Override
		      public void onClick(View v) { 
		    	    TextView mypickup = (TextView) findViewById(R.id.pickupaddress_text);
			        TextView mydest = (TextView) findViewById(R.id.destination_text);
			        TextView myprice = (TextView) findViewById(R.id.price_text);
			        TextView mycomments = (TextView) findViewById(R.id.comments_text);
			        TextView myjob = (TextView) findViewById(R.id.jobno); 
			        
			        mypickup.setText("");
			        mydest.setText("");
			        myprice.setText("");
			        mycomments.setText("");
			        myjob.setText("");
			        ad.setJobNo("");
			        
			        if(browse){
			        	toggleLayout(1); 
			        	btnBack.setVisibility(View.GONE);
			        	btnSignature.setVisibility(View.GONE);
			        	btnAccept.setVisibility(View.VISIBLE);
			        	btnViewJobs.setVisibility(View.VISIBLE);
			        }
		      }
		    }; 
	
	/* Registra el identificador de GCM en el servidor */
	private void sendGcmRegisterId() {
		try{
			String registerId = GcmManager.getInstance(this).getRegistrationId();
			if(!TextUtils.isEmpty(registerId)){
				ad.setSessID(_drv.getGuid());
				ad.setDrvNo(_drv.getDriverNo());
				String cmd = ad.PNRegisterCMD(registerId);
				SendToServer(cmd);
			}
		}catch(Throwable ex){
			ex.printStackTrace();
		}
	}
	
	/* Reenvía el identificador de GCM cuando cambia */
	private final BroadcastReceiver mGcmRegistrationReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			sendGcmRegisterId();
		}
	};
	
	/* Captura del intent de Servicio el broadcast de GCM */
	private final BroadcastReceiver mGcmJobReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			
			JobNotification job = GcmManager.getInstance(HomeActivity.this).getJobNotification(intent);
			handleJobNotification(job);
			
		}
	};
	
	/* Procesa el comando de trabajo recibido por GCM */
	private void handleJobNotification(JobNotification job){
		try{
			if(job == null || job.getData() == null || _drv == null) return;
			
			if(!_drv.getDriverNo().equals(job.getDriverNo())) return;
			// A Date is an instant, so nowUtc equals the current time; the one-hour check compares
			// milliseconds since the epoch.
			Date nowUtc = new GregorianCalendar(TimeZone.getTimeZone("GMT")).getTime();
			if(job.getSendDateUtc().getTime() < nowUtc.getTime() - (1000 * 60 * 60)) return;
			
			String[] parameters = job.getData().split("\\|");
			PostClientReceived(parameters);
			
		}catch(Throwable ex){
			ex.printStackTrace();
		}
	}
		
	/**
	 * Countdown that announces a job when it ends, either the new-job phrase or "Proceed to" with
	 * the address, and sets the matching static flag; ticks print the seconds left.
	 */
	private class call_Timer_sk_add extends CountDownTimer
	 {
	    public void call_Timer2(long s, long l,String myadd)
	    {
	     
	    }
	    private String add;
	    String soundit;
	    /**
	     * Creating the timer resets the repeat count and sets KillCall.
	     */
	    public call_Timer_sk_add(long millisInFuture, long countDownInterval, String myadd)
	    {    
	        super(millisInFuture, countDownInterval);
	        this.add=myadd; 
	        sk_repeat = 0;
	        soundit="N";
	        KillCall = true;
	    }

	    public void MyCounter2(long millisInFuture, long countDownInterval)
	    {   
	       
	    }

	    @Override
	    public void onFinish()
	    {  
	         System.out.println("Timer Completed.");
	         if (add == "New Job")
	         { 
	        	 spk.Speak("New Job: New Job", "New Job");
	        	 NewJobWarning = true;
	         }
	         else
	         {
	        	 spk.Speak("Proceed to:" + add, "Job Assigned");
	        	 spk_Address = true;
	         }
	    }
	    
	    @Override
	    public void onTick(long millisUntilFinished)
	    {
	        System.out.println("Timer  : " + millisUntilFinished/1000);
	    } 
	 }
	/**
	 * While it runs, every tick keeps KillCall and NewJobWarning set; finishing clears the warning
	 * and walks the running processes.
	 */
	private class call_Timer extends CountDownTimer
	 {
	    public void call_Timer(long s, long l)
	    {
	    	KillCall = true;
	    }
	    
	    
	    String Auto_mode;
	    String soundit;
	    public call_Timer(long millisInFuture, long countDownInterval, String mode)
	    { 
	        super(millisInFuture, countDownInterval); 
	    }

	    public void MyCounter1(long millisInFuture, long countDownInterval)
	    { 
	    	
	    }

	    @Override
	    public void onFinish()
	    { 
	    	System.out.println("Timer Completed.");
	        NewJobWarning = false;
	        cancel();
	        ActivityManager am = (ActivityManager) getSystemService(Activity.ACTIVITY_SERVICE);
	    	List<ActivityManager.RunningAppProcessInfo> pids = am.getRunningAppProcesses();
	    	for (int i = 0; i < pids.size(); i++)
	    	{
	    	   ActivityManager.RunningAppProcessInfo info = pids.get(i);
	    	   String p_name = info.processName;  
	    	   
	    	   p_name.indexOf("lct.Vdispatch.net:SipStack");
	    	   p_name.indexOf("Bluetooth");
	    	 }
	    } 
	    
	    @Override
	    public void onTick(long millisUntilFinished)
	    {
	        System.out.println("Timer  : " + millisUntilFinished/1000);
	        KillCall = true;
	        NewJobWarning = true;
	    } 
	 }
	
	 /**
	  * Keeps eVoip off on every tick and switches to channel 2 when it ends; ticks print tenths of
	  * a second.
	  */
	 private class Kill_Audio extends CountDownTimer
	 {
		 public void call_Timer3(long s, long l)
		    {
		     
		    }
		    public Kill_Audio(long millisInFuture, long countDownInterval)	   
		    {    
		        super(millisInFuture, countDownInterval);
		     }

		    public void MyCounter3(long millisInFuture, long countDownInterval)
		    {    
		    }

		    @Override
		    public void onFinish()
		    {
		        System.out.println("Timer restored autio Completed.");
		        eVoip = false;
		        VPrefs.setChannel("2");
		        this.cancel();
		    }

		    @Override
		    public void onTick(long millisUntilFinished)
		    {  
		    	eVoip = false;
		        System.out.println("Timer  : " + millisUntilFinished/100);
		    } 
	 
	 }
	 
	 
	 /**
	  * The suspension dialog's Ok closes the screen after the driver has read the reason.
	  */
	 DialogInterface.OnClickListener dialogSuspended = new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int which) {
	            switch (which){
	            case DialogInterface.BUTTON_NEUTRAL:
	                dialog.dismiss();
	                finish();
	                break; 
	            } 
	        }
	    };
	    
	 
	public void SetAcceptCancelEnabled(boolean enabled)
	{
		// Only Cancel depends on this; Accept is managed separately.
		btnCancel.setEnabled(enabled);
	}
	
	/**
	 * Shows the job's record id, and keeps it in AddressID, with the pickup and destination cut at
	 * the first comma, e.g. "12 Main St, Springfield" shows "12 Main St". A destination that fails
	 * to split leaves the old text. The 300 ms sleep blocks the calling thread, which is the UI
	 * thread for clicks and broadcasts.
	 */
	public void FillAddress(PickupAddress _p){
		jobno.setText(Integer.toString(_p.GetRecordID()));
		AddressID = _p.GetRecordID();
		String s = _p.GetPickUpAddress();
		String[] ShortAdd = s.split(",");
		pickupaddress.setText(ShortAdd[0]);

		s = _p.GetDestinationAddress();
		try
		{
			String[] Shortdest = s.split(",");
			if (Shortdest[0].length() > 0)
			{
				destination.setText(Shortdest[0]);
			}
			else { destination.setText("");}
		}
		catch(Exception ex) {}

		price.setText("USD$ " + _p.GetPrice());
		comments.setText(_p.GetComments());
		try
		{
			Thread.sleep(300);
		}
		catch(Exception ex){}
	}
	
	public void EmptyAddress()
	{
		pickupaddress.setText("-");
		destination.setText("-");
		price.setText("-");
		comments.setText("-");
		// A fresh PickupAddress rather than null keeps later GetGuid and GetRecordID calls from
		// throwing.
		_activeAddress = new PickupAddress();
	}
	
	public void setAutoDispatch(boolean AutoDispatch)
	{
		String CurrentTitle;
		if (AutoDispatch)
		{
			CurrentTitle = "Welcome " + info[2] + " - " + info[1] + "! - VDispatch Mobile";
			getSupportActionBar().setTitle("Auto Dispatcher | " + CurrentTitle);
			this.AutoDispatch= true;
		}
		else
		{
			this.AutoDispatch = false;
			CurrentTitle = "Welcome " + info[2] + " - " + info[1] + "! - VDispatch Mobile";
			getSupportActionBar().setTitle(CurrentTitle);
		}
	}
	
    /**
     * Reapplies the channel, the account number and the account room that match Activech.
     */
    public void check_profile()
    {
    	if (Activech==1)
    	{  
    		VPrefs.setChannel("1");
			accountToCall = 1;
			Activech = 1;
			Account_Room = VPrefs.getString("acc_room","");
    	}
    	else
    	{
    		VPrefs.setChannel("2");
			accountToCall = 2;
			Activech = 2;
			Account_Room = VPrefs.getString("acc_room","");
    	}
    }
    
    public void SetDispatcherMessage(String message)
	{
		// Reuses the shared builder, which the suspension notice also uses, so title, message and
		// button are set again on every call.
		builder.setTitle("Dispatcher Message").setMessage(message).setNeutralButton("Ok", null).show();
	}
}
