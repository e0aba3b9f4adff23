// Stand-in for the ksoap2-android library, not the real library: a text value of a SOAP reply.
package org.ksoap2.serialization;

/** A text result; toString gives the text. */
public class SoapPrimitive {
	private final String value;

	public SoapPrimitive(String value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return value;
	}
}
