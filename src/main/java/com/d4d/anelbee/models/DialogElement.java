/*
 * Holds a question list, answer texts mapped to integer codes, and feedback text per code.
 * getRandomAnswer draws one answer at random with its own Random.
 */
package com.d4d.anelbee.models;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

public class DialogElement {

    private ArrayList<String> questions;
    private HashMap<String, Integer> answers;
    private HashMap<Integer, String> feedback;
    private Random randGenerator;

    public  DialogElement(ArrayList<String> questions, HashMap<String, Integer> answers, HashMap<Integer, String> feedback){
        this.questions = questions;
        this.answers = answers;
        this.feedback = feedback;
        randGenerator = new Random();
    }

    public ArrayList<String> getQuestions(){ return questions; }
    public HashMap<String, Integer> getAnswers(){ return answers; }
    public String getFeedback(Integer code){ return feedback.get(code); }

    /**
     * Draws keys uniformly until it finds one whose value is not -2. An empty map makes nextInt
     * throw IllegalArgumentException. The map needs at least one value other than -2, or the loop
     * never ends.
     */
    public Answer getRandomAnswer(){
        List<String> keys = new ArrayList<>(answers.keySet());
        String randomKey = keys.get( randGenerator.nextInt(keys.size()) );

        while (answers.get(randomKey) == -2)
            randomKey = keys.get( randGenerator.nextInt(keys.size()) );

        return new Answer(randomKey, answers.get(randomKey));

    }
    public Integer getValue(String key){ return answers.get(key); }
}
