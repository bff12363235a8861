/*
 * Holds one recognition result with its oracle text, value and audio file.
 */
package com.d4d.anelbee.models;

public class RecognitionParameters {
    public String hyp;
    public Integer value;
    public String value_str;
    public String oracle;
    public Integer oracle_value;
    public String audioFile;
    public int question;

    /**
     * Puts every number back to -100 and every string back to empty.
     */
    public void reset(){
        this.question = -100;
        this.hyp = "";
        this.value = -100;
        this.value_str = "";
        this.oracle = "";
        this.oracle_value = -100;
        this.audioFile = "";
    }
}
