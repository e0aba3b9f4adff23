/*
 * Robolectric tests of NavigateActivity and HomeListActivity opened from a job line. JOB holds job
 * id, 8000, pickup and destination addresses, then pickup and destination coordinates, and "open"
 * starts the named activity with it. The map test checks four things: the route waits for a first
 * GPS position, redraws on each new position and switches to the destination. Leaving the map also
 * unregisters every receiver it added. at prints a GeoPoint's microdegrees for comparison.
 */
package lct.vdispatch.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.widget.ListView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import lct.vdispatch.models.MyOverLay;
import lct.vdispatch.start.Host;
import lct.vdispatch.start.Servers;

@RunWith(RobolectricTestRunner.class)
public class NavigationTest {
	static final String JOB = "42|8000|83 Pickup St|76 Destination Ave|40.7128|-74.0060|40.7580|-73.9855";
	Host host;

	@After
	public void tearDown() {
		host.close();
	}

	void start() throws Exception {
		host = new Host(Servers.get(), "unitno", "101", "tlclic", "L101", "unitno2", "202", "tlclic2", "L202");
		host.launch();
	}

	static String at(GeoPoint g) {
		// 40.7128,-74.0060 becomes "40712800,-74006000".
		return g.getLatitudeE6() + "," + g.getLongitudeE6();
	}

	@Test
	public void mapDrawsTheRouteToThePickupAsksAgainOnEachFixAndSwitchesToTheDestination() throws Exception {
		start();
		host.act("click btnLogin");
		// The receiver count before the map opens must be the same after leaving it.
		int receivers = shadowOf(host.app).getRegisteredReceivers().size();
		host.act("open NavigateActivity " + JOB);
		MapView map = NavigateActivity.map;
		// The target starts at the pickup coordinates.
		assertEquals("40712800,-74006000", at(NavigateActivity.loc));
		// the route starts from the car, so it waits for the first fix
		assertEquals("Waiting for Car Location to show Route.", ShadowToast.getTextOfLatestToast());
		host.act("gps 40.7000 -74.0200");
		// After the first position, the route is six MyOverLay overlays and the map centres on the
		// car.
		assertEquals(6, map.getOverlays().size());
		assertTrue(map.getOverlays().stream().allMatch(o -> o instanceof MyOverLay));
		assertEquals("40700000,-74020000", at(map.getMapCenter()));
		assertEquals("Head north-east for 1.8 kilometers", ShadowToast.getTextOfLatestToast());
		host.act("click btnChangeEndPoint");
		// The change button moves the target to the destination, so the next position gives a
		// longer first direction.
		assertEquals("40758000,-73985500", at(NavigateActivity.loc));
		host.act("gps 40.7010 -74.0190");
		assertEquals("Head north-east for 6.9 kilometers", ShadowToast.getTextOfLatestToast());
		host.act("click btnBack");
		assertTrue(host.top() instanceof HomeActivity);
		assertEquals(receivers, shadowOf(host.app).getRegisteredReceivers().size());
	}

	@Test
	public void withoutAJobTheMapSaysSoAndCloses() throws Exception {
		start();
		// With job id 0 and empty addresses, the map refuses, closes, and leaves the login screen
		// on top.
		host.act("open NavigateActivity 0|0|||0|0|0.0|0.0");
		assertEquals("You must be on a Job to see the map.", ShadowToast.getTextOfLatestToast());
		assertTrue(host.top() instanceof VdispatchActivity);
	}

	@Test
	public void homeListOpensWithItsListLayout() throws Exception {
		start();
		host.act("open HomeListActivity " + JOB);
		assertTrue(host.top() instanceof HomeListActivity);
		ViewGroup content = host.top().findViewById(android.R.id.content);
		assertTrue(content.getChildAt(0) instanceof ListView);
	}
}
