/*
 * Runs the SCUBALog main activity under Robolectric and checks its menu jobs end to end. These are
 * settings saved and read back, the help tabs, export and import through the SD card, a Dropbox
 * folder and a share chooser, backup on exit, and the free-version limit dialog. A shadow of
 * Environment maps the phone's data directory onto Robolectric's app data, so the database copying
 * works on real files. The dropbox.folder system property points at a temporary folder that the
 * Dropbox assertions read and write. Dives are written through SCUBALogDBAdapter and read back as
 * pairs of dive number and cumulative time, and results also show up as toasts and alert messages.
 */
package cc.lorrero.scubalog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTabHost;
import org.robolectric.shadows.ShadowToast;

/** The main screen's jobs: settings, help, export, import, backup on exit and the free-version limit. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainScreenJobsTest.PhoneDataDirectory.class)
public class MainScreenJobsTest {
	/**
	 * The phone's part: a phone keeps an app's databases in /data/data/PACKAGE/databases, the folder
	 * SCUBALog copies. Robolectric keeps them in a data folder of its own, so here /data is a folder
	 * whose data/PACKAGE leads to that one.
	 */
	@Implements(Environment.class)
	public static class PhoneDataDirectory extends ShadowEnvironment {
		/**
		 * Builds phone-data next to the app's data folder and, once, a symbolic link
		 * data/<package> inside it that points at the app's data folder. A path under
		 * data/<package>/databases then reaches Robolectric's real database files. NOFOLLOW_LINKS
		 * makes the check see the link itself, so later calls skip createSymbolicLink, which would
		 * reject a path that already exists.
		 */
		@Implementation
		protected static File getDataDirectory() throws IOException {
			File appData = RuntimeEnvironment.getApplication().getDataDir();
			File data = new File(appData.getParentFile(), "phone-data");
			File link = new File(data, "data/" + RuntimeEnvironment.getApplication().getPackageName());
			if (!Files.exists(link.toPath(), LinkOption.NOFOLLOW_LINKS)) {
				link.getParentFile().mkdirs();
				Files.createSymbolicLink(link.toPath(), appData.toPath());
			}
			return data;
		}
	}

	// A 1x1 PNG, a photo that is still on the phone.
	private static final byte[] PNG = Base64.getDecoder().decode(
			"iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8DwHwAFBQIAX8jx0gAAAABJRU5ErkJggg==");

	/**
	 * The rule gives each test a new, empty folder and deletes it afterwards; setUp points
	 * dropbox.folder at it.
	 */
	@Rule
	public TemporaryFolder dropbox = new TemporaryFolder();

	private ActivityController<SCUBALog> controller;
	private SCUBALog main;

	@Before
	public void setUp() {
		// Set before start(), so the property is in place when the activity first runs.
		System.setProperty("dropbox.folder", dropbox.getRoot().getPath());
		controller = start();
		main = controller.get();
	}

	@After
	public void tearDown() {
		// Cleared so this test's deleted folder does not reach later tests in the same JVM.
		System.clearProperty("dropbox.folder");
	}

	private static ActivityController<SCUBALog> start() {
		TestPhone.prepare();
		// setup takes the activity to resumed. Idling the main looper then runs the work the start
		// posted, so the dialogs and started activities the tests look for are in place.
		ActivityController<SCUBALog> c = Robolectric.buildActivity(SCUBALog.class).setup();
		ShadowLooper.idleMainLooper();
		return c;
	}

	private void pick(int menuItem, int option) {
		// Clicks a menu item, then the option at the given index in the list dialog it shows, and
		// idles so the chosen job runs.
		shadowOf(main).clickMenuItem(menuItem);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(option);
		ShadowLooper.idleMainLooper();
	}

	private void returnFromDropboxSignIn() {
		// Pauses and resumes the activity, the path taken on coming back from the Dropbox sign-in,
		// then idles; the Dropbox toasts and files are checked only after this.
		controller.pause().resume();
		ShadowLooper.idleMainLooper();
	}

	private File database() {
		return main.getDatabasePath(SCUBALogDBAdapter.DATABASE_NAME);
	}

	private static File sdCardCopy() {
		// The copy that the SD-card export writes and the SD-card import looks for, kept in
		// SCUBALogGlobals.appFilesDir.
		return new File(SCUBALogGlobals.appFilesDir, "SCUBALog.db");
	}

	private static List<String> alertMessages() {
		List<String> messages = new ArrayList<>();
		for (Dialog d : ShadowAlertDialog.getShownDialogs()) {
			// ProgressDialog is a subclass of AlertDialog, so it is skipped here. String.valueOf
			// turns a missing message into "null", so startsWith later does not fail on it.
			if (d instanceof AlertDialog && !(d instanceof ProgressDialog)) {
				messages.add(String.valueOf(shadowOf((AlertDialog) d).getMessage()));
			}
		}
		return messages;
	}

	private static boolean anyStartsWith(List<String> messages, String start) {
		for (String m : messages) {
			if (m.startsWith(start)) {
				return true;
			}
		}
		return false;
	}

	private void addDive(int bottomTime) {
		SCUBALogDiveParcel dive = new SCUBALogDiveParcel();
		dive.site = "Blue Hole";
		// Each new dive's dateAndTimeIn is 1440 past the one before, for example 28000000 and then
		// 28001440, so date order matches the order in which dives were added.
		dive.dateAndTimeIn = 28000000 + dives().length * 1440;
		dive.timeIn = 600;
		dive.timeOut = 600 + bottomTime;
		dive.actualBottomTime = bottomTime;
		// The adapter is opened and closed for each call, so the activity and the test never hold
		// a connection at the same time.
		SCUBALogDBAdapter db = new SCUBALogDBAdapter(main).open();
		db.addDive(dive);
		db.close();
	}

	/** Each dive's number and cumulative dive time, in date order. */
	private int[][] dives() {
		SCUBALogDBAdapter db = new SCUBALogDBAdapter(main).open();
		Cursor c = db.fetchAllDives();
		int[][] dives = new int[c.getCount()][];
		// After moveToNext the cursor position is the row's index from 0, so each row lands in its
		// own slot.
		while (c.moveToNext()) {
			dives[c.getPosition()] = new int[] { c.getInt(c.getColumnIndex("dive_number")), c.getInt(c.getColumnIndex("cumulative_dive_time")) };
		}
		c.close();
		db.close();
		return dives;
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	@Test
	public void settingsAreKeptReadBackAtTheNextStartAndRenumberTheDives() {
		addDive(40);
		addDive(35);
		// The first start opens the settings by itself, with a welcome.
		Intent opened = shadowOf(main).getNextStartedActivity();
		// The settings screen is built from the very intent the main screen started.
		SCUBALogPreferences settings = Robolectric.buildActivity(SCUBALogPreferences.class, opened).setup().get();
		assertTrue(alertMessages().get(alertMessages().size() - 1).startsWith("Welcome to SCUBA Log!"));
		type(settings, R.id.first_dive_number, "10");
		type(settings, R.id.initial_CDT_hours, "1");
		type(settings, R.id.initial_CDT_minutes, "30");
		settings.findViewById(R.id.date_format_us).performClick();
		settings.findViewById(R.id.measure_in_imperial).performClick();
		settings.findViewById(R.id.use_gps).performClick();
		type(settings, R.id.default_dive_shop, "Reef Divers");
		settings.findViewById(R.id.save_preferences).performClick();
		assertTrue(settings.isFinishing());
		// Renumbering from 10 with a starting CDT of 1 h 30 = 90 gives the first dive 10 and 90 +
		// 40 = 130, and the second dive 11 and 130 + 35 = 165.
		assertArrayEquals(new int[][] { { 10, 130 }, { 11, 165 } }, dives());

		// A full restart, so every value must come back from storage; this time no settings screen
		// opens by itself.
		controller.pause().stop().destroy();
		controller = start();
		main = controller.get();
		assertNull(shadowOf(main).getNextStartedActivity());
		assertEquals(10, SCUBALogGlobals.firstDiveNumber);
		assertEquals(90, SCUBALogGlobals.initialCDT);
		assertEquals(SCUBALogGlobals.DATE_FORMAT_US, SCUBALogGlobals.dateFormat);
		assertEquals(SCUBALogGlobals.MEASURE_IMPERIAL, SCUBALogGlobals.defaultMeasure);
		// use_gps was clicked once, which turned it off.
		assertFalse(SCUBALogGlobals.useGPS);
		assertEquals("Reef Divers", SCUBALogGlobals.defaultDiveShop);

		shadowOf(main).clickMenuItem(R.id.PreferencesItem);
		ShadowActivity.IntentForResult menu = shadowOf(main).getNextStartedActivityForResult();
		// The menu starts the settings for a result with the ACTIVITY_PREFERENCES request code.
		assertEquals(SCUBALogGlobals.ACTIVITY_PREFERENCES, menu.requestCode);
		settings = Robolectric.buildActivity(SCUBALogPreferences.class, menu.intent).setup().get();
		assertEquals("10", ((EditText) settings.findViewById(R.id.first_dive_number)).getText().toString());
		assertEquals("30", ((EditText) settings.findViewById(R.id.initial_CDT_minutes)).getText().toString());
		assertTrue(((RadioButton) settings.findViewById(R.id.date_format_us)).isChecked());
		// The imperial choice switches the weight label to pounds.
		assertEquals("Default weight (lb)", ((TextView) settings.findViewById(R.id.default_weight_label)).getText().toString());
	}

	@Test
	public void settingsWithANumberThatIsNotANumberStayOpenAndKeepTheOldValues() {
		shadowOf(main).clickMenuItem(R.id.PreferencesItem);
		SCUBALogPreferences settings = Robolectric.buildActivity(SCUBALogPreferences.class, shadowOf(main).getNextStartedActivity()).setup().get();
		type(settings, R.id.first_dive_number, "ten");
		settings.findViewById(R.id.save_preferences).performClick();
		// The first bad field stops the save and is named in the toast; the dive number is then
		// corrected so the minutes field is checked next.
		assertEquals("Invalid first dive number.", ShadowToast.getTextOfLatestToast());
		type(settings, R.id.first_dive_number, "10");
		type(settings, R.id.initial_CDT_minutes, "half");
		settings.findViewById(R.id.save_preferences).performClick();
		assertEquals("Invalid initial CDT.", ShadowToast.getTextOfLatestToast());
		// Both failed saves keep the screen open and leave the globals at their starting values of
		// 1 and 0.
		assertFalse(settings.isFinishing());
		assertEquals(1, SCUBALogGlobals.firstDiveNumber);
		assertEquals(0, SCUBALogGlobals.initialCDT);
	}

	@Test
	public void helpOpensOnTheTabItsCallerNames() throws IOException {
		shadowOf(main).clickMenuItem(R.id.HelpItem);
		SCUBALogHelp help = Robolectric.buildActivity(SCUBALogHelp.class, shadowOf(main).getNextStartedActivity()).setup().get();
		// With no helpfor extra, the main tab is shown.
		assertEquals(SCUBALogHelp.HELP_MAIN, help.getTabHost().getCurrentTab());
		String[] tabs = { "help_main", "help_dive", "help_diver", "help_site" };
		int[] pages = { R.id.help_main_content, R.id.help_dive_content, R.id.help_diver_content, R.id.help_site_content };
		for (int i = 0; i < tabs.length; i++) {
			// Each tab spec is found by its tag, and its content must be the WebView with the
			// matching id.
			ShadowTabHost.ShadowTabSpec tab = shadowOf(shadowOf(help.getTabHost()).getSpecByTag(tabs[i]));
			assertEquals(pages[i], tab.getContentViewId());
			Drawable indicator = tab.getIndicatorIcon();
			// The indicator is asked for its drawable in the selected state and again in the plain
			// state; the assertion needs two different bitmaps.
			indicator.setState(new int[] { android.R.attr.state_selected });
			Drawable selected = indicator.getCurrent();
			indicator.setState(new int[0]);
			assertTrue(selected instanceof BitmapDrawable && indicator.getCurrent() instanceof BitmapDrawable && selected != indicator.getCurrent());
			String url = shadowOf((WebView) help.findViewById(pages[i])).getLastLoadedUrl();
			// The loaded URL is an asset path. Reading the first byte checks that the asset opens
			// and is not empty, since read() returns -1 at the end of a stream.
			assertTrue(help.getAssets().open(url.substring("file:///android_asset/".length())).read() > 0);
		}
		// The site screens ask for their own tab.
		Intent fromSite = new Intent();
		fromSite.setClassName("cc.lorrero.scubalog", "cc.lorrero.scubalog.SCUBALogHelp");
		// helpfor 3 selects the site tab, as the assertions below show.
		fromSite.putExtra("cc.lorrero.scubalog.helpfor", 3);
		help = Robolectric.buildActivity(SCUBALogHelp.class, fromSite).setup().get();
		assertEquals(SCUBALogHelp.HELP_SITE, help.getTabHost().getCurrentTab());
		assertEquals(R.id.help_site_content, help.getTabHost().getCurrentView().getId());
	}

	@Test
	public void exportCopiesTheLogToTheSdCardToDropboxAndToAnotherApp() throws IOException {
		addDive(40);
		// The database bytes before export; every target must end up equal to them, byte for byte.
		byte[] log = Files.readAllBytes(database().toPath());
		shadowOf(main).clickMenuItem(R.id.ExportItem);
		// The options come from export_options. Index 0 is the SD card, 1 is Dropbox and 2 is the
		// share chooser.
		assertArrayEquals(main.getResources().getStringArray(R.array.export_options),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems());

		pick(R.id.ExportItem, 0);
		assertEquals("SCUBA Log data exported successfully to SD card", ShadowToast.getTextOfLatestToast());
		assertArrayEquals(log, Files.readAllBytes(sdCardCopy().toPath()));

		pick(R.id.ExportItem, 1);
		returnFromDropboxSignIn();
		assertEquals("SCUBA Log data exported successfully to Dropbox", ShadowToast.getTextOfLatestToast());
		assertArrayEquals(log, Files.readAllBytes(new File(dropbox.getRoot(), "SCUBALog.db").toPath()));

		pick(R.id.ExportItem, 2);
		Intent chooser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		Uri sent = send.getParcelableExtra(Intent.EXTRA_STREAM);
		// The shared URI is read through its path as a plain file.
		assertArrayEquals(log, Files.readAllBytes(new File(sent.getPath()).toPath()));
	}

	@Test
	public void importReplacesTheLogAndBringsSettingsAndPhotosInLine() throws IOException {
		// A log whose first dive is number 5, with a certification whose second photo is gone.
		File photo = new File(SCUBALogGlobals.appFilesDir, "card.png");
		Files.write(photo.toPath(), PNG);
		String kept = Uri.fromFile(photo).toString();
		// Raised only while the dive is added, so it is stored as number 5. Resetting to 1 makes
		// the settings disagree with the exported log.
		SCUBALogGlobals.firstDiveNumber = 5;
		addDive(40);
		SCUBALogGlobals.firstDiveNumber = 1;
		SCUBALogDBAdapter db = new SCUBALogDBAdapter(main).open();
		ContentValues cert = new ContentValues();
		cert.put("certification_number", 1);
		cert.put("certification_date", 28000000);
		cert.put("certification", "Open Water");
		String gone = Uri.fromFile(new File(SCUBALogGlobals.appFilesDir, "gone.png")).toString();
		// Photo URIs are joined with '&'. The first certification has one existing photo and one
		// missing photo, and the second has only the missing one.
		cert.put("certification_photos", kept + "&" + gone);
		db.addCertification(cert);
		cert.put("certification_number", 2);
		cert.put("certification_date", 28100000);
		cert.put("certification_photos", gone);
		db.addCertification(cert);
		db.close();
		// Exported to the SD card, after which the dive is deleted, so only an import can bring it
		// back.
		pick(R.id.ExportItem, 0);
		db = new SCUBALogDBAdapter(main).open();
		db.deleteDive(5);
		db.close();
		assertEquals(0, dives().length);

		shadowOf(main).clickMenuItem(R.id.ImportItem);
		assertArrayEquals(main.getResources().getStringArray(R.array.import_options),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems());
		pick(R.id.ImportItem, 0);
		// The import restores dive 5 with a CDT of 40 and takes the log's first dive number over
		// the settings' 1.
		assertArrayEquals(new int[][] { { 5, 40 } }, dives());
		assertEquals(5, SCUBALogGlobals.firstDiveNumber);
		List<String> alerts = alertMessages();
		assertTrue(anyStartsWith(alerts, "The first dive number did not match your settings."));
		// The missing photo is referenced once in each certification, which gives the count of 2.
		assertTrue(alerts.get(alerts.size() - 1).startsWith("2 photos cannot be found in the gallery"));
		db = new SCUBALogDBAdapter(main).open();
		Cursor c = db.fetchAllCertifications();
		c.moveToFirst();
		// The missing photo is dropped: the first certification keeps only the existing URI, and
		// the second, with nothing left, becomes null.
		assertEquals(kept, c.getString(c.getColumnIndex("certification_photos")));
		c.moveToNext();
		assertNull(c.getString(c.getColumnIndex("certification_photos")));
		c.close();
		db.close();
	}

	@Test
	public void importFromDropboxBringsBackTheLogSavedThere() throws IOException {
		addDive(40);
		// The Dropbox folder gets a copy holding one dive; then the live log loses that dive.
		Files.copy(database().toPath(), new File(dropbox.getRoot(), "SCUBALog.db").toPath());
		SCUBALogDBAdapter db = new SCUBALogDBAdapter(main).open();
		db.deleteDive(1);
		db.close();
		pick(R.id.ImportItem, 1);
		returnFromDropboxSignIn();
		assertEquals("SCUBA Log data imported successfully from Dropbox", ShadowToast.getTextOfLatestToast());
		assertArrayEquals(new int[][] { { 1, 40 } }, dives());
	}

	@Test
	public void importWithNoFileToImportReportsItAndKeepsTheLog() {
		addDive(40);
		// No SD-card copy exists, so both imports fail with a toast and the single dive stays as
		// it was.
		assertFalse(sdCardCopy().exists());
		pick(R.id.ImportItem, 0);
		assertEquals("ERROR: Could not import SCUBA Log data from SD card", ShadowToast.getTextOfLatestToast());
		assertArrayEquals(new int[][] { { 1, 40 } }, dives());
		pick(R.id.ImportItem, 1);
		returnFromDropboxSignIn();
		assertEquals("ERROR: Could not import SCUBA Log data from Dropbox", ShadowToast.getTextOfLatestToast());
		assertArrayEquals(new int[][] { { 1, 40 } }, dives());
	}

	@Test
	public void leavingWithBackupsOnCopiesTheLogToTheSdCardAndOffersItToDropbox() throws IOException {
		addDive(40);
		byte[] log = Files.readAllBytes(database().toPath());
		// Both backup flags are set directly, bypassing the settings screen.
		SCUBALogGlobals.backupToSDCard = true;
		SCUBALogGlobals.backupToDropbox = true;
		main.findViewById(R.id.exit).performClick();
		// The backup runs while the activity closes; destroy completes the lifecycle before the
		// checks.
		controller.pause().stop().destroy();
		assertArrayEquals(log, Files.readAllBytes(sdCardCopy().toPath()));
		Intent offer = shadowOf(main).getNextStartedActivity();
		// Skips any other started activities until it reaches the ACTION_SEND addressed to the
		// Dropbox package.
		while (offer != null && !Intent.ACTION_SEND.equals(offer.getAction())) {
			offer = shadowOf(main).getNextStartedActivity();
		}
		assertEquals("com.dropbox.android", offer.getPackage());
		Uri sent = offer.getParcelableExtra(Intent.EXTRA_STREAM);
		assertArrayEquals(log, Files.readAllBytes(new File(sent.getPath()).toPath()));
	}

	@Test
	public void eachStartShowsTheFreeVersionLimit() {
		// The free-version dive count, read from resources for comparison.
		int free = main.getResources().getInteger(R.integer.number_of_free_dives);
		for (int run = 0; run < 2; run++) {
			assertEquals(free, SCUBALogGlobals.limitOnDivesSaved);
			List<String> alerts = alertMessages();
			assertTrue(alerts.get(alerts.size() - 1).startsWith("SCUBA Log LIMIT:"));
			controller.pause().stop().destroy();
			// Reset so the next start has to set the limit again, rather than keep the value left
			// in the static field.
			SCUBALogGlobals.limitOnDivesSaved = -1;
			controller = start();
			main = controller.get();
		}
	}
}
