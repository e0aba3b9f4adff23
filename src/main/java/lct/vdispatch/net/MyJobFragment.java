/*
 * Lists the jobs stored in the local database and keeps them in step with signature syncs.
 * onCreate registers a local broadcast receiver, onCreateView inflates the list and the delete
 * button, and onActivityCreated opens a writable database, loads every PickupAddress and attaches
 * the adapter. The delete button empties the table and the list. A successful sync broadcast swaps
 * the matching job in place. The database stays open until onDestroy, which also removes the
 * receiver.
 */
package lct.vdispatch.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;

import java.util.List;

import lct.vdispatch.models.DBManager;
import lct.vdispatch.models.ListViewAdapter;
import lct.vdispatch.models.PickupAddress;
import lct.vdispatch.net.signature.SyncSignatureAsyncTask;
import lct.vdispatchLight.net.R;

public class MyJobFragment extends SherlockFragment {

	Button btnDeleteAll;
	ListView lv;
	ListViewAdapter adapter;
	DBManager dbManager;
	SQLiteDatabase db;
	/**
	 * Serves only as a handle for calling deleteAll on the table.
	 */
	PickupAddress address;
	List<PickupAddress> addresses;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.viewjobs, container, false);

		btnDeleteAll = (Button) view.findViewById(R.id.btnDeleteAll);
		btnDeleteAll.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				deleteAllJobs();
			}
		});
		lv = (ListView) view.findViewById(R.id.jobs);

		return view;
	}

	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);

		dbManager = new DBManager(getActivity());
		db = dbManager.getWritableDatabase();

		address = new PickupAddress();
	
		addresses = PickupAddress.GetResults(db);
		
		adapter = new ListViewAdapter(getActivity(), R.layout.viewjobs_items, addresses);
		
		setAdapter(addresses);
	}
	
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		  @Override
		  public void onReceive(Context context, Intent intent) {
			  PickupAddress pickupAddress = SyncSignatureAsyncTask.getPickupAddress(intent);
			  // A broadcast that yields no PickupAddress is ignored.
			  if (pickupAddress != null) {
				  replace(pickupAddress);
			  }
		  }
		};
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		// The receiver is registered in onCreate, before the view and the list exist, which is why
		// replace checks addresses and lv for null.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver,
				new IntentFilter("SYNC_SIGNATURE_EXCEUTE_COMPLETED_SUCCESS_ACTION"));

    }
	@Override
	public void onDestroy() {
  		super.onDestroy();
  		// Matches the registration in onCreate; db was opened in onActivityCreated.
  		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageReceiver);
  		db.close();
	}
	public void setAdapter(List<PickupAddress> addresses) {
		
		// An empty list leaves lv without an adapter and only shows a toast.
		if(addresses.size() > 0) {
			lv.setAdapter(adapter);
		} else {
			Toast.makeText(
					getActivity(),
					"No jobs in Database.",
					Toast.LENGTH_LONG).show();
		}
	}

	public void deleteAllJobs() {
		// Rows are removed from the table first, then from the adapter and the backing list.
		address.deleteAll(db);
		adapter.clear();
		addresses.clear();
		adapter.notifyDataSetChanged();
		
		if(addresses.size()==0) {
			adapter.notifyDataSetChanged();
			Toast.makeText(getActivity().getApplicationContext(),
					"No jobs in Database.", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Matches the row by its stored id. When no row matches, nothing changes.
	 */
	public void replace(PickupAddress modified) {
		if (addresses != null) {
			int index = -1;
			int count = addresses.size();
			for (int i = 0 ; i < count; i++) {
				PickupAddress item = addresses.get(i);
				if (item.GetAddressId() == modified.GetAddressId()) {
					index = i;
					break;
				}
			}
			if (index != -1) {
				addresses.set(index, modified);
				// A fresh adapter is built over the updated list instead of notifying the old one,
				// and lv may still be null if the view was never created.
				adapter = new ListViewAdapter(getActivity(), R.layout.viewjobs_items, addresses);
				if (lv != null) lv.setAdapter(adapter);
			}
		}
	}
}
