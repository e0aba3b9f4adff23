/*
 * Registers with GcmManager once, as the application process starts.
 */
package lct.vdispatch.net;

import android.app.Application;

import lct.vdispatch.gcm.GcmManager;

public class App extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		GcmManager.getInstance(this).register();
	}
}
