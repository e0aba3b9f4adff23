// Stand-in for the ksoap2-android library, not the real library: a small SOAP 1.1 client written from this app's calls.
package org.ksoap2;

import java.io.InputStream;

/** Base of a SOAP envelope: the version constant and the two steps the transport needs. */
public abstract class SoapEnvelope {
	public static final int VER11 = 110;

	public final int version;

	public SoapEnvelope(int version) {
		this.version = version;
	}

	/** The request document to send. */
	public abstract String writeRequest();

	/** Reads the reply document; throws on a SOAP Fault. */
	public abstract void parseResponse(InputStream in) throws Exception;
}
