/*
 * Callback contract whose single method takes no arguments and returns nothing.
 */
package com.d4d.anelbee.session;

public interface InitRecognitionListener {
    void onInitRecognizer();
}
