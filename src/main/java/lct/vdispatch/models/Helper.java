package lct.vdispatch.models;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

/**
 * Small helpers shared by the login and home screens.
 */
public class Helper {

	/**
	 * The LOGON parameter: "unit|license".
	 */
	public static String LoginStr(String unit, String license) {
		// Example: unit "12" and license "L1" give "12|L1".
		return unit + "|" + license;
	}

	/**
	 * Asks the user to turn GPS on when the GPS provider is off.
	 */
	public static void checkIfGPSEnabled(final Activity activity) {
		try {
			LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
			// When GPS is already on, no dialog is shown. No dialog is shown either if the
			// location service cannot be queried.
			if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) return;
		} catch (Exception ex) {
			return;
		}
		new AlertDialog.Builder(activity)
			.setTitle("GPS")
			.setMessage("GPS is disabled. Do you want to enable it?")
			.setPositiveButton("Settings", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// This only opens the settings screen. GPS is not checked again here.
					activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
				}
			})
			.setNegativeButton("Cancel", null)
			.show();
	}
}
