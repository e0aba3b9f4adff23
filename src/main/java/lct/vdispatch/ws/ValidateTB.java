/*
 * Validates a password through a SOAP 1.1 method and acts on the reply, which is split on "|" into
 * a validation word followed by extra fields. With method ValidateTB3 a true reply opens
 * ConfigActivity; with validateTB2 it first imports settings from the reply through
 * ConfigActivity.Write, but only while the voip table shows no import has happened, then marks it
 * imported. A "Validating..." dialog covers the call, and failures arrive as "Error".
 */
package lct.vdispatch.ws;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.widget.Toast;

import lct.vdispatch.models.DBManager;
import lct.vdispatch.net.ConfigActivity;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class ValidateTB extends AsyncTask<Object, Integer, String> {

	String NAMESPACE = "";
	String METHOD = "";
	String SOAPACTION = "";
	String URL = "";
	String pass = "";
	Context c;

	public ValidateTB(Context c, String n, String m, String sa,
			String u) {
		this.NAMESPACE = n;
		this.METHOD = m;
		this.SOAPACTION = sa;
		this.URL = u;
		this.c = c;
		dialog = new ProgressDialog(c);

	}

	private ProgressDialog dialog;
	
	@Override
	protected void onPreExecute() {
		dialog.setMessage("Validating...");
		dialog.show();
	} 

	@Override
	protected String doInBackground(Object... params) {
		SoapObject Request = new SoapObject(NAMESPACE, METHOD);

		PropertyInfo Mypassw = new PropertyInfo();
		Mypassw.setName("mypassw");
		Mypassw.setValue(params[0]);
		Mypassw.setType(String.class);
		Request.addProperty(Mypassw);

		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
				SoapEnvelope.VER11);

		envelope.dotNet = true;
		envelope.setOutputSoapObject(Request);

		HttpTransportSE androidHttpTransport = new HttpTransportSE(URL);

		String result = "";
		try {
			androidHttpTransport.call(SOAPACTION, envelope);

			SoapPrimitive resultBool = (SoapPrimitive) envelope.getResponse();
			result = resultBool.toString();
		} catch (Exception e) {
			e.getMessage();
			result = "Error";
		}

		return result;
	}
	
	@SuppressWarnings("deprecation")
	@Override
	protected void onPostExecute(String result) {
		if (dialog.isShowing()){
			dialog.dismiss();
		}
		
		String[] res = result.split("\\|");
		String validation = res[0];
		String cmd = "";
		// cmd is the method name only when the reply has at least one "|"; a bare "true" leaves it
		// empty and ends in the Wrong Password toast.
		if(res.length > 1){
			cmd = METHOD;
		}

		// Only an exact "false" gets the try-again message; "Error" and other text fall through to
		// the last branch.
		if(validation.equals("false")){
			Toast.makeText(this.c, "Wrong Password, Please try again.", Toast.LENGTH_SHORT).show();
		}else{
			if(validation.equals("true") && cmd.equals("ValidateTB3")){
				Intent i = new Intent(c, ConfigActivity.class );
				c.startActivity(i);
			}else if(validation.equals("true") && cmd.equals("validateTB2")){
				DBManager dbM = new DBManager(this.c);
				SQLiteDatabase db = dbM.getReadableDatabase();
				// Defaults to 1 so an empty voip table skips the import; otherwise the first
				// column of the first row decides.
				int have_data = 1;
				// This cursor hides the field c, so the context is reached as this.c below.
				Cursor c = db.rawQuery("select * from voip", null);
				if(c.getCount() > 0){
					if(c.moveToFirst()){
						have_data = c.getInt(0);
					}
				}
				c.close();
				if(have_data == 0){
					String key = "";
					// Settings start at res[2]; res[1] is skipped. With 16 parts, i runs 0 to 13
					// and writes res[2] to res[15] under url1 through acc_room2; for i above 13 no
					// case matches and key stays acc_room2.
					for(int i=0; i < res.length - 2; i++){
						switch(i){
						case 0:
							key = "url1";
							break;
						case 1:
							key = "serverip1";
							break;
						case 2:
							key = "puerto1";
							break;
						case 3:
							key = "acc_server1";
							break;
						case 4:
							key = "acc_username1";
							break;
						case 5:
							key = "acc_password1";
							break;
						case 6:
							key = "acc_room1";
							break;
						case 7:
							key = "url2";
							break;
						case 8:
							key = "serverip2";
							break;
						case 9:
							key = "puerto2";
							break;
						case 10:
							key = "acc_server2";
							break;
						case 11:
							key = "acc_username2";
							break;
						case 12:
							key = "acc_password2";
							break;
						case 13:
							key = "acc_room2";
							break;
						}
						ConfigActivity.Write(this.c, key, res[i+2]);
					}
					ContentValues values = new ContentValues();
					values.put("have_data", 1);
					// No where clause, so every row is marked and later validations skip the
					// import.
					db.update("voip", values, null, null);
				}
				db.close();
				Intent i = new Intent(this.c, ConfigActivity.class );
				this.c.startActivity(i);
			}else{
				Toast.makeText(c, "Wrong Password", Toast.LENGTH_SHORT).show();
			}
		}

	}
	

}
