/*
 * Turns GPS provider updates into app-wide broadcasts. onStartCommand registers this service as
 * the location listener, each onLocationChanged re-sends the position as a "GPS" intent with LAT
 * and LONG doubles, and onDestroy unregisters. The LocationManager field is the only state shared
 * between start and destroy.
 */
package lct.vdispatch.ws;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;

/**
 * Listens to the GPS provider and broadcasts each fix as "GPS" with double extras LAT and LONG.
 */
public class GPS extends Service implements LocationListener {
	/**
	 * Null until onStartCommand runs, so onDestroy checks it before unregistering.
	 */
	LocationManager lm;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		try {
			lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			// Asks for updates at least 1000 ms apart, with a minimum distance of 0 m. Any
			// failure, such as a refused location permission, is swallowed and the service keeps
			// running with no updates.
			lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, this);
		} catch (Exception ex) {}
		// START_STICKY asks the system to recreate the service if it is killed.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		if (lm != null) lm.removeUpdates(this);
		super.onDestroy();
	}

	@Override
	public void onLocationChanged(Location loc) {
		sendBroadcast(new Intent("GPS").putExtra("LAT", loc.getLatitude()).putExtra("LONG", loc.getLongitude()));
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {}

	@Override
	public void onProviderEnabled(String provider) {}

	@Override
	public void onProviderDisabled(String provider) {}
}
