/*
 * Checks a password against a SOAP 1.1 method on a background thread, sending the first execute
 * argument as a string parameter named Tbpass while a "Validating..." dialog is shown. The reply
 * text, or "Error" if the call fails, decides the outcome: exactly "true" opens AdminActivity,
 * anything else shows a "Wrong Password" toast.
 */
package lct.vdispatch.ws;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.Toast;

import lct.vdispatch.net.AdminActivity;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class TBPass extends AsyncTask<Object, Integer, String> {

	String NAMESPACE = "";
	String METHOD = "";
	String SOAPACTION = "";
	String URL = "";
	Context c;

	public TBPass(Context c, String n, String m, String sa,
			String u) {
		this.NAMESPACE = n;
		this.METHOD = m;
		this.SOAPACTION = sa;
		this.URL = u;
		this.c = c;
		dialog = new ProgressDialog(c);

	}

	private ProgressDialog dialog;
	/**
	 * The dialog is shown here before the request starts and dismissed in onPostExecute, both on
	 * the UI thread.
	 */
	@Override
	protected void onPreExecute() {

		dialog.setMessage("Validating...");
		dialog.show();
	}

	@Override
	protected String doInBackground(Object... params) {
		SoapObject Request = new SoapObject(NAMESPACE, METHOD);

		PropertyInfo Mypassw = new PropertyInfo();
		Mypassw.setName("Tbpass");
		Mypassw.setValue(params[0]);
		Mypassw.setType(String.class);
		Request.addProperty(Mypassw);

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
	
	@Override
	protected void onPostExecute(String result) {
			if(dialog.isShowing()){
				dialog.dismiss();
			}


            // The match is exact and case-sensitive, so "True", "Error" or an empty reply all
            // count as a wrong password.
            if (result.equals("true")) {

                Intent i = new Intent(c, AdminActivity.class);
                c.startActivity(i);

            } else {
            	Toast.makeText(c, "Wrong Password", Toast.LENGTH_SHORT).show();

            }

	}

}
