package lct.vdispatch.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;

/**
 * Ends an incoming call as soon as the phone rings (registered by Home when the driver may not take calls).
 */
public class BlockCallReceiver extends BroadcastReceiver {

	@Override
	@SuppressWarnings("deprecation")
	public void onReceive(Context context, Intent intent) {
		// Only the ringing state ends a call. Idle and off-hook broadcasts are ignored.
		if (!TelephonyManager.EXTRA_STATE_RINGING.equals(intent.getStringExtra(TelephonyManager.EXTRA_STATE))) return;
		try {
			TelecomManager tm = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
			// endCall needs the ANSWER_PHONE_CALLS permission. Without it the SecurityException is
			// swallowed and the phone keeps ringing.
			tm.endCall();
		} catch (SecurityException ex) {}
	}
}
