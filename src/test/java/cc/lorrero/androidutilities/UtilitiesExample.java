package cc.lorrero.androidutilities;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.speech.tts.TextToSpeech;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTextToSpeech;

import placenames.PlaceNameServer;

/**
 * The README's example of the androidutilities library: locate, name the place, say it. The host's
 * part: a GPS fix, the place-name server of stubs/placenames as the HTTP proxy, a speech engine that
 * speaks US English and reports that it is ready. Not part of the test run:
 * mvn -q test -Dtest=UtilitiesExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class UtilitiesExample {
	@Test
	public void locateNameAndSay() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		PlaceNameServer placeNames = PlaceNameServer.start();
		ShadowTextToSpeech.addLanguageAvailability(Locale.US);

		LocateMe.locateMe(context, 60, 0, new LocatedMe() {
			@Override
			public void onLocated(Location here) {
				String name = NameThisLocation.nameThisLocation(context, here, NameThisLocation.LocationNamer.GEONAMES, null, null);
				System.out.println("Located " + here.getLatitude() + ", " + here.getLongitude() + ": " + name);
				TalkToMe.speakOnlyThis(context, "You are near " + name);
			}
		});

		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(28.45);
		fix.setLongitude(34.45);
		fix.setAccuracy(10);
		fix.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		ShadowLooper.idleMainLooper();

		ShadowTextToSpeech engine = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
		engine.getOnInitListener().onInit(TextToSpeech.SUCCESS);
		ShadowLooper.idleMainLooper();
		System.out.println("Spoke: \"" + engine.getLastSpokenText() + "\"" + (engine.isShutdown() ? ", then shut the engine down" : ""));
		placeNames.stop();
	}
}
