package lct.vdispatch.gcm;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

import lct.vdispatch.net.Configs;

/**
 * GCM registration and push messages, one per process.
 *
 * Broadcasts received (from the GCM service):
 * - "com.google.android.c2dm.intent.REGISTRATION", extra "registration_id": the new id; it is stored in the default
 *   SharedPreferences under "gcm_registration_id" and announced locally as "GcmManager_ACTION_REGISTER_ID_CHANGED".
 * - "com.google.android.c2dm.intent.RECEIVE": a push; its extras are re-sent locally as "GcmManager_ACTION_NOTIFICATION".
 * Extras of a job push: "data" (the TCP line, e.g. "JB|..."), "driverNo" (the driver it is for),
 * "sendDate" (UTC, "yyyy-MM-dd HH:mm:ss").
 */
public class GcmManager {

	private static final String ACTION_REGISTER_ID_CHANGED = "GcmManager_ACTION_REGISTER_ID_CHANGED";
	private static final String ACTION_NOTIFICATION = "GcmManager_ACTION_NOTIFICATION";
	private static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	private static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
	private static final String PREF_REGISTRATION_ID = "gcm_registration_id";

	private static GcmManager instance;

	private final Context context;
	private boolean receiverRegistered = false;

	private GcmManager(Context context) {
		// Keeps the application context so the single instance does not hold an activity alive
		// after it is destroyed.
		this.context = context.getApplicationContext();
	}

	/**
	 * Synchronized so that concurrent first calls create only one instance. The context passed on
	 * later calls is ignored.
	 */
	public static synchronized GcmManager getInstance(Context context) {
		if (instance == null) instance = new GcmManager(context);
		return instance;
	}

	/**
	 * Listens for the GCM broadcasts and asks the GCM service for a registration id.
	 */
	public synchronized void register() {
		// The flag stops repeated register() calls from adding the receiver twice. The
		// registration request itself is sent on every call.
		if (!receiverRegistered) {
			IntentFilter filter = new IntentFilter(ACTION_REGISTRATION);
			filter.addAction(ACTION_RECEIVE);
			// Exported, because these broadcasts come from the GCM service in another package.
			context.registerReceiver(gcmReceiver, filter, Context.RECEIVER_EXPORTED);
			receiverRegistered = true;
		}
		try {
			Intent intent = new Intent("com.google.android.c2dm.intent.REGISTER");
			intent.setPackage("com.google.android.gsf");
			// The "app" PendingIntent lets the GCM service identify the calling app. Its own
			// intent carries nothing.
			intent.putExtra("app", PendingIntent.getBroadcast(context, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
			intent.putExtra("sender", Configs.GCM_SENDERS);
			context.startService(intent);
		} catch (Exception ex) {
			// No GCM service on this device.
		}
	}

	/**
	 * The stored registration id, "" when none.
	 */
	public String getRegistrationId() {
		return PreferenceManager.getDefaultSharedPreferences(context).getString(PREF_REGISTRATION_ID, "");
	}

	/**
	 * The job carried by a notification broadcast, or null when its send date is missing or unparsable.
	 */
	public JobNotification getJobNotification(Intent intent) {
		try {
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
			// sendDate is in UTC. Parsing it in the device's time zone would shift the time.
			format.setTimeZone(TimeZone.getTimeZone("GMT"));
			return new JobNotification(intent.getStringExtra("data"), intent.getStringExtra("driverNo"),
					format.parse(intent.getStringExtra("sendDate")));
		} catch (Exception ex) {
			// Any failure gives null. This includes a missing sendDate, because parsing null
			// throws.
			return null;
		}
	}

	private final BroadcastReceiver gcmReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context ctx, Intent intent) {
			if (ACTION_REGISTRATION.equals(intent.getAction())) {
				String id = intent.getStringExtra("registration_id");
				// A REGISTRATION broadcast without registration_id leaves the stored id unchanged.
				if (id == null) return;
				// commit() writes synchronously, so anyone reacting to the change broadcast
				// already reads the new id.
				PreferenceManager.getDefaultSharedPreferences(context).edit().putString(PREF_REGISTRATION_ID, id).commit();
				LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(ACTION_REGISTER_ID_CHANGED));
			} else if (ACTION_RECEIVE.equals(intent.getAction())) {
				Intent local = new Intent(ACTION_NOTIFICATION);
				// A push without extras is still announced, with no extras.
				if (intent.getExtras() != null) local.putExtras(intent.getExtras());
				LocalBroadcastManager.getInstance(context).sendBroadcast(local);
			}
		}
	};
}
