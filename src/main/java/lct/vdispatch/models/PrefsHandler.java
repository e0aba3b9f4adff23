/*
 * Wraps the default shared preferences around a channel value stored under "channel_number", which
 * defaults to "0". getString re-reads the channel and appends it to the key, so each channel keeps
 * its own settings: channel "2" and key "host" read "host2".
 */
package lct.vdispatch.models;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PrefsHandler {
	SharedPreferences _prefs;
	String _channel;

	public PrefsHandler(Context context) {
		_prefs = PreferenceManager.getDefaultSharedPreferences(context);
		readChannel();
	}

	public void setChannel(String ch) {
		_channel = ch;
		
		SharedPreferences.Editor editor = _prefs.edit();
		editor.putString("channel_number", ch);
		// commit writes synchronously, so the new channel is saved before setChannel returns.
		editor.commit();
	}

	public void readChannel() {
		_channel = _prefs.getString("channel_number", "0");
	}
	
	public String getmyChannel() {
		return _channel;
	}
	
	public String getString(String key, String default_value) {
		readChannel();
		key += _channel;
		return _prefs.getString(key, default_value);
	}
}
