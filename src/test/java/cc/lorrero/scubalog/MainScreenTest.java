package cc.lorrero.scubalog;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Environment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
	@Before
	public void phone() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
	}

	@Test
	public void eachButtonStartsTheActivityItNames() {
		SCUBALog main = Robolectric.buildActivity(SCUBALog.class).setup().get();
		// The first start opens the settings by itself.
		assertEquals(SCUBALogPreferences.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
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
