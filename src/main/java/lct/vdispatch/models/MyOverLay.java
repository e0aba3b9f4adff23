/*
 * Draws one piece of a route on a Google map, chosen by mode: a green dot at the start point, a
 * translucent line between both points, or a red dot at the end point.
 */
package lct.vdispatch.models;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;

/**
 * One piece of a route: mode 1 start marker at gp1, mode 2 line gp1 to gp2, mode 3 end marker at gp2.
 */
public class MyOverLay extends Overlay {
	GeoPoint gp1;
	GeoPoint gp2;
	int mode;
	int defaultColor;

	public MyOverLay(GeoPoint gp1, GeoPoint gp2, int mode) {
		this(gp1, gp2, mode, Color.BLUE);
	}

	public MyOverLay(GeoPoint gp1, GeoPoint gp2, int mode, int defaultColor) {
		this.gp1 = gp1;
		this.gp2 = gp2;
		this.mode = mode;
		this.defaultColor = defaultColor;
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		// Returning in the shadow pass paints each piece once per frame, not twice.
		if (shadow) {
			return;
		}
		Projection projection = mapView.getProjection();
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		// Both points are projected on every draw, because their pixel positions change as the map
		// pans or zooms.
		Point p1 = projection.toPixels(gp1, new Point());
		Point p2 = projection.toPixels(gp2, new Point());
		if (mode == 1) {
			paint.setColor(Color.GREEN);
			canvas.drawCircle(p1.x, p1.y, 8, paint);
		} else if (mode == 2) {
			paint.setColor(defaultColor);
			paint.setStrokeWidth(5);
			// Alpha 120 of 255 makes the line about half transparent. It must follow setColor,
			// because setColor replaces the alpha.
			paint.setAlpha(120);
			canvas.drawLine(p1.x, p1.y, p2.x, p2.y, paint);
		} else if (mode == 3) {
			paint.setColor(Color.RED);
			canvas.drawCircle(p2.x, p2.y, 8, paint);
		}
	}
}
