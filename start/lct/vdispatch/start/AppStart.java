package lct.vdispatch.start;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.DispatchServer;

/**
 * The app's start (see README): the stand-in dispatch server on 127.0.0.1, then VdispatchActivity under Robolectric.
 * Prints each screen; with -Dstart.actions=FILE it plays the file's actions, one a line, printing the screen after
 * each. The two stored units are the settings start.unitno/start.tlclic and start.unitno2/start.tlclic2; start.mic is
 * the address of a Bluetooth mic chosen earlier.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void run() throws Exception {
		DispatchServer server = Servers.get();
		Host host = new Host(server, "unitno", System.getProperty("start.unitno", "101"),
				"tlclic", System.getProperty("start.tlclic", "L101"),
				"unitno2", System.getProperty("start.unitno2", "202"),
				"tlclic2", System.getProperty("start.tlclic2", "L202"));
		// An empty value means no mic was chosen.
		if (!System.getProperty("start.mic", "").isEmpty()) {
			host.act("mic " + System.getProperty("start.mic"));
		}
		host.launch();
		System.out.print(host.screen());
		String file = System.getProperty("start.actions", "");
		// Without an action file, only the first screen is printed.
		List<String> actions = file.isEmpty() ? List.of() : Files.readAllLines(Paths.get(file));
		for (String action : actions) {
			// Blank lines and lines starting with # are skipped without being echoed.
			if (action.isBlank() || action.startsWith("#")) {
				continue;
			}
			System.out.println(">> " + action);
			host.act(action);
			System.out.print(host.screen());
		}
		// There is no @After here, so an action that throws leaves the services running.
		host.close();
	}
}
