/*
 * Speaks text with Android TextToSpeech, holding words back until the engine is ready.
 * startSpeechQueue builds the engine, and myOnInitListener enables speech when init succeeds, US
 * English is available and, if there is a done callback, the completion listener can be set; it
 * then calls startSpeechQueue again to speak the held text. Each chunk spoken raises
 * numberOfUtterances, and the completion listener lowers it and tells callThisWhenDone once it
 * reaches zero. speakOnlyThis builds a one-shot talker whose callback shuts its engine down.
 */
package cc.lorrero.androidutilities;

import android.content.Context;
import android.speech.tts.TextToSpeech;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Locale;

public class TalkToMe {
	/**
	 * The newest one-shot talker. Each is cleared only by its own cleaner, so an older talker
	 * finishing leaves a newer one in place.
	 */
	private static TalkToMe oneTimeTalker;
	/**
	 * Shuts down this one-shot talker's engine once its speech has finished or failed.
	 */
	private final TalkedToMe myCleaner = new TalkedToMe() {
			@Override
			public void onTalkedToMe(boolean spokeOK) {
				shutdownSpeechQueue();
				if ( oneTimeTalker == TalkToMe.this ) oneTimeTalker = null;
			}
	};
	
	public static void speakOnlyThis(Context inThisContext, String whatToSayOnly){
		if ( whatToSayOnly != null ) {
			oneTimeTalker = new TalkToMe(inThisContext, whatToSayOnly, null);
			// Set after construction because myCleaner belongs to the new instance.
			oneTimeTalker.callThisWhenDone = oneTimeTalker.myCleaner;
			oneTimeTalker.startSpeechQueue();
		}
	}

	
	private final TextToSpeech.OnInitListener myOnInitListener = new TextToSpeech.OnInitListener() {

		@Override
		public void onInit(int status) {

			// Initialization successful 
			// US English is available
			// The completion listener could be set, if one is needed
			if ( status == TextToSpeech.SUCCESS && mySpeaker.isLanguageAvailable(Locale.US) >= TextToSpeech.LANG_COUNTRY_AVAILABLE &&
					( callThisWhenDone == null || mySpeaker.setOnUtteranceCompletedListener(myOnUtteranceCompletedListener) == TextToSpeech.SUCCESS) 
			) {
				speakingPossible = true;
				startSpeechQueue();
			} else {
				// On failure the callback gets false, which for a one-shot talker shuts its engine
				// down.
				Toast.makeText(inThisContext, "You need to install TextToSpeech", Toast.LENGTH_LONG).show();
				if ( callThisWhenDone != null ) 
					callThisWhenDone.onTalkedToMe(false);
			}
		
		}
	};

	private final TextToSpeech.OnUtteranceCompletedListener myOnUtteranceCompletedListener = new TextToSpeech.OnUtteranceCompletedListener() {
		@Override
		public void onUtteranceCompleted(String utteranceId) {
			// Every utterance shares one ID, so this count is the only sign of the last one
			// finishing.
			numberOfUtterances--;
			if ( numberOfUtterances == 0 && callThisWhenDone != null )
				callThisWhenDone.onTalkedToMe(true);
		}
	};

	

	private TextToSpeech mySpeaker;
	private boolean speakingPossible;
	private String whatToSay;
	private Context inThisContext;
	private TalkedToMe callThisWhenDone;
	private int numberOfUtterances;

	public TalkToMe() {
		mySpeaker = null;
		speakingPossible = false;
		whatToSay = null;
		callThisWhenDone = null;
		numberOfUtterances = 0;
	}

	public TalkToMe(Context newInThisContext, String newWhatToSay, TalkedToMe newCallThisWhenDone) {
		this();
		inThisContext = newInThisContext;	
		whatToSay = newWhatToSay;
		callThisWhenDone = newCallThisWhenDone;
	}




	public void startSpeechQueue() {
		if ( speakingPossible ) {
			addToSpeechQueue(whatToSay);
			// Cleared so the held words are not spoken twice.
			whatToSay = null;
		} else {
			// If speech is not yet ready, call me back when it is
			mySpeaker = new TextToSpeech(inThisContext, myOnInitListener);
		}
	}



	public void addToSpeechQueue(String addTheseWords ) {
		if ( addTheseWords != null ) {
			if ( speakingPossible ) {
				// Speak the provided words
				HashMap<String,String> speechParameters = new HashMap<String,String>();
				speechParameters.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID,"WHAT_I_SAID");

				// NB: There must have been an OnUtteranceCompletedListener if the callThisWhenDone is provided
				numberOfUtterances++;
				mySpeaker.speak(addTheseWords, TextToSpeech.QUEUE_ADD, speechParameters);
			} else {
				// Otherwise save the words till speech is ready
				if ( whatToSay == null )
					whatToSay = addTheseWords;
				else
					whatToSay += addTheseWords;
			}
		}
	}

	
	
	public void shutdownSpeechQueue() {
		if ( mySpeaker != null ) {
			mySpeaker.stop();
			// Cleared so later words are held again and the next startSpeechQueue builds a new
			// engine.
			speakingPossible = false;
			mySpeaker.shutdown();
			mySpeaker = null;
		}

		whatToSay = null;
		numberOfUtterances = 0;
	}
}
