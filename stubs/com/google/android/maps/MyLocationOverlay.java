// Stand-in for the Google Maps v1 add-on (com.google.android.maps), not the real library: written from this app's
// calls only, just enough to let its code run on a JVM.
package com.google.android.maps;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;

/** Overlay that listens to the GPS provider. */
public class MyLocationOverlay extends Overlay implements LocationListener {
	private final LocationManager lm;
	private GeoPoint myLocation;

	/**
	 * Ignores mapView and draws nothing; the add-on draws the fix.
	 */
	public MyLocationOverlay(Context context, MapView mapView) {
		lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	/** Returns false when the GPS provider is missing or not permitted. */
	public boolean enableMyLocation() {
		try {
			lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
			return true;
		} catch (SecurityException e) {
			return false;
		} catch (IllegalArgumentException e) {
			return false;
		}
	}

	public void disableMyLocation() {
		lm.removeUpdates(this);
	}

	/** The last fix, or null before the first. */
	public GeoPoint getMyLocation() {
		return myLocation;
	}

	@Override
	public void onLocationChanged(Location location) {
		myLocation = new GeoPoint((int) (location.getLatitude() * 1E6), (int) (location.getLongitude() * 1E6));
	}
}
