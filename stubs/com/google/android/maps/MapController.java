// Stand-in for the Google Maps v1 add-on (com.google.android.maps), not the real library: written from this app's
// calls only, just enough to let its code run on a JVM.
package com.google.android.maps;

/** Moves and zooms its MapView. */
public class MapController {
	private final MapView map;

	MapController(MapView mapView) {
		map = mapView;
	}

	public void setZoom(int zoomLevel) {
		// Unclamped here, unlike the add-on.
		map.zoom = zoomLevel;
		map.postInvalidate();
	}

	public void setCenter(GeoPoint point) {
		map.center = point;
		map.postInvalidate();
	}
}
