/*
 * Stand-in for pocketsphinx-android's RecognitionListener: the callbacks that
 * SpeechRecognizerExtend (stand-in) posts to the main looper.
 */
package edu.cmu.pocketsphinx;

public interface RecognitionListener {
    void onBeginningOfSpeech();
    void onEndOfSpeech();
    /** Per audio buffer; null while nothing is recognized. */
    void onPartialResult(Hypothesis hyp);
    /** Once per stop(); may be null. */
    void onResult(Hypothesis hyp);
    void onError(Exception e);
    /** startListening's timeout passed without speech. */
    void onTimeout();
    /** The audio stream (setMicFlag(false)) ended. */
    void onEndFile();
}
