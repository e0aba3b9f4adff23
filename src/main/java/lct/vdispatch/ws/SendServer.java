/*
 * Writes the first execute argument as one line to a socket the caller has already connected, on a
 * background thread, returning "Success!" or "e" when the write throws.
 */
package lct.vdispatch.ws;

import android.content.Context;
import android.os.AsyncTask;

import java.io.BufferedWriter;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;

public class SendServer extends AsyncTask<Object, Integer, String> {
	String serverIpAddress;
	int puerto = 8000;
	Context context;
	Socket socket;

	public SendServer(Context c, Socket socket) {
		context = c;
		this.socket = socket;

	}

	@Override
	protected String doInBackground(Object... params) {
		String rst = "e";
		try {
			// Autoflush makes println send the line at once; the writer is left open because
			// closing it would close the shared socket.
			PrintWriter out = new PrintWriter(new BufferedWriter(
					new OutputStreamWriter(socket.getOutputStream())), true);
			out.println((String) params[0]);

			rst = "Success!";
		} catch (Exception e) {

		}

		return rst;
	}

	@Override
	protected void onPostExecute(String result) {

	}
}
