/*
 * Loads a JSON document of word lists into one shared instance. Each category is kept as a map
 * from spoken word to Answer, with a type code recorded per category. Callers then look up the
 * value of a recognized phrase, the type of a category, or the word for a number. initGrammars
 * must succeed before lookups return anything, because the maps start empty. Two static helpers
 * search the GrammarAssets enum by the fourth entry of each asset array.
 */
package com.d4d.anelbee.controllers;

import com.d4d.anelbee.models.Answer;

import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Grammar {

    // Keywords with Search name
    public static final String NEXTHIVE_SEARCH = "next_hive";
    public static final String RESUME_SEARCH = "inspection_resume";
    public static final String PAUSE_SEARCH = "inspection_pause";
    public static final String END_COMMENT_SEARCH = "end_comment";
    public static final String ERROR_SEARCH = "recognition_error";
    public static final String EXTRA_OPTIONS_SEARCH = "extra_options";
    // Key contained inside JSON grammar
    public static final String AGGRESSIVENESS = "aggressiveness";
    public static final String BOOLEAN = "boolean";
    public static final String COLOR = "color";
    public static final String FOODS = "foods";
    public static final String NUMBER = "numbers";
    public static final String OFFSPRING = "offspring";
    public static final String GENERAL = "general";
    public static final String SMALL_NUMBER = "small_numbers";
    public static final String SMALL_NUMBER_20 = "small_numbers_20";
    public static final String SMALL_NUMBER_NOZERO = "small_numbers_nozero";
    /**
     * Type codes stored in grammarType; several categories share one code, e.g. aggressiveness
     * uses BOOLEAN_TYPE and all four number lists use NUMBER_TYPE.
     */
    public static final int BOOLEAN_TYPE = 0;
    public static final int NUMBER_TYPE = 1;
    public static final int QUANTITY_TYPE = 2;
    public static final int QUANTITY2_TYPE = 3;
    public static final int COLOR_TYPE = 4;
    public static final int PHRASE_TYPE = 5;
    private static Grammar _instance;
    /**
     * Category name to (word to Answer); filled only by initGrammars.
     */
    private HashMap<String, HashMap<String, Answer>> grammar = new HashMap<>();
    /**
     * Category to type code; initGrammars does not clear it, so a reload overwrites entries
     * instead of removing them.
     */
    private HashMap<String, Integer> grammarType = new HashMap<>();
    /**
     * Reverse lookup from numeric value to the word of the numbers category, read by
     * getStringOfNumber.
     */
    private HashMap<Integer, String> numbersMap = new HashMap<>();

    public static Grammar getInstance() {
        // Creates the instance on the first call and returns that same object afterwards; there is
        // no locking here.
        return _instance != null ? _instance : (_instance = new Grammar());
    }

    public HashMap<String, Answer> getPossibleAnswers(String category) {
        // Returns the stored map itself, or null for a category that was never loaded.
        return grammar.get(category);
    }

    /**
     * Every category key must be present as an array whose entries carry word, word_lang and an
     * int value. Any missing key or wrong type throws JSONException, which is printed and turned
     * into false. Categories parsed before the failure stay in grammar, while numbersMap keeps its
     * previous content because it is replaced only at the end.
     */
    public boolean initGrammars(String jsonString) {
        // Emptied first so a reload does not mix in words from an earlier document.
        grammar.clear();
        try {
            HashMap<String, Answer> general = new HashMap<>();
            // extract general
            JSONObject json_data = new JSONObject(jsonString);
            JSONArray commonWords = json_data.getJSONArray(GENERAL);
            for (int i = 0; i < commonWords.length(); i++) {
                JSONObject word = commonWords.getJSONObject(i);
                // Keyed by the word, so a repeated word keeps only the last entry's answer.
                general.put(word.getString("word"), new Answer(word.getString("word_lang"), word.getInt("value")));
            }
            grammar.put(GENERAL, general);
            grammarType.put(GENERAL, PHRASE_TYPE);

            HashMap<String, Answer> yesno = new HashMap<>();
            // extract yesnowords
            JSONArray yesnoWords = json_data.getJSONArray(BOOLEAN);
            for (int i = 0; i < yesnoWords.length(); i++) {
                JSONObject word = yesnoWords.getJSONObject(i);
                yesno.put(word.getString("word"), new Answer(word.getString("word_lang"), word.getInt("value")));
            }
            grammar.put(BOOLEAN, yesno);
            grammarType.put(BOOLEAN, BOOLEAN_TYPE);

            HashMap<String, Answer> offspring = new HashMap<>();
            // extract offspring words
            JSONArray offspringWords = json_data.getJSONArray(OFFSPRING);
            for (int i = 0; i < offspringWords.length(); i++) {
                JSONObject word = offspringWords.getJSONObject(i);
                offspring.put(word.getString("word"), new Answer(word.getString("word_lang"), word.getInt("value")));
            }
            grammar.put(OFFSPRING, offspring);
            grammarType.put(OFFSPRING, QUANTITY_TYPE);

            HashMap<String, Answer> foods = new HashMap<>();
            // extract foods words
            JSONArray foodWords = json_data.getJSONArray(FOODS);
            for (int i = 0; i < foodWords.length(); i++) {
                JSONObject word = foodWords.getJSONObject(i);
                foods.put(word.getString("word"), new Answer(word.getString("word_lang"), word.getInt("value")));
            }
            grammar.put(FOODS, foods);
            grammarType.put(FOODS, QUANTITY2_TYPE);

            HashMap<String, Answer> aggressiveness = new HashMap<>();
            JSONArray aggressivenessWords = json_data.getJSONArray(AGGRESSIVENESS);
            for (int i = 0; i < aggressivenessWords.length(); i++) {
                JSONObject word = aggressivenessWords.getJSONObject(i);
                aggressiveness.put(word.getString("word"), new Answer(word.getString("word_lang"), word.getInt("value")));
            }
            grammar.put(AGGRESSIVENESS, aggressiveness);
            // Aggressiveness is tagged with the boolean type code rather than a type of its own.
            grammarType.put(AGGRESSIVENESS, BOOLEAN_TYPE);

            HashMap<String, Answer> numbers = new HashMap<>();
            JSONArray numberWords = json_data.getJSONArray(NUMBER);
            for (int i = 0; i < numberWords.length(); i++) {
                JSONObject word = numberWords.getJSONObject(i);
                numbers.put(word.getString("word"), new Answer(word.getString("word_lang"), word.getInt("value")));
            }
            grammar.put(NUMBER, numbers);
            grammarType.put(NUMBER, NUMBER_TYPE);

            HashMap<String, Answer> colors = new HashMap<>();
            JSONArray colorWords = json_data.getJSONArray(COLOR);
            for (int i = 0; i < colorWords.length(); i++) {
                JSONObject word = colorWords.getJSONObject(i);
                colors.put(word.getString("word"), new Answer(word.getString("word_lang"), word.getInt("value")));
            }
            grammar.put(COLOR, colors);
            grammarType.put(COLOR, COLOR_TYPE);

            HashMap<String, Answer> smallNumbers = new HashMap<>();
            JSONArray smallNumberWords = json_data.getJSONArray(SMALL_NUMBER);
            for (int i = 0; i < smallNumberWords.length(); i++) {
                JSONObject word = smallNumberWords.getJSONObject(i);
                smallNumbers.put(word.getString("word"), new Answer(word.getString("word_lang"), word.getInt("value")));
            }
            grammar.put(SMALL_NUMBER, smallNumbers);
            grammarType.put(SMALL_NUMBER, NUMBER_TYPE);

            HashMap<String, Answer> smallNumbers20 = new HashMap<>();
            JSONArray smallNumberWords20 = json_data.getJSONArray(SMALL_NUMBER_20);
            for (int i = 0; i < smallNumberWords20.length(); i++) {
                JSONObject word = smallNumberWords20.getJSONObject(i);
                smallNumbers20.put(word.getString("word"), new Answer(word.getString("word_lang"), word.getInt("value")));
            }
            grammar.put(SMALL_NUMBER_20, smallNumbers20);
            grammarType.put(SMALL_NUMBER_20, NUMBER_TYPE);

            HashMap<String, Answer> smallNumbersNoZero = new HashMap<>();
            JSONArray smallNumberNoZeroWords = json_data.getJSONArray(SMALL_NUMBER_NOZERO);
            for (int i = 0; i < smallNumberNoZeroWords.length(); i++) {
                JSONObject word = smallNumberNoZeroWords.getJSONObject(i);
                smallNumbersNoZero.put(word.getString("word"), new Answer(word.getString("word_lang"), word.getInt("value")));
            }
            grammar.put(SMALL_NUMBER_NOZERO, smallNumbersNoZero);
            grammarType.put(SMALL_NUMBER_NOZERO, NUMBER_TYPE);


            HashMap<String, Answer> end_comment = new HashMap<>();
            // extract end_comment words
            JSONArray end_commentWords = json_data.getJSONArray(END_COMMENT_SEARCH);
            for (int i = 0; i < end_commentWords.length(); i++) {
                JSONObject word = end_commentWords.getJSONObject(i);
                end_comment.put(word.getString("word"), new Answer(word.getString("word_lang"), word.getInt("value")));
            }
            grammar.put(END_COMMENT_SEARCH, end_comment);
            grammarType.put(END_COMMENT_SEARCH, PHRASE_TYPE);

            HashMap<Integer, String> nmap = new HashMap<>();
            // Reads the numbers array a second time to build the inverse map. If two words share a
            // value, the later one wins, e.g. words a then b both with value 2 map 2 to b.
            JSONArray numberWords2 = json_data.getJSONArray(NUMBER);
            for (int i = 0; i < numberWords2.length(); i++) {
                JSONObject word = numberWords2.getJSONObject(i);
                nmap.put(word.getInt("value"), word.getString("word"));
            }
            // Assigned only after the whole document parsed, so an earlier failure leaves the old
            // reverse map in use.
            numbersMap = nmap;

            return true;
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Return assets array from string tag
     */
    public synchronized static String[] getAssets(String tag) {
        // Linear scan over all enum constants; the first whose fourth array entry equals tag is
        // returned, and null means no match.
        for (Assets.GrammarAssets assets : Arrays.asList(Assets.GrammarAssets.values())) {
            String[] current = assets.getAssets();
            if (current[3].equals(tag)) {
                return current;
            }
        }
        return null;
    }

    /**
     * Return Grammar Assets
     */
    public synchronized static Assets.GrammarAssets getGrammarAssets(String grammar) {
        // Same scan as getAssets, but returns the enum constant instead of its array.
        for (Assets.GrammarAssets assets : Arrays.asList(Assets.GrammarAssets.values())) {
            String[] _assets = assets.getAssets();
            if (_assets[3].equals(grammar))
                return assets;
        }
        return null;
    }

    /**
     * Looks up the trimmed phrase in the category, and a known phrase with a non-null value
     * returns it directly. Only when the phrase is known, its value is null and it contains a
     * space is it split on single spaces. Each word is then looked up in turn and the first
     * non-null value is returned; e.g. a stored phrase x y with a null value and y mapped to 4
     * gives 4. Unknown categories, unknown phrases and null phrases give null.
     */
    public Integer getValueOfWord(String category, String phrase) {
        if (phrase == null) return null;

        if (grammar.containsKey(category) && grammar.get(category).containsKey(phrase.trim())) {
            Integer value = grammar.get(category).get(phrase.trim()).getValue();
            if (value == null) {
                // Check for composite words
                if (!phrase.contains(" ")) {
                    return null;
                }
                // Splits the untrimmed phrase, so leading or doubled spaces yield empty words that
                // are looked up like any other.
                String[] words = phrase.split(" ");
                for (String word : words) {
                    Integer _value = getValueOfWord(category, word);
                    if (_value != null) {
                        return _value;
                    }
                }
                return null;
            } else {
                return value;
            }
        }
        return null;
    }

    public String getStringOfNumber(Integer value) {
        // Null when the value is absent from the numbers category or grammars were never loaded.
        return numbersMap.get(value);
    }

    public Integer getGrammarType(String category) {
        return grammarType.get(category);
    }
}
