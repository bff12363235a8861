/*
 * Defines the kinds of inspection parameter with their numeric codes and text keys, and a
 * Parameter that pairs one kind with the grammar its answers come from. The constructor flattens
 * the grammar's answers into a map from answer text to value, then builds a value-to-feedback map
 * and a question list for the kinds that have them, and wraps all three in a DialogElement. The
 * public getters delegate to that element. Two static helpers map disease and treatment ids to
 * localized names.
 */
package com.d4d.anelbee.models;

import android.content.Context;

import com.d4d.anelbee.R;
import com.d4d.anelbee.controllers.Grammar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class Parameter {
    /**
     * Codes 0 to 10 and 17 name the measured parameters and the comment. NextHive, RecError,
     * Resume, ExtraOptions and None carry negative codes from -1 to -5.
     */
    public enum ParameterType {
        BeehiveNumber(0, "beehive_number"),
        Weight(1, "weight"),
        HoneycombFrames(2, "honeycomb_frames_number"),
        QueenAge(3, "queen_age"),
        Queen(4, "queen"),
        PopulationFrames(5, "population_frames_number"),
        Pollen(6, "pollen_frames_number"),
        Brood(7, "brood_frames_number"),
        Diseases(8, "diseases"),
        FoodAvailability(9, "food_availability"),
        Treatment(10, "treatment"),
        Comment(17, "comment"),
        NextHive(-1, "next_hive"),
        RecError(-2, "recognition_error"),
        Resume(-3, "resume"),
        ExtraOptions(-4, "extra_options"),
        None(-5, "none");


        private String text;
        private int value;

        ParameterType(int value, String str) {
            this.value = value;
            this.text = str;
        }

        public int getValue() {
            return this.value;
        }

        public String getText() {
            return this.text;
        }

        /**
         * Maps a code back to its constant. -5 has no case of its own but still ends at default
         * and gives None, as does any unknown code such as 11.
         */
        public static ParameterType parse(int type) {
            switch (type) {
                case -4:
                    return ExtraOptions;
                case -3:
                    return Resume;
                case -2:
                    return RecError;
                case -1:
                    return NextHive;
                case 0:
                    return BeehiveNumber;
                case 1:
                    return Weight;
                case 2:
                    return HoneycombFrames;
                case 3:
                    return QueenAge;
                case 4:
                    return Queen;
                case 5:
                    return PopulationFrames;
                case 6:
                    return Pollen;
                case 7:
                    return Brood;
                case 8:
                    return Diseases;
                case 9:
                    return FoodAvailability;
                case 10:
                    return Treatment;
                case 17:
                    return Comment;
                default:
                    return None;
            }
        }
        /**
         * Reverse of getText, plus the aliases "disease" and "food". "none" and any unknown key
         * fall to default and give None. A null str throws NullPointerException, because switching
         * on a null String does.
         */
        public static ParameterType parse(String str) {
            switch (str) {
                case "beehive_number":
                    return BeehiveNumber;
                case "weight":
                    return Weight;
                case "honeycomb_frames_number":
                    return HoneycombFrames;
                case "queen_age":
                    return QueenAge;
                case "queen":
                    return Queen;
                case "population_frames_number":
                    return PopulationFrames;
                case "pollen_frames_number":
                    return Pollen;
                case "brood_frames_number":
                    return Brood;
                case "disease":
                case "diseases":
                    return Diseases;
                case "extra_options":
                    return ExtraOptions;
                case "food":
                case "food_availability":
                    return FoodAvailability;
                case "treatment":
                    return Treatment;
                case "comment":
                    return Comment;
                case "recognition_error":
                    return RecError;
                case "resume":
                    return Resume;
                case "next_hive":
                    return NextHive;
                default:
                    return None;
            }
        }
    }
    public ParameterType type;
    public String grammar;
    /**
     * Used to resolve string resources while building questions and feedback.
     */
    private Context context;
    /**
     * Built once in the constructor; getQuestions, getFeedback, getRandomAnswer and getValue all
     * forward to it.
     */
    public DialogElement dialogElement;

    public DialogElement getDialogElement() {
        return dialogElement;
    }

    public ArrayList<String> getQuestions() {
        return dialogElement.getQuestions();
    }

    public String getFeedback(Integer recognized_value) {
        return dialogElement.getFeedback(recognized_value);
    }

    public Answer getRandomAnswer() {
        return dialogElement.getRandomAnswer();
    }

    public Integer getValue(String answer) {
        return dialogElement.getValue(answer);
    }

    /**
     * Only QueenAge, Brood, PopulationFrames and Comment get a question, one each; every other
     * kind gets an empty list. Comment is the last case, so leaving out its break changes nothing.
     */
    private ArrayList<String> defineQuestions(ParameterType p_type) {
        ArrayList<String> questions = new ArrayList<String>();
        switch(p_type){
            case QueenAge:
                questions.add(context.getString(R.string.queen_color_question));
                break;
            case Brood:
                questions.add(context.getString(R.string.brood_frames_question));
                break;
            case PopulationFrames:
                questions.add(context.getString(R.string.population_frames_question));
                break;
            case Comment:
                questions.add(context.getString(R.string.comment2_question));
        }
        return questions;
    }

    /**
     * Keyed by answer value. For QueenAge, text "blue" with value 2 gives 2 mapped to the
     * queen_color_feedback text followed by " blue.". For Brood, "three" with value 3 gives "three
     * " plus the brood_frames_feedback text and a final period. Other kinds get an empty map. When
     * two answer texts share a value, whichever HashMap iteration reaches last wins, and that
     * order is not defined.
     */
    private HashMap<Integer, String> defineFeedback(ParameterType p_type, HashMap<String, Integer> answers) {
        HashMap<Integer, String> feedbacks = new HashMap<Integer, String>();
        switch(p_type){
            case QueenAge:
                for (HashMap.Entry<String, Integer> entry : answers.entrySet()) {
                    feedbacks.put(entry.getValue(), String.format("%s %s.", context.getString(R.string.queen_color_feedback), entry.getKey()));
                }
                break;
            case Brood:
                for (HashMap.Entry<String, Integer> entry : answers.entrySet()) {
                    feedbacks.put(entry.getValue(), String.format("%s %s.", entry.getKey(), context.getString(R.string.brood_frames_feedback)));
                }
                break;
            case PopulationFrames:
                for (HashMap.Entry<String, Integer> entry : answers.entrySet()) {
                    feedbacks.put(entry.getValue(), String.format("%s %s.", entry.getKey(), context.getString(R.string.population_frames_feedback)));
                }
                break;
        }
        return feedbacks;
    }

    /**
     * Keys come from each Answer's own string, not from the incoming map key, so two answers with
     * the same string collapse to one entry holding the value seen last.
     */
    private HashMap<String, Integer> defineAnswers(HashMap<String, Answer> possibleAnswers) {
        Iterator<HashMap.Entry<String, Answer>> it = possibleAnswers.entrySet().iterator();
        HashMap<String, Integer> answers = new HashMap<String, Integer>();
        while (it.hasNext()) {
            HashMap.Entry<String, Answer> pair = it.next();
            answers.put(pair.getValue().getString(), pair.getValue().getValue());
        }
        return answers;
    }


    /**
     * Ids 1 to 7 map to disease name resources; any other id, such as 0, gives an empty string.
     */
    public static String getDiseaseName(Context context, int p_id) {
        String name = "";

        switch (p_id) {
            case 1:
                name = context.getResources().getString(R.string.dis_varroa);
                break;
            case 2:
                name = context.getResources().getString(R.string.dis_nosema_apis);
                break;
            case 3:
                name = context.getResources().getString(R.string.dis_nosema_cer);
                break;
            case 4:
                name = context.getResources().getString(R.string.dis_chalkbrood);
                break;
            case 5:
                name = context.getResources().getString(R.string.dis_ame_fb);
                break;
            case 6:
                name = context.getResources().getString(R.string.dis_eur_fb);
                break;
            case 7:
                name = context.getResources().getString(R.string.dis_other);
                break;
        }

        return name;
    }

    /**
     * Ids 1 to 7 map to treatment name resources; any other id gives an empty string.
     */
    public static String getTreatmentName(Context context, int p_id) {
        String name = "";

        switch (p_id) {
            case 1:
                name = context.getResources().getString(R.string.ther_oxal_acid);
                break;
            case 2:
                name = context.getResources().getString(R.string.ther_for_acid);
                break;
            case 3:
                name = context.getResources().getString(R.string.ther_am);
                break;
            case 4:
                name = context.getResources().getString(R.string.ther_coum);
                break;
            case 5:
                name = context.getResources().getString(R.string.ther_thym);
                break;
            case 6:
                name = context.getResources().getString(R.string.ther_fuma);
                break;
            case 7:
                name = context.getResources().getString(R.string.ther_other);
                break;
        }

        return name;
    }

    public Parameter(ParameterType p_type, String p_grammar, Context context) {
        type = p_type;
        grammar = p_grammar;
        this.context = context;
        // The answers must be built first, because defineFeedback derives its entries from them;
        // the questions depend only on the type.
        HashMap<String, Integer> answers = defineAnswers(Grammar.getInstance().getPossibleAnswers(p_grammar));
        HashMap<Integer, String> feedbacks = defineFeedback(p_type, answers);
        ArrayList<String> questions = defineQuestions(p_type);

        this.dialogElement = new DialogElement(questions, answers, feedbacks);
    }
}
