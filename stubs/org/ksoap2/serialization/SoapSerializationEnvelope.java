// Stand-in for the ksoap2-android library, not the real library: writes the SOAP 1.1 request and reads the reply
// (<Method>Response/<Method>Result) with the JDK DOM parser.
package org.ksoap2.serialization;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.ksoap2.SoapEnvelope;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/** SOAP 1.1 envelope holding one outgoing SoapObject and the parsed response. */
public class SoapSerializationEnvelope extends SoapEnvelope {
	static final String ENV_NS = "http://schemas.xmlsoap.org/soap/envelope/";

	/** .NET style: parameters are elements in the method's namespace. */
	public boolean dotNet;
	private SoapObject request;
	private Object response;

	public SoapSerializationEnvelope(int version) {
		super(version);
	}

	public void setOutputSoapObject(Object soapObject) {
		request = (SoapObject) soapObject;
	}

	/** A SoapPrimitive for a text result, a SoapObject (one SoapPrimitive a child) for an array result, or null. */
	public Object getResponse() {
		return response;
	}

	@Override
	public String writeRequest() {
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		sb.append("<soap:Envelope xmlns:soap=\"").append(ENV_NS).append("\"><soap:Body>");
		sb.append('<').append(request.name).append(" xmlns=\"").append(escape(request.namespace)).append("\">");
		for (PropertyInfo p : request.properties) {
			// Parameters here carry no xsi:type attribute and the PropertyInfo type is ignored,
			// unlike ksoap2, which writes a type on each parameter unless implicitTypes is set.
			sb.append('<').append(p.name).append(dotNet ? "" : " xmlns=\"\"").append('>');
			sb.append(escape(p.value == null ? "" : p.value.toString()));
			sb.append("</").append(p.name).append('>');
		}
		sb.append("</").append(request.name).append("></soap:Body></soap:Envelope>");
		return sb.toString();
	}

	@Override
	public void parseResponse(InputStream in) throws Exception {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setNamespaceAware(true);
		Document doc = f.newDocumentBuilder().parse(in);
		Element body = (Element) doc.getElementsByTagNameNS(ENV_NS, "Body").item(0);
		if (body == null)
			throw new Exception("No SOAP Body in the reply");
		Element reply = firstElement(body);
		if (reply != null && "Fault".equals(reply.getLocalName())) {
			Node text = reply.getElementsByTagName("faultstring").item(0);
			// A Fault here throws a plain Exception carrying the faultstring, where ksoap2 reports
			// it as its own SoapFault type.
			throw new Exception("SOAP Fault: " + (text != null ? text.getTextContent() : reply.getTextContent()));
		}
		Element result = reply == null ? null : firstElement(reply);
		response = null;
		if (result == null)
			return;
		Element item = firstElement(result);
		if (item == null) {
			response = new SoapPrimitive(result.getTextContent());
			return;
		}
		SoapObject array = new SoapObject(result.getNamespaceURI(), result.getLocalName());
		for (; item != null; item = nextElement(item))
			array.addProperty(item.getLocalName(), new SoapPrimitive(item.getTextContent()));
		response = array;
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
}
