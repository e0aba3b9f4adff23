package lct.vdispatch.start;

import standin.DispatchServer;

/**
 * One stand-in dispatch server for the whole JVM: its SOAP side holds port 4820, so every run and test shares it.
 */
public class Servers {
	static DispatchServer server;

	public static synchronized DispatchServer get() throws Exception {
		if (server == null) {
			// Port 0 lets the server pick its TCP port; Host reads it through tcpPort().
			server = new DispatchServer(0);
			server.start();
		}
		return server;
	}
}
