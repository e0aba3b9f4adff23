/*
 * Binds each PickupAddress in the list to one row view and handles that row's buttons. A fresh row
 * is inflated once and its child views are cached in a Holder stored as the row's tag, so recycled
 * rows skip the lookups. Each bind fills in the job text, wires two navigation buttons to that
 * item, and sets a signature button that sends the row's job, held as the button's tag, to this
 * adapter's onClick. The context must be an Activity, because both getView and onClick cast it.
 */
package lct.vdispatch.models;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.List;

import lct.vdispatch.net.signature.SignatureActivity;
import lct.vdispatch.net.signature.SyncSignatureAsyncTask;
import lct.vdispatchLight.net.R;

public class ListViewAdapter extends ArrayAdapter<PickupAddress> implements View.OnClickListener {

	/**
	 * Cast to Activity to get the inflater and to start the signature upload, so the adapter must
	 * be built with an Activity.
	 */
	Context context;
	int layoutResourceId;
	/**
	 * The same list handed to super; getView reads items from it by position, so it must stay the
	 * list the adapter counts.
	 */
	List<PickupAddress> data = null;

	public ListViewAdapter(Context context, int layoutResourceId,
			List<PickupAddress> data) {
		super(context, layoutResourceId, data);
		this.layoutResourceId = layoutResourceId;
		this.context = context;
		this.data = data;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		Holder _holder;

		// Only a newly inflated row pays for inflation and the findViewById lookups; a recycled
		// row brings its Holder back through getTag.
		if (row == null) {
			LayoutInflater inflater = ((Activity) context).getLayoutInflater();
			row = inflater.inflate(layoutResourceId, parent, false);

			_holder = new Holder();

			_holder.txtRecordID = (TextView) row.findViewById(R.id.txtRecordID);
			_holder.txtPick = (TextView) row.findViewById(R.id.txtPick);
			_holder.txtDest = (TextView) row.findViewById(R.id.txtDest);
			_holder.txtPrice = (TextView) row.findViewById(R.id.txtPrice);
			_holder.txtComments = (TextView) row.findViewById(R.id.txtComments);
			_holder.txtAccepted = (TextView) row.findViewById(R.id.txtAccepted);
			_holder.txtUpdated = (TextView) row.findViewById(R.id.txtUpdated);
			_holder.txtCancelled = (TextView) row
					.findViewById(R.id.txtCancelled);
			_holder.txtDate = (TextView) row.findViewById(R.id.txtDate);
			_holder.btnNav = (Button) row.findViewById(R.id.btnNav);
			_holder.btnNav2 = (Button) row.findViewById(R.id.btnNav2);
			_holder.txtSignedInfo = (TextView) row.findViewById(R.id.txtSignedInfo);
			_holder.btnSyncSignature = (ImageButton) row.findViewById(R.id.btnSyncSignature);
			
			// Layouts without the sync button return null here. The listener is set once per
			// inflated row because the adapter itself dispatches clicks by view id.
			if (_holder.btnSyncSignature != null){
				_holder.btnSyncSignature.setOnClickListener(this);
				_holder.btnSyncSignature.setVisibility(View.GONE);	
			}
			
			row.setTag(_holder);
		} else {
			_holder = (Holder) row.getTag();
		}

		final PickupAddress pickup = data.get(position);
		
		_holder.txtRecordID.setText(Integer.toString(pickup.GetAddressId()));
		_holder.txtPick.setText(pickup.GetPickUpAddress());
		_holder.txtDest.setText(pickup.GetDestinationAddress());
		_holder.txtPrice.setText("US$ " + pickup.GetPrice());
		_holder.txtComments.setText(pickup.GetComments());
		_holder.txtAccepted.setText("Accepted: " + (pickup.GetAccepted() == 1 ? "True" : "False") + " |");
		_holder.txtUpdated.setText("Updated: " + (pickup.GetUpdated() == 1 ? "True" : "False") + " |");
		_holder.txtCancelled.setText("Cancelled: " + (pickup.GetCancelled() == 1 ? "True" : "False"));
		_holder.txtDate.setText(pickup.get_job_date());
		
		// Listeners are replaced on every bind because a recycled row must navigate to its current
		// item, which each anonymous listener captures through the final pickup variable.
		_holder.btnNav.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// The raw pickup text becomes the query of a navigation URI, which is handed to
				// whatever app handles ACTION_VIEW.
				Intent navigate_to = new Intent(Intent.ACTION_VIEW, Uri
						.parse("google.navigation:q="
								+ pickup.GetPickUpAddress()));
				context.startActivity(navigate_to);

			}
		});
		
		_holder.btnNav2.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				Intent navigate_to = new Intent(Intent.ACTION_VIEW, Uri
						.parse("google.navigation:q="
								+ pickup.GetDestinationAddress()));
				context.startActivity(navigate_to);

			}
		});
		
		if (_holder.txtSignedInfo != null) {
			// Hidden first because a recycled row may still show the button from an earlier item;
			// only the unsigned and not-yet-uploaded cases show it again.
			_holder.btnSyncSignature.setVisibility(View.GONE);
			// onClick reads the job back from this tag to decide what the tap does.
			_holder.btnSyncSignature.setTag(pickup);
			
			// No signature path gives "Un-signed" with a signature icon, where a tap opens
			// capture. A path that is synced hides the button. A path that is not synced shows an
			// upload icon, where a tap uploads.
			if (TextUtils.isEmpty(pickup.getSignaturePath())){
				_holder.txtSignedInfo.setText("Un-signed");
				_holder.btnSyncSignature.setVisibility(View.VISIBLE);
				_holder.btnSyncSignature.setImageResource(R.drawable.ic_signature48);
			} else if (pickup.getSignatureSynced()) {
				_holder.txtSignedInfo.setText("Signed - Uploaded");
			} else {
				_holder.txtSignedInfo.setText("Signed - Not uploaded");
						
				_holder.btnSyncSignature.setVisibility(View.VISIBLE);
				_holder.btnSyncSignature.setImageResource(R.drawable.ic_upload);
			}
		}
		
		return row;
	}
	
	@Override
	public void onClick(final View v) {
		  switch (v.getId()) {
		    case R.id.btnSyncSignature:
		    	PickupAddress address = (PickupAddress)v.getTag();
		    	
		    	// The same test as getView's first branch, so the icon a row shows always matches
		    	// the action a tap takes.
		    	if (TextUtils.isEmpty(address.getSignaturePath())) {
		    		Activity activiy = (Activity)v.getContext();
		    		Intent intent = SignatureActivity.createIntent(activiy, address);
		    		activiy.startActivity(intent);
		    	} else {
		    		SyncSignatureAsyncTask.sync((Activity)context, address);
		    	}
		    	
		    	break;
		  }
	}

	/**
	 * One per inflated row, kept in the row's tag so each rebind reuses these view references.
	 */
	static class Holder {
		TextView txtRecordID;
		TextView txtPick;
		TextView txtDest;
		TextView txtPrice;
		TextView txtComments;
		TextView txtAccepted;
		TextView txtUpdated;
		TextView txtCancelled;
		TextView txtDate;
		Button btnNav;
		Button btnNav2;
		TextView txtSignedInfo;
		ImageButton btnSyncSignature;
		PickupAddress address;

	}
}
