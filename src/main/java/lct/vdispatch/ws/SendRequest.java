/*
 * Sends the first execute argument as a string parameter named myrequest to a SOAP 1.1 method
 * whose namespace, name, action and URL come from the constructor, and returns the reply text. Any
 * exception during the call or while reading the reply turns into the string "Error".
 */
package lct.vdispatch.ws;

import android.os.AsyncTask;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class SendRequest extends AsyncTask<Object, Integer, String> {

	String NAMESPACE = "";
	String METHOD = "";
	String SOAPACTION = "";
	String URL = "";
	

	public SendRequest(String n, String m, String sa,
			String u) {
		this.NAMESPACE = n;
		this.METHOD = m;
		this.SOAPACTION = sa;
		this.URL = u;
	

	}

	@Override
	protected String doInBackground(Object... params) {
		SoapObject Request = new SoapObject(NAMESPACE, METHOD);

		PropertyInfo myrequest = new PropertyInfo();
		myrequest.setName("myrequest");
		// params[0] must be present; executing with no arguments throws before any request is
		// built.
		myrequest.setValue(params[0]);
		myrequest.setType(String.class);
		Request.addProperty(myrequest);

		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
				SoapEnvelope.VER11);

		envelope.dotNet = true;
		envelope.setOutputSoapObject(Request);

		HttpTransportSE androidHttpTransport = new HttpTransportSE(URL);
		String result = "";
		try {
			androidHttpTransport.call(SOAPACTION, envelope);

			SoapPrimitive resultBool = (SoapPrimitive) envelope.getResponse();
			result = resultBool.toString();
		} catch (Exception e) {
			e.getMessage();
			result = "Error";
		}
		return result;
	}
	
	/**
	 * Nothing is done with the result here, so it is only reachable through AsyncTask.get or by
	 * overriding this method.
	 */
	@Override
	protected void onPostExecute(String result) {

	}

}
