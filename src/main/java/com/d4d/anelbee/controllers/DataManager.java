/*
 * Keeps one shared in-memory store of the signed-in account, apiaries, hives, NFC tags, alerts and
 * hive ids queued for deletion. Each list is backed by a serialized file in the app cache
 * directory, and the login fields are kept in the "user_login" SharedPreferences. Getters load
 * their file lazily on first use and fall back to an empty collection when the file is missing or
 * holds an incompatible class. Setters replace the field and rewrite the whole file, so changes
 * follow a get, modify, set order. Removing a local apiary cascades to its hives, their tags and
 * its inspections through InspectionHelper.
 */
package com.d4d.anelbee.controllers;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import com.d4d.anelbee.misc.MyLogger;
import com.d4d.anelbee.misc.Utils;
import com.d4d.anelbee.models.Account;
import com.d4d.anelbee.models.Alert;
import com.d4d.anelbee.models.Apiary;
import com.d4d.anelbee.models.Hive;
import com.d4d.anelbee.models.myTag;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.io.InvalidClassException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;
import java.util.UUID;

/**
 * One instance is handed out by getInstance, and resetData drops it so the next call builds a
 * fresh one with every cache unloaded.
 */
public class DataManager {

    /**
     * Null until getUser reads SharedPreferences or setUser stores an account, and reset to null
     * by invalidateLogin.
     */
    private Account user;
    /**
     * Null means not loaded yet, and getApiaries fills it from CACHED_APIARIES or with an empty
     * list.
     */
    private ArrayList<Apiary> apiaries;
    private ArrayList<Alert> alerts;
    /**
     * The selections are held only in memory and are never written to a file, so resetData or a
     * new process loses them.
     */
    private Apiary selectedApiary = null;
    private Hive selectedHive = null;

    /**
     * Holds the hives of every apiary; per-apiary lists are filtered from it by apiaryId.
     */
    private ArrayList<Hive> allHives;
    /**
     * Ids of hives waiting to be deleted, persisted in their own file so the queue survives a
     * restart.
     */
    private ArrayList<Integer> hiveIdsForDeletion;
    /**
     * The tags list is stored in CACHED_TAG, while allTags is a map keyed by nfc_id stored in
     * CACHED_ALL_TAGS whose user_id and beehive_id are read by isTagTaken.
     */
    private ArrayList<myTag> tags;
    private HashMap<String, myTag> allTags;

    private String autoDialogLogFilePath;

    /**
     * The mode flags are kept only in memory; testingMode starts as true, and the other two start
     * as false.
     */
    private boolean oracleMode = false;
    private boolean testingMode = true;
    private boolean autoDialogMode = false;

    /**
     * Apiary id whose alerts are currently in the alerts field, and getAlerts compares it with the
     * requested id to decide whether to reread the file.
     */
    private int loadedApiaryIdAlerts;

    private static DataManager instance;

    /**
     * Builds the instance on the first call and returns the same one afterwards until resetData
     * clears it.
     */
    public static DataManager getInstance() {
        DataManager dm = instance;
        if (dm != null) {
            return dm;
        }
        return instance = new DataManager();
    }

    /**
     * Derives a UUID from two hash codes rather than returning either raw id, so the same device
     * and Android id always give the same string.
     */
    public String getMobileId(Context context) {
        String m_deviceId = "";
        // Concatenating with "" turns a null value into the text "null", so hashCode below is
        // always called on a string.
        m_deviceId = m_deviceId + Utils.getDeviceId();
        String m_androidId = "";
        m_androidId = m_androidId + Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // The Android id hash fills the high 64 bits, sign-extended from its 32-bit value. The
        // device id hash is shifted into the upper half of the low 64 bits, leaving the lower 32
        // bits zero. For example, a device hash of 1 gives low bits 0x0000000100000000.
        UUID deviceUuid = new UUID(m_androidId.hashCode(),
                (long) m_deviceId.hashCode() << 32);

        return deviceUuid.toString();
    }

    /**
     * Rebuilds an Account from SharedPreferences only when the login flag is set and the id,
     * username and token are all present. Otherwise it returns null.
     */
    private Account getAccountObj(Context context){
        SharedPreferences sharedPreferences = context.getSharedPreferences("user_login", Context.MODE_PRIVATE);
        boolean isUserLogin = sharedPreferences.getBoolean("isUserLogin", false);
        if(isUserLogin) {
            String credUserID = sharedPreferences.getString("CredUserID", null);
            String credUsername = sharedPreferences.getString("CredUsername", null);
            String authToken = sharedPreferences.getString("authToken", null);
            // A missing sync date defaults to a fixed early timestamp, so a stored login without
            // one still gets a value.
            String lastSyncDate = sharedPreferences.getString("lastSyncDate", "2000-01-01T09:00:00Z");
            // If any of the three required values is missing, the else branch clears the
            // preferences so the next start sees no login at all.
            if (credUserID != null && credUsername != null && authToken != null) {
                Account user = new Account();
                user.id = credUserID;
                user.email = credUsername;
                user.authToken = authToken;
                user.lastSyncDate = lastSyncDate;
                return user;
            } else {
                //Can't load. Make user re-authenticate
                sharedPreferences.edit().clear().apply();
            }
        }
        return null;
    }

    /**
     * Clears the analytics user id, the stored preferences and the cached account. A later getUser
     * then finds no login flag and returns null.
     */
    public void invalidateLogin(Context context){
        FirebaseAnalytics.getInstance(context).setUserId(null);
        SharedPreferences sharedPreferences = context.getSharedPreferences("user_login", Context.MODE_PRIVATE);
        sharedPreferences.edit().clear().apply();
        this.user = null;
    }

    /**
     * Writes every field getAccountObj reads back, plus the login flag; apply writes the
     * preferences asynchronously.
     */
    private void updateLoginSP(Context context, Account user){
        SharedPreferences sharedPreferences = context.getSharedPreferences("user_login", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("isUserLogin", true);
        editor.putString("CredUserID", user.id);
        editor.putString("CredUsername", user.email);
        editor.putString("authToken", user.authToken);
        editor.putString("lastSyncDate", user.lastSyncDate);
        editor.apply();
    }

    /**
     * Loads the account from preferences only while the field is null, so after the first success
     * later calls reuse the cached object.
     */
    public Account getUser(Context context) {
        if (user == null) {
            user = getAccountObj(context);
        }
        if (user != null) {
            // The Crashlytics user id is set again on each call that finds an account.
            FirebaseCrashlytics.getInstance().setUserId(user.id);
        }
        return user;
    }

    /**
     * The user must be non-null, because its id is read for both analytics services before it is
     * saved to preferences.
     */
    public void setUser(Account user, Context context) {
        this.user = user;
        FirebaseCrashlytics.getInstance().setUserId(user.id);
        FirebaseAnalytics.getInstance(context).setUserId(user.id);
        updateLoginSP(context, user);
    }

    /**
     * Reads CACHED_APIARIES once and keeps the list in memory. Later calls return the same list
     * object, so callers that change it should save with setApiaries.
     */
    @SuppressWarnings("unchecked")
    public ArrayList<Apiary> getApiaries(Context context) {
        if (apiaries == null) {
            // The cache path is joined directly to the file name, so getCachePath is expected to
            // end with a separator.
            File cachedApiaries = new File(Utils.getCachePath(context) + "CACHED_APIARIES");
            try {
                // When the cached file holds an outdated or different class, it is deleted and
                // an empty list is started. The other cached getters follow the same pattern.
                if (cachedApiaries.exists()) {
                    apiaries = (ArrayList<Apiary>) Utils.parseObjectFromFile(cachedApiaries);
                }
            } catch (InvalidClassException | ClassCastException ex) {
                MyLogger.Instance().info("Apiary: Serialized object is not valid any more. Deleting...");
                cachedApiaries.delete();
            }
        }
        // This also covers a missing file and a deleted invalid file, so the method never returns
        // null.
        if (apiaries == null){
            apiaries = new ArrayList<>();
        }
        return apiaries;
    }

    /**
     * Scans a copy of the apiary list and returns the first apiary with a matching id, or null
     * when none matches.
     */
    public Apiary findApiaryById(Context context, int id) {
        ArrayList<Apiary> apiaries = new ArrayList<>(getApiaries(context));
        for (Apiary apiary : apiaries) {
            if (apiary.id == id) {
                return apiary;
            }
        }
        return null;
    }

    /**
     * Keeps the given list as the cached one and rewrites the whole file with it.
     */
    public void setApiaries(ArrayList<Apiary> apiaries, Context context) {
        this.apiaries = apiaries;
        File cachedApiaries = new File(Utils.getCachePath(context) + "CACHED_APIARIES");
        Utils.writeObjectToFile(cachedApiaries, apiaries);
    }

    /**
     * Appends to the cached list and rewrites the file, so the new apiary is visible to later
     * getApiaries calls at once.
     */
    public void addNewApiary(Context context, Apiary apiary) {
        if (apiaries == null){
            apiaries = getApiaries(context);
        }
        apiaries.add(apiary);
        setApiaries(apiaries, context);
    }

    /**
     * Only local apiaries are dropped here; for any other apiary the call returns without changing
     * anything.
     */
    public void removeApiary(Context context, Apiary apiary) {
        if (!apiary.isLocal){   //-- only local apiaries are removed here
            return;
        }

        if (apiaries == null){
            apiaries = getApiaries(context);
        }

        apiaries.remove(apiary);
        setApiaries(apiaries, context);

        //-- Also remove hives that belonged to this apiary, and release their tags
        ArrayList<Hive> hivesToBeDeleted = new ArrayList<>(getAllHives(context));
        // Copies are iterated because removeHive and removeTag change the cached lists, which
        // would break a loop over those lists themselves.
        ArrayList<myTag> tagsToBeUpdated = new ArrayList<>(getTags(context));
        // Each hive of the apiary is removed with its inspections. Its first tag found is dropped
        // from the tags list and released in the global map.
        for (Hive hive : hivesToBeDeleted){
            if (hive.apiaryId != apiary.id) continue;
            removeHive(context, hive);
            // Only the first tag pointing at the hive is handled, because of the break below.
            for (myTag tag : tagsToBeUpdated) {
                if (tag.beehive_id == hive.id) {
                    removeTag(context, tag);
                    revertGlobalTag(context, tag.nfc_id);
                    break;
                }
            }
        }

        //-- Also delete inspections that belonged to this apiary
        InspectionHelper.cleanOrphanInspections(context, apiary);
    }

    public void updateApiaryId(Context context, int oldApiaryId, int newApiaryId) { //update every reference (hives and inspections) from the old apiary id to the new one
        ArrayList<Hive> allhives = getAllHives(context);
        for (Hive hive : allhives){
            if (hive.apiaryId != oldApiaryId) continue;
            hive.apiaryId = newApiaryId;
        }
        // The hive file is written once, after every matching hive has its new apiary id.
        setAllHives(allhives, context);

        //-- Also replace ids in inspections, if there's any associated with this apiary (same as above)
        InspectionHelper.updateApiaryId(context, oldApiaryId, newApiaryId);
    }

    /**
     * Loads the nfc_id-keyed tag map from CACHED_ALL_TAGS once, falling back to an empty map.
     */
    @SuppressWarnings("unchecked")
    public HashMap<String, myTag> getAllTags(Context context) {
        if (allTags == null) {
            File cachedAllTags = new File(Utils.getCachePath(context) + "CACHED_ALL_TAGS");
            try {
                if (cachedAllTags.exists()) {
                    allTags = (HashMap<String, myTag>) Utils.parseObjectFromFile(cachedAllTags);
                }
            } catch (InvalidClassException | ClassCastException ex) {
                MyLogger.Instance().info("allTags: Serialized object is not valid any more. Deleting...");
                cachedAllTags.delete();
            }
            if (allTags == null) {
                allTags = new HashMap<>();
            }
        }
        return allTags;
    }

    /**
     * Merges rather than replaces: each tag from the list overwrites the entry with the same
     * nfc_id, and other entries stay. For example, a map with A and B merged with a new B and C
     * gives A, the new B, and C.
     */
    public void updateAllTags(Context context, ArrayList<myTag> allTagsFromDB) {
        allTags = getAllTags(context);
        for (myTag tagFromDB : allTagsFromDB) {
            allTags.put(tagFromDB.nfc_id, tagFromDB);
        }
        setAllTags(allTags, context);
    }

    /**
     * Replaces the whole map with one built from the list; when two tags share an nfc_id, the
     * later one in the list wins.
     */
    public void setAllTags(ArrayList<myTag> allTagsFromDB, Context context) {
        HashMap<String, myTag> mAllTags = new HashMap<>();
        for (myTag tagFromDB : allTagsFromDB) {
            mAllTags.put(tagFromDB.nfc_id, tagFromDB);
        }
        allTags = mAllTags;
        File cachedAllTags = new File(Utils.getCachePath(context) + "CACHED_ALL_TAGS");
        Utils.writeObjectToFile(cachedAllTags, mAllTags);
    }

    /**
     * Stores the given map itself as the cached one and rewrites the file.
     */
    public void setAllTags (HashMap<String, myTag> mAllTags, Context context) {
        allTags = mAllTags;
        File cachedAllTags = new File(Utils.getCachePath(context) + "CACHED_ALL_TAGS");
        Utils.writeObjectToFile(cachedAllTags, mAllTags);
    }

    /**
     * Return value descriptions:
     * 0 -> tag is assigned to current user, but no hive
     * 1 -> tag is assigned to current user, and has hive
     * 2 -> tag is not taken
     * 3 -> tag is taken, but no hive
     * 4 -> tag is taken, and has hive
     * -1 -> tag not found
     */
    public Integer isTagTaken(Context context, String nfc_id) {
        // The current user's id is compared with the tag's owner. For example, a tag owned by
        // another user with beehive_id 0 returns 3, and the same tag with beehive_id 5 returns 4.
        String userId = getUser(context).id;
        myTag hTag = getAllTags(context).get(nfc_id);
        if (hTag == null) {
            return -1;
        } else if (userId.equals(hTag.user_id)) {
            if (hTag.beehive_id == 0) {
                return 0;
            } else {
                return 1;
            }
        } else if (hTag.user_id.equals("")) {
            return 2;
        } else if (hTag.beehive_id == 0) {
            return 3;
        } else {
            return 4;
        }
    }

    /**
     * Sets owner and hive on an existing map entry, or creates a new entry. The map is then saved.
     */
    public void updateGlobalTag (Context context, String nfc_id, String user_id, int beehive_id) {
        myTag hTag = getAllTags(context).get(nfc_id);
        if (hTag == null) {
            myTag newTag = new myTag();
            // An empty id marks an entry that did not come from the database, and revertGlobalTag
            // removes such entries outright instead of clearing them.
            newTag.id = "";
            newTag.beehive_id = beehive_id;
            newTag.user_id = user_id;
            newTag.nfc_id = nfc_id;
            // The allTags field can be used directly here because getAllTags above assigns it.
            allTags.put(nfc_id, newTag);
            MyLogger.Instance().info("updateGlobalTag() -> added a new entry! -- nfc_id: " + nfc_id);
        } else {
            hTag.user_id = user_id;
            hTag.beehive_id = beehive_id;
        }
        setAllTags(allTags, context);
    }

    /**
     * Changes the properties of a single tag in the global hash map.
     * It must happen only when the DB is the source, and not the user.
     */
    public void updateGlobalTag (Context context, myTag tag) {
        // Copies the database values into the map entry with the same nfc_id, or creates one, and
        // always leaves the entry marked as not local.
        myTag hTag = getAllTags(context).get(tag.nfc_id);
        if (hTag == null) {
            myTag newTag = new myTag();
            newTag.id = tag.id;
            newTag.beehive_id = tag.beehive_id;
            newTag.user_id = tag.user_id;
            newTag.nfc_id = tag.nfc_id;
            allTags.put(tag.nfc_id, newTag);
            MyLogger.Instance().info("updateGlobalTag() -> added a new entry from DB! -- nfc_id: " + tag.nfc_id);
        } else {
            // An existing entry still flagged local stops the update with a RuntimeException
            // before any field changes.
            if (hTag.isLocal) {
                throw new RuntimeException("Global tag shouldn't have been local-only! -- id: " + tag.nfc_id);
            }
            hTag.id = tag.id;
            hTag.user_id = tag.user_id;
            hTag.beehive_id = tag.beehive_id;
            hTag.isLocal = false;
        }
        setAllTags(allTags, context);
    }

    public myTag findInAllTags(Context context, String nfc_id) {
        return getAllTags(context).get(nfc_id);
    }

    /**
     * Undoes a local assignment in the in-memory map only; this method does not write the cache
     * file itself.
     */
    public void revertGlobalTag(Context context, String nfc_id) {
        HashMap<String, myTag> allTags = getAllTags(context);
        myTag hTag = allTags.get(nfc_id);
        if (hTag == null) {
            // The nfc_id must already be in the map; a missing entry throws a RuntimeException.
            throw new RuntimeException(String.format("Nfc_id %s should be found in the allTags HashMap!", nfc_id));
        } else {
            // Entries with an empty id, created by updateGlobalTag, are removed. Database entries
            // are kept but reset to no owner and hive 0, which isTagTaken reports as 2.
            if (hTag.id.equals("")) {
                allTags.remove(nfc_id);
            } else {
                hTag.user_id = "";
                hTag.beehive_id = 0;
            }
        }
    }

    /**
     * Loads CACHED_TAG once and returns the same list afterwards, or an empty list when the file
     * is missing or invalid.
     */
    @SuppressWarnings("unchecked")
    public ArrayList<myTag> getTags(Context context) {
        if (tags == null) {
            File cachedTags = new File(Utils.getCachePath(context) + "CACHED_TAG");
            try {
                if (cachedTags.exists()) {
                    tags = (ArrayList<myTag>) Utils.parseObjectFromFile(cachedTags);
                }
            } catch (InvalidClassException | ClassCastException ex) {
                MyLogger.Instance().info("tags: Serialized object is not valid any more. Deleting...");
                cachedTags.delete();
            }
            if (tags == null){
                tags = new ArrayList<>();
            }
        }
        return tags;
    }

    public void setTags(ArrayList<myTag> tags, Context context) {
        this.tags = tags;
        File cachedTags = new File(Utils.getCachePath(context) + "CACHED_TAG");
        Utils.writeObjectToFile(cachedTags, tags);
    }

    /**
     * Appends to the cached list and rewrites the tag file.
     */
    public void addNewTag(Context context,myTag newTag){
        tags = getTags(context);
        tags.add(newTag);
        setTags(tags, context);
    }

    /**
     * List.remove drops the first element equal to the given tag, and the file is rewritten even
     * when nothing matched.
     */
    public void removeTag(Context context, myTag tag){
        ArrayList<myTag> tags = getTags(context);
        tags.remove(tag);
        setTags(tags, context);
    }

    /**
     * Removes only the first tag whose nfc_id matches, then saves the list.
     */
    public void removeTag(Context context, String tagNfcId) {
        ArrayList<myTag> tags = getTags(context);
        for (myTag tag : tags) {
            if (tag.nfc_id.equals(tagNfcId)) {
                tags.remove(tag);
                // Leaving the loop right after the removal keeps it from continuing over the
                // changed list.
                break;
            }
        }
        setTags(tags, context);
    }

    /**
     * Builds a new list on each call, so adding or removing here does not change the cache, though
     * the Hive objects are the cached ones.
     */
    public ArrayList<Hive> getHivesOfApiary(Context context, int apiaryId) { //returns the hives that belong to a certain apiary
        ArrayList<Hive> hivesOfApiary = new ArrayList<>();
        ArrayList<Hive> allHives = getAllHives(context);
        for (Hive hive : allHives){
            if (hive.apiaryId == apiaryId){
                hivesOfApiary.add(hive);
            }
        }
        return hivesOfApiary;
    }

    /**
     * A selected apiary must be set first, since its id is read without a null check.
     */
    public ArrayList<Hive> getHives(Context context) {
        return getHivesOfApiary(context, selectedApiary.id);
    }

    /**
     * Appends to the list of every hive and rewrites the hive file.
     */
    public void addNewHive(Context context, Hive hive) {
        allHives = getAllHives(context);
        allHives.add(hive);
        setAllHives(allHives, context);
    }

    /**
     * Removes the hive locally and cleans up its orphan inspections.
     */
    public void removeHive(Context context, Hive hive) {
        // Inspections are cleaned before the hive leaves the list, while the hive object is still
        // passed whole to InspectionHelper.
        InspectionHelper.cleanOrphanInspections(context, hive);
        ArrayList<Hive> allHives = getAllHives(context);
        allHives.remove(hive);
        setAllHives(allHives, context);
    }

    /**
     * Removes only the first hive with the id and cleans its inspections. The hive file is
     * rewritten even when no hive matched.
     */
    public void removeHive(Context context, int hive_id) {
        ArrayList<Hive> allHives = getAllHives(context);
        for (Hive hive1 : allHives) {
            if (hive1.id == hive_id) {
                allHives.remove(hive1);
                InspectionHelper.cleanOrphanInspections(context, hive1);
                break;
            }
        }
        setAllHives(allHives, context);
    }

    /**
     * Returns the first hive with the id, or null when none matches or the list is empty.
     */
    public Hive getHiveById(Context context, int hiveId) {
        Hive foundHive = null;
        ArrayList<Hive> allHives = getAllHives(context);
        if (allHives == null || allHives.size() == 0){
            return foundHive;
        }
        for (Hive hive : allHives) {
            if (hive.id == hiveId) {
                return hive;
            }
        }
        return foundHive;
    }

    /**
     * Matches by the hive number string and returns the first hit or null.
     */
    public Hive getHiveByNumber(Context context, String number) {
        Hive foundHive = null;
        ArrayList<Hive> allHives = getAllHives(context);
        if (allHives == null || allHives.size() == 0){
            return foundHive;
        }
        for (Hive hive : allHives) {
            if (hive.number.equals(number)) {
                return hive;
            }
        }
        return foundHive;
    }

    @SuppressWarnings("unchecked")
    public ArrayList<Hive> getAllHives(Context context) {
        if (allHives == null) {
            File cachedhives = new File(Utils.getCachePath(context) + "CACHED_HIVE");
            try {
                if (cachedhives.exists()) {
                    allHives = (ArrayList<Hive>) Utils.parseObjectFromFile(cachedhives);
                }
            } catch (InvalidClassException | ClassCastException ex) {
                MyLogger.Instance().info("Hives: Serialized object is not valid any more. Deleting...");
                cachedhives.delete();
            }
            if (allHives == null){
                allHives = new ArrayList<>();
            }
        }
        return allHives;
    }

    public void setAllHives(ArrayList<Hive> hives, Context context) {
        this.allHives = hives;
        File cachedhives = new File(Utils.getCachePath(context) + "CACHED_HIVE");
        Utils.writeObjectToFile(cachedhives, hives);
    }

    /**
     * Loads the deletion queue from its own file once, falling back to an empty list.
     */
    @SuppressWarnings("unchecked")
    public ArrayList<Integer> getHiveIdsForDeletion(Context context) {
        if (hiveIdsForDeletion == null) {
            File cachedHivesForDeletion = new File(Utils.getCachePath(context) + "CACHED_TO_BE_DELETED_HIVES");
            try {
                if (cachedHivesForDeletion.exists()) {
                    hiveIdsForDeletion = (ArrayList<Integer>) Utils.parseObjectFromFile(cachedHivesForDeletion);
                }
            } catch (InvalidClassException | ClassCastException ex) {
                MyLogger.Instance().info("Hive IDs for deletion: Serialized object is not valid any more. Deleting...");
                cachedHivesForDeletion.delete();
            }
            if (hiveIdsForDeletion == null){
                hiveIdsForDeletion = new ArrayList<>();
            }
        }
        return hiveIdsForDeletion;
    }

    public void setHiveIdsForDeletion(ArrayList<Integer> hiveIdsForDeletion, Context context) {
        this.hiveIdsForDeletion = hiveIdsForDeletion;
        File cachedHivesForDeletion = new File(Utils.getCachePath(context) + "CACHED_TO_BE_DELETED_HIVES");
        Utils.writeObjectToFile(cachedHivesForDeletion, hiveIdsForDeletion);
    }

    /**
     * Writes an empty list, so the file is replaced rather than deleted.
     */
    public void clearHiveIdsForDeletion(Context context) {
        setHiveIdsForDeletion(new ArrayList<>(), context);
    }

    /**
     * Appends the hive id without checking for it, so queuing the same hive twice stores the id
     * twice.
     */
    public void setForDeletion(Context context, Hive hive) {
        ArrayList<Integer> hiveIdsForDeletion = getHiveIdsForDeletion(context);
        hiveIdsForDeletion.add(hive.id);
        setHiveIdsForDeletion(hiveIdsForDeletion, context);
    }

    /**
     * Returns the first apiary with the id from the cached list, or null.
     */
    public Apiary getApiary(Context context, int apiaryId) {
        Apiary foundApiary = null;

        //-- get apiaries if they're not loaded yet
        if (apiaries == null){
            apiaries = getApiaries(context);
        }

        if (apiaries == null || apiaries.size() == 0){
            return foundApiary;
        }
        for (Apiary apiary : apiaries){
            if (apiary.id == apiaryId){
                return apiary;
            }
        }
        return foundApiary;
    }

    /**
     * Objects.equals lets a null name match an apiary whose name is also null.
     */
    public Apiary getApiary(Context context, String name) {
        Apiary foundApiary = null;

        //-- get apiaries if they're not loaded yet
        if (apiaries == null){
            apiaries = getApiaries(context);
        }

        if (apiaries == null || apiaries.size() == 0){
            return foundApiary;
        }
        for (Apiary apiary : apiaries){
            if (Objects.equals(apiary.name, name)){
                return apiary;
            }
        }
        return foundApiary;
    }

    /**
     * Ids above zero are looked up by id, and anything else by name. For example, an apiary with
     * id 0 named "North" is matched by name.
     */
    public Apiary checkIfApiaryExists(Context context, Apiary rightApiary) {
        if (rightApiary == null){
            return null;
        } else if (rightApiary.id > 0){
            return getApiary(context, rightApiary.id);
        } else {
            return getApiary(context, rightApiary.name);
        }
    }

    /**
     * Works like checkIfApiaryExists, using the id when it is above zero and the hive number
     * otherwise.
     */
    public Hive checkIfHiveExists(Context context, Hive rightHive) {
        if (rightHive == null){
            return null;
        } else if (rightHive.id > 0){
            return getHiveById(context, rightHive.id);
        } else {
            return getHiveByNumber(context, rightHive.number);
        }
    }

    @SuppressWarnings("unchecked")
    public ArrayList<Alert> getAlerts(Context context, int apiaryId) {
        // The loaded id is recorded when a file was read or alerts were stored. A missing file
        // leaves the previous id, so each call for that apiary checks the disk again. The field starts at 0, so apiary
        // 0 only loads through the alerts == null branch.
        if (apiaryId != loadedApiaryIdAlerts){
            File cachedAlerts = new File(Utils.getCachePath(context) + "CACHED_ALERTS_" + apiaryId);
            try {
                if (cachedAlerts.exists()) {
                    alerts = (ArrayList<Alert>) Utils.parseObjectFromFile(cachedAlerts);
                    setLoadedApiaryIdAlerts(apiaryId);
                } else {
                    // A missing file yields null rather than an empty list, so callers must check
                    // for null as hasAlerts does.
                    alerts = null;
                }
            } catch (InvalidClassException | ClassCastException ex) {
                MyLogger.Instance().info("Alerts: Serialized object is not valid any more. Deleting...");
                cachedAlerts.delete();
                alerts = null;
            }
        } else {
            if (alerts == null){
                File cachedAlerts = new File(Utils.getCachePath(context) + "CACHED_ALERTS_" + apiaryId);
                try {
                    if (cachedAlerts.exists()) {
                        alerts = (ArrayList<Alert>) Utils.parseObjectFromFile(cachedAlerts);
                        setLoadedApiaryIdAlerts(apiaryId);
                    } else {
                        alerts = null;
                    }
                } catch (InvalidClassException | ClassCastException ex) {
                    MyLogger.Instance().info("Alerts: Serialized object is not valid any more. Deleting...");
                    cachedAlerts.delete();
                    alerts = null;
                }
            }
        }
        return alerts;
    }

    /**
     * The apiary id arrives as text, and the file is written before Integer.parseInt runs, so a
     * non-numeric id still writes the file but then throws.
     */
    public void setAlerts(ArrayList<Alert> alerts, Context context, String apiaryId) {
        this.alerts = alerts;
        File cachedAlerts = new File(Utils.getCachePath(context) + "CACHED_ALERTS_" + apiaryId);
        Utils.writeObjectToFile(cachedAlerts, alerts);
        setLoadedApiaryIdAlerts(Integer.parseInt(apiaryId));
    }

    public String getAutoDialogLogFilePath() {
        return autoDialogLogFilePath;
    }

    public void setAutoDialogLogFilePath(String autoDialogLogFilePath) {
        this.autoDialogLogFilePath = autoDialogLogFilePath;
    }

    /**
     * Because this is static and drops the whole instance, the next getInstance rereads every
     * file. The selections and mode flags also return to their defaults.
     */
    public static void resetData() { //resets the loaded data in memory
        instance = null;
    }

    /**
     * After getAlerts the field holds the same list it returned, so reading alerts.size() checks
     * that list.
     */
    public boolean hasAlerts(Context context, int apiaryId){
        if (getAlerts(context, apiaryId) != null && alerts.size() > 0){
            return true;
        } else {
            return false;
        }
    }

    public Hive getSelectedHive() {
        return selectedHive;
    }
    /**
     * Stores the hive and logs its id, number and apiary, marking local hives in the message; null
     * is stored without logging.
     */
    public void setSelectedHive(Hive selectedHive) {
        this.selectedHive = selectedHive;
        if (selectedHive != null) {
            if (selectedHive.isLocal) {
                MyLogger.Instance().info(String.format("Selected hive with id=%d and name=%s in apiary-id:%d (local hive)", selectedHive.id, selectedHive.number, selectedHive.apiaryId));
            } else {
                MyLogger.Instance().info(String.format("Selected hive with id=%d and name=%s in apiary-id:%d", selectedHive.id, selectedHive.number, selectedHive.apiaryId));
            }
        }
    }
    public Hive updateSelectedHive(Context context){
        //-- replaces selectedHive with the matching hive loaded from disk (found by id, or by number if it has no id yet)

        this.selectedHive = checkIfHiveExists(context, selectedHive);
        return this.selectedHive;
    }

    public Apiary updateSelectedApiary(Context context){
        //-- just like in updateSelectedHive

        this.selectedApiary = checkIfApiaryExists(context, selectedApiary);
        // A selection with no match on disk becomes null.
        return this.selectedApiary;
    }

    public Apiary getSelectedApiary() {
        return selectedApiary;
    }
    /**
     * Stores the apiary and logs its id and name, noting local ones; null is stored without
     * logging.
     */
    public void setSelectedApiary(Apiary selectedApiary) {
        this.selectedApiary = selectedApiary;
        if (selectedApiary != null) {
            if (selectedApiary.isLocal){
                MyLogger.Instance().info(String.format("Selected apiary with id=%d and name=%s (local apiary)", selectedApiary.id, selectedApiary.name));
            } else {
                MyLogger.Instance().info(String.format("Selected apiary with id=%d and name=%s", selectedApiary.id, selectedApiary.name));
            }
        }
    }

    /**
     * Unlike the other overload this does not log, and it stores null when no apiary has the id.
     */
    public void setSelectedApiary(Context context, int apiaryId){
        this.selectedApiary = findApiaryById(context, apiaryId);
    }

    /**
     * Called by getAlerts and setAlerts after loading or storing, so the next getAlerts for the
     * same id can reuse the field.
     */
    public void setLoadedApiaryIdAlerts(int loadedApiaryIdAlerts) {
        this.loadedApiaryIdAlerts = loadedApiaryIdAlerts;
    }

    public boolean isOracleMode() {
        return oracleMode;
    }

    public void setOracleMode(boolean oracleMode) {
        this.oracleMode = oracleMode;
    }

    public boolean isTestingMode() {
        return testingMode;
    }

    /**
     * Testing mode starts enabled, so only an explicit call here turns it off.
     */
    public void setTestingMode(boolean testingMode) {
        this.testingMode = testingMode;
    }

    public boolean isAutoDialogMode() {
        return autoDialogMode;
    }

    public void setAutoDialogMode(boolean autoDialogMode) {
        this.autoDialogMode = autoDialogMode;
    }

    /**
     * Prints each apiary followed by its hives to standard output, reading both from the caches.
     */
    public void printAllInfo(Context context){
        ArrayList<Apiary> apiaries = getApiaries(context);
        System.out.println("Found " + apiaries.size() + " apiaries:");
        for (Apiary apiary : apiaries){
            System.out.println(String.format("APIARY-> id: %d, name: \"%s\", isLocal: %s", apiary.id, apiary.name, apiary.isLocal));
            ArrayList<Hive> hives = getHivesOfApiary(context, apiary.id);
            for (Hive hive : hives){
                System.out.println(String.format("HIVE-> id: %d, number: %s, apiary-id: %d, isLocal: %s", hive.id, hive.number, hive.apiaryId, hive.isLocal));
            }
        }
    }

    /**
     * Prints just the apiary lines, in the same format as printAllInfo.
     */
    public void printOnlyApiaries(Context context){
        ArrayList<Apiary> apiaries = getApiaries(context);
        System.out.println("Found " + apiaries.size() + " apiaries:");
        for (Apiary apiary : apiaries){
            System.out.println(String.format("APIARY-> id: %d, name: \"%s\", isLocal: %s", apiary.id, apiary.name, apiary.isLocal));
        }
    }

    /**
     * Prints the hives whose apiaryId matches, with no header line; nothing is printed when there
     * are none.
     */
    public void printHivesOfApiary(Context context, int apiaryId){
        ArrayList<Hive> hives = getHivesOfApiary(context, apiaryId);
        for (Hive hive : hives){
            System.out.println(String.format("HIVE-> id: %d, number: %s, apiary-id: %d, isLocal: %s", hive.id, hive.number, hive.apiaryId, hive.isLocal));
        }
    }
}
