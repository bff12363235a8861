/*
 * Records one inspection run for an apiary. The constructor stamps the start time, builds a tag
 * from it, and stores the device's mobile id, the battery level and scale, and the saved language.
 * It also copies the number grammar's answers for value lookups and random picks. Each hive visit
 * is added with startHiveInspection, which returns a HiveInspection for the caller to fill in.
 * finish stamps the end time and reads the battery level again. The remaining getters turn string
 * resources into prompts, questions and feedback text.
 */
package com.d4d.anelbee.models;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import com.d4d.anelbee.R;
import com.d4d.anelbee.controllers.DataManager;
import com.d4d.anelbee.controllers.Grammar;
import com.d4d.anelbee.misc.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

public class Inspection {

    /**
     * One recognized value together with its oracle text and value, audio strings and an error
     * flag. oracle_value is unboxed from Integer into an int field, so passing null throws a
     * NullPointerException.
     */
    public class HiveInspectionParam {

        public int value;
        public String oracle;
        public int oracle_value;
        public String audio;
        public String audio_error;
        public Integer error;

        public HiveInspectionParam(int value, String oracle, Integer oracle_value, String audio, String audio_error, Integer error) {
            this.value = value;
            this.oracle = oracle;
            this.oracle_value = oracle_value;
            this.audio = audio;
            this.audio_error = audio_error;
            this.error = error;
        }
    }
    /**
     * Same fields as HiveInspectionParam except that value is kept as a String; HiveInspection
     * uses it for HIParam.
     */
    public class HiveInspectionNumberParam {

        public String value;
        public String oracle;
        public int oracle_value;
        public String audio;
        public String audio_error;
        public Integer error;

        public HiveInspectionNumberParam(String value, String oracle, Integer oracle_value, String audio, String audio_error, Integer error) {
            this.value = value;
            this.oracle = oracle;
            this.oracle_value = oracle_value;
            this.audio = audio;
            this.audio_error = audio_error;
            this.error = error;
        }
    }
    /**
     * HiveInspectionParam plus disease_name_id, which Parameter.getDiseaseName can turn into a
     * localized name (1 to 7).
     */
    public class HiveInspectionDiseaseParam {

        public int value;
        public String oracle;
        public int oracle_value;
        public String audio;
        public String audio_error;
        public Integer error;
        public Integer disease_name_id;

        public HiveInspectionDiseaseParam(int value, String oracle, Integer oracle_value, String audio, String audio_error, Integer error, Integer disease_name_id) {
            this.value = value;
            this.oracle = oracle;
            this.oracle_value = oracle_value;
            this.audio = audio;
            this.audio_error = audio_error;
            this.error = error;
            this.disease_name_id = disease_name_id;
        }
    }
    /**
     * Keyword entry holding two parameter types; unlike the other param classes it has no
     * audio_error or error fields.
     */
    public class HiveInspectionKeywordParam {
        public Parameter.ParameterType type_ref;
        public Parameter.ParameterType type;
        public int value;
        public String oracle;
        public int oracle_value;
        public String audio;

        public HiveInspectionKeywordParam(Parameter.ParameterType type_ref, Parameter.ParameterType type, int value, String oracle, Integer oracle_value, String audio) {
            this.type_ref = type_ref;
            this.type = type;
            this.value = value;
            this.oracle = oracle;
            this.oracle_value = oracle_value;
            this.audio = audio;
        }
    }
    /**
     * Data for one hive visit. The constructor only creates NHParam. HIParam, params and
     * disease_params stay null until setHiveIdInspection runs, so that call must come before any
     * addInspected, setInspectedParamError, updateInspectedParam or setHiveIdError call.
     */
    public class HiveInspection {
        public int hiveId;

        public HiveInspectionNumberParam HIParam;
        public HiveInspectionParam NHParam;
        public ArrayList<HiveInspectionKeywordParam> KParam = new ArrayList<>();

        public ArrayList<Tuple<Parameter.ParameterType, HiveInspectionParam>> params;
        public ArrayList<HiveInspectionDiseaseParam> disease_params;

        public HiveInspection(Integer old_hive_id, String oracle_hive_id, int label_hive_id, String audio, Integer error) {
            // No audio_error is passed in, so NHParam gets an empty one; old_hive_id is unboxed
            // into an int, so it must not be null.
            NHParam = new HiveInspectionParam(old_hive_id, oracle_hive_id, label_hive_id, audio, "", error);
            KParam = new ArrayList<>();
        }

        public void setHiveIdInspection(String param_hive_id, String oracle_hive_id, int label_hive_id, String audio, String audio_error, Integer error) {
            HIParam = new HiveInspectionNumberParam(param_hive_id, oracle_hive_id, label_hive_id, audio, audio_error, error);
            // Calling this a second time replaces both lists, so any entries added before are
            // dropped.
            params = new ArrayList<>();
            disease_params = new ArrayList<>();
        }

        public void addInspectedParam(Parameter.ParameterType param_type, int param_value, String oracle, int oracle_value, String audio, String audio_error, Integer error) {
            // Several tuples may share one type; findIndex, and so the update and error methods,
            // only ever touch the first of them.
            params.add(new Tuple<>(param_type, new HiveInspectionParam(param_value, oracle, oracle_value, audio, audio_error, error)));
        }

        public void addInspectedDiseaseParam(int param_value, String oracle, int oracle_value, String audio, String audio_error, Integer error, int disease_name_id) {
            disease_params.add(new HiveInspectionDiseaseParam(param_value, oracle, oracle_value, audio, audio_error, error, disease_name_id));
        }

        public void addInspectedKeywordParam(Parameter.ParameterType type_ref, Parameter.ParameterType type,
                                             int param_value, String oracle, int oracle_value, String audio) {
            KParam.add(new HiveInspectionKeywordParam(type_ref, type, param_value, oracle, oracle_value, audio));
        }

        public void setInspectedParamError(Parameter.ParameterType param_type) {
            // findIndex returns -1 when no tuple has this type, and params.get(-1) then throws
            // IndexOutOfBoundsException, so the type must have been added first.
            Integer i = findIndex(params, param_type);
            Tuple<Parameter.ParameterType, HiveInspectionParam> item = params.get(i);
            // The stored HiveInspectionParam is changed in place, and set writes the same tuple
            // back at index i.
            item.y.error = 1;
            params.set(i, item);
        }

        public void updateInspectedParam(Parameter.ParameterType param_type, int param_value) {
            Integer i = findIndex(params, param_type);
            Tuple<Parameter.ParameterType, HiveInspectionParam> item = params.get(i);
            item.y.value = param_value;
            params.set(i, item);
        }

        public void setHiveIdError() {
            // HIParam is null until setHiveIdInspection has run.
            HIParam.error = 1;
        }
    }

    /**
     * Kept for string resources and for reading the battery again in finish.
     */
    private Context context;
    public ArrayList<HiveInspection> hiveInspections;
    public String tag;
    public String mobile_id;
    public String user_id;
    public long started;
    public long ended;
    public int apiary_id;

    public String dialog_id;
    public Integer test_id;

    private Random randGenerator;
    /**
     * Copy of the values of the number grammar's answer map, filled once in the constructor and
     * shared by getValue and getRandomAnswer.
     */
    private ArrayList<Answer> answers;

    // battery levels
    public int battery_level_start;
    public int battery_level_end;
    /**
     * Battery levels are measured against this scale; for example, level 45 with scale 100 is 45
     * percent. The scale is 0 when the extra is missing.
     */
    public int battery_level_scale;

    public String language;
    public void setAutoDialogParams(Integer test_id, String dialog_id) {
        this.test_id = test_id;
        this.dialog_id = dialog_id;
    }

    /**
     * Linear scan for the first answer whose text equals the argument.
     */
    public Integer getValue(String answer) {
        Answer ret_val = null;
        for (int i = 0; i < answers.size(); i++) {
            ret_val = answers.get(i);
            if (ret_val.getString().equals(answer))
                break;
        }
        // If nothing matches, ret_val still holds the last answer scanned, so that answer's value
        // is returned; with an empty list ret_val stays null and this line throws.
        return ret_val.getValue();
    }

    /**
     * Draws uniformly from indices 0 to size-1 until the answer's value is not -2, so it never
     * returns a -2 answer. The list must hold at least one answer of another value, or the loop
     * never ends.
     */
    public Answer getRandomAnswer() {
        Answer result;
        do {
            int index = randGenerator.nextInt(answers.size());
            result = answers.get(index);
        }while (result.getValue() == -2);
        return result;
    }

    public Inspection(String user_id, int apiary_id, Context context) {
        this.mobile_id = DataManager.getInstance().getMobileId(context);
        this.user_id = user_id;
        // Start and end share one instant, so the recorded duration is zero until finish runs.
        started = ended = System.currentTimeMillis();
        // The tag has the form year, month and day digits, an underscore, then hour, minute and
        // second digits; Locale.US keeps the digits ASCII whatever the device locale.
        tag = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(
                new Date(started));
        hiveInspections = new ArrayList<>();
        this.apiary_id = apiary_id;
        this.context = context;
        randGenerator = new Random();
        answers = new ArrayList<>(Grammar.getInstance().getPossibleAnswers(Grammar.NUMBER).values());
        // Registering a null receiver for the sticky ACTION_BATTERY_CHANGED broadcast registers
        // nothing and just returns the last battery intent.
        Intent battery_info = context.getApplicationContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        // Both extras default to 0 when absent.
        battery_level_scale = battery_info.getIntExtra(BatteryManager.EXTRA_SCALE, 0);
        battery_level_end = battery_info.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
        // Start and end levels are equal until finish reads the level again.
        battery_level_start = battery_level_end;
        // Null when no language code has been saved.
        language = Utils.getSettingsForRead(context).getString("SAVED_LANGUAGE_CODE", null);
    }

    /**
    * Method that return feedback string for a variable
    * @brief Get feedback
    * @param param_value {@link int} value of the parameter
    * @return feedback string.
    * @see Parameter
    */
    public String getFeedback(int param_value) {
        // For example, param_value 12 gives the hive_number_feedback text followed by " 12.".
        return String.format("%s %s.", context.getString(R.string.hive_number_feedback), String.valueOf(param_value));
    }

    /**
     * Method that return question string for a variable
     * @brief Get question
     * @return question string.
     * @see Parameter
     */
    public String getHiveNumberQuestion() {
        return context.getString(R.string.hive_number_question);
    }

    /**
     * Method that return question string for a variable
     * @brief Get question
     * @return question string.
     * @see Parameter
     */
    public String getNextHiveNumberQuestion() {
        return context.getString(R.string.next_hive_question);
    }

    /**
     * Method that return end prompt string
     * @brief Get end prompt
     * @return end prompt string.
     * @see Parameter
     */
    public String getEndOfInspectionPrompt() {
        return context.getString(R.string.end_of_inspection_prompt);
    }

    public String getErrorInspectionPrompt() {
        return context.getString(R.string.error_inspection_prompt);
    }

    public String getRepeatInspectionPrompt() {
        return context.getString(R.string.repeat_inspection_prompt);
    }

    public String getExtraOptionsInspectionPrompt() {
        return context.getString(R.string.extra_options_inspection_prompt);
    }

    public String getNextHivePrompt(Integer hive_id) {
        // The hive id is turned into a string and passed as the single format argument of the
        // next_hive_prompt resource.
        return String.format(context.getString(R.string.next_hive_prompt), String.valueOf(hive_id));
    }

    public String getNextHivePrompt() {
        // Called with no arguments, so the resource text comes back as is, except that any %
        // sequences in it are still read as format syntax.
        return String.format(context.getString(R.string.next_hive_prompt2));
    }

    public HiveInspection startHiveInspection(Integer old_hive_id, String oracle_hive_id, int label_hive_id, String audio, Integer error) {
        HiveInspection hiveInspection = new HiveInspection(old_hive_id, oracle_hive_id, label_hive_id, audio, error);

        // Hives are kept in the order they are started. The returned object is the same instance
        // held in the list, so later changes made through it show up in hiveInspections.
        hiveInspections.add(hiveInspection);

        return hiveInspection;
    }

    public String getIntroductionPrompt() {
        return context.getString(R.string.introduction_prompt);
    }


    public String getIntroductionTestPrompt() {
        return context.getString(R.string.introduction_prompt_test);
    }

    public String getPausedInspectionPrompt() {
        return context.getString(R.string.paused_inspection_prompt);
    }

    public void finish() {
        ended = System.currentTimeMillis();
        Intent battery_info = context.getApplicationContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        // Only the level is read again; the scale from the constructor is kept.
        battery_level_end = battery_info.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
    }

    /**
     * Returns the index of the first tuple whose type equals param_type, scanning from 0. The raw
     * list is cast element by element, so it must hold Tuples keyed by ParameterType.
     */
    public Integer findIndex(ArrayList tuples, Parameter.ParameterType param_type) {
        for (Integer i = 0; i < tuples.size(); i++) {
            Tuple<Parameter.ParameterType, HiveInspectionParam> item = (Tuple<Parameter.ParameterType, HiveInspectionParam>) tuples.get(i);
            if (item.x.equals(param_type))
                return i;
        }
        // -1 means no tuple has this type.
        return -1;
    }
}
