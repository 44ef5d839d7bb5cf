/*
 * Static steps shared by the dive tests, which import them whole. start() resets the app's static
 * dive count and order, starts the app and keeps it in main. newDive, diveList, store and fetch
 * all use main, so every test calls start() first. Robolectric does not launch screens, so a test
 * takes the started intent with next, builds the screen with open, and hands a finished screen's
 * result back with save. Dives go straight into the database through SCUBALogDBAdapter, which is
 * opened and closed on each call.
 */
package cc.lorrero.scubalog;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Shared steps for the dive tests: start the app, open screens, type into fields, store dives. */
final class DiveKit {
	/**
	 * The main screen from the latest start(), used by every helper that needs a context or the
	 * home buttons.
	 */
	static SCUBALog main;
	/**
	 * Counts the dives built by dive() over the whole run; nothing resets it.
	 */
	private static int seeded;

	static SCUBALog start() {
		// These globals are static and outlive a test, so each start sets them back.
		SCUBALogGlobals.numberOfDives = 0;
		SCUBALogGlobals.orderedDiveNumbers = null;
		main = TestPhone.startApp();
		// Taking this intent here leaves next(main) free for the screen the test opens.
		shadowOf(main).getNextStartedActivity(); // the first start opens the settings
		return main;
	}

	static <T extends Activity> T open(Class<T> screen, Intent intent) {
		// setup() takes the screen from creation through to visible; idling then runs the work it
		// posted.
		T activity = Robolectric.buildActivity(screen, intent).setup().get();
		ShadowLooper.idleMainLooper();
		return activity;
	}

	static Intent next(Activity activity) {
		return shadowOf(activity).getNextStartedActivity();
	}

	static Intent diveNumber(int number) {
		return new Intent().putExtra("cc.lorrero.scubalog.db_dive_number", number);
	}

	static SCUBALogDiveEdit newDive() {
		main.findViewById(R.id.add_dive).performClick();
		return open(SCUBALogDiveEdit.class, next(main));
	}

	static SCUBALogDiveList diveList() {
		main.findViewById(R.id.dive_log).performClick();
		return open(SCUBALogDiveList.class, next(main));
	}

	/** Types into a field and moves on to the notes. */
	static void enter(Activity activity, int id, String text) {
		activity.findViewById(id).requestFocus();
		((TextView) activity.findViewById(id)).setText(text);
		// Moving focus to another field takes it off this one, so the screen handles the finished
		// entry before the test reads computed fields.
		activity.findViewById(R.id.notes).requestFocus();
	}

	static void times(Activity activity, String in, String out) {
		enter(activity, R.id.time_in, in);
		enter(activity, R.id.time_out, out);
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static void assertTexts(Activity activity, int[] ids, String... texts) {
		for (int i = 0; i < ids.length; i++) {
			assertEquals(texts[i], text(activity, ids[i]));
		}
	}

	/** Saves the edit screen and hands its result back to the screen that opened it. */
	static void save(SCUBALogDiveEdit edit, Activity caller, Intent opened) {
		edit.findViewById(R.id.save).performClick();
		// Robolectric records the result but does not deliver it, so it is passed to the caller
		// here.
		shadowOf(caller).receiveResult(opened, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
	}

	static long minutes(String date) { // dd/MM/yyyy
		String[] d = date.split("/");
		// Days since the epoch times 1440 minutes a day; day 1 gives 1440.
		return java.time.LocalDate.of(Integer.parseInt(d[2]), Integer.parseInt(d[1]), Integer.parseInt(d[0])).toEpochDay() * 1440;
	}

	static SCUBALogDiveParcel dive(String date, int timeIn, int timeOut, String site, String depth) {
		SCUBALogDiveParcel dive = new SCUBALogDiveParcel();
		// Starts at 101 and keeps growing; the tests fetch stored dives by position (1, 2, 3), not
		// by this number.
		dive.diveNumber = 100 + ++seeded;
		dive.dateAndTimeIn = minutes(date) + timeIn;
		dive.timeIn = timeIn;
		dive.timeOut = timeOut;
		// Bottom time in minutes; 600 to 650 gives 50.
		dive.actualBottomTime = timeOut - timeIn;
		dive.site = site;
		dive.maxDepth = depth;
		return dive;
	}

	static void store(SCUBALogDiveParcel... dives) {
		SCUBALogDBAdapter db = new SCUBALogDBAdapter(main).open();
		for (SCUBALogDiveParcel dive : dives) {
			db.addDive(dive);
		}
		db.close();
	}

	static SCUBALogDiveParcel fetch(int number) {
		SCUBALogDBAdapter db = new SCUBALogDBAdapter(main).open();
		SCUBALogDiveParcel dive = db.fetchDiveParcel(number);
		db.close();
		return dive;
	}

	static String sites(SCUBALogDiveList list) {
		List<Object> sites = new ArrayList<Object>();
		for (int i = 0; i < list.getListAdapter().getCount(); i++) {
			// Each adapter row is a map whose location entry holds the site name.
			sites.add(((Map<?, ?>) list.getListAdapter().getItem(i)).get("location"));
		}
		return sites.toString();
	}

	static void tapRow(SCUBALogDiveList list, int row) { // once the list is laid out
		// Idling first lets the list lay out its rows.
		ShadowLooper.idleMainLooper();
		shadowOf(list.getListView()).performItemClick(row);
	}

	/** Long-presses a row of the list and picks the context menu item with this title. */
	static void contextItem(SCUBALogDiveList list, int row, String title) {
		ShadowLooper.idleMainLooper();
		list.getListView().getChildAt(row).performLongClick();
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		int i = 0;
		// Scans the menu rows from the top for the first whose text equals title.
		while (!menu.getListView().getItemAtPosition(i).toString().equals(title)) {
			i++;
		}
		shadowOf(menu).clickOnItem(i);
	}

	static void answerYes() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** Two quick taps at this fraction of the screen width. */
	static void doubleTap(Activity activity, double across) {
		// across 0.1 lands near the left edge and 0.9 near the right; y stays at 200 pixels.
		float x = (float) (across * activity.getResources().getDisplayMetrics().widthPixels);
		long t = SystemClock.uptimeMillis();
		int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP };
		long[] at = { 0, 10, 100, 110 };
		for (int i = 0; i < 4; i++) {
			// at[i & 2] gives each tap its own down time: 0 for the first down and up, 100 for the
			// second pair, with event times of 0, 10, 100 and 110 ms.
			activity.dispatchTouchEvent(MotionEvent.obtain(t + at[i & 2], t + at[i], actions[i], x, 200, 0));
		}
	}
}
