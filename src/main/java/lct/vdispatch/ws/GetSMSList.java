/*
 * Fetches the dispatcher's message list over SOAP and hands it to an ICallback. Call setConfig
 * before execute, because the namespace and URL start empty. doInBackground sends a GetSMSList
 * request with no parameters, using namespace plus method name as the action. It copies each child
 * property of the reply as a string. onPostExecute delivers that array, or null if the call fails
 * or the reply is not a SoapObject.
 */
package lct.vdispatch.ws;

import android.os.AsyncTask;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

/**
 * Asks the SOAP method GetSMSList for the dispatcher message list ("code|text" items); null when it fails.
 */
public class GetSMSList extends AsyncTask<Object, Integer, String[]> {

	String NAMESPACE = "";
	String METHOD = "GetSMSList";
	String URL = "";
	ICallback callback;

	public GetSMSList(ICallback cb) {
		this.callback = cb;
	}

	public void setConfig(String namespace, String url) {
		this.NAMESPACE = namespace;
		this.URL = url;
	}

	@Override
	protected String[] doInBackground(Object... params) {
		SoapObject Request = new SoapObject(NAMESPACE, METHOD);

		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		envelope.dotNet = true;
		envelope.setOutputSoapObject(Request);

		HttpTransportSE androidHttpTransport = new HttpTransportSE(URL);
		try {
			androidHttpTransport.call(NAMESPACE + METHOD, envelope);
			Object response = envelope.getResponse();
			if (!(response instanceof SoapObject)) return null;
			SoapObject list = (SoapObject) response;
			// An empty list gives a zero-length array, not null, so "no messages" differs from a
			// failure.
			String[] result = new String[list.getPropertyCount()];
			for (int i = 0; i < result.length; i++) {
				result[i] = list.getPropertyAsString(i);
			}
			return result;
		} catch (Exception e) {
			return null;
		}
	}

	@Override
	protected void onPostExecute(String[] result) {
		// The callback must be non-null; it receives null on failure.
		callback.onFinish(result);
	}
}
