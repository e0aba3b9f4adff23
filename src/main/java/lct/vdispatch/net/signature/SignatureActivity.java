/*
 * Collects a customer's signature for one job, which arrives as a serialized PickupAddress. A
 * white drawing view sits above a Save button. Save renders the view into a bitmap and writes it
 * as a PNG in the app's private files directory. It then records the path on the job, clears the
 * synced flag, saves the job and starts SyncSignatureAsyncTask, which sets the flag once the
 * upload succeeds.
 */
package lct.vdispatch.net.signature;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;

import lct.vdispatch.models.PickupAddress;

/**
 * Lets the customer sign on screen; Save stores the signature as a PNG on the job and uploads it.
 */
public class SignatureActivity extends Activity {
	static final String EXTRA_PICKUP_ADDRESS = "pickupAddress";

	PickupAddress job;
	SignatureView signView;

	/**
	 * Callers start the screen through this, so the job goes under the same extra key that
	 * onCreate reads back.
	 */
	public static Intent createIntent(Activity activity, PickupAddress address) {
		Intent intent = new Intent(activity, SignatureActivity.class);
		intent.putExtra(EXTRA_PICKUP_ADDRESS, address);
		return intent;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		job = (PickupAddress) getIntent().getSerializableExtra(EXTRA_PICKUP_ADDRESS);
		signView = new SignatureView(this);

		Button btnSave = new Button(this);
		btnSave.setText("Save");
		btnSave.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Save();
			}
		});

		LinearLayout buttons = new LinearLayout(this);
		buttons.addView(btnSave, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		// Zero height with weight 1 gives the drawing area all the height the button row leaves.
		root.addView(signView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		root.addView(buttons, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		setContentView(root);
	}

	/** Writes the drawing to filesDir/signature_<guid>.png, stores it on the job and starts the upload. */
	void Save() {
		// The size is clamped to at least 1x1, because createBitmap rejects a zero width or
		// height, which the view has before layout.
		Bitmap bmp = Bitmap.createBitmap(Math.max(signView.getWidth(), 1), Math.max(signView.getHeight(), 1), Bitmap.Config.ARGB_8888);
		signView.draw(new Canvas(bmp));
		// The file name comes from the job's guid, so signing the same job again overwrites its
		// earlier PNG.
		File file = new File(getFilesDir(), "signature_" + job.GetGuid() + ".png");
		try {
			FileOutputStream out = new FileOutputStream(file);
			try {
				// PNG is lossless, so the quality value of 100 has no effect for this format.
				bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
			} finally {
				out.close();
			}
		} catch (Exception ex) {
			// On a write failure the job is not changed and the screen stays open, so the user can
			// press Save again.
			Toast.makeText(this, "Signature could not be saved", Toast.LENGTH_SHORT).show();
			return;
		}
		// The path is stored and the synced flag cleared before the upload starts, so a failed
		// upload leaves the job marked unsynced, with its file kept.
		job.setSignaturePath(file.getAbsolutePath());
		job.setSignatureSynced(false);
		job.save(this);
		SyncSignatureAsyncTask.sync(this, job);
		finish();
	}

	/** A white view that records the finger's strokes as a path. */
	static class SignatureView extends View {
		Path path = new Path();
		Paint paint = new Paint();

		SignatureView(Context context) {
			super(context);
			setBackgroundColor(Color.WHITE);
			paint.setAntiAlias(true);
			paint.setColor(Color.BLACK);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(4);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// Each touch-down starts a new stroke, so the gap left when the finger lifts is
				// not joined by a line.
				path.moveTo(event.getX(), event.getY());
				break;
			case MotionEvent.ACTION_MOVE:
			case MotionEvent.ACTION_UP:
				path.lineTo(event.getX(), event.getY());
				break;
			default:
				// Other actions, such as cancel, are not consumed and do not redraw.
				return false;
			}
			invalidate();
			return true;
		}

		@Override
		protected void onDraw(Canvas canvas) {
			canvas.drawPath(path, paint);
		}
	}
}
