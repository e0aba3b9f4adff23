/*
 * Loads a server page into a WebView for the last stored driver, passing that driver's number and
 * class in the query string. The view is inflated first, then onActivityCreated reads the driver
 * and builds the request.
 */
package lct.vdispatch.net;

import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.actionbarsherlock.app.SherlockFragment;

import lct.vdispatch.models.DBManager;
import lct.vdispatch.models.Driver;
import lct.vdispatch.models.PrefsHandler;
import lct.vdispatchLight.net.R;

public class ReservedJobFragment extends SherlockFragment {

	DBManager dbManager;
	SQLiteDatabase db;
	Driver _drv;
	WebView vw;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.acc_rev, container, false);

		vw = (WebView)view.findViewById(R.id.webView);
		
		return view;
	}
	
	public void onActivityCreated(Bundle savedInstanceState) {
		
		super.onActivityCreated(savedInstanceState);

		dbManager = new DBManager(getActivity());
		db = dbManager.getWritableDatabase();
		// populate driver
		_drv = Driver.getLastDriver(db);
		// The database is closed right after this single read, since nothing else here uses it.
		db.close();
		// Building the query needs _drv to be non-null, so a driver must have been saved before
		// this fragment opens.
		String mStrHost = new PrefsHandler(getActivity()).getString("serverip", "dispatch-server.example");
		
		// Port 4820 is appended to the configured host of the current channel, which falls back to
		// a default when no serverip setting is stored.
		vw.loadUrl("http://"+mStrHost+":4820" + 
				"/AccResv.aspx?DriverNo=" + _drv.getDriverNo() + "&publickey=YOUR_PUBLIC_KEY" + 
				"&dclass=" + _drv.getDriverClass());
	}
	
}
