/*
 * Robolectric tests of dive rules: required fields on save, times that wrap past midnight, units
 * guessed for dives stored without them, signed latitude and longitude, SAC rates from actual
 * bottom time, carry-over from a recent dive, UTF-8 upload text and blank statistics. Most tests
 * call start(), then build or store dives with DiveKit's static helpers and check screen text or
 * the stored dive through fetch.
 */
package cc.lorrero.scubalog;

import static cc.lorrero.scubalog.DiveKit.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DiveRulesTest {

	@Test
	public void saveNeedsSiteTimeInAndTimeOut() {
		start();
		SCUBALogDiveEdit edit = newDive();
		times(edit, "9:00", "9:40");
		edit.findViewById(R.id.save).performClick();
		assertEquals("Cannot save without date, site, time in, and time out", ShadowToast.getTextOfLatestToast());
		// With the site set, an unparseable time out still blocks saving: the editor stays open
		// and no dive 1 is stored.
		enter(edit, R.id.site, "Reef");
		enter(edit, R.id.time_out, "later");
		edit.findViewById(R.id.save).performClick();
		assertFalse(edit.isFinishing());
		assertEquals(null, fetch(1));
	}

	@Test
	public void timesWrapAcrossMidnight() {
		start();
		SCUBALogDiveEdit edit = newDive();
		enter(edit, R.id.last_time_out, "22:00");
		enter(edit, R.id.time_in, "23:50");
		enter(edit, R.id.time_out, "0:20");
		// 22:00 to 23:50 is 110 minutes, shown as 01:50; 23:50 to 0:20 wraps midnight and gives 30
		// minutes.
		assertEquals("01:50", text(edit, R.id.surface_interval));
		assertEquals("00:30", text(edit, R.id.actual_bottom_time));
		enter(edit, R.id.time_in, "");
		enter(edit, R.id.actual_bottom_time, "40");
		assertEquals("23:40", text(edit, R.id.time_in)); // time out less bottom time
	}

	@Test
	public void aDiveSavedWithoutUnitsHasThemGuessedWhenShown() {
		start();
		SCUBALogDiveParcel old = dive("01/03/2026", 600, 650, "Reef", "12.5 m");
		old.temperature = "24.5 C";
		old.measureIn = 0;
		store(old);
		// Opening the display strips the suffixes and stores the guessed unit code 2 back, which
		// fetch then reads.
		SCUBALogDiveDisplay display = open(SCUBALogDiveDisplay.class, diveNumber(1));
		assertEquals("12.5", text(display, R.id.max_depth));
		assertEquals("Max depth (m)", text(display, R.id.max_depth_label));
		assertEquals("24.5", fetch(1).temperature);
		assertEquals(2, fetch(1).measureIn);
	}

	@Test
	public void latLongFormatsKeepTheSign() {
		start();
		String[] formats = { "-12° 30.750'", "-12° 30' 45\"", "-12.513°", "-0° 39.120'", "-0° 39'  7\"" };
		for (int format = 1; format <= 5; format++) {
			// Formats 1, 2 and 3 show -12.5125, then formats 1 and 2 show -0.652, whose zero
			// degrees leave only the sign to mark it negative; 0.652 × 60 = 39.12 minutes, or 39'
			// 7.2".
			SCUBALogGlobals.latLongFormat = (format - 1) % 3 + 1;
			assertEquals(formats[format - 1], SCUBALogUtilities.formatLatLong(format > 3 ? -0.652 : -12.5125));
		}
		// latLongFormat is static, so it is reset to 1 before the editor reads it.
		SCUBALogGlobals.latLongFormat = 1;
		SCUBALogDiveParcel south = dive("01/03/2026", 600, 650, "Reef", "20");
		south.latitude = -12.5125;
		south.longitude = -0.652;
		store(south);
		SCUBALogDiveEdit edit = open(SCUBALogDiveEdit.class, diveNumber(1));
		assertEquals("-0° 39.120'", text(edit, R.id.longitude));
		edit.findViewById(R.id.save).performClick();
		assertTrue(edit.isFinishing());
		assertEquals(-12.5125, fetch(1).latitude, 1e-9);
		assertEquals(-0.652, fetch(1).longitude, 1e-9);
	}

	@Test
	public void sacRatesUseTheActualBottomTimeInTheEditorAndTheStatistics() {
		start();
		SCUBALogDiveEdit edit = newDive();
		times(edit, "9:00", "9:40");
		enter(edit, R.id.max_depth, "18");
		enter(edit, R.id.start_pressure, "210");
		enter(edit, R.id.end_pressure, "70");
		assertEquals("1.25", text(edit, R.id.sac_rate)); // 140 bar / 40 min / 2.8 bar
		enter(edit, R.id.max_depth, "19.5");
		assertEquals("1.19", text(edit, R.id.sac_rate));

		SCUBALogDiveParcel rnt = dive("01/03/2026", 540, 580, "Reef", "18");
		rnt.residualNitrogenTime = 12;
		// 52 total less 12 residual is 40 minutes, the same as 9:00 to 9:40; using 52 would give
		// 0.96, not the 1.25 maximum.
		rnt.totalBottomTime = 52;
		SCUBALogDiveParcel blankTbt = dive("02/03/2026", 540, 580, "Reef", "18");
		rnt.startPressure = blankTbt.startPressure = "210";
		rnt.endPressure = "70";
		// 112 bar over 40 minutes at 2.8 bar gives the 1.00 minimum.
		blankTbt.endPressure = "98";
		store(rnt, blankTbt);
		SCUBALogDiveList list = diveList();
		shadowOf(list).clickMenuItem(R.id.DiveStatsItem);
		SCUBALogDiveStats stats = open(SCUBALogDiveStats.class, next(list));
		assertTexts(stats, new int[] { R.id.max_sac_rate, R.id.min_sac_rate, R.id.avg_sac_rate_number }, "1.25", "1.00", "(2 dives)");
	}

	@Test
	public void aNewDiveCarriesOverTheTimeOutAndGroupOfADiveEndedWithinADay() {
		start();
		SCUBALogDiveParcel last = dive("01/03/2026", 0, 90, "Reef", "20");
		last.dateAndTimeIn = System.currentTimeMillis() / 60000L - 23 * 60; // ended 21.5 hours ago
		// Minutes since the epoch mod 1440 give the minute of the day; time out wraps the same
		// way.
		last.timeIn = (int) (last.dateAndTimeIn % 1440);
		last.timeOut = (last.timeIn + 90) % 1440;
		last.endPressureGroup = 'D';
		store(last);
		SCUBALogDiveEdit edit = newDive();
		assertEquals(SCUBALogUtilities.formatTime(last.timeOut, false), text(edit, R.id.last_time_out));
		assertEquals("D", ((Spinner) edit.findViewById(R.id.last_pressure_group)).getSelectedItem().toString());
	}

	@Test
	public void uploadedTextKeepsAccentsAndOtherScripts() throws Exception {
		java.io.ByteArrayOutputStream sent = new java.io.ByteArrayOutputStream();
		// writeTo must encode UTF-8 for the non-ASCII text to decode back unchanged.
		new StringBodyWithNull("\u00c9pave \u6c88\u8239").writeTo(sent);
		assertEquals("\u00c9pave \u6c88\u8239", sent.toString("UTF-8"));
	}

	@Test
	public void statisticsWithNothingToAverageLeaveThoseFieldsBlank() {
		start();
		SCUBALogGlobals.defaultMeasure = 0;
		SCUBALogDiveParcel noUnits = dive("01/03/2026", 600, 650, "Reef", "12");
		noUnits.measureIn = 0;
		store(noUnits);
		SCUBALogDiveStats stats = open(SCUBALogDiveStats.class, new Intent());
		// With measureIn and defaultMeasure both 0, the depth and SAC averages show as empty text.
		assertTexts(stats, new int[] { R.id.avg_max_depth, R.id.min_sac_rate, R.id.avg_sac_rate }, "", "", "");
	}
}
