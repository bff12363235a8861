/*
 * Wraps one Android TextToSpeech engine behind a lazily created shared instance. initTTS replaces
 * any previous engine and starts an asynchronous init. Its callback either sets the language and
 * marks the manager ready, or shuts the engine down and clears it when the locale is not
 * available. The speak methods and getTTS act on whatever engine is current, so the speak methods
 * do nothing once it has been cleared.
 */
package com.d4d.anelbee.controllers;

import android.content.Context;
import android.speech.tts.TextToSpeech;

import com.d4d.anelbee.misc.MyLogger;

import java.util.Locale;

public class TtsManager {

    private static TtsManager instance = null;

    /**
     * Created on the first call; later calls return the same object.
     */
    public static TtsManager getInstance() {
        if (instance != null) {
            return instance;
        }
        instance = new TtsManager();
        return instance;
    }

    public final String TAG = "TtsManager";

    private TextToSpeech tts;
    private boolean isReady;
    private Locale activeLocale;
    private String activeLanguageCode;

    public TtsManager() {
        tts = null;
        isReady = false;
    }

    public boolean isReady() {
        if (tts != null) {
            return isReady;
        }
        return false;
    }

    /**
     * A null locale falls back to the device default. isReady stays false until onInit accepts the
     * language, so callers must check isReady rather than assume readiness right after this
     * returns.
     */
    public void initTTS(Context context, Locale locale) {
        if (tts != null) {
            tts.stop();
            tts.shutdown();
            tts = null;
        }
        isReady = false;
        MyLogger.Instance().info(TAG + " -> Initiating tts...");

        if (locale == null) {
            activeLocale = Locale.getDefault();
        }
        else {
            activeLocale = locale;
        }

        MyLogger.Instance().info(TAG + " -> ttsActiveLocale: " + activeLocale);

        tts = new TextToSpeech(context, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                // On ERROR nothing changes: tts stays set and isReady stays false.
                if (status != TextToSpeech.ERROR) {
                    MyLogger.Instance().info(String.format("TTS lang (locale %s) status: %s",
                            activeLocale.toString(),
                            getLanguageStatusString(activeLocale)
                    ));

                    // isLanguageAvailable returns 0 to 2 for the three available levels and
                    // negative codes for missing data or no support. So >= LANG_AVAILABLE accepts
                    // a language, country or variant match.
                    if (tts.isLanguageAvailable(activeLocale) >= TextToSpeech.LANG_AVAILABLE) {
                        tts.setLanguage(activeLocale);
                        isReady = true;
                        MyLogger.Instance().info(TAG + " -> TTS is ready!");
                    }
                    else {
                        MyLogger.Instance().info(TAG + " -> Language \"" + activeLocale.toString() + "\" is not supported.");
                        isReady = false;
                        tts.stop();
                        tts.shutdown();
                        tts = null;
                    }
                }
            }
        });
    }

    public TextToSpeech getTTS() {
        return tts;
    }

    /**
     * QUEUE_FLUSH drops pending utterances, while speakInQueue uses QUEUE_ADD to append. Both
     * check only tts, not isReady.
     */
    public void speakFlush(String text, String utteranceId) {
        if (tts != null) {
            tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, utteranceId);
        }
    }

    public void speakInQueue(String text, String utteranceId) {
        if (tts != null) {
            tts.speak(text, TextToSpeech.QUEUE_ADD, null, utteranceId);
        }
    }

    private String getLanguageStatusString(Locale locale) {
        if (tts == null) {
            return "TTS is not initialized!";
        }

        switch(tts.isLanguageAvailable(locale)) {
            case TextToSpeech.LANG_AVAILABLE:
                return "Language_available";
            case TextToSpeech.LANG_COUNTRY_AVAILABLE:
                return "Lang_country_available";
            case TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE:
                return "Lang_country_var_available";
            case TextToSpeech.LANG_MISSING_DATA:
                return "lang_missing_data";
            case TextToSpeech.LANG_NOT_SUPPORTED:
                return "lang_not_supported";
        }

        // Codes outside the five listed give an empty string.
        return "";
    }
}
