/*
 * Checks that each main-screen button starts the activity it names and that the exit button
 * finishes the screen.
 */
package cc.lorrero.scubalog;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
	@Test
	public void eachButtonStartsTheActivityItNames() {
		SCUBALog main = TestPhone.startApp();
		// The first start opens the settings by itself.
		assertEquals(SCUBALogPreferences.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		// The two arrays pair by index; the settings intent from the first start was taken off the
		// queue first, so each click's intent comes next.
		int[] buttons = { R.id.dive_log, R.id.add_dive, R.id.dive_sites, R.id.diver_details };
		Class<?>[] started = { SCUBALogDiveList.class, SCUBALogDiveEdit.class, SCUBALogSiteList.class, SCUBALogDiverDisplay.class };
		for (int i = 0; i < buttons.length; i++) {
			main.findViewById(buttons[i]).performClick();
			assertEquals(started[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		}
		main.findViewById(R.id.exit).performClick();
		assertEquals(true, main.isFinishing());
	}
}
