package lct.vdispatch.ws;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Binder;
import android.os.IBinder;

import java.io.InputStream;
import java.util.UUID;

import lct.vdispatch.models.DBManager;

/**
 * Keeps an RFCOMM (SPP) link to the Bluetooth microphone stored last in the bluetooth table and
 * broadcasts "BluetoothMic" with its state and with each button press (one line received).
 */
public class BluetoothService extends Service {
	public static final String ACTION = "BluetoothMic";
	/**
	 * The standard Serial Port Profile UUID, on which SPP devices accept RFCOMM connections.
	 */
	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	private final IBinder mBinder = new BluetoothBinder();
	private int mState = 0;
	private BluetoothSocket mSocket;
	private volatile Thread mThread;

	public class BluetoothBinder extends Binder {
		public BluetoothService getService() {
			return BluetoothService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (getAddress() != null) {
			startConnection();
		}
		// After killing the service, the system restarts it with a null intent. onStartCommand
		// never reads the intent.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		disconnect();
		super.onDestroy();
	}

	/** 0 none, 1 listen, 2 connecting, 3 connected. */
	public synchronized int getState() {
		return mState;
	}

	public synchronized void setState(int state) {
		mState = state;
		// Every call broadcasts, even when the value is unchanged, so receivers always redraw.
		sendBroadcast(new Intent(ACTION).putExtra("state", state));
	}

	/** Drops any link and waits (listen) for startConnection. */
	public synchronized void start() {
		close();
		setState(1);
	}

	/** Connects to the stored device on a background thread, unless already connecting or connected. */
	public synchronized void startConnection() {
		// Stops a second connect thread from starting while one is running or linked.
		if (mState == 2 || mState == 3) return;
		final String address = getAddress();
		if (address == null) {
			setState(0);
			return;
		}
		// Set before the thread starts, so a second call returns at the guard above.
		setState(2);
		// mThread marks the current attempt. close() clears it, so an older thread sees mThread !=
		// me and leaves the state alone.
		mThread = new Thread() {
			public void run() {
				connectAndRead(this, address);
			}
		};
		mThread.start();
	}

	public synchronized void disconnect() {
		close();
		setState(0);
	}

	private void connectAndRead(Thread me, String address) {
		BluetoothSocket socket = null;
		try {
			socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address).createRfcommSocketToServiceRecord(SPP_UUID);
			synchronized (this) {
				// If close() ran while the socket was being created, close() never saw this
				// socket. It is closed here instead.
				if (mThread != me) {
					socket.close();
					return;
				}
				mSocket = socket;
			}
			// connect blocks, so it runs outside the lock. close() can still close mSocket
			// meanwhile to abort it.
			socket.connect();
			synchronized (this) {
				// Replaced while connecting: the newer owner keeps control of the state.
				if (mThread != me) return;
				setState(3);
			}
			// Each line (ended by CR or LF) from the mic is one button press.
			InputStream in = socket.getInputStream();
			int len = 0;
			int b;
			while ((b = in.read()) != -1) {
				if (b == '\r' || b == '\n') {
					// Empty lines are not presses, so "\r\n" counts once. A replaced thread sends
					// no presses.
					if (len > 0 && mThread == me) {
						sendBroadcast(new Intent(ACTION).putExtra("button", "press"));
					}
					len = 0;
				} else {
					len++;
				}
			}
		} catch (Exception ex) {
			// IOException, or SecurityException without the Bluetooth permission.
		}
		// Only the current thread resets the state. A stale thread finishing after close() leaves
		// the newer state as it is.
		synchronized (this) {
			if (mThread == me) {
				close();
				setState(0);
			}
		}
	}

	private synchronized void close() {
		// Also ends a read that closing the socket leaves blocked.
		if (mThread != null) mThread.interrupt();
		mThread = null;
		if (mSocket != null) {
			try {
				mSocket.close();
			} catch (Exception ex) {}
			mSocket = null;
		}
	}

	/** Address (column 1) of the last row of the bluetooth table, or null. */
	private String getAddress() {
		// The database is opened and closed on every call. This happens on each start command and
		// each connect attempt.
		DBManager dbManager = new DBManager(this);
		String address = null;
		try {
			SQLiteDatabase db = dbManager.getReadableDatabase();
			Cursor c = db.rawQuery("select * from bluetooth", null);
			if (c.moveToLast()) {
				// Column 1 is address, following the table's name, address order.
				address = c.getString(1);
			}
			c.close();
		} finally {
			dbManager.close();
		}
		return address;
	}
}
