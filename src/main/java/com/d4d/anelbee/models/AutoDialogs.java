/*
 * Holds scripted tests parsed from a JSON object whose Tests array has one AutoDialog per entry,
 * and finds them by TestId. Both constructors parse once through LoadDialogs, which rebuilds the
 * list and the id-to-index map together.
 */
package com.d4d.anelbee.models;

import com.d4d.anelbee.controllers.Assets;
import com.d4d.anelbee.misc.Utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AutoDialogs {

    private String TAG_TEST = "Tests";
    private String TAG_TESTID = "TestId";
    private ArrayList<AutoDialog> autoDialogs = new ArrayList<>();
    /**
     * Public, and replaced wholesale by LoadDialogs, so a reference taken earlier keeps the old
     * map.
     */
    public HashMap<String, Integer> autoDialogsIdMap = new HashMap<>();

    /**
     * Reads dialogs.json under Assets.TEST_JSON_PATH. Read and JSON errors are printed, not
     * rethrown, so only tests parsed before the error remain; none when the file can't be read.
     */
    public AutoDialogs(){

        File file = new File(Assets.TEST_JSON_PATH, "dialogs.json");
        String str = null;
        try {
            str = Utils.parseFile(file);
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        try {
            LoadDialogs(str);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * A JSONException is printed, and tests parsed before the failing entry stay loaded.
     */
    public AutoDialogs(String str){
        try {
            LoadDialogs(str);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public AutoDialog getAutoDialog(String id){
        // Unboxing the lookup throws NullPointerException for an unknown id.
        int index = autoDialogsIdMap.get(id);
        return autoDialogs.get(index);
    }

    /**
     * Expects {"Tests": [ ... ]}. Each test's position is stored under its TestId, so a duplicate
     * TestId resolves to the later test.
     */
    private void LoadDialogs(String str) throws JSONException {

        autoDialogs = new ArrayList<>();
        autoDialogsIdMap = new HashMap<>();

        JSONObject jsonTests = new JSONObject(str);
        JSONArray tests = jsonTests.getJSONArray(TAG_TEST);

        for(int i=0; i<tests.length(); i++){

            JSONObject test = tests.getJSONObject(i);
            AutoDialog autoDialog = new AutoDialog();
            autoDialog.LoadAutoDialog(test);
            autoDialogs.add(autoDialog);
            autoDialogsIdMap.put(autoDialog.getId(), i);
        }
    }
}
