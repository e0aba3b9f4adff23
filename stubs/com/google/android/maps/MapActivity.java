// Stand-in for the Google Maps v1 add-on (com.google.android.maps), not the real library: written from this app's
// calls only, just enough to let its code run on a JVM.
package com.google.android.maps;

import android.app.Activity;

/** Activity base for screens holding a MapView. */
public abstract class MapActivity extends Activity {
	protected abstract boolean isRouteDisplayed();
}
