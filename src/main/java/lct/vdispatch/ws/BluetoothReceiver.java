package lct.vdispatch.ws;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import lct.vdispatch.models.Autodispatch;
import lct.vdispatch.models.Driver;
import lct.vdispatchLight.net.R;

/**
 * Receives the "BluetoothMic" broadcasts: shows the mic's link state and keys up on a mic press.
 */
public class BluetoothReceiver extends BroadcastReceiver {
	public BluetoothService binder;
	public Services tcp;
	/**
	 * The owner updates these fields. A press sends whatever they hold, "0.0" until they are set.
	 */
	public String Lat = "0.0", Long = "0.0";
	public Autodispatch ad;
	/**
	 * When true, ad must be set before a mic press arrives, because KeyUp uses it directly.
	 */
	public boolean isAutodispatch = false;

	TextView status;
	ImageView icon;
	Button reconnect;
	Driver driver;

	/**
	 * c is not kept.
	 */
	public BluetoothReceiver(TextView tv, ImageView img, Context c, Driver drv) {
		this.status = tv;
		this.icon = img;
		this.driver = drv;
	}

	/** The dialog variant shows only the icon and the text. */
	public BluetoothReceiver(TextView tv, ImageView img, Context c, Driver drv, BluetoothService bs, AlertDialog.Builder alert) {
		this(tv, img, c, drv);
		this.binder = bs;
	}

	public BluetoothReceiver(TextView tv, ImageView img, Context c, Driver drv, BluetoothService bs, Button btn) {
		this(tv, img, c, drv);
		this.binder = bs;
		this.reconnect = btn;
	}

	public BluetoothReceiver(TextView tv, ImageView img, Context c, Driver drv, BluetoothService bs, Services s) {
		this(tv, img, c, drv);
		this.binder = bs;
		this.tcp = s;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// A broadcast may carry a state, a press, or both. Each is handled separately.
		if (intent.hasExtra("state")) {
			ShowState(intent.getIntExtra("state", 0));
		}
		if ("press".equals(intent.getStringExtra("button"))) {
			KeyUp();
		}
	}

	/** Shows the bound service's current state. */
	public void getState() {
		if (binder != null) {
			ShowState(binder.getState());
		}
	}

	private void ShowState(int state) {
		if (icon != null) {
			// Only state 3 (connected) shows green.
			icon.setImageResource(state == 3 ? R.drawable.green : R.drawable.red);
		}
		if (status != null) {
			// Example: "Mic 1 | Listening" becomes "Mic 1 | Connected". An empty text becomes just
			// "Connected".
			String word = state == 3 ? "Connected" : state == 2 ? "Connecting..." : state == 1 ? "Listening" : "Not connected";
			// Keeps the text before " | " (the device) and puts the state after it.
			String text = status.getText().toString();
			int p = text.indexOf(" | ");
			if (p >= 0) text = text.substring(0, p);
			status.setText(text.length() > 0 ? text + " | " + word : word);
		}
		if (reconnect != null) {
			// Reconnect is enabled in every state except connected.
			reconnect.setEnabled(state != 3);
		}
	}

	/** Sends the key-up line over TCP, as Home's key-up button does. */
	private void KeyUp() {
		// Without a driver or the TCP service the press is dropped. Only the constructor taking
		// Services sets tcp.
		if (driver == null || tcp == null) return;
		String line;
		if (isAutodispatch) {
			// The auto-dispatch line takes position and session from ad's stored fields, so they
			// are refreshed right before the line is built.
			ad.setLat(Lat);
			ad.setLon(Long);
			ad.setDrvNo(driver.getDriverNo());
			ad.setSessID(driver.getGuid());
			line = ad.Keyup("w", driver.getCMPY_NO());
		} else {
			line = driver.KeyUp(Lat, Long);
		}
		tcp.Write(line);
	}
}
