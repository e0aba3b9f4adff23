// Stand-in for the dispatch server, not the real one (which commands other machines): serves the SOAP methods the app
// calls on 127.0.0.1:4820, the two web pages, and the TCP line channel; answers from stubs/standin/data.properties,
// records what it receives and sends what it is given. It decides nothing for the dispatcher.
package standin;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/** Stand-in dispatch server: SOAP/HTTP on 127.0.0.1:4820 and the TCP line channel on 127.0.0.1:tcpPort. */
public class DispatchServer {
	static final int HTTP_PORT = 4820;
	static final String ENV_NS = "http://schemas.xmlsoap.org/soap/envelope/";
	static final String DATA_FILE = "stubs/standin/data.properties";

	private final int requestedPort;
	private final Properties data = new Properties();
	private final List<String> received = new ArrayList<String>();
	private final List<Socket> clients = new CopyOnWriteArrayList<Socket>();
	private HttpServer http;
	private ServerSocket tcp;
	private boolean echo;

	public DispatchServer(int tcpPort) {
		requestedPort = tcpPort;
		try (Reader r = new InputStreamReader(new FileInputStream(DATA_FILE), StandardCharsets.UTF_8)) {
			data.load(r);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** Opens the HTTP and TCP sockets and starts serving. */
	public void start() {
		try {
			InetAddress local = InetAddress.getByName("127.0.0.1");
			tcp = new ServerSocket();
			tcp.setReuseAddress(true);
			tcp.bind(new InetSocketAddress(local, requestedPort));
			http = HttpServer.create(new InetSocketAddress(local, HTTP_PORT), 0);
		} catch (IOException e) {
			stop();
			throw new UncheckedIOException(e);
		}
		http.createContext("/", this::handle);
		http.start();
		Thread t = new Thread(this::acceptLoop, "standin-tcp-accept");
		t.setDaemon(true);
		t.start();
	}

	public void stop() {
		if (http != null)
			http.stop(0);
		try {
			if (tcp != null)
				tcp.close();
		} catch (IOException e) {
		}
		for (Socket s : clients)
			close(s);
	}

	public int tcpPort() {
		return tcp != null ? tcp.getLocalPort() : requestedPort;
	}

	/** Sends one line to every connected TCP client. */
	public synchronized void send(String line) {
		for (Socket s : clients)
			write(s, line);
	}

	/** Every line received over TCP and every SendRequest/SendTL line, in order. */
	public List<String> received() {
		synchronized (received) {
			return new ArrayList<String>(received);
		}
	}

	private void record(String line) {
		synchronized (received) {
			received.add(line);
		}
		if (echo)
			System.out.println("< " + line);
	}

	// ---- TCP ----

	private void acceptLoop() {
		while (!tcp.isClosed()) {
			try {
				final Socket s = tcp.accept();
				synchronized (this) {
					write(s, "LG|" + UUID.randomUUID() + "|" + tcpPort() + "|Login Please");
					clients.add(s);
				}
				Thread t = new Thread(() -> readLoop(s), "standin-tcp-client");
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				// closed by stop()
			}
		}
	}

	private void readLoop(Socket s) {
		try (BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8))) {
			String line;
			while ((line = in.readLine()) != null)
				record(line);
		} catch (IOException e) {
		}
		clients.remove(s);
		close(s);
	}

	private void write(Socket s, String line) {
		try {
			OutputStream out = s.getOutputStream();
			out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
			out.flush();
		} catch (IOException e) {
			clients.remove(s);
			close(s);
		}
	}

	private static void close(Socket s) {
		try {
			s.close();
		} catch (IOException e) {
		}
	}

	// ---- HTTP ----

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			if ("POST".equals(ex.getRequestMethod()))
				soap(ex);
			else if (path.equals("/AccResv.aspx") || path.equals("/MyAccJobs.aspx"))
				page(ex, path.substring(1, path.indexOf('.')));
			else
				reply(ex, 404, "text/plain", "Not found");
		} finally {
			ex.close();
		}
	}

	private void page(HttpExchange ex, String title) throws IOException {
		Map<String, String> q = new HashMap<String, String>();
		String query = ex.getRequestURI().getRawQuery();
		if (query != null)
			for (String kv : query.split("&")) {
				int i = kv.indexOf('=');
				if (i > 0)
					q.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
			}
		reply(ex, 200, "text/html; charset=utf-8", "<html><head><title>" + title + "</title></head><body><h1>" + title
				+ "</h1><p>DriverNo: " + escape(q.getOrDefault("DriverNo", "")) + "</p><p>dclass: "
				+ escape(q.getOrDefault("dclass", "")) + "</p></body></html>");
	}

	private void soap(HttpExchange ex) throws IOException {
		String method = "", ns = "";
		Object result;
		int code = 200;
		try (InputStream in = ex.getRequestBody()) {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setNamespaceAware(true);
			Element body = (Element) f.newDocumentBuilder().parse(in).getElementsByTagNameNS(ENV_NS, "Body").item(0);
			Element call = firstElement(body);
			method = call.getLocalName();
			ns = call.getNamespaceURI() == null ? "" : call.getNamespaceURI();
			Map<String, String> p = new HashMap<String, String>();
			for (Element e = firstElement(call); e != null; e = nextElement(e))
				p.put(e.getLocalName(), e.getTextContent());
			result = call(method, p);
		} catch (Exception e) {
			result = e;
		}
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"")
				.append(ENV_NS).append("\"><soap:Body>");
		if (result == null || result instanceof Exception) {
			code = 500;
			String why = result == null ? "Unknown method " + method : String.valueOf(result);
			sb.append("<soap:Fault><faultcode>soap:Server</faultcode><faultstring>").append(escape(why))
					.append("</faultstring></soap:Fault>");
		} else {
			sb.append('<').append(method).append("Response xmlns=\"").append(escape(ns)).append("\"><").append(method)
					.append("Result>");
			if (result instanceof String[])
				for (String s : (String[]) result)
					sb.append("<string>").append(escape(s)).append("</string>");
			else
				sb.append(escape((String) result));
			sb.append("</").append(method).append("Result></").append(method).append("Response>");
		}
		sb.append("</soap:Body></soap:Envelope>");
		reply(ex, code, "text/xml; charset=utf-8", sb.toString());
	}

	/** The answer to one SOAP call: a String, a String[] (array result) or null for an unknown method. */
	private Object call(String method, Map<String, String> p) throws IOException {
		switch (method) {
		case "LOGON": {
			String[] id = p.getOrDefault("drvid", "").split("\\|");
			String fields = id.length == 2 ? data.getProperty("driver." + id[0] + "." + id[1]) : null;
			return (fields != null ? fields : "0|0|-|Inactive|-|N|0|N|N|-|N|0").split("\\|", -1);
		}
		case "ValidateTB3":
			return data.getProperty("supervisor.password").equals(p.get("mypassw")) ? "true|ok" : "false";
		case "validateTB2": {
			if (!data.getProperty("supervisor.password").equals(p.get("mypassw")))
				return "false";
			StringBuilder sb = new StringBuilder("true|ok");
			for (int ch = 1; ch <= 2; ch++) {
				sb.append("|http://127.0.0.1:" + HTTP_PORT + "/VDWBservice.asmx|127.0.0.1|").append(tcpPort());
				for (String k : new String[] { "acc_server", "acc_username", "acc_password", "acc_room" })
					sb.append('|').append(data.getProperty(k + ch));
			}
			return sb.toString();
		}
		case "TBpass":
			return data.getProperty("admin.password").equals(p.get("Tbpass")) ? "true" : "false";
		case "SendRequest":
		case "SendTL":
			record(p.getOrDefault("myrequest", ""));
			return "OK";
		case "GetSMSList": {
			List<String> items = new ArrayList<String>();
			for (int i = 1; data.getProperty("sms." + i) != null; i++)
				items.add(data.getProperty("sms." + i));
			return items.toArray(new String[0]);
		}
		case "GetRoute":
			return route(p.get("from"), p.get("to"));
		case "UploadSignature": {
			String guid = p.getOrDefault("guid", "");
			byte[] png;
			try {
				png = Base64.getMimeDecoder().decode(p.getOrDefault("signature", ""));
			} catch (IllegalArgumentException e) {
				return "false";
			}
			if (guid.isEmpty() || png.length == 0)
				return "false";
			Path dir = Paths.get("target", "signatures");
			Files.createDirectories(dir);
			Files.write(dir.resolve(guid + ".png"), png);
			return "true";
		}
		default:
			return null;
		}
	}

	/** A straight path of 5 points from "lat,lon" to "lat,lon", then the spoken steps. */
	static String route(String from, String to) {
		String[] a = from.split(","), b = to.split(",");
		double lat1 = Double.parseDouble(a[0].trim()), lon1 = Double.parseDouble(a[1].trim());
		double lat2 = Double.parseDouble(b[0].trim()), lon2 = Double.parseDouble(b[1].trim());
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i <= 4; i++)
			sb.append(i == 0 ? "" : " ").append(String.format(Locale.US, "%.6f,%.6f", lat1 + (lat2 - lat1) * i / 4,
					lon1 + (lon2 - lon1) * i / 4));
		double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
		double h = Math.pow(Math.sin(dLat / 2), 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
		double km = 2 * 6371 * Math.asin(Math.sqrt(h));
		double bearing = (Math.toDegrees(Math.atan2(dLon * Math.cos(Math.toRadians((lat1 + lat2) / 2)), dLat)) + 360) % 360;
		String[] compass = { "north", "north-east", "east", "south-east", "south", "south-west", "west", "north-west" };
		sb.append(String.format(Locale.US, "|Head %s for %.1f kilometers", compass[(int) Math.round(bearing / 45) % 8], km));
		sb.append(String.format(Locale.US, "|Arrive at destination %.6f,%.6f", lat2, lon2));
		return sb.toString();
	}

	private static void reply(HttpExchange ex, int code, String type, String text) throws IOException {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}

	private static Element firstElement(Node parent) {
		Node n = parent.getFirstChild();
		while (n != null && n.getNodeType() != Node.ELEMENT_NODE)
			n = n.getNextSibling();
		return (Element) n;
	}

	private static Element nextElement(Node node) {
		Node n = node.getNextSibling();
		while (n != null && n.getNodeType() != Node.ELEMENT_NODE)
			n = n.getNextSibling();
		return (Element) n;
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/** Runs the stand-in by itself: args = optional TCP port; each stdin line is sent to the TCP clients. */
	public static void main(String[] args) throws Exception {
		DispatchServer server = new DispatchServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		server.echo = true;
		server.start();
		System.out.println("Stand-in dispatch server: SOAP http://127.0.0.1:" + HTTP_PORT + "/VDWBservice.asmx, TCP port "
				+ server.tcpPort());
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		String line;
		while ((line = in.readLine()) != null)
			server.send(line);
		Thread.currentThread().join();
	}
}
