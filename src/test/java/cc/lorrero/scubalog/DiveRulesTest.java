package cc.lorrero.scubalog;

import static cc.lorrero.scubalog.DiveKit.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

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
		SCUBALogDiveDisplay display = open(SCUBALogDiveDisplay.class, diveNumber(1));
		assertEquals("12.5", text(display, R.id.max_depth));
		assertEquals("Max depth (m)", text(display, R.id.max_depth_label));
		assertEquals("24.5", fetch(1).temperature);
		assertEquals(2, fetch(1).measureIn);
	}

	@Test
	public void latLongFormatsKeepTheSign() {
		start();
		String[] formats = { "-12° 30.750'", "-12° 30' 45\"", "-12.513°" };
		for (int format = 1; format <= 3; format++) {
			SCUBALogGlobals.latLongFormat = format;
			assertEquals(formats[format - 1], SCUBALogUtilities.formatLatLong(-12.5125));
		}
		SCUBALogDiveParcel south = dive("01/03/2026", 600, 650, "Reef", "20");
		south.latitude = -12.5125;
		south.longitude = -70.25;
		store(south);
		SCUBALogDiveEdit edit = open(SCUBALogDiveEdit.class, diveNumber(1));
		assertEquals("-70.250°", text(edit, R.id.longitude));
		edit.findViewById(R.id.save).performClick();
		assertTrue(edit.isFinishing());
		assertEquals(-12.513, fetch(1).latitude, 1e-9);
		assertEquals(-70.25, fetch(1).longitude, 1e-9);
	}

	@Test
	public void aNewDiveCarriesOverTheTimeOutAndGroupOfADiveEndedWithinADay() {
		start();
		SCUBALogDiveParcel last = dive("01/03/2026", 0, 90, "Reef", "20");
		last.dateAndTimeIn = System.currentTimeMillis() / 60000L - 23 * 60; // ended 21.5 hours ago
		last.timeIn = (int) (last.dateAndTimeIn % 1440);
		last.timeOut = (last.timeIn + 90) % 1440;
		last.endPressureGroup = 'D';
		store(last);
		SCUBALogDiveEdit edit = newDive();
		assertEquals(SCUBALogUtilities.formatTime(last.timeOut, false), text(edit, R.id.last_time_out));
		assertEquals("D", ((Spinner) edit.findViewById(R.id.last_pressure_group)).getSelectedItem().toString());
	}
}
