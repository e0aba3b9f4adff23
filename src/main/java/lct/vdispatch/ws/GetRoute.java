/*
 * Fetches a route from a SOAP web service and draws it on a map. The constructor reads the
 * namespace, URL and SOAP action from PrefsHandler, with built-in defaults. doInBackground sends
 * both endpoints as "lat,lon" strings and returns the reply text, or "Error". onPostExecute splits
 * that reply into points and directions, passes them to NavigateActivity.DrawPath, speaks the
 * first direction and redraws the map. As with any AsyncTask, each instance runs once.
 */
package lct.vdispatch.ws;

import android.content.Context;
import android.os.AsyncTask;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

import lct.vdispatch.models.PrefsHandler;
import lct.vdispatch.models.Speaker;
import lct.vdispatch.net.NavigateActivity;

/**
 * Asks the web service for a route between two points, draws it on the map and speaks the first direction.
 */
public class GetRoute extends AsyncTask<Object, Integer, String> {

	String NAMESPACE;
	String METHOD = "GetRoute";
	String SOAPACTION;
	String URL;
	GeoPoint from;
	GeoPoint to;
	int color;
	MapView map;
	Speaker spk;

	public GetRoute(GeoPoint from, GeoPoint to, int color, MapView map, Speaker spk) {
		this.from = from;
		this.to = to;
		this.color = color;
		this.map = map;
		this.spk = spk;
		Context context = map.getContext();
		PrefsHandler prefs = new PrefsHandler(context);
		NAMESPACE = prefs.getString("namespace", "http://www.ws-namespace.example/DispatchService/");
		URL = prefs.getString("url", "http://db-host.example:4820/VDWBservice.asmx");
		// The action is the configured prefix with "GetRoute" appended.
		SOAPACTION = prefs.getString("soapaction", "http://www.ws-namespace.example/DispatchService/") + METHOD;
	}

	/** "lat,lon" in decimal degrees. */
	static String LatLon(GeoPoint gp) {
		// GeoPoint holds microdegrees, so dividing by 1E6 gives degrees: 40712800 and -74006000
		// become "40.7128,-74.006".
		return (gp.getLatitudeE6() / 1E6) + "," + (gp.getLongitudeE6() / 1E6);
	}

	@Override
	protected String doInBackground(Object... params) {
		SoapObject Request = new SoapObject(NAMESPACE, METHOD);

		PropertyInfo fromInfo = new PropertyInfo();
		fromInfo.setName("from");
		fromInfo.setValue(LatLon(from));
		fromInfo.setType(String.class);
		Request.addProperty(fromInfo);

		PropertyInfo toInfo = new PropertyInfo();
		toInfo.setName("to");
		toInfo.setValue(LatLon(to));
		toInfo.setType(String.class);
		Request.addProperty(toInfo);

		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		// dotNet makes ksoap2 encode parameters the way ASMX services expect.
		envelope.dotNet = true;
		envelope.setOutputSoapObject(Request);

		HttpTransportSE androidHttpTransport = new HttpTransportSE(URL);
		try {
			androidHttpTransport.call(SOAPACTION, envelope);
			// A complex reply fails this cast. The catch turns that, and any network failure, into
			// "Error", which onPostExecute ignores.
			SoapPrimitive result = (SoapPrimitive) envelope.getResponse();
			return result.toString();
		} catch (Exception e) {
			return "Error";
		}
	}

	/** The reply is "lat,lon lat,lon ...|direction 1|direction 2..."; an error or unreadable reply is ignored. */
	@Override
	protected void onPostExecute(String result) {
		if (result == null || result.equals("Error")) {
			return;
		}
		// For "40.1,-74.1 40.2,-74.2|Turn left|Go on", points are "40.1,-74.1 40.2,-74.2" and
		// directions are "Turn left|Go on". With no bar, the whole reply is points and directions
		// is empty.
		int bar = result.indexOf('|');
		String points = bar < 0 ? result : result.substring(0, bar);
		String directions = bar < 0 ? "" : result.substring(bar + 1);
		try {
			NavigateActivity.DrawPath(points.trim().split(" "), color, map, directions, spk);
		} catch (Exception e) {
			return;
		}
		// Splitting an empty string yields one empty element, so first is "" and the length check
		// skips speech.
		String first = directions.split("\\|")[0];
		if (spk != null && first.length() > 0) {
			spk.Speak(first, "Directions");
		}
		// Schedules a redraw so the new overlays show.
		map.postInvalidate();
	}
}
