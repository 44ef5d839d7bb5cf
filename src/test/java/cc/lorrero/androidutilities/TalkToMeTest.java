/*
 * Tests TalkToMe on Robolectric's TextToSpeech. The library creates the engine, and the test plays
 * its start-up by calling the engine's init listener through engineStarts. speakOnlyThis speaks
 * one text once the engine is ready, then shuts the engine down after the main looper runs. A
 * TalkToMe object instead keeps a queue and calls back with true when all is spoken, or false when
 * it cannot speak. US English must be made available before the engine starts; otherwise a toast
 * is shown and nothing is spoken.
 */
package cc.lorrero.androidutilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.speech.tts.TextToSpeech;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

/** TalkToMe on Robolectric's TextToSpeech: the host's part is the engine reporting that it is ready. */
@RunWith(RobolectricTestRunner.class)
public class TalkToMeTest {
	private Context context;
	/**
	 * Each value the queue's callback gets: true once everything is spoken, false when the engine
	 * cannot speak.
	 */
	private final List<Boolean> talked = new ArrayList<>();

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
	}

	/** The engine the library made last reports its start-up status. */
	private static ShadowTextToSpeech engineStarts(int status) {
		// Takes the most recently created engine, so call this right after the call that made the
		// engine.
		ShadowTextToSpeech engine = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
		engine.getOnInitListener().onInit(status);
		return engine;
	}

	@Test
	public void speakOnlyThisSpeaksOnceTheEngineIsReadyThenShutsItDown() {
		ShadowTextToSpeech.addLanguageAvailability(Locale.US);
		TalkToMe.speakOnlyThis(context, "Dive site saved");
		ShadowTextToSpeech engine = engineStarts(TextToSpeech.SUCCESS);

		assertEquals("Dive site saved", engine.getLastSpokenText());
		assertFalse(engine.isShutdown());
		// The shutdown waits for the main looper, so it comes after the text was spoken.
		ShadowLooper.idleMainLooper();
		assertTrue(engine.isShutdown());
	}

	@Test
	public void twoQuickOneShotsBothSpeakAndBothEnginesShutDown() {
		ShadowTextToSpeech.addLanguageAvailability(Locale.US);
		TalkToMe.speakOnlyThis(context, "Dive saved");
		// Kept before the second call, because that call makes a newer last instance.
		ShadowTextToSpeech first = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
		TalkToMe.speakOnlyThis(context, "Site saved");
		ShadowTextToSpeech second = engineStarts(TextToSpeech.SUCCESS);
		// The engines become ready in reverse order, and each still speaks its own text.
		first.getOnInitListener().onInit(TextToSpeech.SUCCESS);
		ShadowLooper.idleMainLooper();
		assertEquals("Dive saved", first.getLastSpokenText());
		assertEquals("Site saved", second.getLastSpokenText());
		assertTrue(first.isShutdown() && second.isShutdown());
	}

	@Test
	public void theQueueSpeaksEachAdditionAndCallsBackWhenAllAreSpoken() {
		ShadowTextToSpeech.addLanguageAvailability(Locale.US);
		TalkToMe talker = new TalkToMe(context, null, talked::add);
		talker.addToSpeechQueue("Hi");
		talker.startSpeechQueue();
		talker.addToSpeechQueue("there");
		ShadowTextToSpeech engine = engineStarts(TextToSpeech.SUCCESS);
		// "Hi", added before the start, and "there", added while the engine was starting, are
		// spoken as one utterance.
		assertEquals(Arrays.asList("Hithere"), engine.getSpokenTextList());

		talker.addToSpeechQueue("one");
		// A null addition speaks nothing.
		talker.addToSpeechQueue(null);
		talker.addToSpeechQueue("two");
		assertEquals(Arrays.asList("Hithere", "one", "two"), engine.getSpokenTextList());
		assertTrue(talked.isEmpty());
		// The callback comes only after the looper runs, and only once.
		ShadowLooper.idleMainLooper();
		assertEquals(Arrays.asList(true), talked);

		talker.shutdownSpeechQueue();
		assertTrue(engine.isStopped());
		assertTrue(engine.isShutdown());
	}

	@Test
	public void anEngineThatFailsOrLacksUSEnglishIsReportedAndSpeaksNothing() {
		TalkToMe talker = new TalkToMe(context, "Hello", talked::add);
		talker.startSpeechQueue();
		// No language was made available, so even a successful start leads to the toast and a
		// false callback.
		ShadowTextToSpeech engine = engineStarts(TextToSpeech.SUCCESS);
		assertEquals("You need to install TextToSpeech", ShadowToast.getTextOfLatestToast());
		assertEquals(Arrays.asList(false), talked);

		ShadowTextToSpeech.addLanguageAvailability(Locale.US);
		TalkToMe.speakOnlyThis(context, "Hello");
		// With the language now available, an ERROR start speaks nothing and shows a second toast.
		engine = engineStarts(TextToSpeech.ERROR);
		assertEquals(0, engine.getSpokenTextList().size());
		assertEquals(2, ShadowToast.shownToastCount());
	}
}
