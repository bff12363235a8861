/*
 * Callbacks for recognition events: an integer error code, and final and partial results as
 * Bundles.
 */
package com.d4d.anelbee.session.sphinx;

import android.os.Bundle;

/**
 * A listener for recognition events.
 * 
 */
public interface RecognitionListener {

    public void onError(int error);

    public void onResults(Bundle results);

    public void onPartialResults(Bundle partialResults);

}
