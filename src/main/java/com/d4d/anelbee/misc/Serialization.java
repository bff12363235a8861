/*
 * Converts the app's model objects (accounts, apiaries, hives, tags, alerts and inspections) to
 * and from org.json objects. The generic fromJson methods pick a private per-type reader from the
 * requested class, and the array variant applies that reader to each element. toJson(List) instead
 * picks a public writer from each element's runtime type. Readers fill defaults for optional keys,
 * such as -1 for unknown counts and false for isLocal, while a missing required key throws
 * JSONException. Inspections go out as one array of per-hive objects built by HivetoJson, and only
 * a summary comes back, through showableInspectionFromJson; every method is static and shares no
 * state.
 */
package com.d4d.anelbee.misc;

import android.content.Context;

import com.d4d.anelbee.enums.AlertType;
import com.d4d.anelbee.models.Account;
import com.d4d.anelbee.models.Alert;
import com.d4d.anelbee.models.Apiary;
import com.d4d.anelbee.models.Hive;
import com.d4d.anelbee.models.Inspection;
import com.d4d.anelbee.models.Parameter;
import com.d4d.anelbee.models.ShowableInspection;
import com.d4d.anelbee.models.Tuple;
import com.d4d.anelbee.models.myTag;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Serialization {

    // Generic (De)serialization

    public static <T> T fromJson (JSONObject json, Class<T> type) throws JSONException {
        // Only Account, Apiary, Hive, myTag and Alert are handled; any other class returns null,
        // so callers must check the result before using it.
        if (type == Account.class) {
            return (T) accountFromJson(json);
        }
        if (type == Apiary.class) {
            return (T) apiaryFromJson(json);
        }
        if (type == Hive.class) {
            return (T) hiveFromJson(json);
        }
        if (type == myTag.class) {
            return (T) tagFromJson(json);
        }
        if (type == Alert.class) {
            return (T) alertFromJson(json);
        }
        return null;
    }

    /**
     * Here T is a List of the element type even though type names the element class:
     * fromJson(array, Hive.class) returns a List<Hive> cast to T. Account and Alert are not
     * handled and give null, while an empty array gives an empty list.
     */
    public static <T> T fromJson (JSONArray array, Class<T> type) throws JSONException {
        if (type == Apiary.class) {
            List<Apiary> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                list.add(apiaryFromJson(array.getJSONObject(i)));
            }
            return (T) list;
        }
        if (type == Hive.class) {
            List<Hive> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                list.add(hiveFromJson(array.getJSONObject(i)));
            }
            return (T) list;
        }
        if (type == myTag.class) {
            List<myTag> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                list.add(tagFromJson(array.getJSONObject(i)));
            }
            return (T) list;
        }
        return null;
    }

    /**
     * Elements of any other type are skipped, so the result can be shorter than the list; a null
     * list throws NullPointerException from the loop.
     */
    public static JSONArray toJson (List<?> list) throws JSONException {
        JSONArray res = new JSONArray();
        for (Object o : list) {
            if (o instanceof Apiary) {
                res.put(Serialization.toJson((Apiary) o));
            } else if (o instanceof Hive) {
                res.put(Serialization.toJson((Hive) o));
            } else if (o instanceof myTag) {
                res.put(Serialization.toJson((myTag) o));
            }
        }
        return res;
    }

    // Account

    private static Account accountFromJson (JSONObject json) throws JSONException {
        Account res = new Account();
        res.id = json.getString("id");
        res.email = json.getString("email");
        // A missing authToken becomes an empty string, and a missing lastSyncDate becomes a fixed
        // past timestamp in the same ISO format the key otherwise holds.
        res.authToken = json.optString("authToken", "");
        res.lastSyncDate = json.optString("lastSyncDate", "2000-01-01T09:00:00Z");

        return res;
    }

    /**
     * In org.json, putting a null value removes the key, so a null authToken is omitted here and
     * accountFromJson reads it back as an empty string.
     */
    public static JSONObject toJson (Account a) throws JSONException {
        JSONObject res = new JSONObject();

        res.put("id", a.id);
        res.put("email", a.email);
        res.put("authToken", a.authToken);
        res.put("lastSyncDate", a.lastSyncDate);

        return res;
    }

    // Apiary

    private static Apiary apiaryFromJson (JSONObject json) throws JSONException {
        Apiary res = new Apiary();
        // Every key except isLocal is required, and getInt or getDouble throws when a key is
        // missing or not numeric; totalHives comes from the key numberofbeehives.
        res.id = json.getInt("id");
        res.name = json.getString("name");
        res.municipality = json.getString("municipality");
        res.prefecture = json.getString("prefecture");
        res.longitude = json.getDouble("longitude");
        res.latitude = json.getDouble("latitude");
        res.totalHives = json.getInt("numberofbeehives");
        res.location = json.getString("location");

        res.isLocal = json.optBoolean("isLocal", false);

        return res;
    }

    public static JSONObject toJson (Apiary a) throws JSONException {
        JSONObject res = new JSONObject();
        res.put("id", a.id);
        res.put("name", a.name);
        res.put("municipality", a.municipality);
        res.put("prefecture", a.prefecture);
        res.put("latitude", a.latitude);
        res.put("longitude", a.longitude);
        res.put("numberofbeehives", a.totalHives);
        res.put("location", a.location);
        res.put("isLocal", a.isLocal);
        return res;
    }

    // Hive & Queen

    private static Hive hiveFromJson (JSONObject json) throws JSONException {
        Hive res = new Hive();
        res.id                        = json.getInt("id");
        res.apiaryId                  = json.getInt("apiary_id");
        res.number                    = json.optString("number", "");
        // -1 marks a value that was not sent, both for the frame counts and for the weight (-1.0).
        res.population_frames_number  = json.optInt("population_frames_number", -1);
        res.brood_frames_number       = json.optInt("brood_frames_number", -1);
        res.pollen_frames_number      = json.optInt("pollen_frames_number", -1);
        res.honeycomb_frames_number   = json.optInt("honeycomb_frames_number", -1);
        res.weight                    = json.optDouble("weight", -1);

        JSONArray      diseases = json.optJSONArray("diseases");
        ArrayList<Integer> disease_type_ids = new ArrayList<Integer>();
        // Entries that are negative or not numbers are dropped, so [3, "x", -2, 5] yields [3, 5];
        // a missing or empty array gives an empty list rather than null.
        if ( diseases != null && diseases.length() > 0) {
            for (int i = 0; i < diseases.length(); i++) {
                int id = diseases.optInt(i, -1);
                if (id >= 0) {
                    disease_type_ids.add(id);
                }
            }
        }
        res.diseases = disease_type_ids;

        JSONArray      treatments = json.optJSONArray("treatments");
        ArrayList<Integer> treatments_treatment_ids = new ArrayList<Integer>();
        if ( treatments != null && treatments.length() > 0) {
            for (int i = 0; i < treatments.length(); i++) {
                int id = treatments.optInt(i, -1);
                if (id >= 0) {
                    treatments_treatment_ids.add(id);
                }
            }
        }
        res.treatments = treatments_treatment_ids;

        // Queen age, queen and food availability also default to -1 when absent.
        res.queen_age       = json.optInt("queen_age", -1);
        res.queen           = json.optInt("queen",-1);
        res.food_availability = json.optInt("food_availability",-1);

        res.isLocal                   = json.optBoolean("isLocal",false);


        return res;
    }

    public static JSONObject toJson (Hive h) throws JSONException {
        JSONObject res = new JSONObject();

        res.put("id", h.id);
        res.put("apiary_id", h.apiaryId);
        res.put("number",   h.number);
        res.put("weight",   h.weight);
        res.put("population_frames_number", h.population_frames_number);
        res.put("pollen_frames_number",     h.pollen_frames_number);
        res.put("brood_frames_number",      h.brood_frames_number);
        res.put("honeycomb_frames_number",  h.honeycomb_frames_number);
        res.put("queen", h.queen);
        res.put("queen_age", h.queen_age);
        // Each Integer in the list becomes one element of the JSON array, matching the id arrays
        // hiveFromJson reads.
        res.put("diseases", new JSONArray(h.diseases));
        res.put("treatments", new JSONArray(h.treatments));
        res.put("food_availability", h.food_availability);
        res.put("isLocal", h.isLocal);
        return res;
    }

    // myTag

    private static myTag tagFromJson (JSONObject json) throws JSONException {
        myTag res = new myTag();
        res.id = json.getString("id");
        // isNull is also true when the key is absent, so a missing user_id becomes an empty string
        // and a missing beehive_id becomes 0.
        if (json.isNull("user_id"))
            res.user_id = "";
        else
            res.user_id = json.getString("user_id");
        if (json.isNull("beehive_id"))
            res.beehive_id = 0;
        else
            res.beehive_id = json.getInt("beehive_id");
        res.nfc_id = json.getString("nfc_id");

        res.isLocal = json.optBoolean("isLocal",false);

        return res;
    }
    public static JSONObject toJson (myTag t) throws JSONException {
        JSONObject res = new JSONObject();

        res.put("id", t.id);
        res.put("user_id", t.user_id);
        // A beehive_id of 0 is written as the number 0, not as JSON null, and reads back as 0.
        res.put("beehive_id", t.beehive_id);
        res.put("nfc_id", t.nfc_id);
        res.put("isLocal",t.isLocal);

        return res;
    }

    // Alert

    private static Alert alertFromJson (JSONObject json) throws JSONException
    {
        Alert res = new Alert();
        // The alert type arrives as an integer code and is mapped through AlertType.fromInteger.
        res.alertType = AlertType.fromInteger(json.getInt("alert_type"));
        JSONArray hivesInAlert = json.getJSONArray("hives");
        if (hivesInAlert != null)
        {
            for (int i = 0; i < hivesInAlert.length(); i++)
            {
                // Each hive id is stored as a string, converted through Utils.safeConvertToString.
                res.afectedHives.add(Utils.safeConvertToString(hivesInAlert.getInt(i)));
            }
        }
        // The creation date is the moment of parsing; nothing is read from the JSON for it.
        res.dateOfCreation = Calendar.getInstance();
        return  res;
    }

    // Inspection

    public static JSONArray toJson (Inspection inspection) throws JSONException {
        JSONArray res = new JSONArray();
        // A hive with an empty params list is left out entirely, even if it has next-hive,
        // beehive-number or disease values. With three hives where one has no params, the array
        // holds two objects.
        for (int k = 0; k < inspection.hiveInspections.size(); k++) {
            Inspection.HiveInspection hi = inspection.hiveInspections.get(k);
            if (hi.params.size() != 0) {
                res.put(HivetoJson(hi));
            }
        }

        return res;
    }


    /**
     * Each parameter becomes an object with value, error, audio, audio_error and oracle, stored
     * under the key given by its type's getText(). The next-hive and beehive-number parameters are
     * written for every hive.
     */
    public static JSONObject HivetoJson (Inspection.HiveInspection hi) throws JSONException {
        JSONObject hiveObject = new JSONObject();
        hiveObject.put("beehive_id", hi.hiveId);

        {
            JSONObject paramObject = new JSONObject();
            paramObject.put("value", hi.NHParam.value);
            paramObject.put("error", hi.NHParam.error);
            paramObject.put("audio", hi.NHParam.audio);
            paramObject.put("audio_error", hi.NHParam.audio_error);
            paramObject.put("oracle", hi.NHParam.oracle);
            hiveObject.put(Parameter.ParameterType.NextHive.getText(), paramObject);
        }
        {
            JSONObject paramObject = new JSONObject();
            paramObject.put("value", hi.HIParam.value);
            paramObject.put("error", hi.HIParam.error);
            paramObject.put("audio", hi.HIParam.audio);
            paramObject.put("audio_error", hi.HIParam.audio_error);
            paramObject.put("oracle", hi.HIParam.oracle);
            hiveObject.put(Parameter.ParameterType.BeehiveNumber.getText(), paramObject);
        }

        MyLogger.Instance().info("Serialization -> Logging beehive: " + hi.hiveId);

        for (Tuple<Parameter.ParameterType, Inspection.HiveInspectionParam> p : hi.params) {
            JSONObject paramObject = new JSONObject();
            // For QueenAge this value is overwritten below, since put on an existing key replaces
            // it.
            paramObject.put("value", p.y.value);


            paramObject.put("error", p.y.error);
            paramObject.put("audio", p.y.audio);
            paramObject.put("audio_error", p.y.audio_error);
            paramObject.put("oracle", p.y.oracle);

            // Only the listed types are written; any other type in params falls to default and is
            // dropped without error.
            switch (p.x) {
                case Weight:
                case PopulationFrames:
                case Queen:
                case Brood:
                case Pollen:
                case HoneycombFrames:
                case FoodAvailability:
                case Comment:
                    hiveObject.put(p.x.getText(), paramObject);
                    break;
                case QueenAge:
                    // Remap the local queen age code to the server's code
                    switch (p.y.value) {
                        case 1:
                            paramObject.put("value", 1);
                            break;
                        case 2:
                            paramObject.put("value", 2);
                            break;
                        case 3:
                            // Codes 1 and 2 pass through unchanged, 3 becomes 4 and 4 becomes 0.
                            paramObject.put("value", 4);
                            break;
                        case 4:
                            paramObject.put("value", 0);
                            break;
                        default:
                            // Any code outside 1 to 4, such as 0 or 5, is sent as 3.
                            paramObject.put("value", 3);
                            break;
                    }
                    hiveObject.put(p.x.getText(), paramObject);
                    break;
                default:
                    break;
            }

        }


        {
            JSONArray diseaseArray = new JSONArray();

            for (Inspection.HiveInspectionDiseaseParam p : hi.disease_params) {
                JSONObject paramObject = new JSONObject();
                paramObject.put("value", p.value);
                paramObject.put("error", p.error);
                paramObject.put("audio", p.audio);
                paramObject.put("audio_error", p.audio_error);
                paramObject.put("oracle", p.oracle);
                paramObject.put("disease_name_id", p.disease_name_id);

                diseaseArray.put(paramObject);
            }

            // With no disease params the diseases key is omitted rather than written as an empty
            // array.
            if (diseaseArray.length() > 0) {
                hiveObject.put(Parameter.ParameterType.Diseases.getText(), diseaseArray);
            }
        }

        return hiveObject;
    }


    public static ShowableInspection showableInspectionFromJson(JSONObject json, Context context) throws JSONException {
        ShowableInspection res = new ShowableInspection();
        // The inspection date must match the pattern yyyy-MM-dd HH:mm:ss, for example 2000-01-01
        // 09:00:00.
        res.date = Utils.dateFromString(json.getString("inspection_date"), "yyyy-MM-dd HH:mm:ss");
        res.apiaryId            = json.getInt("apiary_id");
        // Each beehive_inspections element contributes its beehive_number as a plain int, whereas
        // the single-entry form below nests it under value.
        if (json.has("beehive_inspections")) {
            JSONArray inspections = json.getJSONArray("beehive_inspections");
            for (int j = 0; j < inspections.length(); j++) {
                res.behivesNumberList.add(inspections.getJSONObject(j).getInt("beehive_number"));
            }
        }
        // A logged entry holds one hive, its number under beehive_number.value.
        if (json.has("beehive_number"))
            res.behivesNumberList.add(json.getJSONObject("beehive_number").getInt("value"));
        // Both sources can add to behivesNumberList, so when both keys are present it holds the
        // array's numbers followed by the single entry's number.
        return res;
    }


}
