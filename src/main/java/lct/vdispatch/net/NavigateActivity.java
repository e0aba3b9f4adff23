/*
 * Shows a map with the route from the car's position to a target taken from the launching intent:
 * pickup at info[4] and info[5], destination at info[6] and info[7]. Coordinates are kept as
 * microdegrees (degrees × 1E6) because GeoPoint takes integers. updateLocation starts a GetRoute
 * task from a car fix to loc. The static DrawPath redraws the path overlays and stores the route
 * pairs that the follow button and updateLocation read. Map, controller, target and route live in
 * static fields, so these static methods work without an instance.
 */
package lct.vdispatch.net;

import android.content.Context;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;

import java.util.List;

import lct.vdispatch.models.DriverLocationOverlay;
import lct.vdispatch.models.MyOverLay;
import lct.vdispatch.models.Speaker;
import lct.vdispatch.ws.BluetoothReceiver;
import lct.vdispatch.ws.GetRoute;
import lct.vdispatchLight.net.R;

public class NavigateActivity extends MapActivity{
	Double latitud = 18473117D;
	Double longitud = -69931304D;
	public static MapView map = null;
	static MapController Controller = null;
	static String[] routePairs;
	static String[] routeDirections;
	/**
	 * Counts route requests across all instances; it is used only in the log.
	 */
	static int request_count=0;
	public static DriverLocationOverlay driverLocation;
	
	public static GeoPoint loc;
	static GeoPoint lastLoc;
	Button Back;
	Speaker spk;
	BluetoothReceiver myReceiver;

	public static Context mContext;
	/**
	 * While true, each DrawPath recenters on the route's first point; it is set on create and by
	 * the follow button.
	 */
	static boolean CenterCar = false;
	String[] info;
	Button btnChangeDestination;
	private boolean gotoDestination = false;
	Button btnMyLocation;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.navigate);
		// Registered here and unregistered in onDestroy.
		myReceiver = new BluetoothReceiver(null,null,NavigateActivity.this,null);
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("BluetoothMic");
		registerReceiver(myReceiver, intentFilter);
		info = getIntent().getExtras().getStringArray("info");
		spk = new Speaker(this, true);
		mContext = getApplicationContext();
		Back = (Button)findViewById(R.id.btnBack);
		Back.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				NavigateActivity.this.finish();
				
			}
		});
		btnChangeDestination = (Button)findViewById(R.id.btnChangeEndPoint);
		// With no destination (both strings "0.0"), the toggle button stays disabled.
		if (info[6].equals("0.0") && info[7].equals("0.0")) {
			btnChangeDestination.setEnabled(false);
		}
		btnChangeDestination.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Each click flips between pickup and destination; a parse failure leaves both the
				// target and the flag unchanged.
				try {
					if (gotoDestination) {
						// go back pickup
						latitud = Double.parseDouble(info[4]);
						longitud = Double.parseDouble(info[5]);
						gotoDestination = false;
					} else {
						// go to destination
						latitud = Double.parseDouble(info[6]);
						longitud = Double.parseDouble(info[7]);
						gotoDestination = true;
					}
					// Scaling happens only when both values are non-zero, so "18.45" becomes
					// 18450000. The new loc feeds the next route request, and the pin follows
					// latitud on the next draw.
					if (latitud != 0 && longitud!= 0) {
						latitud = latitud * 1E6;
						longitud = longitud * 1E6;
					}
					loc = new GeoPoint(latitud.intValue(),longitud.intValue());
				} catch (Exception e) {
					
				}
			}
		});
		btnMyLocation = (Button)findViewById(R.id.btnFollowCar);
		btnMyLocation.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				CenterCar = true;
				try {
					// This fails while no route has been drawn, which shows the toast; otherwise
					// only the zoom is reset, and the next DrawPath recenters because CenterCar is
					// set.
					String[] points = routePairs[0].split(",");
					GeoPoint loc = new GeoPoint((int)(Double.parseDouble(points[0]) * 1E6), (int)(Double.parseDouble(points[1]) * 1E6));
					Controller.setZoom(17);
				} catch (Exception e) {
					Toast.makeText(getApplicationContext(), "Waiting for Car Location to center", Toast.LENGTH_LONG).show();					
				}
			}
		});
		CenterCar = true;
		try {
			latitud = Double.parseDouble(info[4]);
			longitud = Double.parseDouble(info[5]);
			// A pickup of "18.45","-69.12" becomes 18450000, -69120000; a zero coordinate closes
			// the screen. A parse failure keeps the initial field values.
			if (latitud != 0 && longitud!= 0) {
				latitud = latitud * 1E6;
				longitud = longitud * 1E6;
			} else {
				Toast.makeText(this, "You must be on a Job to see the map.", Toast.LENGTH_LONG).show();
				finish();
			}
		} catch (Exception e) {
			
		}
		
		map = (MapView) findViewById(R.id.map); 
		driverLocation = new DriverLocationOverlay(this, map, spk);
		Controller = map.getController();
		
		loc = new GeoPoint(latitud.intValue(),longitud.intValue());
		lastLoc = null;
		Controller.setZoom(17);
		try {
			// Asks the first route from the car's last fix; with no fix yet, the waiting toast shows
			// only when a target is known.
			GeoPoint me = driverLocation.getMyLocation();
			updateLocation(me, spk);
		} catch (Exception e) {
			if (latitud != 0 && longitud != 0) {
				ShowWaiting(this);
			}
		}
		
		// DrawPath clears every overlay, so this pin lasts only until the first route arrives;
		// after that a type 3 MyOverLay marks loc.
		List<Overlay> capas = map.getOverlays();
		OverlayMapa om = new OverlayMapa(R.drawable.pin_red);
		capas.add(om);

		map.postInvalidate();

		map.setBuiltInZoomControls(true);
	}

	public static void ShowWaiting(Context context){
		Toast.makeText(context, "Waiting for Car Location to show Route.", Toast.LENGTH_LONG).show();
	}
	
	public static void Speak(Context context){
	}
	
	/**
	 * A null fix throws, which onCreate turns into the waiting toast; errors in the distance check
	 * are swallowed so the route request still goes out.
	 */
	public static void updateLocation(GeoPoint loc2,Speaker spk2) throws Exception{
		if(loc2!=null){
			try{
				// check for location get closer
				String[] nearPoint = routePairs[1].split(",");
				GeoPoint nearPointGP = new GeoPoint((int)(Double.parseDouble(nearPoint[1]) * 1E6), (int)(Double.parseDouble(nearPoint[0]) * 1E6));
				DistanceTo(loc2, nearPointGP);
			} catch (Exception e) {
				
			}
			try {
				new GetRoute(loc2, loc, Color.BLUE, map, spk2).execute();
				request_count++;
				Log.i("Navigation", "Request Count: "+request_count);
				lastLoc = loc2;				
			} catch (Exception e) {
				throw e;
			}
		}else{
			throw new Exception();
		}
	}
	
	public class OverlayMapa extends Overlay {
		int icon;
		
		public OverlayMapa(int c) {
			icon = c;
		}
		
		@Override
		public void draw(Canvas c, MapView m, boolean shadow) {
			Projection p = m.getProjection();
			GeoPoint g = new GeoPoint(latitud.intValue(),longitud.intValue());
			
			if (!shadow) {
				Point punto = new Point();
				p.toPixels(g, punto);
				
				Bitmap bm = BitmapFactory.decodeResource(m.getResources(), icon);
				
				Paint pintura = new Paint();
				pintura.setColor(Color.BLUE);
				
				c.drawBitmap(bm, punto.x-bm.getWidth(), punto.y - bm.getHeight(), pintura);
			}
		}	
	}
	
	
	@Override
	public void onStart() {
		super.onStart();
	}
	
	@Override
	public void onStop() {
		// Leaving the screen shuts the speaker and finishes the activity, so it is rebuilt next
		// time.
		spk.onDestroy();
		finish();
		super.onStop();
	}
	
	@Override
	public void onDestroy() {
		unregisterReceiver(myReceiver);
		super.onDestroy();
	}
	
	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}
	
	/**
	 * Draws the route path from the given coordinate pairs.
	 */
	public static void DrawPath(String[] coord, int color, MapView mapa, String directions, Speaker spk) {
		// Each entry is "lat,lng" in degrees, so "18.45,-69.12" becomes GeoPoint(18450000,
		// -69120000). The first point gets a type 1 marker, each consecutive pair a type 2 segment
		// in color, and loc a type 3 marker; directions are split on a literal "|".
		routePairs = coord;
		routeDirections = directions.split("\\|");
		String[] fromLL = coord[0].split(",");
	    mapa.getOverlays().clear();
	    GeoPoint gp1;
	    GeoPoint gp2;
	    GeoPoint gp3;
    	gp1 = new GeoPoint((int)(Double.parseDouble(fromLL[0]) * 1E6), (int)(Double.parseDouble(fromLL[1]) * 1E6));
    	mapa.getOverlays().add(new MyOverLay(gp1, gp1, 1));
		gp2 = gp1;
	    for(int i = 1; i < coord.length; i++) {
	    	// render path
	    	fromLL = coord[i].split(",");
	    	gp3 = gp2;
	    	gp2 = new GeoPoint((int)(Double.parseDouble(fromLL[0]) * 1E6), (int)(Double.parseDouble(fromLL[1]) * 1E6));
	    	mapa.getOverlays().add(new MyOverLay(gp3, gp2, 2, color));
	    	Log.d("xxx","pair:" + coord[i]);
	    }
	    mapa.getOverlays().add(new MyOverLay(loc, loc, 3));
	    if (CenterCar) {
			    Controller = mapa.getController();
		    	Controller.setCenter(gp1);
			    Controller.setZoom(17);
	    }
	}

	protected void onResume() {
		super.onResume();
		// Location updates run only while the activity is in the foreground.
		driverLocation.enableMyLocation();
	}
	
	protected void onPause() {
		super.onPause();
		driverLocation.disableMyLocation();
	}
	
	/**
	 * Return distance from point A to B.
	 */
	public static float DistanceTo(GeoPoint from, GeoPoint to) {
		// Converts microdegrees back to degrees and returns Location.distanceTo, which is in
		// meters.
		Location locationA = new Location("point A");
        locationA.setLatitude(from.getLatitudeE6()/1E6);
        locationA.setLongitude(from.getLongitudeE6()/1E6);
        Location locationB = new Location("point B");
        locationB.setLatitude(to.getLatitudeE6()/1E6);
        locationB.setLongitude(to.getLongitudeE6()/1E6);
        return locationA.distanceTo(locationB);
	}
}
