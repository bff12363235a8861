/*
 * Stand-in for pocketsphinx-android's RecognitionListener: the callbacks SpeechRecognizerExtend
 * (stand-in) posts to the main looper.
 */
package edu.cmu.pocketsphinx;

public interface RecognitionListener {

    void onBeginningOfSpeech();

    void onEndOfSpeech();

    /** Per audio buffer; hyp is null while nothing is recognized. */
    void onPartialResult(Hypothesis hyp);

    /** Once per stop(); hyp may be null. */
    void onResult(Hypothesis hyp);

    void onError(Exception e);

    /** The timeout given to startListening passed without speech. */
    void onTimeout();

    /** The audio stream (setMicFlag(false)) has ended. */
    void onEndFile();
}
