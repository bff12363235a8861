/*
 * Parses one hive's scripted dialog. For each entry it turns the parameter type name into its
 * numeric code, opens the named audio file under Assets.TEST_AUDIO_PATH, and keeps the optional
 * text. Recognized speech is added later through setRecognizedAnswer and read back by
 * AutoDialog.toJson. All three maps are keyed by that parameter code.
 */
package com.d4d.anelbee.models;

import android.net.Uri;

import com.d4d.anelbee.controllers.Assets;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AutoHiveDialog {

    public String TAG_HID = "Hive";
    public String TAG_HDIALOG = "HDialog";
    public String TAG_PARAM = "ParameterType";
    public String TAG_PARAM_REF = "ParameterTypeRef";
    public String TAG_FILE = "file";
    public String TAG_TEXT = "text";
    public String TAG_TEXTREC = "rec";

    private Integer id;

    private HashMap<Integer, String> textAnswers;
    /**
     * Holds open streams; when a file could not be opened the entry is null, which isAudioAnswer
     * reports as false.
     */
    private HashMap<Integer, FileInputStream> audioAnswers;
    /**
     * Created with the object rather than in LoadAutoHiveDialog, so reloading keeps earlier
     * recognized answers.
     */
    private HashMap<Integer, String> recognizedAnswers = new HashMap<>();

    public FileInputStream getAudioAnswer(Integer code){ return audioAnswers.get(code); }
    public Boolean isAudioAnswer(Integer code){ return audioAnswers.get(code) != null; }
    public String getTextAnswer(Integer code){ return textAnswers.get(code); }
    public HashMap<Integer, String> getRecognizedAnswers(){ return recognizedAnswers; }
    public String getRecognizedAnswer(Integer code){ return recognizedAnswers.get(code); }
    public void setRecognizedAnswer(Integer code, String speech){ recognizedAnswers.put(code, speech); }
    public Integer getId(){ return id; }

    /**
     * Replaces the audio and text maps on each call. A repeated parameter type overwrites the
     * earlier entry. A missing Hive, HDialog, ParameterType or file key throws JSONException.
     */
    public void LoadAutoHiveDialog(JSONObject jsonHiveDialog) throws JSONException {

        audioAnswers = new HashMap<>();
        textAnswers = new HashMap<>();

        id = jsonHiveDialog.getInt(TAG_HID);

        JSONArray hiveDialog = jsonHiveDialog.getJSONArray(TAG_HDIALOG);

        for(int i=0; i<hiveDialog.length(); i++){

            JSONObject ans = hiveDialog.getJSONObject(i);
            Integer p = Parameter.ParameterType.parse(ans.getString(TAG_PARAM)).getValue();
            String filename = ans.getString(TAG_FILE);

            File audioFile = new File(Assets.TEST_AUDIO_PATH, filename);
            FileInputStream audio = load(audioFile);

            audioAnswers.put(p, audio);

            if (ans.has(TAG_TEXT)) {
                String text = ans.getString(TAG_TEXT);
                textAnswers.put(p, text);
            }
        }
    }

    /**
     * Returns an open stream, or null when the file cannot be opened; that failure only prints a
     * stack trace.
     */
    private FileInputStream load(File file) {
        FileInputStream input = null;
        try {
            final Uri uri = Uri.fromFile(file);
            final File audioFile =  new File(uri.getPath());
            input = new FileInputStream(audioFile);
        } catch (FileNotFoundException ex) {
            ex.printStackTrace();
        }
        return input;

    }

}
