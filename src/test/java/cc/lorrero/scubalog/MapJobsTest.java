/*
 * Tests the SCUBALogMaps screen, reached from the dive and site lists, their display screens and
 * editors, or opened directly with flat intent extras. Helpers add dives and sites through
 * SCUBALogDBAdapter and follow the intent each click starts into a new Robolectric activity. Other
 * helpers lay the MapView out at 480 x 800 and tap a flag to read the dialog it opens. The
 * assertions cover which points get flags, how close points merge, which flag is large, and how
 * the map is centred and spanned.
 */
package cc.lorrero.scubalog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Intent;
import android.graphics.Point;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Vector;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MapJobsTest {
	private SCUBALog main;

	@Before
	public void startApp() {
		main = TestPhone.startApp();
		shadowOf(main).getNextStartedActivity();	// the first start's settings
	}

	static void addDive(Activity a, int day, String site, double latitude, double longitude) {
		SCUBALogDiveParcel dive = new SCUBALogDiveParcel();
		// dateAndTimeIn is 27000000 + day * 1440 + 600. The tests pass the same sum to formatDate
		// to predict a flag's snippet; for example, day 2 gives 27003480.
		dive.dateAndTimeIn = 27000000L + day * 1440L + 600;
		dive.site = site;
		dive.latitude = latitude;
		dive.longitude = longitude;
		dive.timeIn = 600;
		dive.timeOut = 640;
		dive.actualBottomTime = 40;
		dive.photos = new Vector<android.net.Uri>();
		SCUBALogDBAdapter db = new SCUBALogDBAdapter(a).open();
		db.addDive(dive);
		db.close();
	}

	static void addSite(Activity a, String name, String location, double latitude, double longitude) {
		SCUBALogSiteParcel site = new SCUBALogSiteParcel();
		site.name = name;
		site.location = location;
		site.latitude = latitude;
		site.longitude = longitude;
		site.photos = new Vector<android.net.Uri>();
		SCUBALogDBAdapter db = new SCUBALogDBAdapter(a).open();
		db.addSite(site);
		db.close();
	}

	/** Starts what the button on the given screen starts. */
	static <T extends Activity> T follow(Activity from, Class<T> expected) {
		// Takes the next started intent, checks that it targets the expected class and builds that
		// activity from it, so the extras are exactly what the caller sent.
		Intent next = shadowOf(from).getNextStartedActivity();
		assertEquals(expected.getName(), next.getComponent().getClassName());
		T started = Robolectric.buildActivity(expected, next).setup().get();
		ShadowLooper.idleMainLooper();
		return started;
	}

	static <T extends Activity> T open(Activity from, int button, Class<T> expected) {
		from.findViewById(button).performClick();
		return follow(from, expected);
	}

	/** Long-presses a list row and picks an item from the context menu that shows. */
	static void contextMenu(ListActivity list, int row, int itemId) {
		// The context menu from the long press shows as an AlertDialog whose list items are the
		// MenuItems. The one with the wanted id is clicked, and fail ends the test if no item has
		// it.
		list.getListView().getChildAt(row).performLongClick();
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		ListAdapter items = menu.getListView().getAdapter();
		for (int i = 0; i < items.getCount(); i++) {
			if (((MenuItem) items.getItem(i)).getItemId() == itemId) {
				shadowOf(menu).clickOnItem(i);
				return;
			}
		}
		fail("no item " + itemId);
	}

	static MapView layOut(SCUBALogMaps maps) {
		MapView map = (MapView) maps.findViewById(R.id.mapview);
		// An exact 480 x 800 measure and layout give the map a size, which toPixels and touch
		// hit-testing both need.
		map.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		map.layout(0, 0, 480, 800);
		return map;
	}

	/** Taps the flag at a place (a flag's lower-left corner sits on its place) and returns the dialog, or null. */
	static AlertDialog tap(MapView map, double latitude, double longitude) {
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		// Degrees become E6 integers, for example 10.005 becomes 10005000. The touch lands 3
		// pixels right of the point and 3 above it, inside the flag.
		Point p = map.toPixels(new GeoPoint((int) (latitude * 1E6), (int) (longitude * 1E6)));
		long t = SystemClock.uptimeMillis();
		map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x + 3, p.y - 3, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, p.x + 3, p.y - 3, 0));
		AlertDialog after = ShadowAlertDialog.getLatestAlertDialog();
		// A new dialog is recognised by identity against the one shown before; if it is the same
		// dialog, the tap hit nothing.
		return after == before ? null : after;
	}

	static String text(AlertDialog dialog) {
		return shadowOf(dialog).getTitle() + "|" + shadowOf(dialog).getMessage();
	}

	@Test
	public void mapAllDivesFromTheDiveListMenu() {
		addDive(main, 1, "Reef", 10.0, 20.0);
		addDive(main, 2, "Wreck", 10.2, 20.3);
		// 91 and 181 are out of range for latitude and longitude, so this dive gets no flag.
		addDive(main, 3, "Nowhere", 91.0, 181.0);
		SCUBALogDiveList list = open(main, R.id.dive_log, SCUBALogDiveList.class);
		shadowOf(list).clickMenuItem(R.id.MapDivesItem);
		SCUBALogMaps maps = follow(list, SCUBALogMaps.class);
		MapView map = layOut(maps);
		// One overlay holds all the flags when no large flag is asked for.
		assertEquals(1, map.getOverlays().size());
		String date = SCUBALogUtilities.formatDate(main, 27000000L + 1440L + 600);
		assertEquals("Reef|" + date, text(tap(map, 10.0, 20.0)));
		assertEquals("Wreck|" + SCUBALogUtilities.formatDate(main, 27000000L + 2 * 1440L + 600), text(tap(map, 10.2, 20.3)));
		// A point between the two flags hits neither of them.
		assertNull(tap(map, 10.1, 20.1));
	}

	@Test
	public void mapAllSitesFromTheSiteListMenu() {
		addSite(main, "Blue Hole", "Dahab", 28.572, 34.537);
		addSite(main, "Canyon", "Dahab", 28.55, 34.52);
		SCUBALogSiteList list = open(main, R.id.dive_sites, SCUBALogSiteList.class);
		shadowOf(list).clickMenuItem(R.id.MapSitesItem);
		MapView map = layOut(follow(list, SCUBALogMaps.class));
		assertEquals("Dahab|Blue Hole", text(tap(map, 28.572, 34.537)));
		assertEquals("Dahab|Canyon", text(tap(map, 28.55, 34.52)));
	}

	@Test
	public void mapOneDiveFromItsDisplayAndEditorWithTheLargeFlag() {
		addDive(main, 1, "Reef", 10.0, 20.0);
		addDive(main, 2, "Wreck", 10.005, 20.005);
		SCUBALogDiveList list = open(main, R.id.dive_log, SCUBALogDiveList.class);
		// Row 1 opens the Wreck dive, which the large flag then marks and the map centres on.
		shadowOf(list.getListView()).performItemClick(1);
		SCUBALogDiveDisplay display = follow(list, SCUBALogDiveDisplay.class);
		MapView map = layOut(open(display, R.id.map, SCUBALogMaps.class));
		// the small flags first, the large one on top, centred on the dive
		assertEquals(2, map.getOverlays().size());
		assertEquals(10005000, map.getMapCenter().getLatitudeE6());
		assertEquals("Wreck|" + SCUBALogUtilities.formatDate(main, 27000000L + 2 * 1440L + 600), text(tap(map, 10.005, 20.005)));
		assertEquals("Reef|" + SCUBALogUtilities.formatDate(main, 27000000L + 1440L + 600), text(tap(map, 10.0, 20.0)));

		// Row 0 is the Reef dive. After its latitude is typed as 11.5, the map intent carries the
		// unsaved value at the large flag's index, latitude and then longitude.
		contextMenu(list, 0, R.id.EditDiveItem);
		SCUBALogDiveEdit editor = follow(list, SCUBALogDiveEdit.class);
		((TextView) editor.findViewById(R.id.latitude)).setText("11.5");
		editor.findViewById(R.id.map).performClick();
		Intent mapIntent = shadowOf(editor).getNextStartedActivity();
		ArrayList<Integer> latlongs = mapIntent.getIntegerArrayListExtra("cc.lorrero.scubalog.latlongs");
		int large = mapIntent.getIntExtra("cc.lorrero.scubalog.large_flag_index", -1);
		assertEquals(Arrays.asList(11500000, 20000000), latlongs.subList(large, large + 2));
	}

	@Test
	public void mapOneSiteFromItsDisplayAndEditorWithTheLargeFlag() {
		addSite(main, "Blue Hole", "Dahab", 28.5, 34.5);
		addSite(main, "Canyon", "Dahab", 28.25, 34.25);
		SCUBALogSiteList list = open(main, R.id.dive_sites, SCUBALogSiteList.class);
		shadowOf(list.getListView()).performItemClick(1);
		SCUBALogSiteDisplay display = follow(list, SCUBALogSiteDisplay.class);
		MapView map = layOut(open(display, R.id.site_map, SCUBALogMaps.class));
		assertEquals(2, map.getOverlays().size());
		// The map is centred on Canyon, the site opened from row 1.
		assertEquals(28250000, map.getMapCenter().getLatitudeE6());
		assertEquals("Dahab|Canyon", text(tap(map, 28.25, 34.25)));

		contextMenu(list, 0, R.id.EditSiteItem);
		SCUBALogSiteEdit editor = follow(list, SCUBALogSiteEdit.class);
		((TextView) editor.findViewById(R.id.site_latitude)).setText("28.6");
		// The editor's typed latitude of 28.6 is used both for the centre and for the flag's
		// place.
		map = layOut(open(editor, R.id.site_map, SCUBALogMaps.class));
		assertEquals(28600000, map.getMapCenter().getLatitudeE6());
		assertEquals("Dahab|Blue Hole", text(tap(map, 28.6, 34.5)));
	}

	@Test
	public void nothingWithValidCoordinatesShowsNoDivesOrSitesToMap() {
		addSite(main, "Somewhere", "Unknown", 91.0, 181.0);
		SCUBALogSiteList list = open(main, R.id.dive_sites, SCUBALogSiteList.class);
		shadowOf(list).clickMenuItem(R.id.MapSitesItem);
		// No map activity starts; a toast explains why instead.
		assertNull(shadowOf(list).getNextStartedActivity());
		assertEquals("No dives/sites to map", ShadowToast.getTextOfLatestToast());
	}

	/**
	 * latlongs is flat: a latitude and a longitude in E6 for each point. titleSnippets pairs a
	 * title with a snippet for each point. largeFlagIndex is an index into latlongs, for example 2
	 * for the second point, or -1 for no large flag.
	 */
	static SCUBALogMaps mapOf(int largeFlagIndex, Integer[] latlongs, String... titleSnippets) {
		Intent intent = new Intent();
		intent.setClassName("cc.lorrero.scubalog", "cc.lorrero.scubalog.SCUBALogMaps");
		intent.putIntegerArrayListExtra("cc.lorrero.scubalog.latlongs", new ArrayList<Integer>(Arrays.asList(latlongs)));
		intent.putStringArrayListExtra("cc.lorrero.scubalog.titlesnippets", new ArrayList<String>(Arrays.asList(titleSnippets)));
		intent.putExtra("cc.lorrero.scubalog.large_flag_index", largeFlagIndex);
		return Robolectric.buildActivity(SCUBALogMaps.class, intent).setup().get();
	}

	@Test
	public void closePointsAreMergedIntoOneFlag() {
		// 556 m away with the same title, 56 m away with another title, 548 m away with another title
		MapView map = layOut(mapOf(-1, new Integer[] { 10000000, 20000000, 10005000, 20000000, 10000500, 20000000, 10000000, 20005000 },
				"A", "d1", "A", "d2", "B", "d3", "C", "d4"));
		// The same-title point 556 m away and the other-title point 56 m away join the first flag,
		// with the other title in brackets. C, 548 m away, keeps its own flag, so merging depends
		// on the title as well as the distance. The tap at 10.005, 20.0 finds nothing because that
		// point no longer has its own flag.
		assertEquals("A|d1\nd2\nd3 (B)", text(tap(map, 10.0, 20.0)));
		assertEquals("C|d4", text(tap(map, 10.0, 20.005)));
		assertNull(tap(map, 10.005, 20.0));
		// close points fold into the large flag too
		map = layOut(mapOf(2, new Integer[] { 10000500, 20000000, 10000000, 20000000 }, "B", "d1", "A", "d2"));
		assertEquals(1, map.getOverlays().size());
		assertEquals("A|d2\nd1 (B)", text(tap(map, 10.0, 20.0)));
	}

	@Test
	public void theMapIsCentredOnItsPointsAndSpansThem() {
		Integer[] two = { 10000000, 20000000, 10200000, 20300000 };
		MapView map = mapOf(-1, two, "A", "d1", "B", "d2").findViewById(R.id.mapview);
		// For two points the centre is the midpoint, 10100000 and 20150000. The spans are the
		// spread of 200000 and 300000, each times 1.1.
		assertEquals(Arrays.asList(10100000, 20150000, 220000, 330000), Arrays.asList(map.getMapCenter().getLatitudeE6(),
				map.getMapCenter().getLongitudeE6(), map.getLatitudeSpan(), map.getLongitudeSpan()));
		// one point, or a large flag: the single-dive span around it
		map = mapOf(-1, new Integer[] { 10000000, 20000000 }, "A", "d1").findViewById(R.id.mapview);
		assertEquals(Arrays.asList(10000000, 20000000, 20000, 20000), Arrays.asList(map.getMapCenter().getLatitudeE6(),
				map.getMapCenter().getLongitudeE6(), map.getLatitudeSpan(), map.getLongitudeSpan()));
		// With a large flag at index 2, the map centres on the second point and uses the same
		// 20000 spans as a single point.
		map = mapOf(2, two, "A", "d1", "B", "d2").findViewById(R.id.mapview);
		assertEquals(Arrays.asList(10200000, 20300000, 20000, 20000), Arrays.asList(map.getMapCenter().getLatitudeE6(),
				map.getMapCenter().getLongitudeE6(), map.getLatitudeSpan(), map.getLongitudeSpan()));
	}
}
