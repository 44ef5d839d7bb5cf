/*
 * Checks NameThisLocation.nameThisLocation for each LocationNamer in both calling styles. With a
 * null callback the name is returned directly. With a callback the call returns null and the name
 * arrives later, and nameInBackground waits for it. PhoneGeocoder stands in for the phone's
 * geocoder, with a static address list that a test can fill or set to null. The web namers are
 * answered by a PlaceNameServer started before each test and stopped after it. When no name is
 * found or the lookup fails, the expected text is a prefix giving the reason, followed by a rough
 * region for the coordinates.
 */
package cc.lorrero.androidutilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;

import cc.lorrero.androidutilities.NameThisLocation.LocationNamer;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import placenames.PlaceNameServer;

/**
 * NameThisLocation with each namer, with and without a callback, and its rough fallbacks. The web
 * namers reach the place-name server of stubs/placenames as the JVM's HTTP proxy.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = NameThisLocationTest.PhoneGeocoder.class)
public class NameThisLocationTest {
	/**
	 * The rough region for latitude 12, longitude 34: north of the equator within the tropics, and
	 * east of the Greenwich meridian.
	 */
	private static final String NORTH_EAST = "the northern tropics in the eastern hemisphere";
	private Context context;
	private PlaceNameServer placeNames;

	/**
	 * The phone's geocoder with its list of addresses (null: no network). Robolectric's
	 * ShadowGeocoder keeps its addresses per Geocoder, and NameThisLocation makes its own Geocoder.
	 */
	@Implements(Geocoder.class)
	public static class PhoneGeocoder {
		/**
		 * Static, so the Geocoder that NameThisLocation makes sees the list the test set; null
		 * makes every lookup throw an IOException.
		 */
		static List<Address> addresses = new ArrayList<>();

		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) throws IOException {
			if (addresses == null) {
				throw new IOException("no network");
			}
			// Returns at most maxResults addresses; for example, one stored address and a
			// maxResults of 5 give a list of one.
			return addresses.subList(0, Math.min(maxResults, addresses.size()));
		}
	}

	@Before
	public void setUp() throws IOException {
		context = RuntimeEnvironment.getApplication();
		placeNames = PlaceNameServer.start();
		// Reset before each test because the field outlives a test and one test sets it to null.
		PhoneGeocoder.addresses = new ArrayList<>();
	}

	@After
	public void tearDown() {
		placeNames.stop();
	}

	private static Location at(double latitude, double longitude) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		return location;
	}

	private String nameInBackground(Location location, LocationNamer namer, String key) throws Exception {
		CompletableFuture<String> named = new CompletableFuture<>();
		// With a callback the direct return must be null; the future completes when the callback
		// receives the name.
		assertNull(NameThisLocation.nameThisLocation(context, location, namer, key, named::complete));
		// Waits at most 20 s, so a lookup that never calls back fails the test instead of hanging
		// it.
		return named.get(20, TimeUnit.SECONDS);
	}

	@Test
	public void eachNamerNamesTheLocationWithAndWithoutACallback() throws Exception {
		// Between Dahab (about 8 km) and Sharm el-Sheikh (about 60 km)
		Location nearDahab = at(28.45, 34.45);
		// The GOOGLE namer is given a key and the GEONAMES namer none.
		assertEquals("Dahab", NameThisLocation.nameThisLocation(context, nearDahab, LocationNamer.GOOGLE, "KEY", null));
		assertEquals("Dahab", nameInBackground(nearDahab, LocationNamer.GOOGLE, "KEY"));
		assertEquals("Dahab", NameThisLocation.nameThisLocation(context, nearDahab, LocationNamer.GEONAMES, null, null));
		Location nearSharm = at(27.95, 34.35);
		assertEquals("Sharm el-Sheikh", nameInBackground(nearSharm, LocationNamer.GEONAMES, null));

		Address address = new Address(Locale.US);
		address.setLocality("Dahab");
		PhoneGeocoder.addresses.add(address);
		// The ANDROID namer gives the text of the first address the geocoder returns.
		assertEquals(address.toString(), NameThisLocation.nameThisLocation(context, nearDahab, LocationNamer.ANDROID, null, null));
		assertEquals(address.toString(), nameInBackground(nearDahab, LocationNamer.ANDROID, null));
	}

	@Test
	public void aDecimalCommaLocaleStillNamesTheLocation() {
		Locale locale = Locale.getDefault();
		// A German default locale writes decimals with a comma, yet the same names are expected;
		// the finally puts the default locale back for later tests.
		Locale.setDefault(Locale.GERMANY);
		try {
			assertEquals("Dahab", NameThisLocation.nameThisLocation(context, at(28.45, 34.45), LocationNamer.GOOGLE, "KEY", null));
			assertEquals("Dahab", NameThisLocation.nameThisLocation(context, at(28.45, 34.45), LocationNamer.GEONAMES, null, null));
		} finally {
			Locale.setDefault(locale);
		}
	}

	@Test
	public void noNamesFoundGivesTheRoughDescription() throws Exception {
		// The mid-Atlantic: no place within 300 km, no address
		Location atSea = at(10, -30);
		// For latitude 10, longitude -30: the tropics north of the equator, west of the Greenwich
		// meridian.
		String rough = "(roughly, because geodecoding did not find any names for your location) the northern tropics in the western hemisphere";
		assertEquals(rough, NameThisLocation.nameThisLocation(context, atSea, LocationNamer.GOOGLE, "KEY", null));
		assertEquals(rough, NameThisLocation.nameThisLocation(context, atSea, LocationNamer.GEONAMES, null, null));
		assertEquals(rough, nameInBackground(atSea, LocationNamer.ANDROID, null));

		// Latitude -40 lies outside the tropics, so only the hemisphere is named, and longitude 0
		// is on the meridian itself; latitude 0 is named as the equator.
		assertEquals("(roughly, because geodecoding did not find any names for your location) the southern hemisphere on the Greenwich meridian",
				NameThisLocation.nameThisLocation(context, at(-40, 0), LocationNamer.GEONAMES, null, null));
		assertEquals("(roughly, because geodecoding did not find any names for your location) the equator in the eastern hemisphere",
				NameThisLocation.nameThisLocation(context, at(0, 1), LocationNamer.ANDROID, null, null));
	}

	@Test
	public void badOrNoConnectionGivesTheRoughDescription() throws Exception {
		// An empty key is answered but refused, which gives "bad connection"; failing to reach the
		// geocoder at all gives "could not connect".
		Location location = at(12, 34);
		// The geocoder refuses a request without a key
		assertEquals("(roughly, because geodecoding got a bad connection) " + NORTH_EAST,
				NameThisLocation.nameThisLocation(context, location, LocationNamer.GOOGLE, "", null));

		// Null makes PhoneGeocoder throw, as it would with no network.
		PhoneGeocoder.addresses = null;
		assertEquals("(roughly, because geodecoding could not connect) " + NORTH_EAST,
				NameThisLocation.nameThisLocation(context, location, LocationNamer.ANDROID, null, null));

		// A proxy port with nothing listening
		try (ServerSocket socket = new ServerSocket(0)) {
			// Port 0 asks for any free port; the socket closes when the try ends, so the proxy
			// port points where nothing listens.
			System.setProperty("http.proxyPort", String.valueOf(socket.getLocalPort()));
		}
		assertEquals("(roughly, because geodecoding could not connect) " + NORTH_EAST,
				nameInBackground(location, LocationNamer.GEONAMES, null));
	}
}
