/*
 * Robolectric tests that drive HomeActivity's buttons through Host text commands. login builds a
 * Host with two stored units, 101 and 202, launches the login screen, picks a unit and waits for
 * the server to receive an "LG|" line. got polls the lines the server received and matches them
 * against a regex. It then clears the collected text, so each check sees only lines sent since the
 * previous one. tearDown closes the Host after each test.
 */
package lct.vdispatch.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.TextView;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import lct.vdispatch.gcm.GcmManager;
import lct.vdispatch.start.Host;
import lct.vdispatch.start.Servers;
import lct.vdispatch.ws.Services;

/** Home's buttons, GPS, calls, GCM and menu, run from the login screen with the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class HomeButtonsTest {
	/**
	 * GUID matches the 36-character session token in the sent lines. JB is a host command that
	 * sends a job. Dropping its first five characters ("send ") leaves the bare job line, which
	 * the GCM tests reuse as a push payload.
	 */
	static final String GUID = "[0-9a-f-]{36}", JB = "send JB|g1|8000|7|42|83 Pickup St|76 Dest Ave|15.30|Bags|1|2|3|4";
	Host host;
	/**
	 * Server lines collected across polls in got; reset after every check.
	 */
	String lines = "";

	@After
	public void tearDown() {
		host.close();
	}

	HomeActivity login(int unit) throws Exception {
		// By default, channel two uses the same TCP port as channel one.
		return login(unit, "" + Servers.get().tcpPort());
	}

	HomeActivity login(int unit, String port2) throws Exception {
		// Key/value pairs for the Host: unit numbers and licences for two units, plus puerto2,
		// channel two's port.
		host = new Host(Servers.get(), "unitno", "101", "tlclic", "L101", "unitno2", "202", "tlclic2", "L202", "puerto2",
				port2);
		host.launch();
		host.act("select spUnitNum " + unit);
		host.act("click btnLogin");
		// Waits for the login line so every test starts with Home on top.
		got("^LG\\|", true);
		return (HomeActivity) host.top();
	}

	/** Whether the server gets a line matching regex (waiting for it a while) since the last check. */
	void got(String regex, boolean expected) {
		// MULTILINE makes ^ and $ match at each collected line, because the lines are joined with
		// newlines.
		Pattern p = Pattern.compile(regex, Pattern.MULTILINE);
		// At most 40 polls with 250 ms settles, about ten seconds.
		for (int i = 0; i < 40; i++) {
			for (String l : host.newLines()) {
				lines += l + "\n";
			}
			// When a line must not arrive, one poll is enough. Otherwise the loop stops as soon as
			// a match appears.
			if (!expected || p.matcher(lines).find()) {
				break;
			}
			host.settle(250);
		}
		// The message argument is the collected text, so a failure shows what the server actually
		// got.
		assertEquals(lines, expected, p.matcher(lines).find());
		lines = "";
	}

	String text(String id) {
		return ((TextView) host.view(id)).getText().toString();
	}

	SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(host.app);
	}

	/** GcmManager keeps the first test's application; a new process would register with its own. */
	void gcm() {
		// Clearing the static field makes getInstance build a new manager around this test's
		// host.app before register runs.
		ReflectionHelpers.setStaticField(GcmManager.class, "instance", null);
		GcmManager.getInstance(host.app).register();
	}

	@Test
	public void talkInAutoDispatchSendsTheAutodispatchKeyUp() throws Exception {
		login(1);
		assertEquals("Talk", text("btnKeyup"));
		host.act("click btnKeyup");
		// Unit 1 is 202. In this mode the KA line has an empty field, "w" and 1 before the
		// coordinates, which stay 0.0 until a GPS update arrives.
		got("^KA\\|" + GUID + "\\|202\\|\\|w\\|1\\|0\\.0\\|0\\.0$", true);
	}

	@Test
	public void keyUpLineFollowsTheModeTheServerSets() throws Exception {
		login(0);
		host.act("click btnKeyup");
		got("^KA\\|" + GUID + "\\|101\\|0\\.0\\|0\\.0$", true);
		// "send SA" switches to auto dispatch, which adds the "||w|1" fields; "send MD" brings
		// back the short form.
		host.act("send SA");
		host.act("click btnKeyup");
		got("^KA\\|" + GUID + "\\|101\\|\\|w\\|1\\|0\\.0\\|0\\.0$", true);
		host.act("send MD");
		host.act("click btnKeyup");
		got("^KA\\|" + GUID + "\\|101\\|0\\.0\\|0\\.0$", true);
	}

	@Test
	public void keyUpGoesBySoapWhenTcpIsDownOrTurnedOff() throws Exception {
		login(0);
		Services tcp = host.service(Services.class);
		// With TCP down, the keyup must still reach the server with the same KA line. The sleep
		// gives the disconnect time to take effect.
		tcp.Disconnect();
		Thread.sleep(300);
		host.act("click btnKeyup");
		got("^KA\\|" + GUID + "\\|101\\|0\\.0\\|0\\.0$", true);
		// Waits up to ten seconds for TCP to reconnect. The second case then starts from a
		// connected link and turns TCPKeyUp off.
		for (int i = 0; i < 40 && tcp.getStatus() != Services.STATUS_CONNECTED; i++) {
			host.settle(250);
		}
		host.act("send SA");
		host.act("setting TCPKeyUp false");
		tcp.Disconnect();
		Thread.sleep(300);
		host.act("click btnKeyup");
		got("^KA\\|" + GUID + "\\|101\\|\\|w\\|1\\|0\\.0\\|0\\.0$", true);
	}

	@Test
	public void lightHeavyTogglesAndSendsHbThenLa() throws Exception {
		login(0);
		host.act("click btnLightHeavy");
		assertEquals("Heavy", text("btnLightHeavy"));
		got("^HB\\|" + GUID + "\\|101\\|0\\.0\\|0\\.0$", true);
		host.act("click btnLightHeavy");
		assertEquals("Light", text("btnLightHeavy"));
		got("^LA\\|" + GUID + "\\|101\\|0\\.0\\|0\\.0$", true);
	}

	@Test
	public void cancelAfterAJobSendsRjAndClears() throws Exception {
		login(0);
		assertFalse(host.view("btnCancel").isEnabled());
		// After a job arrives Cancel is enabled, and RJ carries 42, JB's fifth field.
		host.act(JB);
		assertTrue(host.view("btnCancel").isEnabled());
		host.act("click btnCancel");
		got("^RJ\\|42\\|" + GUID + "\\|101\\|0\\.0\\|0\\.0$", true);
		assertEquals("", text("pickupaddress_text"));
	}

	@Test
	public void bookingDialogSendsAndRemovesTheChosenLine() throws Exception {
		login(0);
		host.act("click btnAccept");
		host.act("select spBooking 1");
		host.act("click btnSendBooking");
		// Spinner index 1 is "Airport". BK makes the button read "in-Airport", and RM restores
		// "Lines".
		got("^BK\\|101\\|Airport$", true);
		assertEquals("in-Airport", text("btnAccept"));
		host.act("click btnAccept");
		host.act("select spBooking 1");
		host.act("click btnRemoveBooking");
		got("^RM\\|101\\|Airport$", true);
		assertEquals("Lines", text("btnAccept"));
	}

	@Test
	public void messageDialogListsTheServersItemsAndSendsTheChosenOne() throws Exception {
		login(0);
		host.act("click btnmsg");
		// The dialog's items are the server's message list, in order.
		assertArrayEquals(new CharSequence[] { "On my way", "Stuck in traffic", "Arrived at pickup" },
				shadowOf((AlertDialog) host.dialog()).getItems());
		host.act("item 2");
		host.act("button positive");
		// Index 2 picks the third item, which is sent as "03|text|".
		got("^03\\|Arrived at pickup\\|$", true);
	}

	@Test
	public void channelButtonConnectsToChannelTwosServerAndBack() throws Exception {
		// Port 0 lets the system pick a free port, which is given to the app as channel two's
		// port.
		try (ServerSocket two = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"))) {
			login(1, "" + two.getLocalPort());
			host.act("click btch2");
			host.act("button positive");
			assertEquals("2", prefs().getString("channel_number", ""));
			two.setSoTimeout(5000);
			// accept returns only once the app has connected to channel two. Switching back then
			// makes it log in again as 202 on channel one.
			try (Socket app = two.accept()) {
				host.act("click btch2");
				host.act("button positive");
			}
			assertEquals("1", prefs().getString("channel_number", ""));
			got("^LG\\|" + GUID + "\\|202\\|", true);
		}
	}

	@Test
	public void tcpIconLogsInAsTheOtherUnit() throws Exception {
		HomeActivity home = login(0);
		host.act("click ico_tcp");
		// The TCP icon logs in as the other stored unit, 202, and the title names the driver with
		// that unit.
		got("^LG\\|" + GUID + "\\|202\\|0\\.0\\|0\\.0$", true);
		assertEquals("Welcome Driver One - 202 - VDispatch Mobile", home.getSupportActionBar().getTitle().toString());
	}

	@Test
	public void navigateViewJobsClearBackAndExit() throws Exception {
		HomeActivity home = login(0);
		host.act(JB);
		host.view("btn_nav").performClick();
		// The nav button starts an activity whose data is a google.navigation query for the pickup
		// address.
		assertEquals("google.navigation:q=83 Pickup St", shadowOf(host.app).getNextStartedActivity().getDataString());
		host.act("click btnViewJobs");
		assertTrue(host.top() instanceof ViewJobsActivity);
		host.act("back");
		host.act("click btncls");
		assertEquals("", text("pickupaddress_text"));
		host.act(JB);
		host.act("click btnClsBack");
		assertEquals("", text("comments_text"));
		host.act("click btnExit");
		assertTrue(home.isFinishing());
	}

	@Test
	public void gpsFixIsTheLatLongOfTheLinesSent() throws Exception {
		login(0);
		host.act("gps 40.5 -73.25");
		host.act("click btnKeyup");
		// After the "gps" command, KA carries 40.5 and -73.25 instead of 0.0.
		got("^KA\\|" + GUID + "\\|101\\|40\\.5\\|-73\\.25$", true);
	}

	@Test
	public void incomingCallIsEndedForADriverWithoutCellCalls() throws Exception {
		login(1);
		// Resets the static counter so that only this test's call is counted.
		Host.Telecom.ended = 0;
		host.act("call");
		assertEquals(1, Host.Telecom.ended);
	}

	@Test
	public void gcmRegistrationIsAnnouncedAndAPushedJobIsTaken() throws Exception {
		login(1);
		gcm();
		host.act("register regid-77");
		got("^PN\\|" + GUID + "\\|202\\|regid-77$", true);
		// Arguments are the unit, the push's age, then the job line. A push to 202 aged 10 is
		// taken, and the app accepts it with AC.
		host.act("push 202 10 " + JB.substring(5));
		got("^AC\\|" + GUID + "\\|202\\|7\\|42\\|", true);
		assertEquals("83 Pickup St", text("pickupaddress_text"));
	}

	@Test
	public void gcmPushIsIgnoredWhenAnHourOldOrForAnotherDriver() throws Exception {
		login(1);
		gcm();
		host.act("push 202 61 " + JB.substring(5));
		host.act("push 101 5 " + JB.substring(5));
		// With expected false, got polls once, so this checks that no AC has arrived. Age 61 and
		// unit 101 are both refused, while age 59 below is accepted.
		got("^AC", false);
		assertEquals("-", text("pickupaddress_text"));
		host.act("push 202 59 " + JB.substring(5));
		got("^AC\\|" + GUID + "\\|202\\|7\\|42\\|", true);
	}

	@Test
	public void menuStoresSpeakerOrEarpieceAndOpensTheSupervisorPanel() throws Exception {
		login(0);
		host.act("menu speaker");
		assertEquals("Speaker", prefs().getString("Spk_HeadSet", ""));
		host.act("menu Earpiece");
		assertEquals("Earpiece", prefs().getString("Spk_HeadSet", ""));
		host.act("menu opciones_admin");
		// The admin menu also opens a masked password dialog; the negative button dismisses it
		// before the supervisor panel is tried.
		assertTrue(LoginScreenTest.masked(host));
		host.act("button negative");
		host.act("menu opciones");
		assertTrue(LoginScreenTest.masked(host));
		host.act("type dialog super123");
		host.act("button positive");
		assertTrue(host.top() instanceof ConfigActivity);
	}
}
