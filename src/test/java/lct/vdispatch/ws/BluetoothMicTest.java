/*
 * Tests a Bluetooth mic stored before launch. A button press on the service's socket makes the app
 * send a KA key-up line. The service's state broadcasts and the Bluetooth icon follow the link as
 * it connects, drops and reconnects. In auto-dispatch a key-up carries extra dispatch fields until
 * the server switches the app to manual.
 */
package lct.vdispatch.ws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageView;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import lct.vdispatch.start.Host;
import lct.vdispatch.start.Servers;
import lct.vdispatchLight.net.R;

@RunWith(RobolectricTestRunner.class)
public class BluetoothMicTest {
	Host host;

	@After
	public void tearDown() {
		host.close();
	}

	/** The mic was chosen earlier; the app starts and unit 101 (item 0) or 202 (item 1) logs in. */
	void login(int item) throws Exception {
		host = new Host(Servers.get(), "unitno", "101", "tlclic", "L101", "unitno2", "202", "tlclic2", "L202");
		// The mic's bonded device and its bluetooth-table row must exist before launch, so the app
		// finds them at start.
		host.act("mic 00:11:22:33:44:55");
		host.launch();
		// Item 0 of the unit spinner is unit 101 and item 1 is unit 202, as stored above.
		host.act("select spUnitNum " + item);
		host.act("click btnLogin");
		host.waitFor(() -> host.newLines().stream().anyMatch(l -> l.startsWith("LG")), 10000);
	}

	/** The key-up lines the server got since the last call. */
	List<String> keyUps() {
		// Because newLines advances its mark, each call returns only the key-ups since the last
		// call, and other lines in between are dropped.
		return host.newLines().stream().filter(l -> l.startsWith("KA")).collect(Collectors.toList());
	}

	List<Integer> states() {
		// Collects the state extra from every broadcast so far, so each result repeats the earlier
		// states before the new ones.
		return shadowOf(host.app).getBroadcastIntents().stream().filter(i -> i.hasExtra("state"))
				.map(i -> i.getIntExtra("state", -1)).collect(Collectors.toList());
	}

	int icon() {
		// Compares icons by the drawable resource the image was created from.
		return shadowOf(((ImageView) host.view("ico_bluetooth")).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void aMicPressKeysUpThroughHome() throws Exception {
		login(0);
		host.act("press");
		List<String> lines = keyUps();
		// One press must give exactly one key-up, not one per delivered line.
		assertEquals(lines.toString(), 1, lines.size());
		assertTrue(lines.get(0).matches("KA\\|[0-9a-f-]{36}\\|101\\|0\\.0\\|0\\.0"));
	}

	@Test
	public void theIconFollowsTheLinkAndDisconnectEndsIt() throws Exception {
		login(0);
		// Login alone brings the link up, broadcasting states 2 then 3 and showing the green icon.
		assertEquals(List.of(2, 3), states());
		assertEquals(R.drawable.green, icon());

		// Calls disconnect on the service directly; the 500 ms settle lets the state-0 broadcast
		// arrive and the icon turn red.
		host.service(BluetoothService.class).disconnect();
		host.settle(500);
		assertEquals(List.of(2, 3, 0), states());
		assertEquals(R.drawable.red, icon());

		// A tap on the icon (state 0 shown again) connects anew.
		host.act("click ico_bluetooth");
		assertEquals(List.of(2, 3, 0, 0, 0, 1, 2, 3), states());
		assertEquals(R.drawable.green, icon());
	}

	@Test
	public void inAutoDispatchAPressSendsTheAutodispatchLineUntilTheServerSwitchesToManual() throws Exception {
		login(1);
		// After WA|77, a press sends the long key-up: session, unit 202, 77, w, 1, then the
		// coordinates.
		host.act("send WA|77");
		host.act("press");
		List<String> lines = keyUps();
		assertEquals(lines.toString(), 1, lines.size());
		// The session id is the second field, copied so the expected lines can be built from it.
		String sess = lines.get(0).split("\\|")[1];
		assertEquals("KA|" + sess + "|202|77|w|1|0.0|0.0", lines.get(0));

		host.act("send MD");
		host.act("press");
		// After MD the key-up returns to the short form, with the same session and no dispatch
		// fields.
		assertEquals(List.of("KA|" + sess + "|202|0.0|0.0"), keyUps());
	}
}
