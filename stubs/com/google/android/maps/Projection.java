// Stand-in for the Google Maps v1 add-on (com.google.android.maps), not the real library: written from this app's
// calls only, just enough to let its code run on a JVM.
package com.google.android.maps;

import android.graphics.Point;

/** Linear (not Mercator) projection: the map centre sits mid-view, 256 * 2^zoom pixels span 360 degrees. */
public class Projection {
	private final MapView map;

	Projection(MapView mapView) {
		map = mapView;
	}

	public Point toPixels(GeoPoint in, Point out) {
		if (out == null) {
			out = new Point();
		}
		GeoPoint c = map.getMapCenter();
		double pxPerE6 = 256 * Math.pow(2, map.getZoomLevel()) / 360E6;
		out.x = (int) Math.round(map.getWidth() / 2 + (in.getLongitudeE6() - c.getLongitudeE6()) * pxPerE6);
		out.y = (int) Math.round(map.getHeight() / 2 - (in.getLatitudeE6() - c.getLatitudeE6()) * pxPerE6);
		return out;
	}
}
