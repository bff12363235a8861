package com.d4d.anelbee.session.sphinx;

import android.os.Bundle;

/**
 * Interface to receive BeeRecognizer results.
 * @see BeeRecognizerTask 
 */
public interface BeeRecognitionListener {
    /**
     * Callback called when the Recognition is finished with the associated result bundle.
     * @see BeeRecognizerTask#recognize
     */
    public void onResults(Bundle result);

}
