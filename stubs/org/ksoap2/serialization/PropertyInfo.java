// Stand-in for the ksoap2-android library, not the real library: one named request parameter.
package org.ksoap2.serialization;

/** A request parameter: name, value and (unused) type. */
public class PropertyInfo {
	String name;
	Object value;
	Object type;

	public void setName(String name) {
		this.name = name;
	}

	public void setValue(Object value) {
		this.value = value;
	}

	public void setType(Object type) {
		this.type = type;
	}
}
