/*
 * Robolectric tests that feed dispatch-server lines to HomeActivity and check the screen, dialogs,
 * speech, the jobs table and the app's answers. login waits for the LG line and keeps its second
 * field as guid, which the expected replies embed. send returns the lines the app sent back for
 * one server line. stored reads the jobs table directly through DBManager. tearDown closes the
 * Host after each test.
 */
package lct.vdispatch.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTextToSpeech;

import lct.vdispatch.models.DBManager;
import lct.vdispatch.start.Host;
import lct.vdispatch.start.Servers;

/** The server's messages to Home, from a login through the stand-in dispatch server. */
@RunWith(RobolectricTestRunner.class)
public class HomeMessagesTest {
	/**
	 * After "JB": g1, 8000, 7, job id 42, pickup, destination, price 15.30, comments, then four
	 * coordinates.
	 */
	static final String JB = "JB|g1|8000|7|42|83 Pickup St, Town|76 Dest Ave|15.30|Two bags|40.7|-74.0|40.8|-73.9";
	Host host;
	String guid;

	@After
	public void tearDown() {
		host.close();
	}

	/** Logs in as stored unit 0 (101, manual) or 1 (202, browse); keeps the session guid of the login line. */
	void login(int unit) throws Exception {
		host = new Host(Servers.get(), "unitno", "101", "tlclic", "L101", "unitno2", "202", "tlclic2", "L202");
		host.launch();
		host.act("select spUnitNum " + unit);
		host.act("click btnLogin");
		List<String> lines = new ArrayList<>();
		// Polls for up to ten seconds. addAll is false when no lines came, which skips the check.
		// The first collected line must be the login line, or the wait times out.
		host.waitFor(() -> lines.addAll(host.newLines()) && lines.get(0).startsWith("LG"), 10000);
		// For "LG|abc|101|..." the guid is "abc".
		guid = lines.get(0).split("\\|")[1];
	}

	List<String> send(String line) {
		host.act("send " + line);
		return host.newLines();
	}

	String text(String id) {
		return ((TextView) host.view(id)).getText().toString();
	}

	String dialog() {
		AlertDialog d = (AlertDialog) host.dialog();
		// Joins title and message so that one assert checks both.
		return shadowOf(d).getTitle() + ": " + shadowOf(d).getMessage();
	}

	/** pickup|accepted|updated|cancelled of the stored jobs with this guid. */
	String stored(String jobGuid) {
		DBManager m = new DBManager(host.app);
		Cursor c = m.getReadableDatabase().rawQuery(
				"select pickup, accepted, updated, cancelled from jobs where guid = ?", new String[] { jobGuid });
		StringBuilder out = new StringBuilder();
		while (c.moveToNext()) {
			out.append(c.getString(0)).append('|').append(c.getInt(1)).append('|').append(c.getInt(2)).append('|')
					.append(c.getInt(3)).append(';');
		}
		c.close();
		m.close();
		return out.toString();
	}

	@Test
	public void dispatchedJobIsShownStoredAsAcceptedAndAnswered() throws Exception {
		login(0);
		List<String> lines = send(JB);
		// The screen shows the pickup up to its comma, while the table keeps "83 Pickup St, Town".
		assertEquals("83 Pickup St", text("pickupaddress_text"));
		assertEquals("76 Dest Ave", text("destination_text"));
		// The line's 15.30 is shown as "15.3".
		assertEquals("USD$ 15.3", text("price_text"));
		assertEquals("Two bags", text("comments_text"));
		assertEquals("83 Pickup St, Town|1|0|0;", stored("42"));
		// The AC answer carries the guid, unit 101, 7 and 42, and 0.0 coordinates because no GPS
		// position came.
		assertTrue(lines.toString(), lines.contains("AC|" + guid + "|101|7|42|0.0|0.0"));
	}

	@Test
	public void updateCancelAndMessageReachTheStoredJobAndTheDriver() throws Exception {
		login(0);
		send(JB);
		send("UP|g1|8000|7|42|90 New St|77 Other Ave|20.50|Three bags|40.7|-74.0|40.8|-73.9");
		assertEquals("90 New St", text("pickupaddress_text"));
		assertEquals("Job Updated: The Job was Updated, Please take a look at It.", dialog());
		// UP replaces the pickup and sets the updated flag on the same row.
		assertEquals("90 New St|1|1|0;", stored("42"));
		// a password prompt opened and cancelled before leaves nothing on the next alert
		host.act("menu opciones");
		host.act("button negative");
		send("CJ");
		assertEquals("Job Canceled: The Job was canceled by the dispatcher.", dialog());
		assertEquals("-", text("pickupaddress_text"));
		// CJ resets the screen to "-" but keeps the row, with cancelled set.
		assertEquals("90 New St|1|1|1;", stored("42"));
		send("MG|Come to the base");
		assertEquals("Message: Dispatcher Says: Come to the base", dialog());
	}

	@Test
	public void requestsAreAnsweredWithTheDriversLines() throws Exception {
		login(0);
		send(JB);
		assertTrue(send("TL").contains("TL|" + guid + "|101|7|42|0.0|0.0"));
		assertTrue(send("LC").contains("LC|" + guid + "|101|7|42|0.0|0.0"));
		// A line the app does not know is answered with "Not Recognized.".
		assertTrue(send("ZZ|what").contains("Not Recognized."));
	}

	@Test
	public void suspensionShowsTheReasonAndEndsHome() throws Exception {
		login(0);
		send("SU|x|x|Late payments");
		assertEquals("Driver Suspended: Reason: Late payments", dialog());
		// Home waits for the Ok, so that the reason can be read
		assertTrue(host.top() instanceof HomeActivity);
		host.act("button neutral");
		assertFalse(host.top() instanceof HomeActivity);
	}

	@Test
	public void modesSwitchAndAutoDispatchedJobsAreStoredAndAccepted() throws Exception {
		login(0);
		HomeActivity home = (HomeActivity) host.top();
		send("SA");
		assertEquals("Auto Dispatcher | Welcome Driver One - 101! - VDispatch Mobile",
				home.getSupportActionBar().getTitle());
		List<String> lines = send("AD|adg1|9|1 Auto St|2 Dest Rd|12.5|Note A|40.1|-74.1");
		assertEquals("1 Auto St", text("pickupaddress_text"));
		assertEquals("1 Auto St|1|0|0;", stored("adg1"));
		// AD answers with AC using 0 where JB had 7, and the AD guid as the job.
		assertTrue(lines.toString(), lines.contains("AC|" + guid + "|101|0|adg1|0.0|0.0"));
		lines = send("AD|adg1|9|1 Auto St|2 Dest Rd|12.5|Note A|40.1|-74.1");
		assertFalse("an accepted job comes once: " + lines, lines.toString().contains("AC|"));
		lines = send("RS|rsg1|3|5 Reset St|6 Dest Rd|8|Note R|40.2|-74.2");
		assertEquals("5 Reset St", text("pickupaddress_text"));
		assertEquals("5 Reset St|1|0|0;", stored("rsg1"));
		assertTrue(lines.toString(), lines.contains("AC|" + guid + "|101|0|rsg1|0.0|0.0"));
		send("WA|55");
		// WA makes the speaker say "New Job".
		assertEquals("New Job: New Job", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
		// the engine, not Speak itself, reports the end of the speech
		home.spk.Speak("Job Assigned", "Job Assigned");
		// tts_status still names the previous utterance until the main looper runs the engine's
		// pending callback.
		assertEquals("done New Job", home.spk.tts_status);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("done Job Assigned", home.spk.tts_status);
		send("SB");
		// SB shows the list layout and hides the single-job one; MD restores it.
		assertEquals(View.VISIBLE, host.view("lyHomeList").getVisibility());
		assertEquals(View.GONE, host.view("lyHome").getVisibility());
		send("MD");
		assertEquals("Welcome Driver One - 101! - VDispatch Mobile", home.getSupportActionBar().getTitle());
		assertEquals(View.VISIBLE, host.view("lyHome").getVisibility());
	}

	@Test
	public void tappingABrowsedJobKeysUpForIt() throws Exception {
		login(1);
		send("BA|b1|1|11 First St|D1|10|c1|40.1|-74.1");
		assertEquals("11 First St", text("txtPick1"));
		host.act("click rlJobItem1");
		// Tapping a browsed job sends KA with its guid, b1, in the field that is empty for a plain
		// keyup.
		assertTrue(host.newLines().contains("KA|" + guid + "|202|b1|w|1|0.0|0.0"));
	}

	@Test
	public void browseTableHoldsFourJobsDropsOneOnDeAndEmptiesAfterTheTimeOut() throws Exception {
		login(1);
		for (int i = 1; i <= 5; i++) {
			send("BA|b" + i + "|" + i + "|" + i + " Street|D|10|c|40.1|-74.1");
		}
		// Only four slots show; the fifth job waits.
		assertEquals("1 Street 2 Street 3 Street 4 Street",
				text("txtPick1") + " " + text("txtPick2") + " " + text("txtPick3") + " " + text("txtPick4"));
		send("DE|b2");
		// the waiting fifth job takes the freed slot
		assertEquals("5 Street", text("txtPick2"));
		// idleFor runs every task due within 21 seconds, and the browse timeout is among them.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
		assertEquals("", text("txtPick1") + text("txtPick2") + text("txtPick3") + text("txtPick4"));
	}
}
