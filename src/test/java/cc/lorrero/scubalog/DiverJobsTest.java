/*
 * Robolectric tests of the diver jobs reached from the main screen's Diver details button: editing
 * the diver, adding, editing, copying and deleting certifications, sending the diver web page,
 * stepping through certifications by double tap, help, and card images and photos. Each test
 * starts the app in start(); open then takes the next started intent, checks its activity class
 * and builds that activity, so a test drives screens one intent at a time. Where a result must go
 * back, the intent is peeked first, because open consumes it, and is later handed to receiveResult
 * with the child's result code and intent.
 */
package cc.lorrero.scubalog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** The diver's jobs, from the main screen's Diver details button. */
@RunWith(RobolectricTestRunner.class)
public class DiverJobsTest {
	/**
	 * The main activity from start(), used by diverDisplay to reach the diver screen.
	 */
	private SCUBALog main;

	@Before
	public void start() {
		main = TestPhone.startApp();
		// Consuming this intent keeps it from being taken by the first open in a test.
		shadowOf(main).getNextStartedActivity(); // the first start's settings
	}

	static <T extends Activity> T open(Activity from, Class<T> type) {
		// getNextStartedActivity removes the intent from the queue, so each open consumes one
		// start, and a wrong activity class fails here rather than later.
		Intent started = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), started.getComponent().getClassName());
		return Robolectric.buildActivity(type, started).setup().get();
	}

	private SCUBALogDiverDisplay diverDisplay() {
		main.findViewById(R.id.diver_details).performClick();
		return open(main, SCUBALogDiverDisplay.class);
	}

	static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void editDiverDetails() {
		// Installed before the contact pick; the picked contact's name is then expected to be
		// PhoneContent.CONTACT.
		PhoneContent.install();
		SCUBALogDiverDisplay display = diverDisplay();
		shadowOf(display).clickMenuItem(R.id.DiverEditItem);
		// Peeked, not taken, so open can still consume it and receiveResult below can match it.
		Intent editIntent = shadowOf(display).peekNextStartedActivity();
		SCUBALogDiverEdit edit = open(display, SCUBALogDiverEdit.class);

		edit.findViewById(R.id.diver_name).performLongClick();
		Intent pick = shadowOf(edit).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// The pick is answered by hand with a contacts URI and RESULT_OK.
		shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://com.android.contacts/contacts/1")));
		assertEquals(PhoneContent.CONTACT, text(edit, R.id.diver_name));

		edit.findViewById(R.id.date_of_birth).performLongClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePicker months count from 0, so 2 is March and the field reads 15/03/1980.
		picker.updateDate(1980, 2, 15);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The date callback goes through the main looper, so it is idled before the field is read.
		ShadowLooper.idleMainLooper();
		assertEquals("15/03/1980", text(edit, R.id.date_of_birth));

		type(edit, R.id.dan_des_number, "DAN 42");
		type(edit, R.id.blood_type, "O+");
		type(edit, R.id.medications, "none");
		type(edit, R.id.allergies, "penicillin");
		type(edit, R.id.contact_name, "Bob Reef");
		type(edit, R.id.doctor_name, "Dr Kelp");
		edit.findViewById(R.id.diver_save).performClick();
		assertTrue(edit.isFinishing());
		// The editor saves into the SCUBALogDiverDetails preferences, so allergies is read
		// straight from there.
		assertEquals("penicillin", edit.getSharedPreferences("SCUBALogDiverDetails", 0).getString("allergies", null));
		// The display receives the editor's result, as on return, before its fields are checked.
		shadowOf(display).receiveResult(editIntent, shadowOf(edit).getResultCode(), null);

		assertEquals(PhoneContent.CONTACT, text(display, R.id.diver_name));
		assertEquals("15/03/1980", text(display, R.id.date_of_birth));
		assertEquals("DAN 42", text(display, R.id.dan_des_number));
		assertEquals("O+", text(display, R.id.blood_type));
		assertEquals("none", text(display, R.id.medications));
		assertEquals("Bob Reef", text(display, R.id.contact_name));
		assertEquals("Dr Kelp", text(display, R.id.doctor_name));
		// A tap on a name opens that contact.
		display.findViewById(R.id.diver_name).performClick();
		assertEquals(Intent.ACTION_VIEW, shadowOf(display).getNextStartedActivity().getAction());
	}

	/** Adds a certification as the user does: the diver editor's last row opens the certification editor. */
	static void addCertification(SCUBALogDiverEdit edit, String date, String level) {
		LinearLayout rows = (LinearLayout) edit.findViewById(R.id.certification_list);
		// The last row of certification_list is the add row; number 0 in its intent means a new
		// certification.
		rows.getChildAt(rows.getChildCount() - 1).performClick();
		Intent started = shadowOf(edit).peekNextStartedActivity();
		assertEquals(0, started.getIntExtra("cc.lorrero.scubalog.db_certification_number", -1));
		SCUBALogCertEdit cert = open(edit, SCUBALogCertEdit.class);
		type(cert, R.id.certification_date, date);
		type(cert, R.id.certification, level);
		cert.findViewById(R.id.certification_save).performClick();
		assertTrue(cert.isFinishing());
		// The diver editor receives the certification editor's result code and intent, as on
		// return.
		shadowOf(edit).receiveResult(started, shadowOf(cert).getResultCode(), shadowOf(cert).getResultIntent());
	}

	/** The diver screen with two certifications added through the diver editor. */
	private SCUBALogDiverDisplay diverWithTwoCertifications() {
		SCUBALogDiverDisplay display = diverDisplay();
		shadowOf(display).clickMenuItem(R.id.DiverEditItem);
		Intent editIntent = shadowOf(display).peekNextStartedActivity();
		SCUBALogDiverEdit edit = open(display, SCUBALogDiverEdit.class);
		type(edit, R.id.diver_name, "Ann Reef");
		// Added newest first, so the display can show them reordered and renumbered by date.
		addCertification(edit, "01/06/2012", "Advanced");
		addCertification(edit, "01/01/2010", "Open Water");
		edit.findViewById(R.id.diver_save).performClick();
		shadowOf(display).receiveResult(editIntent, shadowOf(edit).getResultCode(), null);
		return display;
	}

	static String row(Activity a, int i) {
		LinearLayout row = (LinearLayout) ((LinearLayout) a.findViewById(R.id.certification_list)).getChildAt(i);
		// Each row's view id is its certification number, so a row reads as number, date and
		// level.
		return row.getId() + " " + text(row, R.id.certification_line_date) + " " + text(row, R.id.certification_line_level);
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	@Test
	public void addedCertificationsAreListedAndNumberedInDateOrder() {
		SCUBALogDiverDisplay display = diverWithTwoCertifications();
		assertEquals(2, ((LinearLayout) display.findViewById(R.id.certification_list)).getChildCount());
		assertEquals("1 01/01/2010 Open Water", row(display, 0));
		assertEquals("2 01/06/2012 Advanced", row(display, 1));
	}

	/** Picks an item of a row's long-press menu: 0 display, 1 edit, 2 copy, 3 delete. */
	static void rowMenu(Activity a, int row, int item) {
		((LinearLayout) a.findViewById(R.id.certification_list)).getChildAt(row).performLongClick();
		// Idling the main looper lets the chosen item take effect before the caller checks.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(item);
		ShadowLooper.idleMainLooper();
	}

	/** Saves the certification editor that a started with the level changed, and hands back its result. */
	static SCUBALogCertEdit saveCertification(Activity a, String date, String level) {
		// Peeked so the same intent can go to receiveResult after open consumes it.
		Intent started = shadowOf(a).peekNextStartedActivity();
		SCUBALogCertEdit cert = open(a, SCUBALogCertEdit.class);
		// A null date leaves whatever date the editor already shows.
		if (date != null)
			type(cert, R.id.certification_date, date);
		type(cert, R.id.certification, level);
		cert.findViewById(R.id.certification_save).performClick();
		shadowOf(a).receiveResult(started, shadowOf(cert).getResultCode(), shadowOf(cert).getResultIntent());
		return cert;
	}

	static void answer(int button) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
		// Idling lets the button's handler finish before the caller checks the list.
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void editCopyAndDeleteFromTheRowMenu() {
		SCUBALogDiverDisplay display = diverWithTwoCertifications();
		// Item 1 of row 1 edits the 2012 Advanced certification.
		rowMenu(display, 1, 1);
		Intent started = shadowOf(display).peekNextStartedActivity();
		SCUBALogCertEdit cert = open(display, SCUBALogCertEdit.class);
		assertEquals("Advanced", text(cert, R.id.certification));
		type(cert, R.id.certification, "Rescue");
		type(cert, R.id.certification_dive_shop, "Reef Divers");
		cert.findViewById(R.id.certification_save).performClick();
		shadowOf(display).receiveResult(started, shadowOf(cert).getResultCode(), shadowOf(cert).getResultIntent());
		assertEquals("2 01/06/2012 Rescue", row(display, 1));

		// A copy keeps the dive shop and asks for a new date and level.
		rowMenu(display, 1, 2);
		// The copy dated 2011 sorts between 2010 and 2012, so it becomes number 2 and Rescue moves
		// to 3.
		assertEquals("Reef Divers", text(saveCertification(display, "01/01/2011", "Nitrox"), R.id.certification_dive_shop));
		assertEquals("2 01/01/2011 Nitrox", row(display, 1));
		assertEquals("3 01/06/2012 Rescue", row(display, 2));

		rowMenu(display, 0, 3);
		// Declining the confirmation keeps all three rows.
		answer(DialogInterface.BUTTON_NEGATIVE);
		assertEquals(3, ((LinearLayout) display.findViewById(R.id.certification_list)).getChildCount());
		rowMenu(display, 0, 3);
		answer(DialogInterface.BUTTON_POSITIVE);
		// Accepting deletes the 2010 Open Water and the remaining rows renumber from 1.
		assertEquals("1 01/01/2011 Nitrox", row(display, 0));
		assertEquals("2 01/06/2012 Rescue", row(display, 1));
		// The rows still answer a tap after the delete.
		((LinearLayout) display.findViewById(R.id.certification_list)).getChildAt(1).performClick();
		Intent shown = shadowOf(display).getNextStartedActivity();
		assertNotNull(shown);
		// The tapped row now starts the display with its new number 2, not its old 3.
		assertEquals(2, shown.getIntExtra("cc.lorrero.scubalog.db_certification_number", -1));
	}

	@Test
	public void sendTheDiversWebPage() throws Exception {
		SCUBALogDiverDisplay display = diverWithTwoCertifications();
		shadowOf(display).clickMenuItem(R.id.DiverSendWebPageItem);
		// After idling, a freshly built options menu hides the upload item.
		ShadowLooper.idleMainLooper();
		RoboMenu menu = new RoboMenu(display);
		display.onCreateOptionsMenu(menu);
		assertFalse(menu.findItem(R.id.DiverUploadItem).isVisible());
		Intent chooser = shadowOf(display).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
		assertEquals(display.getString(R.string.app_name) + " Diver details for Ann Reef", send.getStringExtra(Intent.EXTRA_SUBJECT));
		ArrayList<Uri> files = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		// The page is written to diver.html in the temporary files directory and sent as a file
		// URI.
		assertEquals(Uri.fromFile(new File(SCUBALogGlobals.temporaryFilesDir, "diver.html")), files.get(0));
		String page = new String(Files.readAllBytes(new File(files.get(0).getPath()).toPath()));
		assertTrue(page.contains("Ann Reef"));
		// Open Water must come before Advanced, so the page lists certifications in date order.
		assertTrue(page.indexOf("Open Water") > 0 && page.indexOf("Open Water") < page.indexOf("Advanced"));
	}

	@Test
	public void sendingWithoutANameTellsTheUser() throws Exception {
		ExecutorService background = Executors.newSingleThreadExecutor();
		// AsyncTask work runs on a real thread here; shutting it down and awaiting it lets the
		// work finish before the looper runs what it posted to the main thread.
		ShadowPausedAsyncTask.overrideExecutor(background);
		SCUBALogDiverDisplay display = diverDisplay();
		shadowOf(display).clickMenuItem(R.id.DiverSendWebPageItem);
		background.shutdown();
		background.awaitTermination(20, TimeUnit.SECONDS);
		ShadowLooper.idleMainLooper();
		// No diver name was entered, so page creation fails with a toast, no chooser is started
		// and the screen stays open.
		assertEquals("Could not create web page for diver", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(display).getNextStartedActivity());
		assertFalse(display.isFinishing());
	}

	/**
	 * Event times keep growing across all tests, so each tap is later than any seen before.
	 */
	private static long clock = 1000;

	static void doubleTap(Activity a, float x) {
		for (int i = 0; i < 2; i++) {
			// Taps are 100 ms apart with up 10 ms after down, so each pair reads as one double tap
			// at the same x.
			clock += 100;
			a.dispatchTouchEvent(MotionEvent.obtain(clock, clock, MotionEvent.ACTION_DOWN, x, 100, 0));
			a.dispatchTouchEvent(MotionEvent.obtain(clock, clock + 10, MotionEvent.ACTION_UP, x, 100, 0));
		}
	}

	@Test
	public void displayACertificationAndStepWithDoubleTaps() {
		SCUBALogDiverDisplay display = diverWithTwoCertifications();
		((LinearLayout) display.findViewById(R.id.certification_list)).getChildAt(0).performClick();
		SCUBALogCertDisplay cert = open(display, SCUBALogCertDisplay.class);
		assertEquals("Certification 1", text(cert, R.id.certification_number));
		assertEquals("01/01/2010", text(cert, R.id.certification_date));
		assertEquals("Open Water", text(cert, R.id.certification));
		// A double tap at x 300 steps forward and one at x 10 steps back; past either end a toast
		// says so instead.
		doubleTap(cert, 300);
		assertEquals("Advanced", text(cert, R.id.certification));
		doubleTap(cert, 300);
		assertEquals("This is the last certification", ShadowToast.getTextOfLatestToast());
		// A double tap at x 160 leaves Advanced showing.
		doubleTap(cert, 160);
		assertEquals("Advanced", text(cert, R.id.certification));
		doubleTap(cert, 10);
		assertEquals("Open Water", text(cert, R.id.certification));
		doubleTap(cert, 10);
		assertEquals("This is the first certification", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aCertificationNeedsADateAndALevel() {
		SCUBALogDiverDisplay display = diverDisplay();
		shadowOf(display).clickMenuItem(R.id.DiverEditItem);
		SCUBALogDiverEdit edit = open(display, SCUBALogDiverEdit.class);
		((LinearLayout) edit.findViewById(R.id.certification_list)).getChildAt(0).performClick();
		SCUBALogCertEdit cert = open(edit, SCUBALogCertEdit.class);
		// Counting toasts proves the second save also toasted, since the latest text alone could
		// be left over from the first.
		int toasts = ShadowToast.shownToastCount();
		cert.findViewById(R.id.certification_save).performClick(); // today's date, no level
		assertEquals("Cannot save without date and certification level.", ShadowToast.getTextOfLatestToast());
		type(cert, R.id.certification, "Open Water");
		// An unparseable date blocks saving just as a missing level does.
		type(cert, R.id.certification_date, "soon");
		cert.findViewById(R.id.certification_save).performClick();
		assertEquals(toasts + 2, ShadowToast.shownToastCount());
		assertFalse(cert.isFinishing());
	}

	@Test
	public void helpFromBothDiverScreensOpensTheDiverTab() {
		SCUBALogDiverDisplay display = diverDisplay();
		shadowOf(display).clickMenuItem(R.id.DiverHelpItem);
		SCUBALogHelp help = open(display, SCUBALogHelp.class);
		// Both the display's and the editor's help item open the HELP_DIVER tab.
		assertEquals(SCUBALogHelp.HELP_DIVER, help.getTabHost().getCurrentTab());
		shadowOf(display).clickMenuItem(R.id.DiverEditItem);
		SCUBALogDiverEdit edit = open(display, SCUBALogDiverEdit.class);
		shadowOf(edit).clickMenuItem(R.id.DiverHelpItem);
		assertEquals(SCUBALogHelp.HELP_DIVER, open(edit, SCUBALogHelp.class).getTabHost().getCurrentTab());
	}

	@Test
	public void editCopyAndDeleteFromTheCertificationScreen() {
		SCUBALogDiverDisplay display = diverWithTwoCertifications();
		((LinearLayout) display.findViewById(R.id.certification_list)).getChildAt(1).performClick();
		// Peeked so the delete result can be handed back to the diver display below.
		Intent shown = shadowOf(display).peekNextStartedActivity();
		SCUBALogCertDisplay cert = open(display, SCUBALogCertDisplay.class);
		shadowOf(cert).clickMenuItem(R.id.CertificationEditItem);
		// A null date keeps 01/06/2012, so only the level changes.
		saveCertification(cert, null, "Rescue");
		assertEquals("Rescue", text(cert, R.id.certification));
		// Saving renumbers by date: the display follows the certification just saved.
		shadowOf(cert).clickMenuItem(R.id.CertificationEditItem);
		// Moving the date to 2009 makes it the earliest, so it becomes number 1 and the display
		// shows it under that number.
		saveCertification(cert, "01/01/2009", "Rescue");
		assertEquals("Certification 1 01/01/2009 Rescue", text(cert, R.id.certification_number) + " " + text(cert, R.id.certification_date) + " " + text(cert, R.id.certification));
		shadowOf(cert).clickMenuItem(R.id.CertificationCopyItem);
		// 01/06/2009 falls between the 2009 Rescue and the 2010 Open Water, so the copy is number
		// 2.
		saveCertification(cert, "01/06/2009", "Nitrox");
		assertEquals("Certification 2", text(cert, R.id.certification_number));
		assertEquals("Nitrox", text(cert, R.id.certification));

		// Delete hands the number back to the diver screen, which asks first.
		shadowOf(cert).clickMenuItem(R.id.CertificationDeleteItem);
		assertTrue(cert.isFinishing());
		shadowOf(display).receiveResult(shown, shadowOf(cert).getResultCode(), shadowOf(cert).getResultIntent());
		// Accepting removes Nitrox, number 2, leaving the 2009 Rescue and the 2010 Open Water.
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals(2, ((LinearLayout) display.findViewById(R.id.certification_list)).getChildCount());
		assertEquals("1 01/01/2009 Rescue", row(display, 0));
		assertEquals("2 01/01/2010 Open Water", row(display, 1));
	}

	static Uri picture(String name) throws Exception {
		File file = new File(SCUBALogGlobals.temporaryFilesDir, name);
		FileOutputStream out = new FileOutputStream(file);
		// A blank 40 by 25 JPEG is enough for the editors to load as a picture.
		Bitmap.createBitmap(40, 25, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		return Uri.fromFile(file);
	}

	static Bitmap card(Activity a) {
		// Reads the bitmap behind the card image view of any activity that has one.
		return ((BitmapDrawable) ((ImageView) a.findViewById(R.id.certification_card_image)).getDrawable()).getBitmap();
	}

	/**
	 * Native graphics mode makes JPEG encoding and decoding real, so loaded images have pixels to
	 * check.
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void cardImageAndPhotos() throws Exception {
		PhoneContent.install();
		SCUBALogDiverDisplay display = diverWithTwoCertifications();
		// Item 1 of row 0 edits the 2010 Open Water certification.
		rowMenu(display, 0, 1);
		Intent started = shadowOf(display).peekNextStartedActivity();
		SCUBALogCertEdit edit = open(display, SCUBALogCertEdit.class);
		edit.findViewById(R.id.certification_card_add_photo).performClick();
		Intent pick = shadowOf(edit).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picture("card.jpg")));
		assertNotNull(card(edit));
		edit.findViewById(R.id.certification_card_delete_photo).performClick();
		assertEquals(null, card(edit));

		edit.findViewById(R.id.certification_card_take_photo).performClick();
		Intent camera = shadowOf(edit).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// The camera result carries no data, so the picture is written first under the file name
		// in cameraFileName.
		picture(new File(SCUBALogGlobals.cameraFileName).getName());
		shadowOf(edit).receiveResult(camera, Activity.RESULT_OK, null);
		// Idling lets the captured picture load into the card view.
		ShadowLooper.idleMainLooper();
		assertNotNull(card(edit));

		edit.findViewById(R.id.certification_add_photo).performClick();
		shadowOf(edit).receiveResult(shadowOf(edit).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(picture("boat.jpg")));
		// A photo picked with add photo joins the gallery, apart from the card.
		assertEquals(1, ((Gallery) edit.findViewById(R.id.certification_photos)).getAdapter().getCount());
		edit.findViewById(R.id.certification_save).performClick();
		// Saving and handing back the result stores the card and the photo for the display to
		// show.
		shadowOf(display).receiveResult(started, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());

		((LinearLayout) display.findViewById(R.id.certification_list)).getChildAt(0).performClick();
		SCUBALogCertDisplay cert = open(display, SCUBALogCertDisplay.class);
		assertEquals(1, ((Gallery) cert.findViewById(R.id.certification_photos)).getAdapter().getCount());
		// Tapping the card opens the full card screen, which must show an image too.
		cert.findViewById(R.id.certification_card_image).performClick();
		SCUBALogCertCard full = open(cert, SCUBALogCertCard.class);
		assertNotNull(card(full));
	}
}
