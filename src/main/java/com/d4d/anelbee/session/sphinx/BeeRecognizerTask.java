/*
 * Drives the recognizer for each dialog turn. Each recognize method records a state, whether the
 * search is keyword-based, and the grammar name in a shared Bundle, then switches the search to
 * the name at index 3 of that grammar's assets. In keyword mode, a partial hit stops the
 * recognizer. In grammar mode, the end of speech stops it. Either way onResult then renames the
 * recorded audio segment, maps the hypothesis to a value through Grammar, and hands the Bundle to
 * the listener, with -4 meaning nothing usable was heard.
 */
package com.d4d.anelbee.session.sphinx;

import android.os.Bundle;
import android.util.Log;

import com.d4d.anelbee.controllers.Grammar;
import com.d4d.anelbee.controllers.GrammarManager;
import com.d4d.anelbee.misc.MyLogger;
import com.d4d.anelbee.models.Answer;
import com.d4d.anelbee.models.Inspection;
import com.d4d.anelbee.session.InitRecognitionListener;

import edu.cmu.pocketsphinx.Hypothesis;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

/**
 * Wrapper class to enable easier and task specific uses of the
 * SpeechRecognizerExtend.
 * 
 */
public class BeeRecognizerTask extends PocketSphinxController {

    private static final int BETWEEN_HIVES = 0;
    private static final int RUNNING = 1;
    private static final int CONFIRMATION = 2;
    private static final int IN_PAUSE = 3;
    private static final int MULTI_KEYWORD_SEARCH=4;
    private static final int EXTRA_OPTIONS = 5;
    private static final int COMMENT = 6;

    /**
     * Integer.MIN_VALUE makes the "score > threshold" tests pass for every score except MIN_VALUE
     * itself.
     */
    private static final int SCORE_THRESHOLD = Integer.MIN_VALUE;
    private static final int MIN_DURATION = 1;


    /**
     * Flag to indicate end of audio file
     */
    private boolean endOfFileFlag;

    /**
     * Flag to indicate pause/resume of listening
     */
    private boolean paused;

    /**
     * Flag to indicate keyword mode
     */
    private Boolean keywordMode;


    private int state;

    Integer nPartialResults;

    /**
     * Connected Listener to get result
     */
    BeeRecognitionListener rl;


    /**
     * One Bundle for the task's whole life. Keys such as "question" or "hyp" keep their last
     * values until a later turn overwrites them, and the same object is passed to the listener
     * each time.
     */
    Bundle result = new Bundle();

    private String current_grammar;
    private int current_question;
    private String current_keyword_search;
    private int current_value;
    private String oracle;
    private Integer hiveNumber;

    private Inspection i;
    private String inspection_tag;


    public BeeRecognizerTask(Inspection i, InitRecognitionListener sListener) {
        super(i, sListener);


        endOfFileFlag = false;
        paused = false;
        nPartialResults = 0;

        keywordMode = false;

        inspection_tag = i.tag;
        this.i = i;
    }

    public BeeRecognizerTask(Inspection i, InitRecognitionListener sListener,Boolean isKws) {
        super(i, sListener,isKws);

        endOfFileFlag = false;
        paused = false;
        nPartialResults = 0;

        keywordMode = false;

        inspection_tag = i.tag;
        this.i = i;
    }

    /**
     * Set the Result Listener
     * @param rl BeeRecognitionListener to which the results will be sent
     * @see BeeRecognitionListener
     */
    public void setRecognitionListener(BeeRecognitionListener rl) {
        this.rl = rl;
    }


    /**
     * Keyword search for the next-hive phrase. The grammar is recorded as "general", so the value
     * lookup in onResult uses that grammar.
     */
    public void recognizeNextHive() {
        Integer timeout = Grammar.getGrammarAssets("next_hive").getTimeout();

        keywordMode = true;
        paused = true;
        state = BETWEEN_HIVES;

        current_grammar = "general";
        result.putString("grammar", current_grammar);

        super.switchSearch(Grammar.getAssets("next_hive")[3], timeout);
    }

    /**
     * Uses a fixed 30000 ms timeout instead of the grammar asset's timeout.
     */
    public void recognizeExtraOptions() {
        Integer timeout = 30000;

        keywordMode = true;
        paused = true;
        state = EXTRA_OPTIONS;

        current_grammar = "general";
        result.putString("grammar", current_grammar);

        super.switchSearch(Grammar.getAssets("extra_options")[3], timeout);
    }

    public void recognizeComment() {
        Integer timeout = Grammar.getGrammarAssets("end_comment").getTimeout();

        keywordMode = true;
        paused = true;
        state = COMMENT;

        current_grammar = "general";
        result.putString("grammar", current_grammar);

        super.switchSearch(Grammar.getAssets("end_comment")[3], timeout);
    }



    /**
     * Uses the switchSearch overload without a timeout.
     */
    public void recognizeError() {
        state = CONFIRMATION;
        keywordMode = true;
        paused = true;
        current_grammar = "general";
        result.putString("grammar", current_grammar);

        super.switchSearch(Grammar.getAssets("recognition_error")[3]);
    }

    /**
     * Like recognizeError, this listens with no timeout, so only a keyword hit or the end of the
     * file ends the search.
     */
    public void recognizeResume() {
        state = IN_PAUSE;
        keywordMode = true;
        paused = true;
        current_grammar = "general";
        result.putString("grammar", current_grammar);
        super.switchSearch(Grammar.getAssets("inspection_resume")[3]);
    }

    /**
     * Equivalent to recognize, but can be used with SPHINX keyword search.
     * 
     * @param gram_name
     */
    public void recognizeKeyword(String gram_name) {

        Integer timeout = Grammar.getGrammarAssets(gram_name).getTimeout();

        keywordMode = true;
        paused = true;

        current_grammar = "general";
           result.putString("grammar", current_grammar);


        super.switchSearch(Grammar.getAssets(gram_name)[3], timeout);
    }

    /**
     * Start the PocketSphinxTask and load the gram_name language model
     * 
     * @param gram_name name of the grammar  to employ.
     */
    public void recognize(String gram_name, int question, String oracle, int hiveNumber) {
        this.paused = false;
        state = RUNNING;

        // Initialize the Bundle
        result.putString("grammar", gram_name);
        result.putInt("question", question);


        // Initialize the variables.
        this.current_grammar = gram_name;
        this.current_question = question;
        this.oracle = oracle;
        this.hiveNumber = hiveNumber;

        String search_name = Grammar.getAssets(gram_name)[3];
        Integer timeout = Grammar.getGrammarAssets(gram_name).getTimeout();
        keywordMode = Grammar.getGrammarAssets(gram_name).isKws();

        Log.e("bees", "Before Calling super.switchSearch(gram_name, TimeOut);");

        super.switchSearch(search_name, timeout);
    }

    /**
     * Replace the named grammar with a digit model for the given range.
     * 
     * @param name name of the grammar search
     * @param high first bound of the digit range
     * @param low second bound of the digit range
     */
    public void changeGrammarNumber(String name,Integer high,Integer low) {
        // Builds digit-grammar text for the range and registers it again under the same search
        // name, so later switches to that name use the new range.
        super.changeGrammar(name, GrammarManager.singleDigitGram(name,high,low));
    }

    @Override
    public void onEndFile() {
        MyLogger.Instance().info("BeeRecognizerTask.onEndFile ");

        // Stopping here ends the last utterance of the file, so its result still reaches onResult.
        endOfFileFlag = true;
        super.stopRecognizer();
    }




    @Override
    public synchronized void onEndOfSpeech() {
        // In keyword mode, listening continues past silences until a partial hit or a timeout
        // stops it.
        if (!keywordMode) {
            super.stopRecognizer();
        }
    }

    /*
        Method to process KeywordPartialResults
     */

    public void onPartialKeywordResult(Hypothesis hypothesisResult) {
        if (hypothesisResult != null) {
            String hypothesis = hypothesisResult.getHypstr();
            if (hypothesis != null) {
                MyLogger.Instance().info("BeeRecognizerTask.onPartialResults " + hypothesis);
                result.putInt("score", hypothesisResult.getBestScore());


                    if (result.getInt("score", Integer.MIN_VALUE) > SCORE_THRESHOLD) {
                        Log.e("kws", hypothesis);
                        if (state == MULTI_KEYWORD_SEARCH) {
                            keywordMode = false;
                            Log.e("kws", "Running grammar mode");
                            super.switchSearch(Grammar.getAssets(current_grammar)[3],5000);
                        } else {

                            Log.e("kws", "Stopping recognizer");
                            super.stopRecognizer();
                        }
                    }

            }
        }
    }

    @Override
    public synchronized void onPartialResult(Hypothesis hypothesisResult) {

            if(keywordMode)
                onPartialKeywordResult(hypothesisResult);

    }

    /**
     * Public access to stop the recognizer.
     */
    @Override
    public void stopRecognizer() {
        super.stopRecognizer();
    }

    /**
     * Cancels rather than stops, and does not advance the audio segment count.
     */
    public void stop() {
        super.cancelRecognizer();
    }


    @Override
    public synchronized void onResult(Hypothesis hypothesisResult) {
        MyLogger.Instance().info("BeeRecognizerTask.onResult -> " + hypothesisResult);
        MyLogger.Instance().info("BeeRecognizerTask.onResult -> " + result);



        // The result that ends the keyword phase carries no answer, so only the state returns to
        // RUNNING and the listener is not called.
        if (state == MULTI_KEYWORD_SEARCH) {
            state = RUNNING;

        } else {
            // Renamed before the hypothesis is checked, so "audioFile" is set even when the value
            // is -4.
            result.putString("audioFile", renameAudioFile());

            if (hypothesisResult != null) {
                String hypothesis = hypothesisResult.getHypstr();
                if (hypothesis != null) {
                    MyLogger.Instance().info("BeeRecognizerTask.onResult " + hypothesis);

                    result.putString("hyp", hypothesis);
                    result.putInt("score", hypothesisResult.getBestScore());
                    result.putBoolean("random", false);

                    // Only a best score of exactly Integer.MIN_VALUE skips this branch, and then
                    // the listener is not called for this result.
                    if (result.getInt("score", Integer.MIN_VALUE) > SCORE_THRESHOLD) {
                        Integer value = Grammar.getInstance().getValueOfWord(result.getString("grammar"), hypothesis);

                        MyLogger.Instance().info("BeeRecognizerTask.onResult: " + hypothesis + " " + value);

                        // A word that is not in the grammar counts as nothing heard.
                        if (value != null) {
                            result.putInt("value", value);
                        } else {
                            result.putInt("value", -4);
                        }


                        rl.onResults(result);
                    }
                } else {
                    result.putInt("value", -4);// never heard anything meaningful enough
                    rl.onResults(result);
                }
            } else {
                result.putInt("value", -4);// never heard anything meaningful enough
                rl.onResults(result);
            }
        }
    }



    /**
     * Selects a random answer from the grammar in use. Used in case a word
     * or digit is not recognized properly.
     * 
     * @param result Connected Bundle to be sent to the TestController
     */
    public Bundle SelectAnswerRandom(Bundle result) {
        endOfFileFlag = false;
        //Check the Grammar Type
        if (result.getString("grammar").equals("general")) {
            result.putInt("question", 100);
            result.putInt("value", -6);
        } else {
            ArrayList<Answer> al = new ArrayList<Answer>(Grammar.getInstance().getPossibleAnswers(result.getString("grammar")).values());
            Random rand = new Random();
            int randomIndex = rand.nextInt(al.size());
            Answer randomElement = al.get(randomIndex);

            result.putInt("value", randomElement.getValue());
        }

        result.putString("hyp", "");
        result.putBoolean("random", true);
        return result;
    }

    /**
     * Stops rather than cancels, like the other end-of-turn paths, which also advances the audio
     * segment count.
     */
    @Override
    public void onTimeout() {
        MyLogger.Instance().error("BeeRecognizerTask.onTimeout -> stopRecognizer.", null);
        super.stopRecognizer();
    }


    /**
     * Target name is "<yyyyMMdd_HHmmss>_<mobile_id>_<user_id>.raw". Returns the new name on
     * success, the old name if the rename fails, and "" when the segment does not exist.
     */
    public String renameAudioFile() {
        File f = super.getAudioSegment();
        String oldName = f.getName();
        String folderPath = f.getParent();
        String newName = getDate() + "_" + i.mobile_id + "_" + i.user_id + ".raw";
        File newFile = new File(folderPath, newName);
        if (f.exists()) {
            boolean success = f.renameTo(newFile);
            if (success) {
                MyLogger.Instance().info("BeeRecognizerTask.onResult -> Successful move.");
                return newName;
            } else {
                MyLogger.Instance().error("BeeRecognizerTask.onResult -> Unsuccessful move.", null);
                return oldName;
            }
        } else {
            MyLogger.Instance().error("BeeRecognizerTask.onResult -> file does not exist.", null);
            return "";

        }
    }

    public String getDate() {
        // Locale.US keeps the digits ASCII on any device locale. The name has a resolution of one
        // second.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US);
        return dateFormat.format(new Date());
    }
}
