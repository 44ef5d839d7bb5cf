/*
 * Drives the SCUBALog screens end to end with Robolectric and the DiveKit steps. It covers adding
 * a dive with its computed times and gas rate, the warnings for location off and for the free-dive
 * limit, and the dive list with its sorts and context menu. It also covers the dive display with
 * double-tap stepping and its menu, the statistics, long-press pickers for the site and contacts,
 * GPS coordinates, and photos. Each test begins with start(). It then moves between screens by
 * taking each started intent and building the next screen from it, and hands results back by hand
 * wherever a screen finishes. Expected values are read from the screens' text fields and from the
 * database through fetch, where dives are numbered from 1 in stored order.
 */
package cc.lorrero.scubalog;

import static cc.lorrero.scubalog.DiveKit.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Gallery;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DiveJobsTest {

	@Test
	public void addDiveComputesTimesAndSacSavesAndOpensTheList() {
		SCUBALog main = start();
		main.findViewById(R.id.add_dive).performClick();
		// The intent is taken from main and the edit screen is built from it, because Robolectric
		// only records which screens were started.
		Intent add = next(main);
		SCUBALogDiveEdit edit = open(SCUBALogDiveEdit.class, add);
		// start() reset the dive count, so the new dive is number 1.
		assertEquals("Dive 1", text(edit, R.id.dive_number));
		enter(edit, R.id.date, "14/03/2026");
		enter(edit, R.id.site, "Blue Hole");
		enter(edit, R.id.last_time_out, "8:30");
		times(edit, "10:00", "10:45");
		enter(edit, R.id.max_depth, "20");
		enter(edit, R.id.start_pressure, "200");
		enter(edit, R.id.end_pressure, "50");
		// Last out at 8:30 and in at 10:00 give a 01:30 surface interval; 10:00 to 10:45 gives 45
		// minutes, which is also the total and cumulative time for the only dive.
		assertTexts(edit, new int[] { R.id.surface_interval, R.id.actual_bottom_time, R.id.total_bottom_time, R.id.cumulative_dive_time,
				R.id.sac_rate }, "01:30", "00:45", "00:45", "0 days, 0 hours, 45 mins", "1.11"); // 150 bar / 45 min / 3 bar
		// Switching to imperial relabels the units and reads the same numbers as feet and psi.
		edit.findViewById(R.id.measure_in_imperial).performClick();
		assertTexts(edit, new int[] { R.id.max_depth_label, R.id.sac_rate_label, R.id.sac_rate }, "Max depth (ft)", "SAC rate (psi/min)",
				"2.08"); // 150 psi / 45 min / (20/33 + 1) atm
		save(edit, main, add);
		assertTrue(edit.isFinishing());
		assertEquals(SCUBALogDiveList.class.getName(), next(main).getComponent().getClassName());
		// 10:00 is 600 minutes after midnight, added to the minutes of the date.
		assertEquals(minutes("14/03/2026") + 600, fetch(1).dateAndTimeIn);
	}

	@Test
	public void newDiveWithLocationOffWarnsAndKeepsRunning() {
		start();
		// Location is switched off while the app is set to use GPS.
		shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(false);
		SCUBALogGlobals.useGPS = true;
		SCUBALogDiveEdit edit = newDive();
		// The edit screen shows the warning dialog and stays open.
		assertTrue(!edit.isFinishing());
		assertEquals("Could not get your coordinates - is your GPS turned on? Continuing to try the GPS ...",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	@Test
	@Config(shadows = PhoneToast.class)
	public void freeVersionLimitToastsAndTheDiveIsStillSaved() {
		start();
		// The saved count is exactly at the free limit, so opening a new dive shows the limit
		// toast.
		SCUBALogGlobals.numberOfDivesSaved = main.getResources().getInteger(R.integer.number_of_free_dives);
		SCUBALogDiveEdit edit = newDive();
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("SCUBALog LIMIT"));
		enter(edit, R.id.site, "Reef");
		times(edit, "9:00", "9:40");
		edit.findViewById(R.id.save).performClick();
		assertTrue(edit.isFinishing());
		assertEquals("Reef", fetch(1).site);
	}

	@Test
	public void listShowsEveryDiveSortsAndOpensTheTappedDive() {
		start();
		// Depths are strings, yet the depth sort orders them by number: 12.5, 30, 100. Sorted as
		// text, 100 would come first.
		store(dive("01/03/2026", 600, 650, "Reef", "30"), dive("02/03/2026", 600, 640, "Arch", "12.5"),
				dive("03/03/2026", 600, 660, "Canyon", "100"));
		SCUBALogDiveList list = diveList();
		assertEquals("[Reef, Arch, Canyon]", sites(list));
		int[] sorts = { R.id.SortByMaxDepth, R.id.SortByMaxDepthDESC, R.id.SortBySite, R.id.SortByABTDESC, R.id.SortByDateDESC };
		// Each sort is applied to the list as it stands; bottom times of 50, 40 and 60 minutes
		// give Canyon, Reef, Arch for the descending bottom-time sort.
		String[] orders = { "[Arch, Reef, Canyon]", "[Canyon, Reef, Arch]", "[Arch, Canyon, Reef]", "[Canyon, Reef, Arch]", "[Canyon, Arch, Reef]" };
		for (int i = 0; i < sorts.length; i++) {
			shadowOf(list).clickMenuItem(sorts[i]);
			assertEquals(orders[i], sites(list));
		}
		// After the descending date sort, row 1 is Arch, the second dive stored, so its number is
		// 2.
		tapRow(list, 1);
		assertEquals(2, next(list).getIntExtra("cc.lorrero.scubalog.db_dive_number", -1));
	}

	@Test
	public void displayShowsTheDiveStepsByDoubleTapAndOpensItsSite() {
		start();
		SCUBALogDiveParcel arch = dive("02/03/2026", 600, 640, "Arch", "12.5");
		arch.buddy = "Ann Diver";
		arch.notes = "Turtles";
		store(dive("01/03/2026", 600, 650, "Reef", "30"), arch, dive("03/03/2026", 600, 660, "Canyon", "100"));
		SCUBALogDiveList list = diveList();
		tapRow(list, 1);
		SCUBALogDiveDisplay display = open(SCUBALogDiveDisplay.class, next(list));
		assertTexts(display, new int[] { R.id.dive_number, R.id.date, R.id.site, R.id.time_in, R.id.time_out, R.id.actual_bottom_time,
				R.id.max_depth, R.id.max_depth_label, R.id.buddy, R.id.notes },
				"Dive 2", "02/03/2026", "Arch", "10:00", "10:40", "00:40", "12.5", "Max depth (m)", "Ann Diver", "Turtles");
		// A double tap at 0.9 of the width steps to the next dive and one at 0.1 to the previous
		// dive; at the last dive it only shows a toast.
		doubleTap(display, 0.9);
		assertEquals("Dive 3", text(display, R.id.dive_number));
		doubleTap(display, 0.9);
		assertEquals("This is the last dive", ShadowToast.getTextOfLatestToast());
		doubleTap(display, 0.1);
		// Two steps back from dive 3 reach dive 1, Reef.
		doubleTap(display, 0.1);
		assertEquals("Reef", text(display, R.id.site));
		display.findViewById(R.id.site).performClick();
		// Tapping the site opens a screen that is given the site name.
		assertEquals("Reef", next(display).getStringExtra("cc.lorrero.scubalog.display_site_name"));
		// This display gets the dive itself as a parcel instead of a dive number.
		display = open(SCUBALogDiveDisplay.class, new Intent().putExtra("cc.lorrero.scubalog.dive_parcel", arch));
		doubleTap(display, 0.1); // a dive passed as a parcel has no neighbours
		assertEquals("This is the first dive", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void listContextMenuEditsCopiesAndDeletesDives() {
		start();
		store(dive("01/03/2026", 600, 650, "Reef", "30"), dive("02/03/2026", 600, 640, "Arch", "12.5"));
		SCUBALogDiveList list = diveList();
		// Edit on row 0 opens Reef; once the saved result is handed back, the list shows the new
		// site.
		contextItem(list, 0, "Edit");
		Intent opened = next(list);
		SCUBALogDiveEdit edit = open(SCUBALogDiveEdit.class, opened);
		enter(edit, R.id.site, "Reef North");
		save(edit, list, opened);
		assertEquals("[Reef North, Arch]", sites(list));
		contextItem(list, 1, "Copy");
		opened = next(list);
		edit = open(SCUBALogDiveEdit.class, opened);
		// A copy takes the next number, 3, and keeps the site; only its times are changed before
		// saving.
		assertTexts(edit, new int[] { R.id.dive_number, R.id.site }, "Dive 3", "Arch");
		times(edit, "8:00", "8:30");
		save(edit, list, opened);
		assertEquals("[Reef North, Arch, Arch]", sites(list));
		contextItem(list, 0, "Delete");
		// Delete asks for confirmation first.
		answerYes();
		assertEquals("[Arch, Arch]", sites(list));
		assertEquals(600, fetch(1).timeIn); // renumbered: the first Arch is now dive 1
		// The copy, with a time in of 8:00 (480 minutes), is now dive 2.
		assertEquals(480, fetch(2).timeIn);
	}

	@Test
	public void displayMenuEditsCopiesAndDeletesTheDive() {
		start();
		store(dive("01/03/2026", 600, 650, "Reef", "30"), dive("02/03/2026", 600, 640, "Arch", "12.5"));
		SCUBALogDiveList list = diveList();
		tapRow(list, 0);
		Intent shown = next(list);
		SCUBALogDiveDisplay display = open(SCUBALogDiveDisplay.class, shown);
		// The display's own menu opens the edit screen; once the result comes back, the display
		// shows the new site.
		shadowOf(display).clickMenuItem(R.id.EditItem);
		Intent opened = next(display);
		SCUBALogDiveEdit edit = open(SCUBALogDiveEdit.class, opened);
		enter(edit, R.id.site, "Reef East");
		save(edit, display, opened);
		assertEquals("Reef East", text(display, R.id.site));
		shadowOf(display).clickMenuItem(R.id.CopyItem);
		opened = next(display);
		edit = open(SCUBALogDiveEdit.class, opened);
		times(edit, "7:00", "7:50");
		save(edit, display, opened);
		// Saving a copy from the display closes the display, and the copy is stored as dive 3.
		assertTrue(display.isFinishing());
		assertEquals("Reef East", fetch(3).site);
		// The same intent reopens the display on dive 1.
		display = open(SCUBALogDiveDisplay.class, shown);
		shadowOf(display).clickMenuItem(R.id.DeleteItem);
		assertTrue(display.isFinishing());
		// The display finishes with its delete result; the list acts on it only once the result is
		// handed over, and then asks for confirmation.
		shadowOf(list).receiveResult(shown, shadowOf(display).getResultCode(), shadowOf(display).getResultIntent());
		answerYes();
		assertEquals("[Arch, Reef East]", sites(list));
	}

	@Test
	public void statsCoverAllDivesInTheFirstDivesUnitsAndOpenATappedDive() {
		start();
		SCUBALogDiveParcel deep = dive("02/03/2026", 600, 640, "Arch", "100");
		// measureIn 1 puts this dive in feet and psi; the stats use the units of the first dive,
		// which is metric.
		deep.measureIn = 1;
		deep.startPressure = "3000";
		deep.endPressure = "1000";
		store(dive("01/03/2026", 600, 650, "Reef", "30"), deep);
		SCUBALogDiveList list = diveList();
		shadowOf(list).clickMenuItem(R.id.DiveStatsItem);
		SCUBALogDiveStats stats = open(SCUBALogDiveStats.class, next(list));
		// 100 ft is 30.48 m, shown as 30.5, and 2000 psi is about 137.9 bar, shown as 137; bottom
		// times of 50 and 40 give a longest of 00:50 for dive 1 and an average of 00:45.
		assertTexts(stats, new int[] { R.id.number_of_dives, R.id.max_depth, R.id.max_depth_label, R.id.max_depth_number, R.id.max_ABT,
				R.id.max_ABT_number, R.id.avg_ABT, R.id.max_gas_used },
				"2", "30.5", "Max depth (m)", "Dive 2", "00:50", "Dive 1", "00:45", "137"); // 100 ft and 2000 psi in metric
		// Tapping the number of the deepest dive opens dive 2.
		stats.findViewById(R.id.max_depth_number).performClick();
		assertEquals(2, next(stats).getIntExtra("cc.lorrero.scubalog.db_dive_number", -1));
	}

	@Test
	public void longPressesFillTheSiteAndContactsAndGpsFillsCoordinates() {
		start();
		Uri contact = PhoneContent.install();
		LocationManager gps = (LocationManager) main.getSystemService(Context.LOCATION_SERVICE);
		SCUBALogDiveEdit edit = newDive(); // GPS is on by default
		shadowOf(gps).simulateLocation(fix(-33.8688, 151.2093));
		ShadowLooper.idleMainLooper();
		// Degrees and decimal minutes: 0.8688 × 60 = 52.128 and 0.2093 × 60 = 12.558, with the
		// sign kept on the degrees.
		assertTexts(edit, new int[] { R.id.latitude, R.id.longitude }, "-33° 52.128'", "151° 12.558'");
		edit.findViewById(R.id.site).performLongClick();
		Intent pick = next(edit);
		// Long-pressing the site opens a picker flagged as choosing a site for this dive.
		assertTrue(pick.getBooleanExtra("cc.lorrero.scubalog.selecting_site_for_dive", false));
		SCUBALogSiteParcel site = new SCUBALogSiteParcel();
		site.name = "Wreck";
		site.latitude = 10.5;
		site.longitude = -61.25;
		site.diveShop = "Shop A";
		shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("cc.lorrero.scubalog.selected_site_for_dive", site));
		// The chosen site fills the site, the coordinates and the dive shop; -61.25 shows as -61°
		// 15.000'.
		assertTexts(edit, new int[] { R.id.site, R.id.longitude, R.id.dive_shop }, "Wreck", "-61° 15.000'", "Shop A");
		for (int field : new int[] { R.id.dive_shop, R.id.buddy, R.id.owsi_dm }) {
			edit.findViewById(field).performLongClick();
			pick = next(edit);
			assertEquals(Intent.ACTION_PICK, pick.getAction());
			// Each picker is answered with the installed contact's content uri, and the field then
			// shows PhoneContent.CONTACT.
			shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(contact));
			assertEquals(PhoneContent.CONTACT, text(edit, field));
		}
		enter(edit, R.id.latitude, "");
		edit.findViewById(R.id.longitude).performLongClick(); // the last fix is recent enough
		assertEquals("Got your coordinates!", ShadowToast.getTextOfLatestToast());
		assertEquals("-33° 52.128'", text(edit, R.id.latitude));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	@Config(shadows = PhoneActivity.class)
	public void photosComeFromGalleryAndCameraAndAreSteppedDeletedAndShared() throws Exception {
		start();
		PhoneContent.install();
		SCUBALogDiveEdit edit = newDive();
		enter(edit, R.id.site, "Reef");
		times(edit, "9:00", "9:40");
		Uri picked = PhoneContent.image(null);
		writeJpeg(PhoneContent.file(picked));
		edit.findViewById(R.id.add_photo).performClick();
		// The add-photo picker is answered with the picked image's uri.
		shadowOf(edit).receiveResult(next(edit), Activity.RESULT_OK, new Intent().setData(picked));
		edit.findViewById(R.id.take_photo).performClick();
		Intent camera = next(edit);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// The camera intent names the file to write in EXTRA_OUTPUT; the test writes a JPEG there
		// and answers with no data.
		writeJpeg(PhoneContent.file((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)));
		shadowOf(edit).receiveResult(camera, Activity.RESULT_OK, null);
		ShadowLooper.idleMainLooper();
		Gallery gallery = (Gallery) edit.findViewById(R.id.photos);
		assertEquals(2, gallery.getCount());
		// Opening photo 0, stepping to the next photo and deleting it leaves one photo and hides
		// the next button.
		AlertDialog photo = showPhoto(gallery);
		photo.findViewById(R.id.photo_next).performClick();
		photo.findViewById(R.id.photo_delete).performClick();
		assertEquals(1, gallery.getCount());
		assertEquals(View.INVISIBLE, photo.findViewById(R.id.photo_next).getVisibility());
		photo.findViewById(R.id.photo_OK).performClick();
		edit.findViewById(R.id.save).performClick();
		// Only the picked photo remains in the saved dive.
		assertEquals(picked, fetch(1).photos.get(0));

		SCUBALogDiveDisplay display = open(SCUBALogDiveDisplay.class, diveNumber(1));
		photo = showPhoto((Gallery) display.findViewById(R.id.photos));
		// On the display, the delete button is labelled Share.
		assertEquals("Share", ((TextView) photo.findViewById(R.id.photo_delete)).getText());
		photo.findViewById(R.id.photo_delete).performClick();
		// The started intent carries the share intent in EXTRA_INTENT, and that intent streams the
		// photo's uri.
		Intent share = (Intent) next(display).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(picked, share.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	private static AlertDialog showPhoto(Gallery gallery) {
		// Clicks the first gallery item with a freshly made view for it, which opens the photo
		// dialog.
		gallery.performItemClick(gallery.getAdapter().getView(0, null, gallery), 0, 0);
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private static Location fix(double latitude, double longitude) {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(latitude);
		fix.setLongitude(longitude);
		fix.setAccuracy(5);
		fix.setTime(System.currentTimeMillis());
		return fix;
	}

	private static void writeJpeg(File file) throws Exception {
		try (FileOutputStream out = new FileOutputStream(file)) {
			// A blank 64 by 48 bitmap, saved as a JPEG at quality 90.
			Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
	}
}
