// Stand-in for the ksoap2-android library, not the real library: posts a SOAP 1.1 envelope over HttpURLConnection.
package org.ksoap2.transport;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.ksoap2.SoapEnvelope;

/** HTTP transport for one service URL. */
public class HttpTransportSE {
	private final String url;

	public HttpTransportSE(String url) {
		this.url = url;
	}

	/** Sends the envelope's request and reads the reply into it; a SOAP Fault or an HTTP error throws. */
	public void call(String soapAction, SoapEnvelope envelope) throws Exception {
		byte[] body = envelope.writeRequest().getBytes(StandardCharsets.UTF_8);
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		try {
			con.setConnectTimeout(20000);
			con.setReadTimeout(20000);
			con.setDoOutput(true);
			con.setRequestMethod("POST");
			con.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
			// A null soapAction goes out as "null" in quotes here; ksoap2 sends an empty quoted
			// action.
			con.setRequestProperty("SOAPAction", "\"" + soapAction + "\"");
			con.setFixedLengthStreamingMode(body.length);
			try (OutputStream out = con.getOutputStream()) {
				out.write(body);
			}
			int code = con.getResponseCode();
			InputStream in = code < 400 ? con.getInputStream() : con.getErrorStream();
			if (in == null || code >= 400 && !String.valueOf(con.getContentType()).contains("xml"))
				throw new IOException("HTTP " + code);
			try (InputStream is = in) {
				envelope.parseResponse(is);
			}
			if (code >= 400)
				throw new IOException("HTTP " + code);
		} finally {
			con.disconnect();
		}
	}
}
