// Stand-in for the Google Maps v1 add-on (com.google.android.maps), not the real library: written from this app's
// calls only, just enough to let its code run on a JVM.
package com.google.android.maps;

import android.graphics.Canvas;

/** Something drawn on top of a MapView. */
public abstract class Overlay {
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	}
}
