/*
 * Wraps one TextToSpeech engine: init or attach creates it, onInit sets ready, and detach shuts it
 * down. Until ready, speak keeps the text in pending for onInit to speak.
 */
package app.brirelin.com;

import android.app.Activity;
import android.content.Context;
import android.speech.tts.TextToSpeech;

// Text-to-speech for the page's text; what is asked for before the engine is ready is spoken once it is.
public class Speaker implements TextToSpeech.OnInitListener {

    private TextToSpeech textToSpeech;
    private boolean ready = false;
    /**
     * Only the latest text waits; a second call before init replaces the first.
     */
    private String pending;

    public void init(Context context) {
        // The application context keeps the engine from holding on to the activity.
        textToSpeech = new TextToSpeech(context.getApplicationContext(), this);
    }

    public void attach(Activity activity) {
        init(activity);
    }

    @Override
    public void onInit(int status) {
        ready = status == TextToSpeech.SUCCESS;
        if (ready && pending != null) {
            speak(pending);
            pending = null;
        }
    }

    public void speak(String text) {
        if (ready)
            textToSpeech.speak(text, TextToSpeech.QUEUE_FLUSH, null, null);
        else
            pending = text;
    }

    public void detach() {
        if (textToSpeech != null)
            textToSpeech.shutdown();
        textToSpeech = null;
        ready = false;
    }
}
