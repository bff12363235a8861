/*
 * Immutable pair of an answer's text and its integer value, as returned by
 * DialogElement.getRandomAnswer.
 */
package com.d4d.anelbee.models;

public class Answer {

    private String ans;
    private Integer value;

    public Answer(String ans, Integer value){
        this.ans = ans;
        this.value = value;
    }

    public String getString(){ return this.ans; }
    public Integer getValue(){ return value; }
}
