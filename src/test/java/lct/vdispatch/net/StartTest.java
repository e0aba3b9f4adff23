/*
 * Logs unit 101 in from the start screen with two units stored, then checks three things: the home
 * screen is on top, the third driver-info field is filled, and the server receives a login line
 * within ten seconds.
 */
package lct.vdispatch.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import lct.vdispatch.start.Host;
import lct.vdispatch.start.Servers;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	Host host;

	@After
	public void tearDown() {
		host.close();
	}

	@Test
	public void loginFromTheStartReachesHomeAndTheServerGetsTheLoginLine() throws Exception {
		host = new Host(Servers.get(), "unitno", "101", "tlclic", "L101", "unitno2", "202", "tlclic2", "L202");
		host.launch();
		host.act("click btnLogin");
		assertTrue(host.top() instanceof HomeActivity);
		assertEquals("Driver One", VdispatchActivity.gDriver_Info[2]);
		List<String> lines = new ArrayList<>();
		// Each newLines call returns only the lines that arrived since the previous call, so they
		// are collected here; the assertion message then shows everything the server received.
		assertTrue(lines.toString(), host.waitFor(() -> {
			lines.addAll(host.newLines());
			// The line is LG, a 36-character id of hex digits and dashes, the unit, and 0.0 for
			// both coordinates, because no location fix was simulated.
			return lines.stream().anyMatch(l -> l.matches("LG\\|[0-9a-f-]{36}\\|101\\|0\\.0\\|0\\.0"));
		}, 10000));
	}
}
