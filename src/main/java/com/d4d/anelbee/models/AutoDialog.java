/*
 * Parses one scripted test from JSON: its id, hive count, parameter list and optional synthesis
 * and real-time decode flags, plus one AutoHiveDialog per entry of its Dialog array. toJson later
 * writes back, per hive, the recognized answers stored on each AutoHiveDialog. LoadAutoDialog must
 * run before getParameters, getAutoHiveDialog or toJson, because it creates the lists they read.
 */
package com.d4d.anelbee.models;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AutoDialog {

    public String TAG_DIALOG = "Dialog";
    public String TAG_HIVES = "Hives";
    public String TAG_TESTID = "TestId";
    public String TAG_PARMS = "Parameters";
    public String TAG_SYNTHESIS = "synthesis";
    public String TAG_REALTIME = "realTimeDecode";

    private Boolean synthesisFlag;
    private Boolean realTimeDecodeFlag;

    private String id;
    private Integer nHives;
    private ArrayList<AutoHiveDialog> autoDialog;
    private ArrayList<Integer> Parameters;

    /**
     * Maps each hive dialog's id to its position in autoDialog; a repeated id keeps the later
     * position.
     */
    private HashMap<Integer, Integer> autoDialogIdMap;

    private Integer test_id;

    /**
     * Both flags start true and only change when LoadAutoDialog finds their keys in the JSON.
     */
    public AutoDialog(){
        this.synthesisFlag = true;
        this.realTimeDecodeFlag = true;
    }

    /**
     * The index is a position in the loaded Dialog array, not a hive id.
     */
    public AutoHiveDialog getAutoHiveDialog(Integer i){ return autoDialog.get(i); }
    public Boolean playSynthesis(){ return synthesisFlag; }
    public Boolean isRealTimeDecode(){ return realTimeDecodeFlag; }
    public void setTestId(Integer id){ this.test_id = id; }
    public Integer getTestId(){ return test_id; }
    public String getId(){ return id; }
    public Integer getHives(){ return nHives; }
    public ArrayList<Integer> getParameters(){ return Parameters; }


    /**
     * Each call replaces the lists and the map. If the TestId, Hives, Parameters or Dialog keys
     * are missing, or hold the wrong type, a JSONException is thrown and the fields stay partly
     * filled.
     */
    public void LoadAutoDialog(JSONObject jsonDialog) throws JSONException {

        autoDialog = new ArrayList<>();
        Parameters = new ArrayList<>();
        autoDialogIdMap = new HashMap<>();

        id = jsonDialog.getString(TAG_TESTID);
        nHives = jsonDialog.getInt(TAG_HIVES);

        if (jsonDialog.has(TAG_SYNTHESIS))
            synthesisFlag = jsonDialog.getBoolean(TAG_SYNTHESIS);
        if (jsonDialog.has(TAG_REALTIME))
            realTimeDecodeFlag = jsonDialog.getBoolean(TAG_REALTIME);

        JSONArray jsonParms = jsonDialog.getJSONArray(TAG_PARMS);
        for(int i=0; i<jsonParms.length(); i++)
            Parameters.add(jsonParms.getInt(i));

        JSONArray dialog = jsonDialog.getJSONArray(TAG_DIALOG);
        for (int i = 0; i < dialog.length(); i++) {

            JSONObject hiveDialog = dialog.getJSONObject(i);
            AutoHiveDialog autoHiveDialog = new AutoHiveDialog();
            autoHiveDialog.LoadAutoHiveDialog(hiveDialog);

            autoDialog.add(autoHiveDialog);
            autoDialogIdMap.put(autoHiveDialog.getId(), i);
        }
    }

    /**
     * Produces, in load order, objects such as {"Hive": 3, "HDialog": [{"ParameterType": 5, "rec":
     * "..."}]}. A hive with no recognized answers gets an empty HDialog array. Entry order inside
     * HDialog follows the HashMap's key order.
     */
    public JSONArray toJson() throws JSONException {

        JSONArray array = new JSONArray();

        for(int i=0; i<autoDialog.size(); i++){

            JSONObject json = new JSONObject();

            AutoHiveDialog autoHiveDialog = autoDialog.get(i);
            JSONArray param = new JSONArray();

            for(Integer p: autoHiveDialog.getRecognizedAnswers().keySet()){

                JSONObject entry = new JSONObject();
                entry.put(autoHiveDialog.TAG_PARAM,p);
                entry.put(autoHiveDialog.TAG_TEXTREC,autoHiveDialog.getRecognizedAnswer(p));
                param.put(entry);
            }
            json.put(autoHiveDialog.TAG_HID, autoHiveDialog.getId());
            json.put(autoHiveDialog.TAG_HDIALOG, param);
            array.put(json);
        }

        return array;
    }
}
