/*
 * Wraps Android TextToSpeech. The constructor starts the engine asynchronously and, when it
 * reports success, sets the device's default locale; failures are only logged. Both speak methods
 * reset pitch and rate, lowercase the text and replace anything still being spoken.
 */
package com.jalbetra.tictacbomba;

import android.content.Context;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import java.util.Locale;

class Tts {

    public TextToSpeech mTTS;


    public Tts(Context ctx){
        mTTS = new TextToSpeech(ctx, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                if (status == TextToSpeech.SUCCESS) {
                    int result = mTTS.setLanguage(Locale.getDefault());
                    if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                        Log.e("TTS", "Language not supported");
                    }
                } else {
                    Log.e("TTS", "Initialization failed");
                }
            }
        });
    }



    public void speak(String text) {
        mTTS.setPitch(1);
        mTTS.setSpeechRate(1);
        mTTS.speak(text.toLowerCase(), TextToSpeech.QUEUE_FLUSH, null);
    }

    /**
     * tempo is the speech rate, where 1 is normal; MainActivity passes 1.5.
     */
    public void speak(String text, float tempo) {
        mTTS.setPitch(1);
        mTTS.setSpeechRate(tempo);
        mTTS.speak(text.toLowerCase(), TextToSpeech.QUEUE_FLUSH, null);
    }

}
