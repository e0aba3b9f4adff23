/*
 * After the standard own-location handling, each GPS fix is turned into a GeoPoint and passed,
 * with the Speaker, to NavigateActivity.updateLocation.
 */
package lct.vdispatch.models;

import android.content.Context;
import android.location.Location;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;

import lct.vdispatch.net.NavigateActivity;

/**
 * The car's GPS position: each fix asks NavigateActivity for a new route from there.
 */
public class DriverLocationOverlay extends MyLocationOverlay {
	Speaker spk;

	public DriverLocationOverlay(Context context, MapView map, Speaker spk) {
		super(context, map);
		this.spk = spk;
	}

	@Override
	public void onLocationChanged(Location location) {
		super.onLocationChanged(location);
		try {
			// GeoPoint takes integer microdegrees, so a latitude of 45.5 becomes 45500000. A
			// failure in updateLocation is swallowed.
			NavigateActivity.updateLocation(new GeoPoint((int) (location.getLatitude() * 1E6), (int) (location.getLongitude() * 1E6)), spk);
		} catch (Exception e) {
		}
	}
}
