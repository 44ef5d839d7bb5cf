/*
 * Runs LocateMe.locateMe on Robolectric's location manager, with a time limit in seconds and a
 * desired accuracy in metres. Each value handed to the callback is added to reported, so a test
 * can count the reports and check for null. phone feeds locations in and shows whether any
 * listener is still registered. Work posted to the main looper runs only when a test idles the
 * looper, and wait moves the looper's clock forward so that a time limit fires.
 */
package cc.lorrero.androidutilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;

/** LocateMe on Robolectric's location manager: fixes, the time limit, the fallback fix, stopping. */
@RunWith(RobolectricTestRunner.class)
public class LocateMeTest {
	private Context context;
	private ShadowLocationManager phone;
	/**
	 * One entry per callback call, null included, so a size of 1 proves the search reported
	 * exactly once.
	 */
	private final List<Location> reported = new ArrayList<>();
	private final LocatedMe callback = reported::add;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		phone = shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE));
		// Both providers start enabled; the no-provider test switches location off as a whole.
		phone.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		phone.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
	}

	private static Location fix(String provider, float accuracy) {
		Location fix = new Location(provider);
		fix.setLatitude(28.45);
		fix.setLongitude(34.45);
		fix.setAccuracy(accuracy);
		// Stamped with the current time, so a last known location counts as recent.
		fix.setTime(System.currentTimeMillis());
		return fix;
	}

	private static void wait(Duration time) {
		// idleFor advances the main looper's clock and runs every task that is due by then, which
		// is how a time limit fires.
		shadowOf(Looper.getMainLooper()).idleFor(time);
	}

	@Test
	public void aFixFromTheLocationManagerReachesTheCallbackAndStopsTheSearch() {
		// A 60 s limit and 0 for the desired accuracy.
		LocateMe.locateMe(context, 60, 0, callback);
		assertTrue(reported.isEmpty());

		Location fix = fix(LocationManager.GPS_PROVIDER, 10);
		phone.simulateLocation(fix);
		ShadowLooper.idleMainLooper();

		assertEquals(1, reported.size());
		assertEquals(28.45, reported.get(0).getLatitude(), 1e-9);
		assertTrue(phone.getLocationUpdateListeners().isEmpty());
		// Waiting past the 60 s limit would add a second report if the timer were still armed.
		wait(Duration.ofSeconds(61));
		assertEquals("the time limit is cancelled", 1, reported.size());
	}

	@Test
	public void aRecentAccurateLastKnownFixIsReportedAtOnce() {
		phone.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LocationManager.GPS_PROVIDER, 5));

		LocateMe.locateMe(context, 60, 0, callback);

		assertEquals(1, reported.size());
		assertTrue(phone.getLocationUpdateListeners().isEmpty());
	}

	@Test
	public void theTimeLimitReportsNullOrTheAcceptableFix() {
		LocateMe.locateMe(context, 30, 0, callback);
		// The 30 s limit fires only once the full 30 s have passed: nothing at 29 s, then one null
		// at 30 s.
		wait(Duration.ofSeconds(29));
		assertTrue(reported.isEmpty());
		wait(Duration.ofSeconds(1));
		assertEquals(1, reported.size());
		assertNull(reported.get(0));
		assertTrue(phone.getLocationUpdateListeners().isEmpty());

		// A network fix of 150 m misses the 20 m wanted from GPS but is within the acceptable limit
		reported.clear();
		LocateMe.locateMe(context, 30, 0, callback);
		Location rough = fix(LocationManager.NETWORK_PROVIDER, 150);
		phone.simulateLocation(rough);
		ShadowLooper.idleMainLooper();
		// The 150 m location is held, not reported, while the search goes on.
		assertTrue(reported.isEmpty());
		wait(Duration.ofSeconds(30));
		assertEquals(1, reported.size());
		assertEquals(150, reported.get(0).getAccuracy(), 0);

		// A desired accuracy from the caller turns the acceptable fix off
		reported.clear();
		// With 100 m asked for, the 150 m location is not kept, so the limit reports null.
		LocateMe.locateMe(context, 30, 100, callback);
		phone.simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 150));
		wait(Duration.ofSeconds(30));
		assertEquals(1, reported.size());
		assertNull(reported.get(0));
	}

	@Test
	public void withNoProviderOnOneRequestReportsNullOnce() {
		phone.setLocationEnabled(false);
		LocateMe.locateMe(context, 60, 0, callback);
		wait(Duration.ofSeconds(61));
		assertEquals(1, reported.size());
		assertNull(reported.get(0));
	}

	@Test
	public void stopLocatorEndsTheSearchAndLimitLocationSearchTimeSetsANewLimit() {
		// A limit of 0 sets no timer, so ten minutes pass with no report.
		LocateMe.locateMe(context, 0, 0, callback);
		wait(Duration.ofMinutes(10));
		assertTrue("no limit was set", reported.isEmpty());

		// The new 5 s limit applies to the search that is already running.
		LocateMe.limitLocationSearchTime(5);
		wait(Duration.ofSeconds(5));
		assertEquals(1, reported.size());
		assertNull(reported.get(0));

		reported.clear();
		LocateMe.locateMe(context, 30, 0, callback);
		// Stopping removes the listeners at once, so a later location and 60 s of waiting report
		// nothing.
		LocateMe.stopLocator();
		assertTrue(phone.getLocationUpdateListeners().isEmpty());
		phone.simulateLocation(fix(LocationManager.GPS_PROVIDER, 10));
		wait(Duration.ofSeconds(60));
		assertTrue(reported.isEmpty());
	}
}
