package lct.vdispatch.net;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/**
 * The administration screen opened after TBpass accepts the password.
 */
public class AdminActivity extends Activity {

	/**
	 * Built in code without a layout: the screen is a single text view.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView tv = new TextView(this);
		tv.setText("Administration");
		setContentView(tv);
	}
}
