/*
 * Robolectric tests of the login screen and the screens its menu opens. They cover unit selection
 * and a refused login, the speaker or earpiece preference, Bluetooth device choice and reconnect,
 * and the supervisor and admin password dialogs. Each test builds its own Host and launches.
 * Helpers read view text, default shared preferences, and the first column of a SQL query's first
 * row. masked is static so HomeButtonsTest can call it.
 */
package lct.vdispatch.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.text.method.PasswordTransformationMethod;
import android.widget.TextView;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import lct.vdispatch.models.DBManager;
import lct.vdispatch.start.Host;
import lct.vdispatch.start.Servers;
import lct.vdispatch.ws.BluetoothService;

@RunWith(RobolectricTestRunner.class)
public class LoginScreenTest {
	Host host;

	@After
	public void tearDown() {
		host.close();
	}

	/**
	 * Runs host commands in the order given.
	 */
	void act(String... lines) {
		for (String l : lines) {
			host.act(l);
		}
	}

	String text(String id) {
		return ((TextView) host.view(id)).getText().toString();
	}

	String pref(String key) {
		return PreferenceManager.getDefaultSharedPreferences(host.app).getString(key, null);
	}

	String row(String sql) {
		// The query must return at least one row; only the first column of the first row is read.
		Cursor c = new DBManager(host.app).getReadableDatabase().rawQuery(sql, null);
		c.moveToFirst();
		String s = c.getString(0);
		c.close();
		return s;
	}

	/** Whether the open dialog's password field hides what is typed. */
	static boolean masked(Host host) {
		return host.dialogField().getTransformationMethod() instanceof PasswordTransformationMethod;
	}

	@Test
	public void spinnerFillsTheFieldsAndAnUnknownUnitIsRefused() throws Exception {
		// Unit 0 is 999/X, which the server refuses; unit 1 is 202/L202.
		host = new Host(Servers.get(), "unitno", "999", "tlclic", "X", "unitno2", "202", "tlclic2", "L202");
		host.launch();
		act("select spUnitNum 1");
		assertEquals("202 L202", text("etUnitNum") + " " + text("etTLCLIC"));
		act("select spUnitNum 0", "click btnLogin");
		// The refusal shows a toast and leaves the login screen on top, with Login enabled again.
		assertEquals("Wrong UserID/License Combination (Status: Inactive)", ShadowToast.getTextOfLatestToast());
		assertTrue(host.top() instanceof VdispatchActivity);
		assertTrue(host.view("btnLogin").isEnabled());
		// a refused login does not end the screen when it comes back
		act("menu BlueToothConfg", "back");
		assertTrue(host.top() instanceof VdispatchActivity);
	}

	@Test
	public void menuStoresSpeakerOrEarpieceAndCloseEndsTheScreen() throws Exception {
		host = new Host(Servers.get());
		VdispatchActivity a = host.launch();
		act("menu speaker");
		assertEquals("Speaker", pref("Spk_HeadSet"));
		act("menu Earpiece");
		assertEquals("Earpiece", pref("Spk_HeadSet"));
		act("click btnClose");
		assertTrue(a.isFinishing());
	}

	@Test
	public void pickedBluetoothDeviceIsStoredAndReconnectRestartsTheLink() throws Exception {
		host = new Host(Servers.get());
		host.launch();
		// Opens Bluetooth configuration, adds a bonded device Mic1 with that address, then opens
		// the device picker.
		act("menu BlueToothConfg", "bonded Mic1 00:11:22:33:44:55", "click set_bluetooth");
		assertTrue(host.top() instanceof SimpleBluetoothActivity);
		act("row 0");
		assertTrue(host.top() instanceof ConfigActivity);
		// Reached from the device picker, the config screen has no preference screen, unlike the
		// supervisor panel.
		assertNull(((ConfigActivity) host.top()).getPreferenceScreen());
		assertEquals("Mic1 00:11:22:33:44:55", row("select name || ' ' || address from bluetooth"));
		assertTrue(text("device"), text("device").startsWith("Mic1 00:11:22:33:44:55 | "));
		int seen = shadowOf(host.app).getBroadcastIntents().size();
		act("click reconnect");
		List<Intent> sent = shadowOf(host.app).getBroadcastIntents();
		// Counts only broadcasts sent after the click. Their state extras run 1, 2, 3, and the
		// service ends in state 3, shown as "Connected".
		assertEquals(List.of(1, 2, 3), sent.subList(seen, sent.size()).stream()
				.filter(i -> i.hasExtra("state")).map(i -> i.getIntExtra("state", -1)).collect(Collectors.toList()));
		assertEquals(3, host.service(BluetoothService.class).getState());
		assertEquals("Mic1 00:11:22:33:44:55 | Connected", text("device"));
	}

	@Test
	public void bluetoothConfigWithBluetoothOffAsksToTurnItOnAndClosesCleanly() throws Exception {
		host = new Host(Servers.get());
		host.launch();
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		act("menu BlueToothConfg");
		assertFalse(host.view("set_bluetooth").isEnabled());
		// With the adapter off, the Set button is disabled and the screen asks the system to
		// enable Bluetooth.
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(host.top()).getNextStartedActivity().getAction());
		act("back");
		assertTrue(host.top() instanceof VdispatchActivity);
	}

	@Test
	public void supervisorPanelChecksThePasswordAndStoresTheSettingsOnce() throws Exception {
		host = new Host(Servers.get());
		host.launch();
		act("menu opciones");
		assertTrue(masked(host));
		act("button positive");
		// An empty password and a wrong one give different toasts.
		assertEquals("Must enter a Password", ShadowToast.getTextOfLatestToast());
		act("menu opciones", "type dialog nope", "button positive");
		assertEquals("Wrong Password, Please try again.", ShadowToast.getTextOfLatestToast());
		// have_data stays 0 until the correct password is entered, then becomes 1 along with the
		// stored settings.
		assertEquals("0", row("select have_data from voip"));
		act("menu opciones", "type dialog super123", "button positive");
		assertNotNull(((ConfigActivity) host.top()).getPreferenceScreen());
		assertEquals("1", row("select have_data from voip"));
		assertEquals("http://127.0.0.1:4820/VDWBservice.asmx", pref("url2"));
		assertEquals("voice1 room2", pref("acc_password1") + " " + pref("acc_room2"));
		// Opening the panel again with the same password still reaches ConfigActivity.
		act("back", "menu opciones", "type dialog super123", "button positive");
		assertTrue(host.top() instanceof ConfigActivity);
	}

	@Test
	public void adminPanelOpensAdminOnlyForTheAdminPassword() throws Exception {
		host = new Host(Servers.get());
		host.launch();
		act("menu opciones_admin");
		assertTrue(masked(host));
		act("type dialog nope", "button positive");
		// The admin dialog's wrong-password toast has no retry hint, and the login screen stays on
		// top.
		assertEquals("Wrong Password", ShadowToast.getTextOfLatestToast());
		assertTrue(host.top() instanceof VdispatchActivity);
		act("menu opciones_admin", "type dialog admin123", "button positive");
		assertTrue(host.top() instanceof AdminActivity);
	}
}
