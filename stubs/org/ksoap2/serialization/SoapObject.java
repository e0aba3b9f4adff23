// Stand-in for the ksoap2-android library, not the real library: a SOAP element with ordered properties.
package org.ksoap2.serialization;

import java.util.ArrayList;
import java.util.List;

/** A SOAP method call (request) or an array result (its properties are the item values). */
public class SoapObject {
	final String namespace;
	final String name;
	final List<PropertyInfo> properties = new ArrayList<PropertyInfo>();

	public SoapObject(String namespace, String name) {
		this.namespace = namespace;
		this.name = name;
	}

	public SoapObject addProperty(PropertyInfo info) {
		properties.add(info);
		return this;
	}

	public SoapObject addProperty(String name, Object value) {
		PropertyInfo info = new PropertyInfo();
		info.setName(name);
		info.setValue(value);
		return addProperty(info);
	}

	public int getPropertyCount() {
		return properties.size();
	}

	public Object getProperty(int index) {
		return properties.get(index).value;
	}

	public String getPropertyAsString(int index) {
		Object value = getProperty(index);
		return value == null ? "" : value.toString();
	}
}
