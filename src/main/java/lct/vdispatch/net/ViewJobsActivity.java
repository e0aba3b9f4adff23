/*
 * Hosts a job list under three action-bar tabs, each of which swaps a different job fragment into
 * the content area. It also builds confirm dialogs for deleting one job or all jobs, which remove
 * rows from the database and from the list adapter together. A BluetoothReceiver listens for the
 * BluetoothMic broadcast from onCreate until onDestroy.
 */
package lct.vdispatch.net;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;

import java.util.List;

import lct.vdispatch.models.DBManager;
import lct.vdispatch.models.ListViewAdapter;
import lct.vdispatch.models.PickupAddress;
import lct.vdispatch.ws.BluetoothReceiver;
import lct.vdispatchLight.net.R;

public class ViewJobsActivity extends SherlockFragmentActivity {

	List<PickupAddress> addresses;
	ListView lv;
	ListViewAdapter adapter;
	PickupAddress address;
	AlertDialog.Builder confirmDialog;
	AlertDialog.Builder deleteAll;
	SQLiteDatabase db;
	DBManager dbManager;
	/**
	 * Index of the job that the single-delete dialog acts on; reset to 0 after each delete.
	 */
	int position;
	
	BluetoothReceiver myReceiver;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.viewjobs_main);
		confirmDialog = new AlertDialog.Builder(this);
		// Built once but not shown here. It cannot be cancelled, so the user must choose Yes,
		// which deletes the job at position, or No.
		confirmDialog.setMessage("Delete entry?")
		.setCancelable(false)
		.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				deleteJob(position);
				position = 0;
			}
		})
		.setNegativeButton("No", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});

		deleteAll = new AlertDialog.Builder(this);
		// Yes wipes every job and resets position to 0.
		deleteAll.setMessage("Delete All Jobs? YOU CANNOT UNDO THIS ACTION")
		.setCancelable(false)
		.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				deleteAllJobs();
				position = 0;
			}
		})
		.setNegativeButton("No", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});

		
		// Registered here and removed in onDestroy inside a try, because unregistering a receiver
		// that is not registered throws.
		myReceiver = new BluetoothReceiver( null, null, this,null);
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("BluetoothMic");
		registerReceiver(myReceiver, intentFilter);

		ActionBar bar = getSupportActionBar();
		bar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		ActionBar.Tab myJobs = bar.newTab();
		ActionBar.Tab reservedJobs = bar.newTab();
		ActionBar.Tab accJobs = bar.newTab();
		// Each tab inflates its own tab_layout view; the same variables are reused for all three.
		RelativeLayout view = (RelativeLayout) getLayoutInflater().inflate(R.layout.tab_layout, null);
		TextView tv = (TextView) view.findViewById(R.id.title);
		ImageView img = (ImageView) view.findViewById(R.id.image);

		img.setImageResource(R.drawable.cabinate);
		tv.setText("View Jobs");
		myJobs.setCustomView(view);

		view = (RelativeLayout) getLayoutInflater().inflate(R.layout.tab_layout, null);
		tv = (TextView) view.findViewById(R.id.title);
		img = (ImageView) view.findViewById(R.id.image);

		img.setImageResource(R.drawable.filesblue);
		tv.setText("Acc.Resv");
		reservedJobs.setCustomView(view);
		
		view = (RelativeLayout) getLayoutInflater().inflate(R.layout.tab_layout, null);
		tv = (TextView) view.findViewById(R.id.title);
		img = (ImageView) view.findViewById(R.id.image);
		
		img.setImageResource(R.drawable.accept1);
		tv.setText("MyAcc.Jobs");
		accJobs.setCustomView(view);
		
		myJobs.setTabListener(new TabListener());
		reservedJobs.setTabListener(new TabListener());
		accJobs.setTabListener(new TabListener());
		
		bar.addTab(myJobs);
		bar.addTab(reservedJobs);
		bar.addTab(accJobs);
	}

	private class TabListener implements ActionBar.TabListener {

		@Override
		public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
		}

		@Override
		public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
			// Position 0 shows MyJobFragment, 1 shows ReservedJobFragment, and any other shows
			// myAccJobsFragment. The action bar commits the transaction after this callback, so
			// there is no commit here.
			if (tab.getPosition() == 0) {
				MyJobFragment frag = new MyJobFragment();
				ft.replace(android.R.id.content, frag);
			} else if(tab.getPosition() == 1){
				ReservedJobFragment frag = new ReservedJobFragment();
				ft.replace(android.R.id.content, frag);
			}else{
				myAccJobsFragment frag = new myAccJobsFragment();
				ft.replace(android.R.id.content, frag);
			}
		}

		@Override
		public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
		}
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		try{
			unregisterReceiver(myReceiver);
		}catch(Exception ex){
			
		}	
	}
	/**
	 * Deletes the row first, reloads addresses from the database, then removes the adapter item at
	 * the same index. The adapter must therefore be in the same order as the list, and pos must be
	 * valid for both.
	 */
	public void deleteJob(int pos)
    {
		addresses.get(pos).delete(db);
		addresses = PickupAddress.GetResults(db);
		PickupAddress toRemove = adapter.getItem(pos);

		adapter.remove(toRemove);
		adapter.notifyDataSetChanged();

		// After the last job is removed, a toast says the database has no jobs.
		if (addresses.size()==0)
		{
			Toast.makeText(getApplicationContext(),"No jobs in Database.", Toast.LENGTH_LONG).show();
		}
    }
	
	public void deleteAllJobs()
    {
		// Clears the database, the adapter and the in-memory list together so the three stay in
		// step.
		address.deleteAll(db);
		adapter.clear();
		addresses.clear();
		adapter.notifyDataSetChanged();

		if (addresses.size()==0)
		{
			adapter.notifyDataSetChanged();
			Toast.makeText(getApplicationContext(),"No jobs in Database.", Toast.LENGTH_LONG).show();
		}
    }
}
