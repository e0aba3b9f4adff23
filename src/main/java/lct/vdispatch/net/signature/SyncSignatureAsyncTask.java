/*
 * Uploads one job's signature in the background. doInBackground reads the PNG at the job's
 * signature path, Base64-encodes it and calls the UploadSignature SOAP method with the job guid.
 * onPostExecute runs on the UI thread. When the reply text is "true", it saves the job as synced
 * and sends a local broadcast carrying the job; otherwise it shows a toast. The service URL,
 * namespace and SOAP action come from preferences.
 */
package lct.vdispatch.net.signature;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Base64;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;

import lct.vdispatch.models.PickupAddress;
import lct.vdispatch.models.PrefsHandler;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

/**
 * Uploads a job's signature PNG (SOAP UploadSignature); on "true" marks the job synced and broadcasts it.
 */
public class SyncSignatureAsyncTask extends AsyncTask<Object, Integer, String> {
	/**
	 * The success broadcast uses this key for its extra, and getPickupAddress reads the job back
	 * with the same key.
	 */
	static final String EXTRA_PICKUP_ADDRESS = "pickupAddress";

	String NAMESPACE, METHOD = "UploadSignature", SOAPACTION, URL;
	Context context;
	PickupAddress job;

	public static void sync(Activity activity, PickupAddress job) {
		new SyncSignatureAsyncTask(activity, job).execute();
	}

	/** The job sent with the success broadcast, or null. */
	public static PickupAddress getPickupAddress(Intent intent) {
		return (PickupAddress) intent.getSerializableExtra(EXTRA_PICKUP_ADDRESS);
	}

	SyncSignatureAsyncTask(Activity activity, PickupAddress job) {
		// The application context stays usable after the activity finishes, and SignatureActivity
		// calls finish right after starting the sync.
		this.context = activity.getApplicationContext();
		this.job = job;
		PrefsHandler VPrefs = new PrefsHandler(context);
		NAMESPACE = VPrefs.getString("namespace", "http://www.ws-namespace.example/DispatchService/");
		URL = VPrefs.getString("url", "http://db-host.example:4820/VDWBservice.asmx");
		// The method name is appended to the soapaction preference to form the full SOAP action.
		SOAPACTION = VPrefs.getString("soapaction", "http://www.ws-namespace.example/DispatchService/") + METHOD;
	}

	@Override
	protected String doInBackground(Object... params) {
		try {
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			FileInputStream in = new FileInputStream(job.getSignaturePath());
			try {
				// The file is copied in 8 KB chunks until read returns -1, which marks the end of
				// the file.
				byte[] buf = new byte[8192];
				int n;
				while ((n = in.read(buf)) != -1) png.write(buf, 0, n);
			} finally {
				in.close();
			}

			SoapObject Request = new SoapObject(NAMESPACE, METHOD);
			PropertyInfo guid = new PropertyInfo();
			guid.setName("guid");
			guid.setValue(job.GetGuid());
			guid.setType(String.class);
			Request.addProperty(guid);
			PropertyInfo signature = new PropertyInfo();
			signature.setName("signature");
			// NO_WRAP keeps the Base64 text on one line, without the line breaks the default flag
			// inserts every 76 characters.
			signature.setValue(Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP));
			signature.setType(String.class);
			Request.addProperty(signature);

			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
			// With dotNet set, ksoap2 writes the parameters in the form an ASP.NET web service
			// expects.
			envelope.dotNet = true;
			envelope.setOutputSoapObject(Request);

			HttpTransportSE androidHttpTransport = new HttpTransportSE(URL);
			androidHttpTransport.call(SOAPACTION, envelope);
			// The reply is turned into text so onPostExecute can compare it with "true". Any
			// exception gives "Error" instead, which is treated as a failure.
			return String.valueOf(envelope.getResponse());
		} catch (Exception e) {
			return "Error";
		}
	}

	@Override
	protected void onPostExecute(String result) {
		// Only the exact text "true" marks the job synced. Any other reply, including "Error",
		// leaves it unsynced.
		if ("true".equals(result)) {
			job.setSignatureSynced(true);
			job.save(context);
			LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("SYNC_SIGNATURE_EXCEUTE_COMPLETED_SUCCESS_ACTION").putExtra(EXTRA_PICKUP_ADDRESS, job));
		} else {
			Toast.makeText(context, "Signature upload failed", Toast.LENGTH_SHORT).show();
		}
	}
}
