/*
 * Shows a web page of the driver's account jobs in a WebView. Once the activity exists, it reads
 * the last driver stored in the database. It then builds the URL from the serverip preference,
 * port 4820, the driver number and the driver class.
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

/**
 * Shows the dispatch server's "my account jobs" web page for the last stored driver.
 */
public class myAccJobsFragment extends SherlockFragment {

	DBManager dbManager;
	SQLiteDatabase db;
	Driver _drv;
	WebView vw;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.acc_rev, container, false);
		vw = (WebView) view.findViewById(R.id.webView);
		return view;
	}

	/**
	 * This runs after onCreateView, so vw is already set when the URL is loaded.
	 */
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		dbManager = new DBManager(getActivity());
		db = dbManager.getWritableDatabase();
		_drv = Driver.getLastDriver(db);
		// The host is the current channel's serverip setting.
		String mStrHost = new PrefsHandler(getActivity()).getString("serverip", "dispatch-server.example");

		// For example, driver number 12 with class A ends the URL in
		// MyAccJobs.aspx?DriverNo=12&dclass=A.
		vw.loadUrl("http://" + mStrHost + ":4820" +
				"/MyAccJobs.aspx?DriverNo=" + _drv.getDriverNo() +
				"&dclass=" + _drv.getDriverClass());
	}
}
