/*
 * Sets up the home job list screen, reads the driver info array from the launching intent and
 * builds an in-memory list with one sample job.
 */
package lct.vdispatch.net;

import android.content.Context;
import android.os.Bundle;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockActivity;

import java.util.ArrayList;
import java.util.List;

import lct.vdispatch.models.HomeListViewAdapter;
import lct.vdispatch.models.PickupAddress;
import lct.vdispatchLight.net.R;

public class HomeListActivity extends SherlockActivity{
	
	ListView lvJobs;
	HomeListViewAdapter adapter;
	List<PickupAddress> data;
	String[] drv_info;
	Context context = this;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.home_list);//home layout con listview y acciones basicas para los jobs.

		data = new ArrayList<PickupAddress>();
		// getExtras must be non-null, so the activity has to be started with an "info" extra.
		drv_info = getIntent().getExtras().getStringArray("info");

		String job1 = "CMD,ABC123,123,1234,12,83 Pickup St,76 Destination Ave,15.30,Buscar unas flores,18.45,-69.12,18.34,-69.45";
		
		// The sample line is split on commas into 13 fields for the PickupAddress constructor.
		PickupAddress item = new PickupAddress(job1.split(","));

		data.add(item);

	}
	
	 @Override
     public void onDestroy() {
     	super.onDestroy();
     }
}
