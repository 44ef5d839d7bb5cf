/*
 * Drives the site list, site editor and site display the way a user would, each test reaching the
 * list from the main screen through openList. Activities are built with Robolectric, and the
 * intents they start are taken from the caller's shadow. A child's result is handed back by hand
 * with receiveResult, because nothing here returns it on its own. After clicks that post work, the
 * main looper is idled so that lists, dialogs and toasts are current before the asserts. The
 * fields list and main are set by openList and read by addSite, rows and contextItem, so each test
 * calls openList first.
 */
package cc.lorrero.scubalog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Gallery;
import android.widget.ListView;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.File;
import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The dive-site jobs, from the main screen's Dive sites button. */
@RunWith(RobolectricTestRunner.class)
public class SiteJobsTest {
	/**
	 * Set by openList and used by the helpers below; main is kept so a test can add a dive from
	 * the main screen.
	 */
	private SCUBALogSiteList list;
	private SCUBALog main;

	private SCUBALogSiteList openList() {
		main = TestPhone.startApp();
		main.findViewById(R.id.dive_sites).performClick();
		// getNextStartedActivity removes intents from the queue, so anything the main screen
		// started before the site list is discarded until a class name ends in "SiteList".
		Intent in = shadowOf(main).getNextStartedActivity();
		while (!in.getComponent().getClassName().endsWith("SiteList"))
			in = shadowOf(main).getNextStartedActivity();
		return list = start(SCUBALogSiteList.class, in);
	}

	private static <T extends Activity> T start(Class<T> c, Intent in) {
		// setup() takes the activity through create, start, resume and visible; idling afterwards
		// runs whatever it posted while starting.
		T a = Robolectric.buildActivity(c, in).setup().get();
		ShadowLooper.idleMainLooper();
		return a;
	}

	private static Intent next(Activity a, Class<?> c) {
		// Takes the oldest started intent not yet taken and fails unless that intent targets
		// exactly class c.
		Intent in = shadowOf(a).getNextStartedActivity();
		assertEquals(c.getName(), in.getComponent().getClassName());
		return in;
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static void type(Activity a, int id, String s) {
		((TextView) a.findViewById(id)).setText(s);
	}

	/** Saves the editor and hands its result back to the caller. */
	private static void save(Activity caller, Intent in, SCUBALogSiteEdit edit) {
		// The editor must finish on save. Its result code and intent then reach the caller under
		// the request intent in, and the idle lets the caller refresh its views.
		edit.findViewById(R.id.site_save).performClick();
		assertTrue(edit.isFinishing());
		shadowOf(caller).receiveResult(in, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
		ShadowLooper.idleMainLooper();
	}

	private void addSite(String name) {
		shadowOf(list).clickMenuItem(R.id.AddSiteItem);
		Intent in = next(list, SCUBALogSiteEdit.class);
		SCUBALogSiteEdit edit = start(SCUBALogSiteEdit.class, in);
		type(edit, R.id.site_name, name);
		save(list, in, edit);
	}

	private String rows() {
		// Reads only the list's current child views, giving for example "1 Anchor Bay;2 Zebra
		// Reef;": each row's number, a space, its name and a semicolon. The looper is idled first
		// so the rows are laid out.
		ListView lv = list.getListView();
		ShadowLooper.idleMainLooper();
		String s = "";
		for (int i = 0; i < lv.getChildCount(); i++) {
			View v = lv.getChildAt(i);
			s += ((TextView) v.findViewById(R.id.row_site_number)).getText() + " " + ((TextView) v.findViewById(R.id.row_site_name)).getText() + ";";
		}
		return s;
	}

	/** Long-presses a row of the list and picks an item of its context menu. */
	private void contextItem(int row, int itemId) {
		// The context menu appears as an alert dialog whose list items are MenuItems. The item
		// whose id matches is clicked by position, and the test fails if none matches.
		list.getListView().getChildAt(row).performLongClick();
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		ListView items = menu.getListView();
		for (int i = 0; i < items.getAdapter().getCount(); i++)
			if (((android.view.MenuItem) items.getAdapter().getItem(i)).getItemId() == itemId) {
				shadowOf(items).performItemClick(i);
				ShadowLooper.idleMainLooper();
				return;
			}
		fail("no item " + itemId);
	}

	@Test
	public void addSiteNeedsNameAndListsInNameOrder() {
		openList();
		shadowOf(list).clickMenuItem(R.id.AddSiteItem);
		SCUBALogSiteEdit edit = start(SCUBALogSiteEdit.class, next(list, SCUBALogSiteEdit.class));
		// With an empty name, saving only toasts and the editor stays open; backing out then asks
		// for confirmation, and yes finishes it.
		edit.findViewById(R.id.site_save).performClick();
		assertEquals("Cannot save without site name", ShadowToast.getTextOfLatestToast());
		assertFalse(edit.isFinishing());
		edit.onBackPressed();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("You have not saved your edits! Do you really want to back out?", shadowOf(ask).getMessage());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(edit.isFinishing());
		addSite("Zebra Reef");
		addSite("Anchor Bay");
		// Anchor Bay was added second but lists first, so the numbers follow name order rather
		// than the order of adding.
		assertEquals("1 Anchor Bay;2 Zebra Reef;", rows());
	}

	@Test
	public void contextMenuEditsCopiesAndDeletes() {
		openList();
		addSite("Bravo");
		addSite("Charlie");
		// Row 0 is Bravo. After it is renamed Delta the list re-sorts, so Charlie becomes site 1.
		contextItem(0, R.id.EditSiteItem);
		Intent in = next(list, SCUBALogSiteEdit.class);
		SCUBALogSiteEdit edit = start(SCUBALogSiteEdit.class, in);
		assertEquals("Bravo", text(edit, R.id.site_name));
		type(edit, R.id.site_name, "Delta");
		save(list, in, edit);
		assertEquals("1 Charlie;2 Delta;", rows());
		// Copying row 1 (Delta) and renaming the copy Alpha adds a third site, leaving Delta in
		// place.
		contextItem(1, R.id.CopySiteItem);
		in = next(list, SCUBALogSiteEdit.class);
		edit = start(SCUBALogSiteEdit.class, in);
		type(edit, R.id.site_name, "Alpha");
		save(list, in, edit);
		assertEquals("1 Alpha;2 Charlie;3 Delta;", rows());
		contextItem(1, R.id.DeleteSiteItem);
		// The negative button keeps the site; the positive one below deletes row 1, which is
		// Charlie.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertEquals("1 Alpha;2 Charlie;3 Delta;", rows());
		contextItem(1, R.id.DeleteSiteItem);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Are you sure you want to delete the site?", shadowOf(ask).getMessage());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("1 Alpha;2 Delta;", rows());
		contextItem(0, R.id.SortNearbySitesItem);
		assertEquals("Not implemented yet ... coming soon!", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void tapOpensDisplayWithEveryFieldAndDoubleTapsMove() {
		// Installs the fake contacts provider, whose only contact has lookup key "ann"; tapping
		// the dive shop below opens that contact.
		PhoneContent.install();
		openList();
		shadowOf(list).clickMenuItem(R.id.AddSiteItem);
		Intent in = next(list, SCUBALogSiteEdit.class);
		SCUBALogSiteEdit edit = start(SCUBALogSiteEdit.class, in);
		int[] ids = { R.id.site_name, R.id.site_location, R.id.site_latitude, R.id.site_longitude, R.id.site_dive_shop, R.id.site_boat_shore,
				R.id.site_type, R.id.site_min_depth, R.id.site_max_depth, R.id.site_avg_depth, R.id.site_visibility, R.id.site_temperature,
				R.id.site_water_condition, R.id.site_notes };
		String[] values = { "Blue Hole", "Dahab", "28 34.3", "34 32.5", PhoneContent.CONTACT, "Shore", "Wall", "5", "30", "18", "25 m", "24",
				"Calm", "Arch at 55 m" };
		for (int i = 0; i < ids.length; i++)
			type(edit, ids[i], values[i]);
		save(list, in, edit);
		addSite("Canyon");
		shadowOf(list.getListView()).performItemClick(0);
		SCUBALogSiteDisplay display = start(SCUBALogSiteDisplay.class, next(list, SCUBALogSiteDisplay.class));
		// Typed degrees and minutes are displayed with a degree sign and three decimals of
		// minutes: "28 34.3" becomes "28° 34.300'".
		values[2] = "28\u00b0 34.300'";
		values[3] = "34\u00b0 32.500'";
		for (int i = 0; i < ids.length; i++)
			assertEquals(values[i], text(display, ids[i]));
		// Blue Hole is site 1 because it sorts before Canyon.
		assertEquals("Site 1", text(display, R.id.site_number));
		assertTrue(((android.widget.RadioButton) display.findViewById(R.id.site_measure_in_metric)).isChecked());
		assertEquals("Min depth (m)", text(display, R.id.site_min_depth_label));
		// a finger's tap on the dive shop opens the contact, on the map button the map
		tap(display, display.findViewById(R.id.site_dive_shop));
		Intent contact = shadowOf(display).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, contact.getAction());
		assertEquals("content://com.android.contacts/contacts/lookup/ann", contact.getData().toString());
		tap(display, display.findViewById(R.id.site_map));
		assertEquals(SCUBALogMaps.class.getName(), shadowOf(display).getNextStartedActivity().getComponent().getClassName());
		View root = display.getWindow().getDecorView();
		int w = root.getWidth();
		// A double tap near the right edge moves to the next site, and one near the left edge (x =
		// 5) moves back; at either end only a toast appears.
		doubleTap(display, w - 5);
		assertEquals("Canyon", text(display, R.id.site_name));
		doubleTap(display, w - 5);
		assertEquals("This is the last site", ShadowToast.getTextOfLatestToast());
		doubleTap(display, 5);
		assertEquals("Blue Hole", text(display, R.id.site_name));
		doubleTap(display, 5);
		assertEquals("This is the first site", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void displayMenuEditsCopiesDeletesAndAddsADive() {
		openList();
		addSite("Bravo");
		addSite("Charlie");
		shadowOf(list.getListView()).performItemClick(0);
		Intent shown = next(list, SCUBALogSiteDisplay.class);
		SCUBALogSiteDisplay display = start(SCUBALogSiteDisplay.class, shown);
		// The editor's result is delivered to the display, which refreshes; Delta is now site 2
		// because it sorts after Charlie.
		shadowOf(display).clickMenuItem(R.id.SiteEditItem);
		Intent in = next(display, SCUBALogSiteEdit.class);
		SCUBALogSiteEdit edit = start(SCUBALogSiteEdit.class, in);
		type(edit, R.id.site_name, "Delta");
		save(display, in, edit);
		assertEquals("Delta", text(display, R.id.site_name));
		assertEquals("Site 2", text(display, R.id.site_number));
		shadowOf(display).clickMenuItem(R.id.AddDiveItem);
		SCUBALogDiveEdit dive = start(SCUBALogDiveEdit.class, next(display, SCUBALogDiveEdit.class));
		assertEquals("Delta", text(dive, R.id.site));
		// Saving a copy from the display finishes the display. The list then gets a cancel result
		// and shows all three sites.
		shadowOf(display).clickMenuItem(R.id.SiteCopyItem);
		in = next(display, SCUBALogSiteEdit.class);
		edit = start(SCUBALogSiteEdit.class, in);
		type(edit, R.id.site_name, "Echo");
		save(display, in, edit);
		assertTrue(display.isFinishing());
		shadowOf(list).receiveResult(shown, Activity.RESULT_CANCELED, null);
		assertEquals("1 Charlie;2 Delta;3 Echo;", rows());
		shadowOf(list.getListView()).performItemClick(1);
		shown = next(list, SCUBALogSiteDisplay.class);
		display = start(SCUBALogSiteDisplay.class, shown);
		// Delete finishes the display with a result, and it is the list that asks for confirmation
		// on receiving it; yes removes Delta.
		shadowOf(display).clickMenuItem(R.id.SiteDeleteItem);
		assertTrue(display.isFinishing());
		shadowOf(list).receiveResult(shown, shadowOf(display).getResultCode(), shadowOf(display).getResultIntent());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals("1 Charlie;2 Echo;", rows());
	}

	@Test
	public void diveEditorPicksASiteAndContextMenuAddsADiveThere() {
		openList();
		shadowOf(list).clickMenuItem(R.id.AddSiteItem);
		Intent in = next(list, SCUBALogSiteEdit.class);
		SCUBALogSiteEdit edit = start(SCUBALogSiteEdit.class, in);
		type(edit, R.id.site_name, "Wreck");
		// Coordinates typed as "10 30" and "-20 15" come out in the dive editor as "10° 30.000'"
		// and "-20° 15.000'".
		type(edit, R.id.site_latitude, "10 30");
		type(edit, R.id.site_longitude, "-20 15");
		type(edit, R.id.site_dive_shop, "Deep Six");
		type(edit, R.id.site_boat_shore, "Boat");
		save(list, in, edit);
		contextItem(0, R.id.AddDiveItem);
		SCUBALogDiveEdit dive = start(SCUBALogDiveEdit.class, next(list, SCUBALogDiveEdit.class));
		assertEquals("Wreck", text(dive, R.id.site));
		// a new dive from the main screen; long-press on its site opens the list to pick one
		main.findViewById(R.id.add_dive).performClick();
		dive = start(SCUBALogDiveEdit.class, next(main, SCUBALogDiveEdit.class));
		// Long-pressing the dive's site opens the list as a picker. There, tapping a row finishes
		// the list with a result that fills the dive's site, coordinates, shop and boat or shore.
		dive.findViewById(R.id.site).performLongClick();
		Intent pick = next(dive, SCUBALogSiteList.class);
		SCUBALogSiteList picker = start(SCUBALogSiteList.class, pick);
		shadowOf(picker.getListView()).performItemClick(0);
		assertTrue(picker.isFinishing());
		shadowOf(dive).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		assertEquals("Wreck", text(dive, R.id.site));
		assertEquals("10\u00b0 30.000'", text(dive, R.id.latitude));
		assertEquals("-20\u00b0 15.000'", text(dive, R.id.longitude));
		assertEquals("Deep Six", text(dive, R.id.dive_shop));
		assertEquals("Boat", text(dive, R.id.boat_shore));
	}

	private static Location fix() {
		Location here = new Location(LocationManager.GPS_PROVIDER);
		// 12.5 degrees is 12 degrees and 0.5 × 60 = 30 minutes, so it reads "12° 30.000'"; -45.25
		// reads "-45° 15.000'". The current time keeps the fix fresh.
		here.setLatitude(12.5);
		here.setLongitude(-45.25);
		here.setAccuracy(5);
		here.setTime(System.currentTimeMillis());
		return here;
	}

	@Test
	public void gpsFillsCoordinatesOfANewSiteAndOnLongPress() {
		openList();
		LocationManager gps = (LocationManager) list.getSystemService(Context.LOCATION_SERVICE);
		// Both the enabled GPS provider and the app's useGPS flag are set so that a new-site
		// editor listens for a fix.
		shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		SCUBALogGlobals.useGPS = true;
		shadowOf(list).clickMenuItem(R.id.AddSiteItem);
		Intent in = next(list, SCUBALogSiteEdit.class);
		SCUBALogSiteEdit edit = start(SCUBALogSiteEdit.class, in);
		shadowOf(gps).simulateLocation(fix());
		ShadowLooper.idleMainLooper();
		assertEquals("Got your coordinates!", ShadowToast.getTextOfLatestToast());
		assertEquals("12\u00b0 30.000'", text(edit, R.id.site_latitude));
		assertEquals("-45\u00b0 15.000'", text(edit, R.id.site_longitude));
		type(edit, R.id.site_name, "Here");
		save(list, in, edit);
		// The editor of an existing site does not fill coordinates by itself; a long-press on a
		// coordinate field takes the last fix.
		contextItem(0, R.id.EditSiteItem);
		edit = start(SCUBALogSiteEdit.class, next(list, SCUBALogSiteEdit.class));
		type(edit, R.id.site_latitude, "");
		type(edit, R.id.site_longitude, "");
		// a long-press takes the phone's last fix, still fresh
		edit.findViewById(R.id.site_longitude).performLongClick();
		assertEquals("-45\u00b0 15.000'", text(edit, R.id.site_longitude));
		type(edit, R.id.site_latitude, "");
		type(edit, R.id.site_longitude, "");
		shadowOf(gps).simulateLocation(fix());
		ShadowLooper.idleMainLooper(); // nothing listens now
		assertEquals("", text(edit, R.id.site_latitude));
	}

	@Test
	public void newSiteWithLocationOffWarnsAndStillSaves() {
		openList();
		// With location turned off, a new site's editor shows a warning dialog, yet saving still
		// adds the site.
		shadowOf((LocationManager) list.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(false);
		SCUBALogGlobals.useGPS = true;
		addSite("Lagoon");
		assertEquals("Could not get your coordinates - is your GPS turned on? Continuing to try the GPS ...",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertEquals("1 Lagoon;", rows());
	}

	private static Intent answer(Activity a, String action, Intent data) {
		// Takes the next started intent, checks its action, and replies RESULT_OK with data as the
		// chosen app would. The request is returned so callers can check what was asked for.
		Intent asked = shadowOf(a).getNextStartedActivity();
		assertEquals(action, asked.getAction());
		shadowOf(a).receiveResult(asked, Activity.RESULT_OK, data);
		ShadowLooper.idleMainLooper();
		return asked;
	}

	private static void clickPhoto(Activity a, int position) {
		Gallery g = (Gallery) a.findViewById(R.id.site_photos);
		// The idle lets the gallery lay out its children before the click goes through its item
		// listener at that position.
		ShadowLooper.idleMainLooper();
		g.performItemClick(g.getChildAt(position), position, 0);
	}

	/**
	 * Native graphics lets the written PNG and JPEG files be decoded. The PhoneActivity shadow
	 * runs the platform's own showDialog, so the photo dialog's content exists before
	 * onPrepareDialog.
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	@Config(shadows = PhoneActivity.class)
	public void editorTakesPhotosAndAShopFromContacts() throws Exception {
		PhoneContent.install();
		openList();
		shadowOf(list).clickMenuItem(R.id.AddSiteItem);
		Intent in = next(list, SCUBALogSiteEdit.class);
		SCUBALogSiteEdit edit = start(SCUBALogSiteEdit.class, in);
		type(edit, R.id.site_name, "Pinnacle");
		edit.findViewById(R.id.site_dive_shop).performLongClick();
		// Answers the contact pick with contact 1; PhoneContent returns its display name for the
		// shop field.
		answer(edit, Intent.ACTION_PICK, new Intent().setData(Uri.parse("content://com.android.contacts/contacts/1")));
		assertEquals(PhoneContent.CONTACT, text(edit, R.id.site_dive_shop));
		File png = File.createTempFile("reef", ".png");
		ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", png);
		edit.findViewById(R.id.site_add_photo).performClick();
		// Add-photo asks to pick from the media-store images Uri and gets back the 40 by 30 PNG's
		// file Uri.
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, answer(edit, Intent.ACTION_PICK, new Intent().setData(Uri.fromFile(png))).getData());
		File jpg = new File(SCUBALogGlobals.cameraFileName);
		// With the camera file deleted, the capture result finds nothing and toasts. Writing a
		// JPEG there makes the second capture succeed, for two photos.
		jpg.delete(); // a camera that wrote nothing
		edit.findViewById(R.id.site_take_photo).performClick();
		answer(edit, MediaStore.ACTION_IMAGE_CAPTURE, null);
		assertEquals("Could not save image", ShadowToast.getTextOfLatestToast());
		jpg.getParentFile().mkdirs();
		ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", jpg);
		edit.findViewById(R.id.site_take_photo).performClick();
		answer(edit, MediaStore.ACTION_IMAGE_CAPTURE, null);
		Gallery photos = (Gallery) edit.findViewById(R.id.site_photos);
		assertEquals(2, photos.getAdapter().getCount());
		// Photo 1 is the camera's. Delete in its dialog leaves one photo, and OK dismisses the
		// dialog.
		clickPhoto(edit, 1);
		Dialog shown = ShadowDialog.getLatestDialog();
		assertTrue(shown.isShowing());
		shown.findViewById(R.id.photo_delete).performClick();
		assertEquals(1, photos.getAdapter().getCount());
		shown.findViewById(R.id.photo_OK).performClick();
		assertFalse(shown.isShowing());
		save(list, in, edit);
		shadowOf(list.getListView()).performItemClick(0);
		SCUBALogSiteDisplay display = start(SCUBALogSiteDisplay.class, next(list, SCUBALogSiteDisplay.class));
		assertEquals(Uri.fromFile(png), ((SCUBALogPhotosAdapter) ((Gallery) display.findViewById(R.id.site_photos)).getAdapter()).getURI(0));
		clickPhoto(display, 0);
		ShadowDialog.getLatestDialog().findViewById(R.id.photo_delete).performClick();
		// On the display, the same dialog's photo_delete button starts an ACTION_CHOOSER intent.
		assertEquals(Intent.ACTION_CHOOSER, shadowOf(display).getNextStartedActivity().getAction());
	}

	/** A finger's down and up on a view, through the window as the phone delivers it. */
	private static void tap(Activity a, View v) {
		int[] at = new int[2];
		v.getLocationInWindow(at);
		// The point is the centre of v in window coordinates, with width and height halved in
		// integer arithmetic. Down and up 50 ms apart at one point make a tap, sent through the
		// decor view as the phone would send it.
		float x = at[0] + v.getWidth() / 2, y = at[1] + v.getHeight() / 2;
		long t = SystemClock.uptimeMillis();
		View root = a.getWindow().getDecorView();
		root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		root.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		ShadowLooper.idleMainLooper();
	}

	/** Two quick taps at x, half way down the window. */
	private static void doubleTap(Activity a, float x) {
		View root = a.getWindow().getDecorView();
		long t = SystemClock.uptimeMillis();
		float y = root.getHeight() / 2;
		root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		root.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		// The second down comes 150 ms after the first, inside the platform's double-tap timeout.
		// The one-second idle then runs any delayed gesture callbacks.
		root.dispatchTouchEvent(MotionEvent.obtain(t + 150, t + 150, MotionEvent.ACTION_DOWN, x, y, 0));
		root.dispatchTouchEvent(MotionEvent.obtain(t + 150, t + 200, MotionEvent.ACTION_UP, x, y, 0));
		ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
	}
}
