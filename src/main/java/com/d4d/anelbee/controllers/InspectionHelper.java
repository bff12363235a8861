/*
 * Keeps a local log of beehive inspections as one JSON array text file under Assets.DATA_PATH, and
 * a second array file for auto-dialog test statistics. Each entry of the main array is an object
 * whose single key "beehive_inspection" holds the serialized last hive of an inspection, together
 * with language, date, user and apiary fields. Every change is a full read-modify-write.
 * getInspectionData reads the file and splits it into entry strings, the caller edits or filters
 * them in memory, and setInspectionData writes the whole array back. deleteInspection matches and
 * getInspectionsOfHive sorts on the same "yyyy-MM-dd HH:mm:ss" date text that the log methods
 * write.
 */
package com.d4d.anelbee.controllers;

import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.d4d.anelbee.misc.MyLogger;
import com.d4d.anelbee.misc.Serialization;
import com.d4d.anelbee.misc.Utils;
import com.d4d.anelbee.models.Apiary;
import com.d4d.anelbee.models.Hive;
import com.d4d.anelbee.models.Inspection;
import com.d4d.anelbee.models.Parameter;
import com.d4d.anelbee.models.Tuple;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InspectionHelper {

    /**
     * Bare file names; the read and write helpers and logAutoDialogInspection resolve them against
     * Assets.DATA_PATH.
     */
    private static final String Inspections = "inspections.log.txt";
    private static final String AutoDialogInspections = "autodialog_inspections.log.txt";

    /**
     * Appends the most recent hive of the inspection to the main log by rewriting the whole array
     * with one more element. The inspection must hold at least one hive inspection, since the
     * element at size()-1 is read. JSON and IO failures are printed and swallowed, so the caller
     * cannot tell whether the entry was written.
     */
    public static void logLastHiveInspection(Inspection inspection) {
        try {
            JSONArray logArray = new JSONArray();
            // Check if we have already logs, if yes, then read the already logged content
            String logContent = readInspectionFile();
            if (!TextUtils.isEmpty(logContent)) {
                // Existing content is parsed so earlier entries survive. If the file holds text
                // that is not an array, this throws and nothing is written.
                logArray = new JSONArray(logContent);
            }

            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(inspection.started);

            JSONObject hives = new JSONObject();
            JSONObject hiveInspectionObj = new JSONObject();
            Inspection.HiveInspection hiveInspection = inspection.hiveInspections.get(inspection.hiveInspections.size() - 1);
            // With no parameters the record carries only the metadata fields added below, with no
            // serialized parameter data.
            if (hiveInspection.params == null || hiveInspection.params.size() == 0) {
                // If we have no parameters logged, then we only add the details with no param
                hiveInspectionObj = new JSONObject();
            }
            else {
                hiveInspectionObj = Serialization.HivetoJson(hiveInspection);
            }

            hiveInspectionObj.put("language", inspection.language);
            hiveInspectionObj.put("inspection_date", Utils.stringFromDate(calendar, "yyyy-MM-dd HH:mm:ss"));
            hiveInspectionObj.put("user_id", inspection.user_id);
            hiveInspectionObj.put("apiary_id", inspection.apiary_id);
            // Dialog and test ids are stored only in auto-dialog mode. is_dialog_test gets a
            // boolean in both branches, so readers can rely on the key being present.
            if (DataManager.getInstance().isAutoDialogMode()) {
                hiveInspectionObj.put("dialog_id", inspection.dialog_id);
                hiveInspectionObj.put("endtoend_test_id", inspection.test_id);
            }
            if (DataManager.getInstance().isTestingMode()) {
                hiveInspectionObj.put("is_dialog_test", true);
            }
            else {
                hiveInspectionObj.put("is_dialog_test", false);
            }

            hives.put("beehive_inspection", hiveInspectionObj);
            logArray.put(hives);

            writeInspectionFile(logArray.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Variant that drops the NextHive parameter, marks the entry as not a dialog test, and writes
     * the entry only when its audio comment recording exists. Unlike logLastHiveInspection, it
     * lets JSON and IO errors reach the caller.
     */
    public static void logSimpleLastHiveInspection(Inspection inspection) throws IOException, JSONException {
        JSONArray logArray = new JSONArray();
        // Check if we have already logs, if yes, then read the already logged content
        String logContent = readInspectionFile();
        if (!TextUtils.isEmpty(logContent)) {
            logArray = new JSONArray(logContent);
        }

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(inspection.started);

        JSONObject hives = new JSONObject();
        JSONObject hiveInspectionObj = new JSONObject();
        Inspection.HiveInspection hiveInspection = inspection.hiveInspections.get(inspection.hiveInspections.size() - 1);
        if (hiveInspection.params == null || hiveInspection.params.size() == 0) {
            // If we have no parameters logged, then we only add the details with no param
            hiveInspectionObj = new JSONObject();
        }
        else {
            // Here we have to remove the "NextHive" param from the logged inspection
            hiveInspectionObj = Serialization.HivetoJson(hiveInspection);
            // Removes the key named by NextHive's text from the serialized object, so the logged
            // entry carries no next-hive answer.
            hiveInspectionObj.remove(Parameter.ParameterType.NextHive.getText());
        }

        hiveInspectionObj.put("language", inspection.language);
        hiveInspectionObj.put("inspection_date", Utils.stringFromDate(calendar, "yyyy-MM-dd HH:mm:ss"));
        hiveInspectionObj.put("user_id", inspection.user_id);
        hiveInspectionObj.put("apiary_id", inspection.apiary_id);
        hiveInspectionObj.put("is_dialog_test", false);

        hives.put("beehive_inspection", hiveInspectionObj);

        // Check if the audio comment exists corresponding with the actual inspection
        JSONObject commentObj = hiveInspectionObj.getJSONObject("comment");
        String audioPath = Assets.RECORDINGS_PATH + commentObj.getString("audio");
        File audioFile = new File(audioPath);
        // Missing audio leaves the log file untouched and raises FileNotFoundException carrying
        // the expected path.
        if (audioFile.exists()) {
            logArray.put(hives);

            MyLogger.Instance().info("Logging inspection json:\n"+hiveInspectionObj.toString(4));

            writeInspectionFile(logArray.toString());
        }
        else {
            MyLogger.Instance().info("Audiofile of the inspection doesn't exist!");
            throw new FileNotFoundException(audioPath);
        }
    }

    /**
     * Appends one "test_stats" entry per run to a separate file under Assets.DATA_PATH, never to
     * the main inspection log. The context supplies the device id and the app's versionName.
     */
    public static void logAutoDialogInspection(Inspection inspection, Context context) {
        try {
            JSONArray logArray = new JSONArray();
            File logFile = new File(Assets.DATA_PATH, AutoDialogInspections);
            // Check if we have already logs, if yes, then read the already logged content
            String logContent = readInspectionFile(logFile);
            if (!TextUtils.isEmpty(logContent)) {
                logArray = new JSONArray(logContent);
            }

            Calendar startCalendar = Calendar.getInstance();
            startCalendar.setTimeInMillis(inspection.started);
            Calendar endCalendar = Calendar.getInstance();
            endCalendar.setTimeInMillis(inspection.ended);

            // Plain difference of the two timestamps taken from inspection.started and
            // inspection.ended.
            long durationInMillisec = endCalendar.getTimeInMillis() - startCalendar.getTimeInMillis();

            JSONObject test_stats = new JSONObject();
            JSONObject events = new JSONObject();

            // The millisecond difference is multiplied by 1000 before storing, so a run of 2500 ms
            // is logged as 2500000.
            test_stats.put("duration", durationInMillisec * 1000);
            test_stats.put("battery_level_scale", inspection.battery_level_scale);
            test_stats.put("battery_level_start", inspection.battery_level_start);
            test_stats.put("battery_level_end", inspection.battery_level_end);
            test_stats.put("dialog_id", inspection.dialog_id);
            test_stats.put("endtoend_test_id", inspection.test_id);
            test_stats.put("language", inspection.language);

            String mobileId = DataManager.getInstance().getMobileId(context);
            // Stays empty when the package lookup fails, so the entry is still written.
            String appVersion = "";
            try {
                appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            test_stats.put("mobile_device_id", mobileId);
            test_stats.put("app_version", appVersion);

            events.put("test_stats", test_stats);
            logArray.put(events);

            writeInspectionFile(logArray.toString(), logFile);
        } catch (JSONException | IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Rewrites the log so that the current user's entries whose apiary_id equals old_apiary_id get
     * new_apiary_id. Other users' entries are copied as stored, while the current user's entries
     * are rebuilt with only the "beehive_inspection" key. An entry that fails to parse aborts the
     * whole update before setInspectionData, leaving the file unchanged.
     */
    public static void updateApiaryId(Context context, int old_apiary_id, int new_apiary_id) {
        MyLogger.Instance().info(String.format("Update apiary_id of inspections (old: %d, new: %d)", old_apiary_id, new_apiary_id));

        try {
            String user_id = DataManager.getInstance().getUser(context).id;
            List<String> inspections = getInspectionData();
            List<String> updatedInspections = new ArrayList<>();

            for (String inspection: inspections) {
                JSONObject hiveInspection = new JSONObject(inspection);
                hiveInspection = hiveInspection.getJSONObject("beehive_inspection");
                String insp_user_id = hiveInspection.getString("user_id");
                // apiary_id is read through getString and then parsed, so a stored number or
                // numeric string both work. A non-numeric value throws NumberFormatException,
                // which none of the catch clauses here handle.
                int insp_apiary_id = Integer.parseInt(hiveInspection.getString("apiary_id"));

                if (insp_user_id.equals(user_id)) {
                    if (insp_apiary_id == old_apiary_id) {
                        // The new id is stored as a JSON number; later reads still go through
                        // getString and parseInt, so this form is accepted too.
                        hiveInspection.put("apiary_id", new_apiary_id);
                    }

                    JSONObject newHiveInspection = new JSONObject();
                    newHiveInspection.put("beehive_inspection", hiveInspection);

                    updatedInspections.add(newHiveInspection.toString());
                }
                else {
                    updatedInspections.add(inspection);
                }
            }

            setInspectionData(updatedInspections);

        } catch (JSONException | IOException e) {
            e.printStackTrace();
            MyLogger.Instance().error("Problem during updating inspections with new apiary id", e);
        }
    }

    /**
     * Same rewrite as updateApiaryId but on beehive_id: the current user's entries with
     * old_hive_id get new_hive_id, and all other entries are kept.
     */
    public static void updateHiveId(Context context, int old_hive_id, int new_hive_id) {
        MyLogger.Instance().info(String.format("Update beehive_id of inspections (old: %d, new: %d)", old_hive_id, new_hive_id));

        try {
            String user_id = DataManager.getInstance().getUser(context).id;
            List<String> inspections = getInspectionData();
            List<String> updatedInspections = new ArrayList<>();

            for (String inspection: inspections) {
                JSONObject hiveInspection = new JSONObject(inspection);
                hiveInspection = hiveInspection.getJSONObject("beehive_inspection");
                String insp_user_id = hiveInspection.getString("user_id");
                int insp_hive_id = Integer.parseInt(hiveInspection.getString("beehive_id"));

                if (insp_user_id.equals(user_id)) {
                    if (insp_hive_id == old_hive_id) {
                        hiveInspection.put("beehive_id", new_hive_id);
                    }

                    JSONObject newHiveInspection = new JSONObject();
                    newHiveInspection.put("beehive_inspection", hiveInspection);

                    updatedInspections.add(newHiveInspection.toString());
                }
                else {
                    updatedInspections.add(inspection);
                }
            }

            setInspectionData(updatedInspections);

        } catch (JSONException | IOException e) {
            e.printStackTrace();
            MyLogger.Instance().error("Problem during updating inspections with new hive id", e);
        }
    }

    /**
     * Drops the current user's entries that belong to the given apiary and keeps everything else,
     * including other users' entries. Every kept entry is rebuilt around its "beehive_inspection"
     * object, so any other top-level key would not survive.
     */
    public static void cleanOrphanInspections(Context context, Apiary apiary) {
        int apiary_id = apiary.id;
        MyLogger.Instance().info(String.format("Remove inspections of the apiary with id: %d", apiary_id));
        try {
            String user_id = DataManager.getInstance().getUser(context).id;
            List<String> inspections = getInspectionData();
            List<String> filteredInspections = new ArrayList<>();

            for (String inspection: inspections) {
                JSONObject hiveInspection = new JSONObject(inspection);
                hiveInspection = hiveInspection.getJSONObject("beehive_inspection");
                String insp_user_id = hiveInspection.getString("user_id");
                int insp_apiary_id = Integer.parseInt(hiveInspection.getString("apiary_id"));

                if (insp_user_id.equals(user_id)) {
                    if (insp_apiary_id != apiary_id) {
                        JSONObject newHiveInspection = new JSONObject();
                        newHiveInspection.put("beehive_inspection", hiveInspection);

                        filteredInspections.add(newHiveInspection.toString());
                    }
                }
                else {
                    JSONObject newHiveInspection = new JSONObject();
                    newHiveInspection.put("beehive_inspection", hiveInspection);

                    filteredInspections.add(newHiveInspection.toString());
                }
            }

            setInspectionData(filteredInspections);

        } catch (JSONException | IOException e) {
            e.printStackTrace();
            MyLogger.Instance().error("Problem during clearing orphan inspections (apiary)", e);
        }
    }

    /**
     * Removes every entry of userId whose beehive_id and inspection_date both match, so duplicates
     * with the same date all go. inspectionDate must be the exact yyyy-MM-dd HH:mm:ss text the log
     * methods write. Kept entries are written back as their original strings.
     */
    public static void deleteInspection(String userId, int hiveId, String inspectionDate) {
        try {
            List<String> inspections = getInspectionData();
            List<String> filteredInspections = new ArrayList<>();

            for (String inspection: inspections) {
                JSONObject hiveInspection = new JSONObject(inspection);
                hiveInspection = hiveInspection.getJSONObject("beehive_inspection");
                String u_id = hiveInspection.getString("user_id");
                // Here beehive_id is read with getInt, which accepts a number or a numeric string;
                // the other methods parse getString instead.
                int h_id = hiveInspection.getInt("beehive_id");
                String ispDate = hiveInspection.getString("inspection_date");

                if (u_id.equals(userId)) {
                    if (h_id == hiveId && ispDate.equals(inspectionDate)) {
                        // Leave out the inspection
                    }
                    else {
                        filteredInspections.add(inspection);
                    }
                }
                else {
                    filteredInspections.add(inspection);
                }
            }

            setInspectionData(filteredInspections);
        } catch (JSONException | IOException e) {
            e.printStackTrace();
            MyLogger.Instance().error("Problem during deleting a specific hive", e);
        }
    }

    /**
     * Hive counterpart of the apiary overload. It removes the current user's entries with this
     * hive id and rebuilds every kept entry around its "beehive_inspection" object.
     */
    public static void cleanOrphanInspections(Context context, Hive hive) {
        int hive_id = hive.id;
        MyLogger.Instance().info(String.format("Remove inspections of the hive with id: %d", hive_id));
        try {
            String user_id = DataManager.getInstance().getUser(context).id;
            List<String> inspections = getInspectionData();
            List<String> filteredInspections = new ArrayList<>();

            for (String inspection: inspections) {
                JSONObject hiveInspection = new JSONObject(inspection);
                hiveInspection = hiveInspection.getJSONObject("beehive_inspection");
                String insp_user_id = hiveInspection.getString("user_id");
                int insp_hive_id = Integer.parseInt(hiveInspection.getString("beehive_id"));

                if (insp_user_id.equals(user_id)) {
                    if (insp_hive_id != hive_id) {
                        JSONObject newHiveInspection = new JSONObject();
                        newHiveInspection.put("beehive_inspection", hiveInspection);

                        filteredInspections.add(newHiveInspection.toString());
                    }
                }
                else {
                    JSONObject newHiveInspection = new JSONObject();
                    newHiveInspection.put("beehive_inspection", hiveInspection);

                    filteredInspections.add(newHiveInspection.toString());
                }
            }

            setInspectionData(filteredInspections);

        } catch (JSONException | IOException e) {
            e.printStackTrace();
            MyLogger.Instance().error("Problem during clearing orphan inspections (hive)", e);
        }
    }

    /**
     * Returns the current user's inner "beehive_inspection" objects for one hive, ordered oldest
     * first. A read or parse failure stops collecting, and the entries gathered so far are still
     * sorted and returned.
     */
    public static List<JSONObject> getInspectionsOfHive(Context context, Hive hive) {
        List<JSONObject> hiveInspections = new ArrayList<>();

        int hiveId = hive.id;
        String userId = DataManager.getInstance().getUser(context).id;

        MyLogger.Instance().info(String.format("Fetching inspections of hive: %d of user: %s", hiveId, userId));

        try {
            List<String> inspections = getInspectionData();

            for (String inspectionStr: inspections) {
                JSONObject inspection = new JSONObject(inspectionStr);
                inspection = inspection.getJSONObject("beehive_inspection");
                String u_id = inspection.getString("user_id");
                int h_id = Integer.parseInt(inspection.getString("beehive_id"));

                if (u_id.equals(userId)) {
                    if (hiveId == h_id) {
                        hiveInspections.add(inspection);
                    }
                }
            }
        } catch (JSONException | IOException e) {
            e.printStackTrace();
            MyLogger.Instance().error("Problem during get\u03c4ing inspection of specific apiary", e);
        }

        // Now sort the inspections by date
        hiveInspections.sort(new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject o1, JSONObject o2) {
                String date1 = null;
                String date2 = null;
                try {
                    date1 = o1.getString("inspection_date");
                    date2 = o2.getString("inspection_date");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Dates are parsed back with the same pattern they were written in and compared as
                // dates, which gives ascending order.
                return Utils.dateFromString(date1, "yyyy-MM-dd HH:mm:ss").compareTo(Utils.dateFromString(date2, "yyyy-MM-dd HH:mm:ss"));
            }
        });

        return hiveInspections;
    }

    /**
     * Reads the "audio" field of the object stored under the parameter's text key. Returns null
     * when either key is missing, after printing the exception.
     */
    public static String getAudioOfInspectionParameter(Parameter.ParameterType param, JSONObject inspection) {
        String audio = null;
        try {
            JSONObject comment = inspection.getJSONObject(param.getText());
            audio = comment.getString("audio");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return audio;
    }

    /**
     * Reads the main log and returns each array element re-encoded as its own JSON string. If the
     * content is not a JSON array, for instance an empty file, the exception is logged and an
     * empty list is returned. The update and clean methods then write that empty array back.
     */
    public static List<String> getInspectionData() throws IOException {
        List<String> result = new ArrayList<>();
        try {
            JSONArray inspdata = new JSONArray(readInspectionFile());
            for (int i = 0; i < inspdata.length(); i++) {
                result.add(inspdata.get(i).toString());
            }
        } catch (JSONException e) {
            MyLogger.Instance().debug("Probably the inspection file is empty!");
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Same as the no-argument version, but for any file, which is created empty if absent.
     */
    public static List<String> getInspectionData(File file) throws IOException {
        List<String> result = new ArrayList<>();
        try {
            JSONArray inspdata = new JSONArray(readInspectionFile(file));
            for (int i = 0; i < inspdata.length(); i++) {
                result.add(inspdata.get(i).toString());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Every string is parsed before anything is written, so a single malformed entry leaves the
     * file unchanged. That exception is printed, not thrown.
     */
    public static void setInspectionData(List<String> inspections) throws IOException {
        try {
            JSONArray logArray = new JSONArray();
            for (String inspection: inspections) {
                JSONObject inspectionJson = new JSONObject(inspection);
                logArray.put(inspectionJson);
            }
            writeInspectionFile(logArray.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates the log file on first use, so parseFile always has a file to read.
     */
    private static String readInspectionFile() throws IOException {
        File inspectionsFile = new File(Assets.DATA_PATH, Inspections);
        if (!inspectionsFile.exists())
            inspectionsFile.createNewFile();
        return Utils.parseFile(inspectionsFile);
    }

    private static String readInspectionFile(File file) throws IOException {
        if (!file.exists())
            file.createNewFile();
        return Utils.parseFile(file);
    }

    /**
     * Replaces the whole file content with data; callers append by rewriting the full array.
     */
    private static void writeInspectionFile(String data) throws IOException {
        File inspectionsFile = new File(Assets.DATA_PATH, Inspections);
        if (!inspectionsFile.exists()) {
            inspectionsFile.createNewFile();
        }
        Utils.writeFile(inspectionsFile, data);
    }

    private static void writeInspectionFile(String data, File logFile) throws IOException {
        if (!logFile.exists()) {
            logFile.createNewFile();
        }
        Utils.writeFile(logFile, data);
    }

    /**
     * Share of parameters whose value equals oracle_value across all hive inspections, skipping
     * hives with null params. For example, 3 hits out of 4 parameters gives 0.75. With no
     * parameters at all, the division is 0/0 in float arithmetic and the result is NaN.
     */
    public static Float getTestInspectionRecognitionResult(Inspection inspection) {
        int hitCount = 0;
        int paramCount = 0;
        for (Inspection.HiveInspection hiveInspection: inspection.hiveInspections) {
            if (hiveInspection.params == null) continue;
            for (Tuple<Parameter.ParameterType, Inspection.HiveInspectionParam> param: hiveInspection.params) {
                if (param.y.value == param.y.oracle_value) {
                    ++hitCount;
                }
                ++paramCount;
            }
        }
        return (float) hitCount / paramCount;
    }
}
