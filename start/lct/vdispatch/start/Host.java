package lct.vdispatch.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import lct.vdispatch.net.VdispatchActivity;
import lct.vdispatch.ws.BluetoothService;
import lct.vdispatch.ws.Services;
import standin.DispatchServer;

/**
 * Plays the system's part for the app under Robolectric, as Android would: starts the launcher activity, delivers
 * started activities (and their results), started and bound services, and idles the main looper while background
 * work runs. Used by the start (AppStart) and by the tests.
 */
public class Host {
	public final DispatchServer server;
	public final Application app;
	final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
	/**
	 * Keyed by class: two instances of one activity class on the stack share one entry.
	 */
	final Map<Class<?>, Integer> requestCodes = new HashMap<>();
	final Map<Class<?>, Service> services = new HashMap<>();
	/**
	 * linesShown is an index into server.received(). startId grows with each onStartCommand.
	 */
	int toastsShown, linesShown, startId;
	/**
	 * Service classes already started once.
	 */
	final java.util.Set<Class<?>> begun = new java.util.HashSet<>();

	/** settings: key/value pairs stored before the start, like the device's configuration. */
	public Host(DispatchServer server, String... settings) {
		this.server = server;
		// Lines the shared server got before this Host are never reported.
		linesShown = server.received().size();
		app = org.robolectric.RuntimeEnvironment.getApplication();
		android.content.SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(app).edit();
		// Both server slots point at the same TCP port.
		editor.putString("serverip1", "127.0.0.1").putString("puerto1", "" + server.tcpPort());
		editor.putString("serverip2", "127.0.0.1").putString("puerto2", "" + server.tcpPort());
		// Settings are read as pairs; an odd trailing key is ignored.
		for (int i = 0; i + 1 < settings.length; i += 2) {
			editor.putString(settings[i], settings[i + 1]);
		}
		// commit writes synchronously, so the settings are in place before launch reads them.
		editor.commit();
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
				.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// A bind gets the binder of the same instance service() holds, so the bound and started
		// service are one object.
		for (Class<? extends Service> c : List.of(Services.class, BluetoothService.class)) {
			Intent i = new Intent(app, c);
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(i, new ComponentName(app, c),
					service(c).onBind(i));
		}
	}

	/** Starts the launcher activity and lets it settle. */
	public VdispatchActivity launch() {
		// setup runs create, start and resume.
		stack.add(Robolectric.buildActivity(VdispatchActivity.class).setup());
		settle(1500);
		return (VdispatchActivity) stack.get(0).get();
	}

	/** Starts this activity with this intent on top, as the system does for a caller's startActivity. */
	public Activity open(Class<? extends Activity> c, Intent i) {
		// Pause below, set up the new one, then stop below: the order Android uses.
		ActivityController<? extends Activity> below = stack.get(stack.size() - 1);
		below.pause();
		stack.add(Robolectric.buildActivity(c, i.setClass(app, c)).setup());
		below.stop();
		// Taken before settling, since settling may finish and pop it.
		Activity a = top();
		settle(1500);
		return a;
	}

	@SuppressWarnings("unchecked")
	public <T extends Service> T service(Class<T> c) {
		// One instance per class, made on first request and kept even after close.
		Service s = services.get(c);
		if (s == null) {
			s = Robolectric.buildService(c).create().get();
			services.put(c, s);
		}
		return (T) s;
	}

	public Activity top() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
	}

	/** Runs the main looper for about ms (its clock follows), delivering what the app asks of the system. */
	public void settle(long ms) {
		// Each round idles the looper 50 ms and sleeps 50 ms, so background threads progress.
		// settle(1500) runs up to about 30 rounds, and there is always at least one.
		long end = System.currentTimeMillis() + ms;
		do {
			deliver();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				// An interrupt stops early and skips the final deliver.
				return;
			}
		} while (System.currentTimeMillis() < end);
		deliver();
	}

	/** Settles until the condition holds, for at most ms; tells whether it holds. */
	public boolean waitFor(java.util.function.BooleanSupplier condition, long ms) {
		long end = System.currentTimeMillis() + ms;
		// The condition is checked before every round and once more at the end, so ms of 0 still
		// gives one check.
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			settle(100);
		}
		return condition.getAsBoolean();
	}

	void deliver() {
		Intent i;
		while ((i = shadowOf(app).getNextStartedService()) != null) {
			Class<?> c = classOf(i);
			// Robolectric lists each bindService as a start too, and calls onServiceConnected on every bind, where
			// Android calls it once a connection: the app starts its services from there, so each starts once.
			if (c != null && Service.class.isAssignableFrom(c) && begun.add(c)) {
				// startId counts from 1, as Android does.
				service(c.asSubclass(Service.class)).onStartCommand(i, 0, ++startId);
			}
		}
		// Stop requests are drained and ignored.
		while (shadowOf(app).getNextStoppedService() != null) {
			// A bound service lives on while it is bound, as on a device.
		}
		// Only one started activity is taken per call; any further one waits for the next deliver.
		ShadowActivity.IntentForResult r = shadowOf(app).getNextStartedActivityForResult();
		if (r != null) {
			Class<?> c = classOf(r.intent);
			if (c == null || !Activity.class.isAssignableFrom(c)) {
				// Intents naming no class of this program, such as navigation URIs, are printed,
				// not run.
				System.out.println("(system) " + r.intent);
			} else {
				ActivityController<? extends Activity> below = stack.get(stack.size() - 1);
				below.pause();
				stack.add(Robolectric.buildActivity(c.asSubclass(Activity.class), r.intent).setup());
				below.stop();
				requestCodes.put(c, r.requestCode);
			}
		}
		// At most one finishing activity is popped per call.
		if (stack.size() > 0 && top().isFinishing()) {
			finishTop();
		}
	}

	void finishTop() {
		ActivityController<? extends Activity> done = stack.remove(stack.size() - 1);
		Activity a = done.get();
		// The launcher leaves the stack without pause or destroy, so top() may then be null.
		if (a instanceof VdispatchActivity) {
			// Its onDestroy ends the process; the host stops here instead.
			System.out.println("(system) the app has ended");
			return;
		}
		done.pause();
		if (!stack.isEmpty()) {
			Integer code = requestCodes.remove(a.getClass());
			// A negative request code, as from a plain start, gets no result.
			if (code != null && code >= 0) {
				// The result arrives before the activity below restarts, as Android delivers
				// onActivityResult before onResume.
				shadowOf(top()).receiveResult(new Intent(app, a.getClass()), shadowOf(a).getResultCode(),
						shadowOf(a).getResultIntent());
			}
			stack.get(stack.size() - 1).restart().resume();
		}
		// The finished activity is destroyed only after the one below has resumed.
		done.stop().destroy();
	}

	Class<?> classOf(Intent i) {
		try {
			// Implicit intents name no component and give null.
			return i.getComponent() == null ? null : Class.forName(i.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			return null;
		}
	}

	/** The view with this id name: in the open dialog first, then in the top activity. */
	public View view(String idName) {
		// A name that is not an id is matched as shown text, such as "Save". If nothing shows that
		// text, get(0) throws.
		int id = id(idName);
		if (id == 0) {
			return all(top().getWindow().getDecorView(), 0, idName, new ArrayList<>()).get(0);
		}
		Dialog d = dialog();
		// The open dialog is searched before the activity.
		View v = d == null ? null : d.findViewById(id);
		return v != null ? v : top().findViewById(id);
	}

	int id(String idName) {
		int id = app.getResources().getIdentifier(idName, "id", app.getPackageName());
		// Falls back to ids that the platform's own layouts define.
		return id != 0 ? id : app.getResources().getIdentifier(idName, "id", "android");
	}

	/** The shown views with this id (id 0: the TextViews showing text, as a button without an id), in order. */
	List<View> all(View v, int id, String text, List<View> out) {
		// isShown also needs every ancestor visible. Matches are collected depth-first, parent
		// before children.
		if (v.isShown() && (id != 0 ? v.getId() == id
				: v instanceof TextView && ((TextView) v).getText().toString().equals(text))) {
			out.add(v);
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			all(((ViewGroup) v).getChildAt(i), id, text, out);
		}
		return out;
	}

	/** The topmost dialog that is showing, or null. */
	public Dialog dialog() {
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		// The newest shown dialog is tried first.
		for (int i = shown.size() - 1; i >= 0; i--) {
			if (shown.get(i).isShowing()) {
				return shown.get(i);
			}
		}
		return null;
	}

	/** The first EditText of the open dialog (the password dialogs give theirs no id). */
	public EditText dialogField() {
		// Throws when no dialog is showing.
		return (EditText) first(dialog().getWindow().getDecorView(), EditText.class);
	}

	View first(View v, Class<?> type) {
		if (type.isInstance(v)) {
			return v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = first(((ViewGroup) v).getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** One action of the start's action file. */
	public void act(String line) {
		// The limit of 3 keeps spaces in the third part: "type name two words" gives a[2] "two
		// words".
		String[] a = line.trim().split(" ", 3);
		// The shadow keeps one Bluetooth socket for the whole run; a device gives each new link its own.
		org.robolectric.shadows.ShadowBluetoothDevice.reset();
		switch (a[0]) {
		case "click":
			(a.length > 2 ? all(top().getWindow().getDecorView(), id(a[1]), a[1], new ArrayList<>())
					.get(Integer.parseInt(a[2])) : view(a[1])).performClick();
			break;
		case "tab":
			top().getActionBar().setSelectedNavigationItem(Integer.parseInt(a[1]));
			break;
		case "draw":
			// Reads x1 y1 x2 y2. Down, move and up fall at 0, 0.5 and 1 of the way: 40 140 200 220
			// gives (40,140), (120,180), (200,220).
			String[] xy = line.trim().substring(5).split(" ");
			View w = top().getWindow().getDecorView();
			long t = android.os.SystemClock.uptimeMillis();
			for (int k = 0; k < 3; k++) {
				float f = k / 2f;
				w.dispatchTouchEvent(MotionEvent.obtain(t, t + k, k == 0 ? MotionEvent.ACTION_DOWN : k == 1 ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP,
						Float.parseFloat(xy[0]) * (1 - f) + Float.parseFloat(xy[2]) * f,
						Float.parseFloat(xy[1]) * (1 - f) + Float.parseFloat(xy[3]) * f, 0));
			}
			break;
		case "menu":
			shadowOf(top()).clickMenuItem(app.getResources().getIdentifier(a[1], "id", app.getPackageName()));
			break;
		case "type":
			EditText field = a[1].equals("dialog") ? dialogField() : (EditText) view(a[1]);
			// With no text given, the field is cleared.
			field.setText(a.length > 2 ? a[2] : "");
			break;
		case "select":
			((android.widget.AdapterView<?>) view(a[1])).setSelection(Integer.parseInt(a[2]));
			break;
		case "item":
			shadowOf((AlertDialog) dialog()).clickOnItem(Integer.parseInt(a[1]));
			break;
		case "button":
			int which = a[1].equals("positive") ? AlertDialog.BUTTON_POSITIVE
					: a[1].equals("negative") ? AlertDialog.BUTTON_NEGATIVE : AlertDialog.BUTTON_NEUTRAL;
			((AlertDialog) dialog()).getButton(which).performClick();
			break;
		case "send":
			// Everything after "send " goes to the app as is, pipes and spaces included.
			server.send(line.trim().substring(5));
			break;
		case "back":
			top().onBackPressed();
			break;
		case "bonded":
			android.bluetooth.BluetoothDevice bd = org.robolectric.shadows.ShadowBluetoothDevice.newInstance(a[2]);
			shadowOf(bd).setName(a[1]);
			// Replaces the whole bonded set with this one device.
			shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(java.util.Set.of(bd));
			break;
		case "row":
			shadowOf((android.widget.ListView) first(top().getWindow().getDecorView(), android.widget.ListView.class))
					.performItemClick(Integer.parseInt(a[1]));
			break;
		case "gps":
			android.location.Location fix = new android.location.Location(LocationManager.GPS_PROVIDER);
			fix.setLatitude(Double.parseDouble(a[1]));
			fix.setLongitude(Double.parseDouble(a[2]));
			fix.setTime(System.currentTimeMillis());
			fix.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
			shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
			break;
		case "open":
			try {
				Intent i = new Intent();
				if (a.length > 2) {
					// The limit of -1 keeps trailing empty fields: "a||" gives three.
					i.putExtra("info", a[2].split("\\|", -1));
				}
				open(Class.forName("lct.vdispatch.net." + a[1]).asSubclass(Activity.class), i);
			} catch (ClassNotFoundException e) {
				throw new IllegalArgumentException(line, e);
			}
			// open already settled, so the common settle below is skipped.
			return;
		case "wait":
			break;
		case "mic":
			// A bonded mic, chosen earlier: its row is the last of the bluetooth table.
			BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
			shadowOf(adapter).setBondedDevices(java.util.Set.of(adapter.getRemoteDevice(a[1])));
			android.content.ContentValues cv = new android.content.ContentValues();
			cv.put("name", "Mic");
			cv.put("address", a[1]);
			lct.vdispatch.models.DBManager db = new lct.vdispatch.models.DBManager(app);
			db.getWritableDatabase().insert("bluetooth", null, cv);
			db.close();
			break;
		case "press":
			// The mic's button sends a line on the RFCOMM socket that the service holds.
			try {
				// Found by field name, so renaming mSocket makes every press print instead of
				// sending.
				java.lang.reflect.Field socket = BluetoothService.class.getDeclaredField("mSocket");
				socket.setAccessible(true);
				shadowOf((android.bluetooth.BluetoothSocket) socket.get(service(BluetoothService.class)))
						.getInputStreamFeeder().write("1\r\n".getBytes());
			} catch (Exception e) {
				System.out.println("(system) the mic is not linked: " + e);
			}
			break;
		case "setting":
			// A setting the supervisor screen would store; true/false are check boxes (booleans).
			android.content.SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(app).edit();
			// Only the literal words true and false become booleans.
			if (a[2].equals("true") || a[2].equals("false")) {
				e.putBoolean(a[1], Boolean.parseBoolean(a[2])).commit();
			} else {
				e.putString(a[1], a[2]).commit();
			}
			break;
		case "call":
			app.sendBroadcast(new Intent("android.intent.action.PHONE_STATE").putExtra(
					android.telephony.TelephonyManager.EXTRA_STATE, android.telephony.TelephonyManager.EXTRA_STATE_RINGING));
			break;
		case "register":
			app.sendBroadcast(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", a[1]));
			break;
		case "push":
			// push driverNo minutesAgo data. The limit of 4 keeps spaces in the data.
			String[] p = line.trim().split(" ", 4);
			java.text.SimpleDateFormat f = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.US);
			f.setTimeZone(java.util.TimeZone.getTimeZone("GMT"));
			// The sendDate is minutesAgo before now, formatted in GMT: 5 gives a time five minutes
			// back.
			String sent = f.format(new java.util.Date(System.currentTimeMillis() - Long.parseLong(p[2]) * 60000));
			app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("data", p[3])
					.putExtra("driverNo", p[1]).putExtra("sendDate", sent));
			break;
		default:
			throw new IllegalArgumentException("unknown action: " + line);
		}
		// Every other action settles 1.5 s.
		settle(a[0].equals("wait") ? Long.parseLong(a[1]) : 1500);
	}

	/** What a person would see now: the top screen's texts, open dialogs, new toasts and the server's new lines. */
	public String screen() {
		StringBuilder out = new StringBuilder();
		Activity top = top();
		if (top != null) {
			out.append("== ").append(top.getClass().getSimpleName()).append('\n');
			texts(top.getWindow().getDecorView(), out);
		}
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d.isShowing()) {
				out.append("-- dialog\n");
				texts(d.getWindow().getDecorView(), out);
				if (d instanceof AlertDialog && ((AlertDialog) d).getListView() != null
						&& shadowOf((AlertDialog) d).getItems() != null) {
					for (CharSequence item : shadowOf((AlertDialog) d).getItems()) {
						out.append("  item: ").append(item).append('\n');
					}
				}
			}
		}
		List<Toast> toasts = shadowOf(app).getShownToasts();
		// Only the latest toast is printed, even if several appeared since the last screen.
		if (toasts.size() > toastsShown) {
			toastsShown = toasts.size();
			out.append("toast: ").append(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()).append('\n');
		}
		for (String line : newLines()) {
			out.append("server got: ").append(line).append('\n');
		}
		return out.toString();
	}

	/** The lines the stand-in server received since the last call (or the last screen). */
	public List<String> newLines() {
		List<String> lines = server.received();
		// Copied, so later lines don't change the result. The server's list must only grow, or
		// subList throws.
		List<String> out = new ArrayList<>(lines.subList(linesShown, lines.size()));
		linesShown = lines.size();
		return out;
	}

	/** Ends the services, as the system does when the process goes: their sockets and threads stop. */
	public void close() {
		// Activities are left as they are.
		for (Service s : services.values()) {
			s.onDestroy();
		}
	}

	/** The system's telephony: counts the calls the app ends (robolectric.properties names it). */
	@org.robolectric.annotation.Implements(android.telecom.TelecomManager.class)
	public static class Telecom extends org.robolectric.shadows.ShadowTelecomManager {
		/**
		 * Static: it counts across every Host in the JVM and is never reset here.
		 */
		public static int ended;

		@Override
		@org.robolectric.annotation.Implementation
		public boolean endCall() {
			ended++;
			System.out.println("(system) the incoming call was ended");
			return true;
		}
	}

	void texts(View v, StringBuilder out) {
		if (!v.isShown()) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			// Views without an id are printed without a name.
			String name = v.getId() > 0 ? app.getResources().getResourceEntryName(v.getId()) : "";
			TextView t = (TextView) v;
			// a password field shows its dots
			CharSequence shown = t.getTransformationMethod() instanceof android.text.method.PasswordTransformationMethod
					? t.getTransformationMethod().getTransformation(t.getText(), t) : t.getText();
			out.append("  ").append(name.isEmpty() ? "" : "[" + name + "] ").append(shown).append('\n');
		}
		if (v instanceof android.webkit.WebView) {
			out.append("  [web] ").append(shadowOf((android.webkit.WebView) v).getLastLoadedUrl()).append('\n');
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				texts(((ViewGroup) v).getChildAt(i), out);
			}
		}
	}
}
