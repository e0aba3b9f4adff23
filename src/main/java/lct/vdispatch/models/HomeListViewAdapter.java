/*
 * A plain ArrayAdapter of PickupAddress items, drawn with the given row layout.
 */
package lct.vdispatch.models;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * List adapter of jobs for HomeListActivity.
 */
public class HomeListViewAdapter extends ArrayAdapter<PickupAddress> {

	public HomeListViewAdapter(Context context, int resource, List<PickupAddress> objects) {
		super(context, resource, objects);
	}
}
