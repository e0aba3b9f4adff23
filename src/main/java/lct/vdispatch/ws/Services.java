/*
 * Keeps a TCP connection to a server as a bindable Android service. onStartCommand reads host and
 * port from preferences, starts ClientThread to connect and read lines, and schedules periodicTask
 * every 10 seconds. Each received line is split on "|" and broadcast with action TCP, as is every
 * status change, so listeners get data and connection state from one action. Write sends outgoing
 * lines through a one-shot SendServer on the same socket, and Disconnect clears keepConnected and
 * closes the socket to end the reader loop.
 */
package lct.vdispatch.ws;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import lct.vdispatch.models.PrefsHandler;
import lct.vdispatch.net.HomeActivity;

@SuppressLint("UseValueOf")
public class Services extends Service {
	public static final int STATUS_CONNECTED = 1;
	public static final int STATUS_DISCONNECTED = 2;
	public static final String ACTION = "TCP";

	// server
	SendServer sendServer;

	String serverIpAddress;
	int puerto = 8000;
	boolean connected = false;
	Thread cThread;
	Handler handler = new Handler();
	String line = "";
	/**
	 * Read by the reader loop on its own thread; set true by Connect and false by Disconnect to
	 * make that loop stop.
	 */
	public boolean keepConnected = true;
	
	private int status = STATUS_DISCONNECTED; //Estatus actual del Servicio


	public Socket socket;  

	private final IBinder binder = new TCPBinder();

	public class TCPBinder extends Binder {
		public Services getService() {
			return Services.this;
		}
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}
	
	
	/**
	 * Establecer estado de conexion
	 * @param status Estatus de conexion
	 */
	private synchronized void setStatus(int status) {
		// Each call broadcasts the status even when it has not changed; periodicTask relies on
		// this to repeat the current state every 10 seconds.
		this.status = status;
		
		
		Intent i = new Intent();
		i.setAction(ACTION);
		i.putExtra("type", this.status);
		sendBroadcast(i);
	}
	
	
	/**
	 * Obtener el estado de conexion
	 * @return Estatus de conexion
	 */
	public synchronized int getStatus() {
		return this.status;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Connect();
		executor.scheduleAtFixedRate(periodicTask, 10, 10, TimeUnit.SECONDS); 
		return super.onStartCommand(intent, flags, startId);
	}
	
	private ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(); 

	@Override
	public void onDestroy() {
		// Stopping the scheduler first keeps later periodic runs from reconnecting after the
		// socket is closed.
		executor.shutdown();
		Disconnect(); 
		super.onDestroy();
	}
	
	public void Connect() {
		PrefsHandler prefs = new PrefsHandler(this);
		serverIpAddress = prefs.getString("serverip", "10.0.0.4");
		try {
			// A port that is missing or not a number falls back to 8000.
			puerto = Integer.parseInt(prefs
					.getString("puerto", "8000"));
		} catch (Exception e) {
			puerto = 8000;
		}
		keepConnected = true;
		cThread = new Thread(new ClientThread());
		cThread.start();
	}
	
	/**
	 * Cerrar el socket TCP.
	 */
	public synchronized void Disconnect() {
		// Clearing the flag first makes the reader loop stop once readLine fails on the closed
		// socket; calling this twice only closes again, which does nothing, and repeats the
		// broadcast.
		this.keepConnected = false;
		
		try {
			if (this.socket != null) {
				this.socket.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		this.setStatus(STATUS_DISCONNECTED);
		
	}
	
	
	protected boolean isConnectedInternet()
	{
	ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	NetworkInfo ni = cm.getActiveNetworkInfo();
	if ( ni == null ) {
		return false;
	}
	try {
		return ni.isConnected();
	} catch ( Exception e ) {
		return false;
	}
	}
	
	/**
	 * Conectar el (TCP) al servidor.
	 */
	public synchronized void Reconnect() {
		// Runs 300 ms later on the service's handler and connects only if the status is still
		// disconnected then, so a connection made in between is not opened twice.
		final Runnable tarea = new Runnable() {
			public void run() {
				if ( status == STATUS_DISCONNECTED ) {
					Connect();
				}
			}
		};
		handler.postDelayed(tarea, 300);
	}
	
	
	/**
	 * Enviar la data a traves del socket TCP.
	 * @param data Informacion a enviar
	 */
	public void Write(String data) {
		// Each SendServer can execute only once, so after starting it a fresh one is made on the
		// current socket for the next call; data needs at least two characters for the prefix
		// check.
		this.sendServer.execute(data);
		String one = data.substring(0, 2);
		if (one.equals("KA")) {
			HomeActivity.enable_audio();
		}
		sendServer = new SendServer(getApplicationContext(), socket);

	}
	
	
	/**
	 * Thread para ejecucion en background del socket TCP.
	 *
	 */
	public class ClientThread implements Runnable {
		@Override
		public void run() {
			try {
				InetAddress serverAddr = InetAddress
						.getByName(serverIpAddress);
				SocketAddress remoteAddr = new InetSocketAddress(
						serverAddr, puerto);
				socket = new Socket();
				// Connecting waits at most 2000 ms; a timeout or unknown host lands in the outer
				// catch, leaving the status disconnected for periodicTask to retry.
				socket.connect(remoteAddr, 2000);

				sendServer = new SendServer(getApplicationContext(), socket);

				Log.d("ClientActivity", "C: Connecting...");

				// isBound stays true after a connected socket is closed, so the loop really ends
				// through keepConnected or the break below.
				while (socket.isBound() && keepConnected == true) {
					try {
						BufferedReader in = new BufferedReader(
								new InputStreamReader(
										socket.getInputStream()));
						setStatus(STATUS_CONNECTED); 

						line = null;
						while ((line = in.readLine()) != null && keepConnected == true) {

							Log.d("ClientActivity", "C: Received.");
							// Copy the line so the posted task sees this line, not a later one
							final String received = line;
							handler.post(new Runnable() {
								@Override
								public void run() {
									if (received != null) {
										Log.d("Socket Result", received);
										// split drops trailing empty fields: "A|7||" gives {"A",
										// "7"}.
										String[] params = received.split("\\|");
										Intent i = new Intent();
										i.setAction(ACTION);
										i.putExtra("PARAMS", params);
										i.putExtra("type", STATUS_CONNECTED);
										sendBroadcast(i);
									}
								}
							});
						}
						Log.d("ClientActivity", "C: Sent.");
					} catch (Exception e) {
						Disconnect();
						Log.e("ClientActivity", "S: Error", e);
					}
					// line is null when the server closed the connection: end here, or the loop spins on it
					if ( keepConnected == false || line == null) {
						break;
					}
				}
				socket.close();
				Disconnect();
				Log.d("ClientActivity", "C: Closed.");
			} catch (Exception e) {
				try {
					socket.close();
				} catch ( Exception e2 ) {
				}
				Disconnect();
				Log.e("ClientActivity", "C: Error", e);
			}
		}
	}
	
	
	
	/**
	 * Conectar automaticamente el TCP si se encuentra desconectado o cerrado.
	 */
	Runnable periodicTask = new Runnable() {
	 @Override
	 public void run() {
			// Reconnects only when a network is up, the status is disconnected and
			// HomeActivity.Get_SwitchChannels returns false.
			boolean sw = HomeActivity.Get_SwitchChannels();
			boolean Internet_isOn = isConnectedInternet();
			if ( Internet_isOn ) {
				if(status == STATUS_DISCONNECTED){
					if(!sw)
						Reconnect();
				}

			}
			setStatus(status);
	 }
	};
}
