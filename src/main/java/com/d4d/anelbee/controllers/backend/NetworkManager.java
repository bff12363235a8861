package com.d4d.anelbee.controllers.backend;

import android.content.Context;
import android.util.Log;

import com.d4d.anelbee.R;
import com.d4d.anelbee.controllers.Assets;
import com.d4d.anelbee.controllers.DataManager;
import com.d4d.anelbee.controllers.InspectionHelper;
import com.d4d.anelbee.enums.ResponseStatus;
import com.d4d.anelbee.misc.Constants;
import com.d4d.anelbee.misc.MyLogger;
import com.d4d.anelbee.misc.Serialization;
import com.d4d.anelbee.misc.Utils;
import com.d4d.anelbee.models.Account;
import com.d4d.anelbee.models.Alert;
import com.d4d.anelbee.models.Apiary;
import com.d4d.anelbee.models.Hive;
import com.d4d.anelbee.models.Triplet;
import com.d4d.anelbee.models.Tuple;
import com.d4d.anelbee.models.myTag;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds every request the app makes to the backend. Each call blocks on HTTPS, so these methods
 * must run off the main thread, because Android rejects network I/O there.
 */
public class NetworkManager {

    //region ***************** INITIALIZATION & VARIABLES *****************
    private static NetworkManager instance;
    /**
     * Created on the first call and reused by every later one.
     */
    public static NetworkManager getInstance() {
        if (instance != null) {
            return instance;
        }
        else {
            return instance = new NetworkManager();
        }

    }
    //endregion
    
    
    //region ***************** PUBLICS *****************
    
    
    /**
     * Call the login api with the given credentials and return the {@link Account} containing user's data in json format
     * If successful, the user is saved locally as well as his authToken to be used as authentication in all subsequent api calls
     * @param username The user's username
     * @param pass The user's password
     * @param cntx The context
     * @return The {@link Tuple}<{@link ResponseStatus}, {@link Account}>
     */
    public Tuple<ResponseStatus,Account> loginUser(String username, String pass, Context cntx) {
        try {
            

                //region Send request
                JSONObject json = new JSONObject();
                json.put("username", username);
                json.put("password", pass);
                // Relative paths are resolved against this base, which is why it keeps its
                // trailing slash. "sessions" then becomes the /sessions path on the same host and
                // port 3000.
                URL outbound_server_address = new URL("https://api.beesync.example:3000/");
                URL outbound_server_address_auth = new URL(outbound_server_address, "sessions");

                //Execute and get the authToken by the response
                ServerResponse serverResponse = executeSecureHttp(outbound_server_address_auth, "POST", "", json.toString());
                int responseStatus = serverResponse.server_status;
                if (responseStatus == 200) {
                    //Get the authToken
                    JSONObject response = new JSONObject(serverResponse.server_output);
                    String authToken = response.getString("access_token");
                    MyLogger.Instance().debug("authToken received");

                    //Use the authToken to get user's info
                    outbound_server_address_auth = new URL(outbound_server_address, "sessions/me");
                    serverResponse = executeSecureHttp(outbound_server_address_auth, "GET", authToken, "");

                    //Parse it to an Account object and save it
                    MyLogger.Instance().debug(serverResponse.server_output);
                    response = new JSONObject(serverResponse.server_output);
                    Account currentUser = Serialization.fromJson(response.getJSONObject("user"), Account.class);
                    // The token is set on the Account before setUser, so every later request can
                    // read it from the saved user.
                    currentUser.authToken = authToken;
                    DataManager.getInstance().setUser(currentUser, cntx);

                    //Return the user
                    return new Tuple<>(ResponseStatus.SUCCESS, currentUser);
                }
                    else
                    {
                        String errMsg = cntx.getString(R.string.general_error_message);
                        // 404 means the username is unknown and 422 means wrong credentials. Any
                        // other non-200 status keeps the general message. A thrown failure returns
                        // ERROR with no message set here.
                        if (responseStatus == 404)
                            errMsg = cntx.getString(R.string.login_screen_no_user);
                        else if (responseStatus == 422)
                            errMsg = cntx.getString(R.string.login_screen_wrong_credentials);
                        return new Tuple<>( ResponseStatus.ERROR.withMessage(errMsg), null);
                    }



        } catch (Exception e) {
            MyLogger.Instance().error("ERROR -> NetworkManager -> loginUser", e);
            return new Tuple<>(ResponseStatus.ERROR, null);
        }
    }



        /*
        * Delete the current logged in account.
        *
        * @return  Boolean, describe if the account was deleted or not
        *
        */
        public Boolean deleteAccount(Context cntx) {
        try{
          //Get the current user
            Account currentUser = DataManager.getInstance().getUser(cntx);

            MyLogger.Instance().info(String.format("Deleting current account-> id: %s", currentUser.id));

            //DELETE request to the api
            URL outbound_server_address = new URL("https://api.beesync.example:3000/");
            URL outbound_server_address_auth = new URL(outbound_server_address, "users/"+currentUser.id );

            // Only 204 counts as deleted. A missing saved user throws on currentUser.id and ends
            // as false in the catch.
            ServerResponse serverResponse = executeSecureHttp(outbound_server_address_auth, "DELETE", currentUser.authToken,"" );
            int responseStatus = serverResponse.server_status;

            if (responseStatus == 204) {
                MyLogger.Instance().info("Successful account deletion (id: " + currentUser.id + ")");
                return true;
            }
            return false;

        }
        catch  (Exception e) {
            MyLogger.Instance().error("ERROR -> deleteAccount ->", e);
            return false;
        }
        }




    /**
     * Load tags, apiaries and hives data based on current logged in user
     * @return {@link Tuple}<ResponseStatus, Boolean>
     */
    public Tuple<ResponseStatus, Boolean> loadAccountData(Context cntx)  {
        Account currentUser = DataManager.getInstance().getUser(cntx);
        ArrayList<Apiary> allApiaries = new ArrayList<>();
        ArrayList<Hive> allHives = new ArrayList<>();
        ArrayList<myTag> allUserTags = new ArrayList<>();
        try {

            //First update the global tags list and then start user's data loading
            ResponseStatus allTagsStatus = loadAllTags(cntx);
            // Global tags are refreshed first. If that fails, nothing else is requested and ERROR
            // comes back with a null value.
            if (allTagsStatus != ResponseStatus.SUCCESS) {
                MyLogger.Instance().info("ERROR -> NetworkManager -> loadAccountData -> loadAllTags failed!");
                return new Tuple<>(ResponseStatus.ERROR, null);
            }

            //region Get all apiaries and hives
            URL server_address = new URL("https://api.beesync.example:3000/");
            URL server_address_apiaries = new URL(server_address, "users/"+ currentUser.id + "/apiaries");
            URL http;

            //region Execute GET and parse the response into Apiary objects
            ServerResponse serverResponse = executeSecureHttp(server_address_apiaries, "GET", currentUser.authToken, "");
            String responseString = serverResponse.server_output;
            // The body is parsed before the status is checked. An error reply that is not JSON
            // throws and returns ERROR with null through the catch; a JSON error reply returns
            // ERROR with false.
            JSONObject response = new JSONObject(responseString);
            int respStatus = serverResponse.server_status;
            //endregion

            if (respStatus == 200) {
                // A 200 reply without an "apiaries" key saves nothing and falls through to the
                // SUCCESS return at the end.
                if (response.has("apiaries")) {

                    //Loop through apiaries JsonArray
                    JSONArray apiaries = response.getJSONArray("apiaries");
                    for( int i = 0 ; i < apiaries.length() ; ++i ) {

                        //Turn json object to Apiary object
                        Apiary currentApiary = Serialization.fromJson( apiaries.getJSONObject(i), Apiary.class );


                        //For each apiary, get hives
                        http = new URL(server_address, String.format("apiaries/%s/beehives", currentApiary.id) );
                        // One extra request per apiary. The hives of all apiaries go into one flat
                        // list.
                        serverResponse = executeSecureHttp(http, "GET", currentUser.authToken, "");
                        responseString = serverResponse.server_output;

                        //Add hive info to hive object (from Serializable class)
                        JSONObject myHives = new JSONObject(responseString);
                        JSONArray allMyHives = myHives.getJSONArray("beehives");
                        for( int j = 0 ; j < allMyHives.length() ; ++j ) {
                            Hive currentHive = Serialization.fromJson( allMyHives.getJSONObject(j), Hive.class );
                            allHives.add(currentHive);
                        }

                        //Add the apiary in the list
                        allApiaries.add(currentApiary);
                    }
                    // Apiaries and hives are saved before the user's tags are requested. A failure
                    // fetching tags leaves them stored while the method still returns ERROR.
                    MyLogger.Instance().info("NetworkManager -> Fetched " + allApiaries.size() + " apiaries.");

                    //Save to datamanager
                    DataManager.getInstance().setApiaries(allApiaries, cntx);
                    MyLogger.Instance().info("NetworkManager -> Fetched " + allHives.size() + " hives.");
                    DataManager.getInstance().setAllHives(allHives, cntx);
                    //endregion


                    //region Get all user's tags

                    //Execute and parse response to myTag object
                    http = new URL(server_address, String.format("users/%s/tags", currentUser.id) );
                    serverResponse = executeSecureHttp(http, "GET", currentUser.authToken, "");
                    responseString = serverResponse.server_output;

                    // Add all data to myTag object (from Serializable class)
                    JSONObject myTags = new JSONObject(responseString);
                    JSONArray allMyTags = myTags.getJSONArray("tags");
                    for( int j = 0 ; j < allMyTags.length() ; ++j ) {
                        myTag currentTag = Serialization.fromJson( allMyTags.getJSONObject(j), myTag.class );
                        allUserTags.add(currentTag);
                    }
                    MyLogger.Instance().info("NetworkManager -> Fetched " + allUserTags.size() + " tags.");
                    //Save to datamanager
                    DataManager.getInstance().setTags(allUserTags, cntx);

                    return new Tuple<>(ResponseStatus.SUCCESS, true);
                    //endregion
                }
            }
            else {
               //The apiaries request got status != 200
                return new Tuple<>(ResponseStatus.ERROR, false);
            }
        } catch (Exception e) {
            //Something else went wrong
            MyLogger.Instance().error("ERROR -> NetworkManager -> loadAccountData", e);
            return new Tuple<>(ResponseStatus.ERROR, null);
        }

        return new Tuple<>(ResponseStatus.SUCCESS, true);

    }

    /**
     * Load the changes in the global tag list since last update or all of them if no last update date
     */
    public ResponseStatus loadAllTags(Context cntx)  {
        try {
            Account currentUser = DataManager.getInstance().getUser(cntx);
            String lastSync;

            //If all tags haven't been loaded yet from this user, set base date to the beginning of time
            if (DataManager.getInstance().getAllTags(cntx) == null) {
                // A null global tag list means no full load was ever done. The fixed base date
                // then fetches every tag, and it is stored on the user right away.
                lastSync = "2000-01-01T09:00:00Z";
                currentUser.lastSyncDate = lastSync;
                DataManager.getInstance().setUser(currentUser, cntx);
            }
            //Else, fetch all updated tags since last sync with the backend
            else {
                lastSync = currentUser.lastSyncDate;
            }
            MyLogger.Instance().info("NetworkManager -> loadAllTags -> Fetching updated tags since " + lastSync);

            // Taken before the request is sent, so a tag changed while the request runs is fetched
            // again next time rather than skipped. Instant.toString gives ISO-8601 UTC ending in
            // Z, the same form as the base date.
            String date = Instant.now().toString();

            //region Send request
            URL outbound_server_address = new URL("https://api.beesync.example:3000/get_all_tags?date=" + lastSync);
            // lastSync goes into the query string as it is, without URL encoding.
            ServerResponse serverResponse = executeSecureHttp(outbound_server_address, "GET", currentUser.authToken, "");
            int responseStatus = serverResponse.server_status;

            //If response is 200, we have the updated tags
            if (responseStatus == 200)
            {
                //Get the json array containing the tags
                JSONObject response = new JSONObject(serverResponse.server_output);
                JSONArray json_tags = response.getJSONArray("tags");

                //Parse each json into a myTag object
                ArrayList<myTag> allTags = new ArrayList<>();
                for( int i = 0 ; i < json_tags.length() ; ++i ) {
                    myTag currentTag = Serialization.fromJson( json_tags.getJSONObject(i), myTag.class );
                    allTags.add(currentTag);
                }
                MyLogger.Instance().info("NetworkManager -> loadAllTags -> Fetched " + allTags.size() + " new/updated tags.");

                //If it's the very first time, initialize it, else, update the current list
                if (lastSync.equals("2000-01-01T09:00:00Z")) {
                    // The base date doubles as the first-load marker: only then is the list
                    // replaced, otherwise the fetched tags are merged through updateAllTags. A
                    // stored lastSyncDate equal to that exact string would also replace the list.
                    MyLogger.Instance().info("NetworkManager -> loadAllTags -> New allTags list!!");
                    DataManager.getInstance().setAllTags(allTags, cntx);
                }
                else {
                    DataManager.getInstance().updateAllTags(cntx, allTags);
                }

                //Save new sync date to user settings
                currentUser.lastSyncDate = date;
                // The sync date moves forward only after a 200 reply has been parsed and stored.
                // Any failure keeps the old date, so the same window is requested again.
                DataManager.getInstance().setUser(currentUser, cntx);
                // The message carries the number of tags received, for example "12".
                return ResponseStatus.SUCCESS.withMessage(String.valueOf(allTags.size()));
            }
            else {
                return ResponseStatus.ERROR;
            }
            //endregion
        }
        catch(Exception e) {
            MyLogger.Instance().error("ERROR -> NetworkManager -> loadAllTags", e);
            return ResponseStatus.ERROR;
        }
    }


    /**
     * Load the alerts for the given apiary
     * @param cntx The context
     * @param currentApiaryId The apiary's id to load data for
     */
    public void loadAlerts(Context cntx, String currentApiaryId) {

        // The id must parse as an int. A non-numeric id throws NumberFormatException, which is
        // logged and ends the method.
        try {

            //Negative ID means that the current apiary isn't set yet, so there's no need to load any alerts
            if (Integer.parseInt(currentApiaryId) < 0) return;

            //Make sure we have connectivity before sending the request
            if(  Utils.isThereConnectivity( cntx ) )
            {
                Account currentUser = DataManager.getInstance().getUser( cntx );


                //Get alerts of every alert type
                ArrayList<Alert> allAlerts = new ArrayList<Alert>();
                String url = "https://api.beesync.example:3000/apiaries/" + currentApiaryId + "/alerts?alert_type=";


                // One request per entry of Constants.ALERT_TYPES. An empty reply for a type is
                // skipped, and alerts affecting no hive are dropped. When nothing is left,
                // setAlerts is not called, so whatever was stored for this apiary stays.
                for( int i = 0 ; i < Constants.ALERT_TYPES.length ; ++i ) {

                    //region Send request
                    String currentRequest = url + Constants.ALERT_TYPES[i];
                    URL outbound_server_address = new URL( currentRequest );
                    ServerResponse serverResponse = executeSecureHttp(outbound_server_address, "GET", currentUser.authToken, ""  );
                    String result = serverResponse.server_output;
                    //endregion

                    //If we got a result, parse it to Alert object and save it to the list if it affects any hives
                    if( result != null && !result.isEmpty())
                    {
                        JSONObject response = new JSONObject( result );
                        Alert currentAlert = Serialization.fromJson( response, Alert.class );
                        if (currentAlert.afectedHives.size() > 0)
                            allAlerts.add(currentAlert);
                    }

                }


                //Save fetched alerts to DataManager
                if (allAlerts.size() > 0)
                    DataManager.getInstance().setAlerts(allAlerts, cntx, currentApiaryId);
            }

        }
        catch (Exception e) {
            MyLogger.Instance().error("ERROR -> loadAlerts", e);
        }

    }

    //endregion

    //region 'PRIVATES' (requests for hives management in the backend)


    /**
     * 'PRIVATE': Reserve the given tag for the given user in the backend
     * @param targetUser The current user (tag's foreign key)
     * @param targetTag The tag to reserve
     */
    private ResponseStatus reserveTag(Account targetUser, myTag targetTag)  {
        try
        {
            //Create json request
            JSONObject json = new JSONObject();
            json.put("user_id", targetUser.id);

            //region Send request

            //Send POST request
            MyLogger.Instance().info(String.format("Reserving tag-> User id: %s, Tag id: %s", targetUser.id, targetTag.nfc_id));
            URL outbound_server_address = new URL("https://api.beesync.example:3000/");
            // The nfc id travels in the path and the user id in the body. A 200 reply carries the
            // backend tag, whose id replaces targetTag.id.
            URL outbound_server_address_auth = new URL(outbound_server_address, "set-tag-user/" + targetTag.nfc_id);
            ServerResponse serverResponse = executeSecureHttp(outbound_server_address_auth, "POST", targetUser.authToken, json.toString());
            int responseStatus = serverResponse.server_status;
            //endregion

            //region Check status & result
            //Successful case
            if (responseStatus == 200)
            {
                JSONObject response = new JSONObject(serverResponse.server_output).getJSONObject("tag");
                targetTag.id = response.getString("id");
                MyLogger.Instance().info("Successfully reserved TAG with id: " + targetTag.id);

                return ResponseStatus.SUCCESS;
            }
            //Else if response is unprocessable entity, it means this tag has already been taken
            else if (responseStatus == 422) {

                //Get the error from the response in order to display it to the user (elses too)
                JSONObject response = new JSONObject(serverResponse.server_output);
                // A 422 reply is not final: the tag may already be held by this same user.
                // getNfcInfo settles that by comparing user ids. In that case SUCCESS is returned
                // and targetTag.id is left as it was.
                String jsonError = response.getString("errors");
                MyLogger.Instance().info("Initial FAIL: " + jsonError);
                MyLogger.Instance().info("Checking if tag already belongs to the current user...");

                //Get the actual data for this myTag object to check its user id
                Tuple<ResponseStatus, myTag> getNFCInfo = getNfcInfo(targetUser, targetTag.nfc_id);
                ResponseStatus status = getNFCInfo.x;
                myTag nfcInfo = getNFCInfo.y;

                //If everything went well with the request
                if (status == ResponseStatus.SUCCESS) {

                    //If nfcResponse is valid but null, tag isn't reserved by anyone -> this case is already covered meaning this status won't occur
                    if (nfcInfo == null) {
                        MyLogger.Instance().info("Tag isn't in the db. This shouldn't happen since this case is already covered!");
                        return ResponseStatus.ERROR.withMessage("Tag isn't in the DB!");
                    }

                    //If tag is already reserved by the current user, we're good to update the hive info
                    if( nfcInfo.user_id.equals(targetUser.id) ) {
                        MyLogger.Instance().info("Tag is confirmed as one that belongs to the current user!");
                        return ResponseStatus.SUCCESS;
                    }
                    //Else, tag is reserved by another user and the error will be shown
                    else
                    {
                        // The user sees the server's "errors" text from the first reply, both here
                        // and when the follow-up lookup fails.
                        return ResponseStatus.ERROR.withMessage(jsonError);
                    }
                }
                else {
                    //Request for getting tag info failed
                    return ResponseStatus.ERROR.withMessage(jsonError);
                }

            }
            else {
                return ResponseStatus.ERROR.withMessage("Tag couldn't be registered!");
            }
        } catch (Exception e) {
            MyLogger.Instance().error("ERROR -> postHives -> reserveTag -> " , e);
            return ResponseStatus.ERROR.withMessage("Sync failed!");
        }
    }


    /**
     * 'PRIVATE': Get the backend's data for the tag with the given nfc id
     * @param account The current user
     * @param nfcTagId The tag's nfc id
     * @return SUCCESS with the tag, SUCCESS with null if the tag wasn't found, else an ERROR
     */
    private Tuple<ResponseStatus, myTag> getNfcInfo(Account account, String nfcTagId) {
        try {
            MyLogger.Instance().info(String.format("NetworkManager -> getNfcInfo -> Getting info for NFC tag with id: %s", nfcTagId));
            URL outbound_server_address = new URL("https://api.beesync.example:3000/");
            URL outbound_server_address_auth = new URL(outbound_server_address, "get-nfc/" + nfcTagId );
            ServerResponse serverResponse = executeSecureHttp(outbound_server_address_auth, "GET", account.authToken, "");

            MyLogger.Instance().info( String.valueOf( serverResponse.server_status ) );
            MyLogger.Instance().debug( String.valueOf( serverResponse.server_output ) );

            //If it was successful, get the tag from the response
            if (serverResponse.server_status == 200) {
                JSONObject response = new JSONObject(serverResponse.server_output);
                myTag receivedTag = Serialization.fromJson( response.getJSONObject("tag"), myTag.class );
                return new Tuple<>(ResponseStatus.SUCCESS, receivedTag);
            }
            else if (serverResponse.server_status == 422) {
                // 422 means the backend does not know the tag. This is reported as SUCCESS with a
                // null tag, so callers must test the tag for null as well as the status.
                MyLogger.Instance().info("NetworkManager -> getNfcInfo -> Request reached but the tag wasn't found!");
                return new Tuple<>(ResponseStatus.SUCCESS, null);
            }
            else {
                return new Tuple<>(ResponseStatus.ERROR.withMessage("Tag couldn't be updated!"), null);
            }

        } catch (Exception e) {
            MyLogger.Instance().error("ERROR -> postHives -> getNfcInfo -> " , e);
            return new Tuple<>(ResponseStatus.ERROR.withMessage("Sync failed!"), null);
        }
    }


    /**
     * 'PRIVATE': Import a new tag with the given nfc id in the backend
     * @param cntx The context
     * @param account The current user
     * @param nfcTagId The new tag's nfc id
     * @return SUCCESS with the imported tag, else an ERROR
     */
    private Tuple<ResponseStatus, myTag> importTag(Context cntx, Account account, String nfcTagId) {
        try {
            JSONObject json = new JSONObject();
            json.put("nfc_id", nfcTagId);

            MyLogger.Instance().info(String.format("NetworkManager -> importTag -> Import new NFC tag with id: %s", nfcTagId));
            URL outbound_server_address = new URL("https://api.beesync.example:3000/");
            URL outbound_server_address_auth = new URL(outbound_server_address, "tags");
            ServerResponse serverResponse = executeSecureHttp(outbound_server_address_auth, "POST", account.authToken, json.toString());

            MyLogger.Instance().info( String.valueOf( serverResponse.server_status ) );
            MyLogger.Instance().debug( String.valueOf( serverResponse.server_output ) );

            //Created: save the new tag to the global tags too
            if (serverResponse.server_status == 201) {
                // Only 201 counts. A reply whose tag deserializes to null yields ERROR without a
                // message set here.
                JSONObject response = new JSONObject(serverResponse.server_output);
                myTag importedTag = Serialization.fromJson( response.getJSONObject("tag"), myTag.class );
                if (importedTag != null) {
                    DataManager.getInstance().updateGlobalTag(cntx, importedTag);
                    return new Tuple<>(ResponseStatus.SUCCESS, importedTag);
                }
                return new Tuple<>(ResponseStatus.ERROR, null);
            }
            else if (serverResponse.server_status == 422) {
                JSONObject response = new JSONObject(serverResponse.server_output);
                String jsonError = response.getString("errors");
                MyLogger.Instance().info("NetworkManager -> importTag -> FAIL: " + jsonError);
                // The server's error text is only logged; the user gets the localized
                // import-failed string.
                return new Tuple<>(ResponseStatus.ERROR.withMessage(cntx.getString(R.string.hive_failed_import)), null);
            }
            else {
                return new Tuple<>(ResponseStatus.ERROR, null);
            }

        } catch (Exception e) {
            MyLogger.Instance().error("ERROR -> NetworkManager -> importTag -> " , e);
            return new Tuple<>(ResponseStatus.ERROR, null);
        }
    }


    /**
     * 'PRIVATE': Update a tag object with the related beehive id of the corresponding hive
     * @param targetUser The current user (tag's foreign key)
     * @param targetTag The tag belonging to the hive
     */
    private ResponseStatus updateTag(Account targetUser, myTag targetTag) {
        try {
            //Create json request
            int beehive_id = targetTag.beehive_id;
            // targetTag.id forms the PUT path and must already be the backend id. beehive_id must
            // already be the backend hive id. postSingleHive sets both before calling.
            JSONObject json = new JSONObject();
            json.put("beehive_id", beehive_id);

            //region Send request
            MyLogger.Instance().info(String.format("Updating tag's beehive_id-> user-id: %s, nfc-id: %s, beehive-id: %d", targetUser.id,
                    targetTag.nfc_id, beehive_id));
            URL outbound_server_address = new URL("https://api.beesync.example:3000/");
            URL outbound_server_address_auth = new URL(outbound_server_address, "tags/" + targetTag.id);
            ServerResponse serverResponse = executeSecureHttp(outbound_server_address_auth, "PUT", targetUser.authToken, json.toString());
            //endregion

            //Successful case
            MyLogger.Instance().info( String.valueOf( serverResponse.server_status ) );
            MyLogger.Instance().debug( String.valueOf( serverResponse.server_output ) );
            if (serverResponse.server_status == 200) {
                MyLogger.Instance().info("Updated tag (id: " + targetTag.id + ") with beehive_id: " + beehive_id);
                return ResponseStatus.SUCCESS;
            }
            //Insatisfied conditions
            else if (serverResponse.server_status == 422) {
                JSONObject response = new JSONObject(serverResponse.server_output);
                String jsonError = response.getString("errors");
                MyLogger.Instance().info( "FAIL: " + jsonError );
                return ResponseStatus.ERROR.withMessage(jsonError);
            }
            else {
                return ResponseStatus.ERROR.withMessage("Tag couldn't be updated!");
            }

        } catch (Exception e) {
                MyLogger.Instance().error("ERROR -> postHives -> updateTag -> ", e);
                return ResponseStatus.ERROR.withMessage("Sync failed!");
        }
    }


    /**
     * 'PRIVATE': Save hive in the backend
     * @param targetUser The current user (hive's foreign key)
     * @param targetHive The hive to post; its id is replaced with the backend's one
     */
    private ResponseStatus postHive(Context cntx, Account targetUser, Hive targetHive)  {
        try {

            //region Send request
            //Send request
            JSONObject json = new JSONObject();
            json.put("number", targetHive.number);
            MyLogger.Instance().info(String.format("Posting hive-> hive-number: %s, apiary-id: %d", targetHive.number, targetHive.apiaryId) );
            URL outbound_server_address = new URL("https://api.beesync.example:3000/");
            // The URL uses targetHive.apiaryId, so the apiary must already carry its backend id.
            URL url = new URL(outbound_server_address, String.format("apiaries/%s/beehives", targetHive.apiaryId) );
            ServerResponse serverResponse = executeSecureHttp(url, "POST", targetUser.authToken, json.toString() );
            //endregion

            //Successful case
            if (serverResponse.server_status == 201) {

                JSONObject response = new JSONObject(serverResponse.server_output).getJSONObject("beehive");

                //Keep old hive id and update local (offline) hive id
                int old_hive_id = targetHive.id;
                // The local id is replaced in the same Hive object, so the caller's hive list
                // carries the backend id without reloading.
                targetHive.id = response.getInt("id");

                // Inspections are told about the old-to-new id change here, before any inspection
                // is posted. That is why syncAllData posts hives before inspections.
                InspectionHelper.updateHiveId(cntx, old_hive_id, targetHive.id);

                MyLogger.Instance().info(String.format("Successful hive-sync! Old id: %d, new-id: %d", old_hive_id, targetHive.id));

                return ResponseStatus.SUCCESS;
            }
            else if (serverResponse.server_status == 422) {
                JSONObject response = new JSONObject(serverResponse.server_output);
                String jsonError = response.getString("errors");
                MyLogger.Instance().info("FAIL: " + jsonError);
                return ResponseStatus.ERROR.withMessage(jsonError);
            }
            else {
                return ResponseStatus.ERROR.withMessage("Hive couldn't be created!");
            }
        } catch (Exception e) {
            MyLogger.Instance().error("ERROR -> postHives -> postHive -> ", e);
            return ResponseStatus.ERROR.withMessage("Sync failed!");
        }
    }


    public ResponseStatus deleteHive(Account account, Integer hiveId) {
        try {
            MyLogger.Instance().info(String.format("Deleting hive-> hive-id: %d", hiveId));

            //Delete request to the backend
            URL outbound_server_address = new URL("https://api.beesync.example:3000/");
            URL outbound_server_address_auth = new URL(outbound_server_address, "beehives/" + hiveId);
            ServerResponse serverResponse = executeSecureHttp(outbound_server_address_auth, "DELETE", account.authToken, "");

            // Only 204 counts as deleted.
            if (serverResponse.server_status == 204) {
                MyLogger.Instance().info("Successful hive deletion (id: " + hiveId + ")");
                return ResponseStatus.SUCCESS;
            }
            else {
                return ResponseStatus.ERROR.withMessage("Invalid hive couldn't be deleted!");
            }
        } catch (Exception e) {
            MyLogger.Instance().error("ERROR -> postHives -> deleteHive -> ", e);
            return ResponseStatus.ERROR.withMessage("Sync failed!");
        }
    }

    public ResponseStatus deleteHivesSetForDeletion(Context cntx){
        Account account = DataManager.getInstance().getUser(cntx);
        ArrayList<Integer> hivesToDelete = DataManager.getInstance().getHiveIdsForDeletion(cntx);
        int total = hivesToDelete.size();
        if (total == 0)
            return ResponseStatus.SUCCESS;

        MyLogger.Instance().info("Removing hives which were set for deletion in offline mode...");
        int succ = 0;
        int fails = 0;

        // Each id is tried once. The pending list is cleared afterwards whatever the outcome, so
        // failed deletions are not retried on a later sync.
        for (Integer hiveId : hivesToDelete) {
            if ( deleteHive(account, hiveId) == ResponseStatus.SUCCESS )
                succ++;
            else fails++;
        }

        //Clear the hiveIds to delete list
        DataManager.getInstance().clearHiveIdsForDeletion(cntx);
        MyLogger.Instance().info(String.format("Stats of deletion of set-for-delete hives: succ=%d, fails=%d", succ, fails));

        // With 5 pending ids and 2 failures the message reads "2 out of 5 deletions failed."
        if( fails > 0 )
            return ResponseStatus.ERROR.withMessage(String.format("%d out of %d deletions failed.", fails, total));
        else return ResponseStatus.SUCCESS;

    }




    public ResponseStatus postSingleHive(Context cntx, Account account, Hive targetHive, myTag targetTag)  {

        //Check if the given tag is in fact a global tag
        if (targetTag.id.equals("")){
            // An empty id means the tag is not in the local global list. Its backend id is looked
            // up by nfc id, and when the backend does not know the tag either, it is imported
            // first. Any failure here returns before a hive is posted, so nothing needs undoing.
            MyLogger.Instance().info(String.format("Tag with nfc-id: %s wasn't found in local allTags.", targetTag.nfc_id));

            //Get tag's info from the backend
            Tuple<ResponseStatus, myTag> getNFCInfo = getNfcInfo(account, targetTag.nfc_id);
            myTag nfcInfo = getNFCInfo.y;

            //If somehow the call just failed or returned a code != 200
            if (getNFCInfo.x != ResponseStatus.SUCCESS) {
                MyLogger.Instance().info("getNfcInfo: " + getNFCInfo.x.getMessage());
                return ResponseStatus.ERROR.withMessage(getNFCInfo.x.getMessage());
            }

            //If user is just trying to add a globally reserved tag, the same tag id will be in his account, then this one's id will be updated with that one's
            if ( nfcInfo == null) {

                //Import tag if user is trying to import a tag which isn't saved user's db
                Tuple<ResponseStatus, myTag> importTag = importTag(cntx, account, targetTag.nfc_id);
                myTag importedTag = importTag.y;
                if (importTag.x != ResponseStatus.SUCCESS) {
                    MyLogger.Instance().info("importTag: " + importTag.x.getMessage());
                    return ResponseStatus.ERROR.withMessage(importTag.x.getMessage());
                }
                targetTag.id = importedTag.id;
            }
            else {
                targetTag.id = nfcInfo.id;
                DataManager.getInstance().updateGlobalTag(cntx, nfcInfo);
            }

        }


        //Post hive
        ResponseStatus postHive = postHive(cntx, account, targetHive);
        // From here on the hive exists on the backend and targetHive.id holds its backend id. If
        // either of the two later steps fails, that hive is deleted again.
        if (postHive != ResponseStatus.SUCCESS) {
            MyLogger.Instance().info("postHive: " + postHive.getMessage());
            return ResponseStatus.ERROR.withMessage(postHive.getMessage());
        }

        //..Then register the same nfc for this user
        //-> if it fails (globally reserved) it won't allow the user to continue
        ResponseStatus reserveTag = reserveTag(account, targetTag);
        if (reserveTag != ResponseStatus.SUCCESS) {
            MyLogger.Instance().info("reserveTag: " + reserveTag.getMessage() );

            //Something went terribly wrong, so we delete the hive we just posted
            ResponseStatus deleteHive = deleteHive(account, targetHive.id);
            // If the rollback deletion also fails, its message replaces the reservation error and
            // the hive stays on the backend.
            if (deleteHive != ResponseStatus.SUCCESS) {
                MyLogger.Instance().info(deleteHive.getMessage() );
                return ResponseStatus.ERROR.withMessage(deleteHive.getMessage());
            }

            return ResponseStatus.ERROR.withMessage(reserveTag.getMessage());
        }


        // Must come after postHive, since only then is targetHive.id the backend id that updateTag
        // sends as beehive_id.
        targetTag.beehive_id = targetHive.id;
        //Update tag with beehive id
        ResponseStatus updateTag = updateTag(account, targetTag);
        if (updateTag != ResponseStatus.SUCCESS) {
            MyLogger.Instance().info("updateTag: " + updateTag.getMessage());

            //Something went terribly wrong, so we delete the hive we just posted
            ResponseStatus deleteHive = deleteHive(account, targetHive.id);
            if (deleteHive != ResponseStatus.SUCCESS) {
                MyLogger.Instance().info(deleteHive.getMessage() );
                return ResponseStatus.ERROR.withMessage(deleteHive.getMessage());
            }
            return ResponseStatus.ERROR.withMessage(updateTag.getMessage());
        }

        //Update tag's hive with new id and set both to !isLocal
        targetTag.isLocal = false;
        // Both objects are marked as synced only after all three requests succeeded. postHives
        // saves these same objects afterwards, so the flags persist.
        targetHive.isLocal = false;
        DataManager.getInstance().updateGlobalTag(cntx, targetTag.nfc_id, account.id, targetHive.id);

        return ResponseStatus.SUCCESS;
    }


    /***
     * Sync all offline created hives with the backend
     *
     * @return Error messages and {@code hives/tags} that weren't properly synced.
     */
    public Tuple<ResponseStatus,ArrayList<Triplet<myTag, Hive, String>> > postHives(Context cntx)  {

        //Get hives/tags lists
        int total = 0, succ = 0, orphans = 0, fails = 0;

        ArrayList<myTag> localTags = DataManager.getInstance().getTags(cntx);
        ArrayList<Hive> localHives = DataManager.getInstance().getAllHives(cntx);
        ArrayList<Triplet<myTag, Hive, String>> failedTaggedHives = new ArrayList<>();
        Account currentUser = DataManager.getInstance().getUser(cntx);
        if (currentUser == null)
            return new Tuple<>(ResponseStatus.ERROR.withMessage(cntx.getString(R.string.sync_cancelled)), null);

        //Check every tag if it's local
        for (myTag initialTag : localTags) {
            // Only tags still marked local are synced. total counts each of them, orphans
            // included.
            if (initialTag.isLocal) {
                total++;


                //If so, connect it to its hive
                Hive initialHive = null;
                for (Hive h : localHives) {
                    // A hive is matched by its local id, which the local tag holds in beehive_id.
                    if (h.id == initialTag.beehive_id) {
                        initialHive = h;
                        break;
                    }
                }

                //There is no association of the tag to any hive (this should not happen)
                if (initialHive == null) {
                    MyLogger.Instance().info("Tag (nfc-id: " + initialTag.nfc_id + ") is not associated with any hive!");
                    orphans++;
                    // An orphan is reported with a null hive so the cleanup below removes only the
                    // tag.
                    failedTaggedHives.add( new Triplet<>(initialTag, null, "Orphan tag (no associated hive)!"));
                    continue;
                }

                MyLogger.Instance().info(String.format("postHives() -> Posting hive with id: %d (number: %s) and tag-id: %s (of apiary with id:%d)",
                        initialHive.id, initialHive.number, initialTag.nfc_id, initialHive.apiaryId) );

                ResponseStatus postSingleHive = postSingleHive(cntx, currentUser, initialHive, initialTag );
                if (postSingleHive == ResponseStatus.SUCCESS) {
                    succ++;
                }
                else
                {
                    fails++;
                    failedTaggedHives.add( new Triplet<>(initialTag, initialHive, postSingleHive.getMessage()));
                }
            }
        }


        //Save updated  hive and tag lists
        DataManager.getInstance().setAllHives(localHives, cntx);
        // The lists are saved after the loop because postSingleHive changed hive ids, tag ids and
        // isLocal flags in place. The cleanup below runs after this save and works on the stored
        // lists.
        DataManager.getInstance().setTags(localTags, cntx);

        //Clean all failed tags/hives if any
        if (failedTaggedHives.size() > 0) {
            MyLogger.Instance().info("postHives() -> There have been some errors. Cleaning failed tags/hives...");
            // Failed hives and tags are removed from local storage, not kept for a retry, and each
            // failed tag's global entry is reverted.
            for (Triplet<myTag, Hive, String> pair : failedTaggedHives) {
                if (pair.y != null)
                    DataManager.getInstance().removeHive(cntx, pair.y);
                if (pair.x != null) {
                    DataManager.getInstance().removeTag(cntx, pair.x);
                    DataManager.getInstance().revertGlobalTag(cntx, pair.x.nfc_id);
                }

            }
            MyLogger.Instance().info("postHives() -> Removed " + orphans + " orphan tags!");
            MyLogger.Instance().info(String.format("postHives() -> Failed sync attempts: %d", fails));


        }

        //Last check to determine result type
        if (failedTaggedHives.size() > 0) {
            // With 3 failures out of 10 local tags the message reads "3 out of 10 hives/tags
            // failed syncing!". Orphans count in both numbers. On success the message is the
            // success count, which syncAllData parses as an int.
            String message = failedTaggedHives.size() + " out of " + total + " hives/tags failed syncing!";
            return new Tuple<>(ResponseStatus.ERROR.withMessage( message), failedTaggedHives);
        }
        else return new Tuple<>(ResponseStatus.SUCCESS.withMessage( String.valueOf(succ) ), null);
    }



    /***
     * Post a local apiary to the backend and update its id with the backend's one
     *
     * @return The {@link ResponseStatus} of the request
     */
    public ResponseStatus postApiary(Account account, Apiary targetApiary)  {
        try {
            //Convert apiary data to json object
            JSONObject json = Serialization.toJson(targetApiary);

            //Clear API-incompatible data
            json.remove("isLocal");
            json.remove("id"); //apiary id can be retrieved after adding the apiary in the db

            // toString(4) only indents the logged copy; the request sends the compact form.
            MyLogger.Instance().info("Posting new apiary: " + json.toString(4));

            //Send request
            URL outbound_server_address = new URL( "https://api.beesync.example:3000/" );
            URL url = new URL(outbound_server_address, "users/" + account.id + "/apiaries" );
            ServerResponse serverResponse = executeSecureHttp(url, "POST", account.authToken, json.toString());
            // Only 201 counts. The passed apiary is updated in place with the backend id and
            // marked as synced, so the caller's list holds the change.
            if (serverResponse.server_status == 201) {

                //If successful, the apiary has been normally added in the backend db
                // -> get apiary's id and change the local apiary's data
                JSONObject response = new JSONObject(serverResponse.server_output).getJSONObject("apiary");
                int newId = response.getInt("id");
                int oldId = targetApiary.id;

                MyLogger.Instance().info("Successful apiary-sync! Old id=" + oldId + ", new id=" + newId);

                //Update apiary data with the one fetched from the response
                targetApiary.id = newId;
                targetApiary.isLocal = false;
                return ResponseStatus.SUCCESS;
            }

            MyLogger.Instance().info("Failed apiary-sync!");
            MyLogger.Instance().info( String.valueOf( serverResponse.server_status) );
            MyLogger.Instance().debug( String.valueOf( serverResponse.server_output) );
            return ResponseStatus.ERROR;
        } catch (Exception e) {
            MyLogger.Instance().error("ERROR -> NetworkManager -> postApiary", e);
            return ResponseStatus.ERROR;
        }
    }

    /**
     * Post all offline created apiaries to the backend
     * @param cntx The context
     * @return A {@link ResponseStatus} and a list containing all non-synced apiaries (in case of a fail)
     */
    public Tuple<ResponseStatus, ArrayList<Apiary>> postApiaries(Context cntx)
    {
        //Get apiaries from datamanager
        ArrayList<Apiary> apiaries = DataManager.getInstance().getApiaries(cntx);
        try {
            int total = 0, succ = 0;
            ArrayList<Apiary> failed = new ArrayList<>();

            //If there aren't any created apiaries, everything is already synced
            if (apiaries == null || apiaries.size() == 0)
                return new Tuple<>( ResponseStatus.SUCCESS.withMessage( "0"), null);
            else {
                //Get current user
                Account user = DataManager.getInstance().getUser(cntx);
                if (user == null)
                    return new Tuple<>(ResponseStatus.ERROR.withMessage(cntx.getString(R.string.sync_cancelled)), null);

                //Loop through apiaries and sync their data with backend
                for (Apiary a : apiaries) {

                    //If apiary is already on backend, skip it
                    if (!a.isLocal)
                        continue;
                    total++;

                    //Post it and increase success or failures counter
                    int oldId = a.id;
                    // The old id must be read before posting because postApiary overwrites a.id,
                    // and updateApiaryId needs both. After the loop the whole list is saved with
                    // the new ids, and only then are failed apiaries removed locally.
                    if (postApiary(user, a) ==  ResponseStatus.SUCCESS)
                    {
                        succ++;
                        DataManager.getInstance().updateApiaryId(cntx, oldId, a.id);
                    }
                    else
                        failed.add(a);
                }

                //Always update local apiaries (some of them have the correct id now)
                DataManager.getInstance().setApiaries(apiaries, cntx);
                //Remove any non-synced apiaries
                for (Apiary a : failed)
                    DataManager.getInstance().removeApiary(cntx, a);

            }
            MyLogger.Instance().info("Synchronized " + succ + " out of " + total + " local-only apiaries!");

            //If there were failures, show it to the user!
            if (failed.size() > 0) {
                // The error message is the number of failed apiaries. The success message is the
                // number synced, "0" when all were already on the backend.
                return new Tuple<>(ResponseStatus.ERROR.withMessage( String.valueOf(failed.size())), failed);
            }
            else //else, show success message to the user, even if it was zero anyway
                return new Tuple<>(ResponseStatus.SUCCESS.withMessage( String.valueOf(succ) ), null);
        } catch (Exception e) {
            MyLogger.Instance().error("ERROR -> NetworkManager -> postApiaries", e);
            return new Tuple<>(ResponseStatus.ERROR.withMessage(cntx.getString(R.string.sync_cancelled)), null);
        }
    }


    public Tuple<ResponseStatus,ArrayList<String>> postInspections(Context cntx) {



        ArrayList<String> hives = new ArrayList<>();

        try {
            // DATA_PATH is filled lazily so the file check below works even when nothing else has
            // set it.
            if (Assets.DATA_PATH == null)
                Assets.DATA_PATH = Utils.getAppDir(cntx);


            File file = new File(Assets.DATA_PATH, "inspections.log.txt");
            // No inspections file means nothing was recorded offline, which counts as SUCCESS with
            // "0".
            if (!file.exists()) {
                return new Tuple<>(ResponseStatus.SUCCESS.withMessage( "0"), null);
            }

            //Get saved inspection data
            List<String> allInspections =  InspectionHelper.getInspectionData();
            if (allInspections.size() == 0) {
                return new Tuple<>(ResponseStatus.SUCCESS.withMessage( "0"), null);
            }

            //Get current user
            Account account = DataManager.getInstance().getUser(cntx);
            if (account == null) {
                return new Tuple<>(ResponseStatus.ERROR.withMessage(cntx.getString(R.string.sync_cancelled)), null);

            }

            //for each inspection
            ArrayList<String> allInspectionsCopy = new ArrayList<>(allInspections);
            boolean singlePostResult;
            int total = 0, fails = 0, succ = 0;
            // The loop runs over a copy because entries are removed from allInspections as they
            // are handled.
            for (String ins : allInspectionsCopy) {
                total++;

                JSONObject singleInspection = new JSONObject(ins);
                singleInspection = singleInspection.getJSONObject("beehive_inspection");

                String userId = singleInspection.getString("user_id");
                String hiveNumber = singleInspection.getJSONObject("beehive_number").getString("value");
                // Inspections recorded by another user, or with an empty user id, are skipped and
                // stay saved.
                if (userId.isEmpty() || !userId.equalsIgnoreCase(account.id)) continue;
                MyLogger.Instance().info("Posting an inspection...");
                //Send it and get response
                singlePostResult = postSingleInspection(account, ins);

                //remove this inspection from the saved ones
                allInspections.remove(ins);

                // The inspection was already removed from the saved list above, whether or not
                // posting worked. A failed one is reported by its beehive number and is not
                // retried.
                if (singlePostResult) {
                    succ++;
                }
                else
                {
                    fails++;
                    hives.add(hiveNumber);
                    MyLogger.Instance().info("Posting failed! beehive's name: " + hiveNumber);
                }

            }

            MyLogger.Instance().info(String.format("Syncing inspection: parsed: %d, succ: %d, failed: %d", total, succ, fails));
            // Several failed inspections of the same hive are reported once. Both returns carry
            // the success count as the message, which syncAllData parses as an int.
            ArrayList<String> distinctHives = hives.stream().distinct().collect(Collectors.toCollection(ArrayList::new));

            //Save unsynced inspections
            InspectionHelper.setInspectionData(allInspections);

            //Return result
            if (distinctHives.isEmpty() )
                return new Tuple<>(ResponseStatus.SUCCESS.withMessage( String.valueOf(succ)), null);
            else
                return new Tuple<>(ResponseStatus.ERROR.withMessage( String.valueOf(succ)), distinctHives);

        } catch (Exception e) {
            MyLogger.Instance().error("ERROR -> NetworkManager -> postInspections", e);
            return new Tuple<>(ResponseStatus.ERROR.withMessage(cntx.getString(R.string.sync_cancelled)), null);
        }
    }


    private  boolean postSingleInspection(Account currentUser, String inspection) {

        File zipFile = null;
        try {

            //Get audio file
            JSONObject inspectionObject = new JSONObject(inspection);
            inspectionObject = inspectionObject.getJSONObject("beehive_inspection");
            String audioFile = inspectionObject.getJSONObject("comment").getString("audio");

            MyLogger.Instance().info("Inspection data: " + inspection);


            //Send inspection
            //Two separate requests are sent, one with inspection data
            //and a second with the (locally) created audio zip file
            MyLogger.Instance().info("Creating zip file for audio...");
            // The temporary zip name is fixed, so inspections must be posted one after another.
            // The zip is deleted on success and again in the catch.
            zipFile = new File(Assets.DATA_PATH, "temp_audio.zip");
            // Zipping comes before any request, so a missing recording fails the post without
            // contacting the server.
            zipInspectionAudioFile(audioFile, zipFile.getPath());
            MyLogger.Instance().info("Zip file created successfully.");

            URL server_address = new URL("https://api.beesync.example:3000/");
            URL inspectionsUrl = new URL(server_address, "apiaries/" + inspectionObject.getString("apiary_id")  + "/beehive_inspections");
            ServerResponse serverResponse = executeSecureHttp(inspectionsUrl, "POST", currentUser.authToken, inspection);

            MyLogger.Instance().info(String.valueOf(serverResponse.server_status));
            MyLogger.Instance().debug(String.valueOf(serverResponse.server_output));


            int serverStatus = serverResponse.server_status;
            // The inspection POST must answer 201. Any other status ends the post before the audio
            // is sent.
            if (serverStatus != 201)
            {

                throw new RuntimeException("Posting of inspection failed!");
            }

            //region Send zip file
            //Get parameters from the response
            inspectionObject = new JSONObject(serverResponse.server_output).getJSONObject("beehive_inspection");
            String inspID = inspectionObject.getString("inspection_date");

            MyLogger.Instance().info("Inspection tag: " + inspID);


            String url = inspectionObject.getJSONObject("links").getString( "AudioUrl" );
            // The upload path comes from the 201 reply and is resolved against the server root.
            URL server_address_put = new URL(new URL("https://api.beesync.example:3000"), url);
            MyLogger.Instance().info("Sending audio file to" + server_address_put);

            if ( !zipFile.exists() )
            {
                throw new RuntimeException("Zip file vanished before posting!");
            }
            ServerResponse uploadResponse = httpUploadFile( server_address_put, currentUser.authToken, zipFile);
            // A failed upload happens after the inspection itself was accepted, so false here does
            // not mean nothing reached the server.
            if ( uploadResponse.server_status != 200)
            {
                MyLogger.Instance().debug(uploadResponse.server_output);
                throw new RuntimeException("Posting of audio file failed! (non-200 response code)");
            }

            // The recording is deleted only after both requests succeeded.
            zipFile.delete();

            //Delete audio file too
            String audioPathname = Assets.RECORDINGS_PATH + audioFile;
            File fileAudio = new File(audioPathname);
            fileAudio.delete();

            return true;
        }  catch (Exception e) {
            MyLogger.Instance().error("Posting of inspection failed!", e);
            //If the zip file still exists after the error
            if (zipFile != null && zipFile.exists())
                zipFile.delete();
            return false;
        }
    }



    public Tuple<ResponseStatus, String> syncAllData(Context cntx) {

        //Result message
        String returnMessage = "";

        //First remove hives set for deletion, then sync apiaries in case there are any offline ones with hives
        ResponseStatus deleteHives = deleteHivesSetForDeletion(cntx);
        // Failed deletions only add a line to the message and do not by themselves make the
        // overall result ERROR.
        if (deleteHives != ResponseStatus.SUCCESS)
            returnMessage += cntx.getResources().getString(R.string.hive_deletions_on_sync_fail) + "\n";
        Tuple<ResponseStatus, ArrayList<Apiary>> postAp = NetworkManager.getInstance().postApiaries(cntx);
        // These == checks hold only if withMessage hands back the constant itself. In the success
        // branch the message is parsed as an int, which relies on postApiaries, postHives and
        // postInspections putting a plain count in their SUCCESS messages.
        if (postAp.x != ResponseStatus.SUCCESS) {


                MyLogger.Instance().info("BaseConfigScreen -> syncing of some local apiaries failed!");

                int notSyncedApiaries = postAp.y != null ? postAp.y.size() : 0;
                if (notSyncedApiaries > 0)
                    returnMessage += cntx.getResources().getString(R.string.fail_sync_apiary_head_msg) + notSyncedApiaries + "\n";
                else
                    returnMessage += cntx.getResources().getString(R.string.fail_sync_apiary_msg) + "\n";

        }
        else
        {
            //Show success message too if new apiaries were synced and the user should know
            int syncedApiaries = Integer.parseInt(postAp.x.getMessage());
            if (syncedApiaries != 0)
            {
                returnMessage += cntx.getResources().getString(R.string.succ_sync_apiary_msg) + syncedApiaries + ").\n";
            }
        }

        //Then sync the hives (because they have already checked apiary-fails)
        Tuple<ResponseStatus,ArrayList<Triplet<myTag, Hive, String>> > postHives = NetworkManager.getInstance().postHives(cntx);
        // Hives are synced after apiaries because postHive builds its URL from the hive's
        // apiaryId. They go before inspections because postHive passes each hive's new id to
        // InspectionHelper.
        if (postHives.x != ResponseStatus.SUCCESS) {

            //Check if there were an unsynced apiaries which contained unsynced hives
            ArrayList<Triplet<myTag, Hive, String>> failedHives = postHives.y;
            if (failedHives != null && failedHives.size() > 0) {
                //Show the appropriate message if it was the case
                returnMessage += cntx.getResources().getString(R.string.fail_sync_hive_head_msg) + "\n";

                //Show all unsynced hive numbers and the respective error message
                for (Triplet<myTag, Hive, String> pair : failedHives){
                    // Orphan tags come back with a null hive and are left out of this list, though
                    // they still count in the failure message from postHives.
                    if (pair.y != null)
                        returnMessage += String.format("- No %s : %s\n", pair.y.number, pair.z);
                }

            }
            else {
               returnMessage += cntx.getResources().getString(R.string.fail_sync_hive_msg) + "\n";
            }
        }
        else
        {
            //Show success message too if new hives were synced and the user should know
            int syncedHives = Integer.parseInt(postHives.x.getMessage());
            if (syncedHives != 0)
            {
                returnMessage += cntx.getResources().getString(R.string.succ_sync_hive_msg) + syncedHives + ").\n";
            }
        }

        //Last sync any offline inspections
        Tuple<ResponseStatus,ArrayList<String>> postInsp = NetworkManager.getInstance().postInspections(cntx);
        ResponseStatus rs = postInsp.x;
        ArrayList<String> unsyncedInspections = postInsp.y;

        if (rs == ResponseStatus.SUCCESS) {
            //Show success message too if new inspections were synced and the user should know
            int syncedInspections = Integer.parseInt( postInsp.x.getMessage());
            if (syncedInspections != 0)
                returnMessage += cntx.getResources().getString(R.string.succ_sync_insp) + syncedInspections + ").\n";


            //Delete inspections file on success, unless inspections of other users are still saved in it
            try {
                File file = new File( Utils.getAppDir(cntx) + "inspections.log.txt");
                if (InspectionHelper.getInspectionData().isEmpty())
                    file.delete();
            }
            catch (Exception e) {
                MyLogger.Instance().error("ERROR -> NetworkManager -> SyncAllData", e);
            }

        }
        else {
            try {
                // In this branch the message is either the count of inspections that did go
                // through or the localized sync_cancelled text. parseInt throws on the text, and
                // the catch appends it unchanged. A non-zero count is followed by the beehive
                // numbers whose inspections failed.
                int syncedInspections = Integer.parseInt( postInsp.x.getMessage());

                String hives = String.join(",", unsyncedInspections);

                if (syncedInspections != 0)
                    returnMessage += cntx.getString(R.string.insp_failed_sync_with_hives) + String.format(" %s\n", hives);
                else
                    returnMessage += cntx.getString(R.string.insp_failed_sync) + "\n";
            }
            catch (Exception e) {
                returnMessage += postInsp.x.getMessage() + "\n";
            }
        }

        //Post logging file
        postLoggingFile(cntx);



        //Finally return a summary of the sync execution when it's done - check if everything went ok
        if(postAp.x == ResponseStatus.SUCCESS && postHives.x == ResponseStatus.SUCCESS && rs == ResponseStatus.SUCCESS){
            // Only apiaries, hives and inspections decide the result. Failed hive deletions and
            // the log upload only add lines to the message or nothing at all.
            return new Tuple<>(ResponseStatus.SUCCESS, returnMessage);
        }
        return  new Tuple<>(ResponseStatus.ERROR, returnMessage);


    }






    private void postSyncObject(int numberOfInspections, String authToken ) throws Exception
    {
        //Serialize device object
        JSONObject dbody = new JSONObject();
        // The date uses the dd/MM/yyyy HH:mm:ss pattern, not the ISO form used for tag sync.
        dbody.put("date", Utils.stringFromDate( Calendar.getInstance(), "dd/MM/yyyy HH:mm:ss") );
        dbody.put("number_of_inspections", numberOfInspections);
        dbody.put("mobile_device_attributes", Utils.generateDeviceObject() );
        JSONObject obj = new JSONObject();
        obj.put("synchronisation", dbody);


        //And send it to the backend
        URL url = new URL("https://api.beesync.example:3000/synchronisations");

        // The reply is not checked; only a thrown exception reports failure.
        executeSecureHttp(url, "POST", authToken, obj.toString());

    }

    //Post the audio files of the given inspection and upload them to the server
    private boolean postAudioFiles(String recDate, String inspectionId, Account currentUser, URL server_address) {
        // Turns a "yyyy-MM-dd HH:mm:ss" date into the folder name "yyyyMMdd_HHmmss", the same form
        // zipHiveInspectionAudioFiles builds with SimpleDateFormat.
        String recFolderName = recDate.replaceAll("-", "").replace(":", "").replace(" ", "_");
        File sphinxFolder = new File( Assets.SPHINX_PATH, recFolderName);
        //We want the recording directory to exist to continue
        if( sphinxFolder.isDirectory() ) {
            String[] files = sphinxFolder.list();

            //If the directory is empty, there aren't any audio files to upload, so we're done here!
            if( files.length == 0 ) {
                return true;
            }

            try {
                //URL for posting the audio data of the given inspection
                URL url = new URL(server_address, String.format("beehive_inspections/%s/audio",inspectionId));

                //Process each audio file in the directory
                for( String file : files ) {

                    if( !file.endsWith(".raw") ) continue;

                    JSONObject tbody = new JSONObject();
                    JSONObject dbody = new JSONObject();

                    //Split the filename to get audio's properties
                    String[] parts = file.split("_|\\."); //Split by underscore or dot

                    // The extension counts as a part. a_b.raw gives 3 parts and is skipped.
                    // a_b_c_d.raw gives 5 and takes the input branch. a_b_c_d_e.raw gives 6 and
                    // takes the recognition branch with oracle NO_ORACLE.
                    if( parts.length <= 3 ) { continue; } //Something's wrong

                    dbody.put("recording_date", recDate);
                    if( parts.length > 5 ) { //Recognition based file

                        dbody.put("grammar_type", parts[4]);
                        dbody.put("recognized", parts[5]);
                        dbody.put("hive_number", parts[2]);

                        if( parts.length > 6 ) {
                            dbody.put("oracle", parts[6]);
                        }
                        else {
                            dbody.put("oracle", "NO_ORACLE");
                        }
                        dbody.put("parameter_type", parts[3]);
                    }
                    else { //Input based file

                        dbody.put("grammar_type",parts[2]);
                        dbody.put("recognized",parts[3]);
                    }

                    tbody.put("audiofile", dbody);

                    // Each .raw file takes two requests: a JSON POST describing it, whose 201
                    // reply holds ContentUrl, then a PUT of the raw bytes to that path.
                    ServerResponse serverResponse = executeSecureHttp(url, "POST", currentUser.authToken, tbody.toString());
                    int responseCode = serverResponse.server_status;

                    if( responseCode == 201) {
                        File f = new File( sphinxFolder, file );
                        //Get the url to upload the file in json format
                        Log.v("tag", serverResponse.server_output);
                        JSONObject resp = new JSONObject(serverResponse.server_output);
                        URL server_address_put = new URL(new URL("https://api.beesync.example:3000"), resp.getString( "ContentUrl" ) );
                        serverResponse = httpUploadFile( server_address_put, currentUser.authToken, f);
                        responseCode = serverResponse.server_status;
                        if( responseCode == 200) {
                            return true;
                        }
                    }
                    else {
                        // A reply other than 201 to the description stops the loop and reports
                        // false.
                        return false;
                    }

                }

                return true;
            }

            catch(Exception e) {
                MyLogger.Instance().error("ERROR -> NetworkManager -> postAudioFile", e);
                return false;
            }
        }
        // A missing recording folder counts as nothing to upload.
        return true;
    }




/**
 * Post the current device's logging file to the backend after sync ends.
 * @param cntx The {@link Context}
 * @return True if the log file was uploaded, false if not
 */
private boolean postLoggingFile(Context cntx) {

    boolean result = false;
    try {
        Account account = DataManager.getInstance().getUser(cntx);

        //Get logger file's size and round it to 1 digit
        final double kb = 1024;
        // Size in KB with one decimal. 2000 bytes is 1.953 KB; times 10 it rounds to 20, giving
        // 2.0.
        double fileSize = Math.round(MyLogger.Instance().getLogFile().length() / kb * 10) / (double)10;

        //Fill-in json object elements according to backend's standards
        JSONObject logDataObject = new JSONObject();
        logDataObject.put("size_in_kb", Utils.safeConvertToString(fileSize));
        logDataObject.put("user_id", account.id);
        logDataObject.put("log_timestamp", Utils.stringFromDate( Calendar.getInstance(), "dd/MM/yyyy HH:mm:ss") );

        JSONObject obj = new JSONObject();
        obj.put("user_log", logDataObject);

        //Send request
        URL url = new URL("https://api.beesync.example:3000/user_logs");
        ServerResponse serverResponse = executeSecureHttp(url, "POST", account.authToken, obj.toString());
        // Both the POST and the upload accept 200 or 201.
        int responseCode = serverResponse.server_status;

        //If request is successful, upload the file
        if (responseCode == 200 || responseCode == 201) {
            //Get the url to upload the file in json format
            JSONObject resp = new JSONObject(serverResponse.server_output);
            String contentPath = resp.getString("ContentUrl" );

            // upload the log file!
            if ( MyLogger.Instance().getLogFile().exists() ) {
                URL server_address_put = new URL("https://api.beesync.example:3000/" + contentPath);
                serverResponse = httpUploadFile(server_address_put, account.authToken, MyLogger.Instance().getLogFile() );
                responseCode = serverResponse.server_status;
            }
            if( responseCode == 200 || responseCode == 201) {
                result=true;
                MyLogger.Instance().info("postLoggingFile() -> DeviceInfo: " + Utils.getDeviceInfoString());
                MyLogger.Instance().info("postLoggingFile() -> Uploaded log file!!");
                // After a successful upload the log is emptied by deleting and recreating the
                // file, so the next upload only carries newer entries.
                MyLogger.Instance().getLogFile().delete();
                MyLogger.Instance().getLogFile().createNewFile(); // create empty file at that point (when pushing logging file to backend)
            }
        }
    } catch (Exception e) {
        MyLogger.Instance().error("ERROR -> postLoggingFile", e);
    }
    return result;

}



    /**
     * Sends the file with PUT in chunks of up to 1024 bytes. The content type is audio/raw for
     * every file, so inspection zips and the log file go out labelled that way too. I/O errors are
     * only logged; a failure before the status is read returns the object with whatever status it
     * was created with.
     */
    private ServerResponse httpUploadFile(URL url, String token, File file)
    {
        ServerResponse serverResponse = new ServerResponse();
        try {

            Log.e("fSnd", "Starting Http File Sending to URL");

            // Open a HTTP connection to the URL
              HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();

              // Allow Inputs & Outputs
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);

            // Use a put method.
            conn.setRequestMethod("PUT");

            if(token != null) {
                conn.setRequestProperty("Authorization", token );
            }


            conn.setRequestProperty("Connection", "Keep-Alive");


            conn.setRequestProperty("Content-Type", "audio/raw");

            // Read file; both streams are closed when the block ends, an error included
            try (DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
                 FileInputStream fileInputStream = new FileInputStream(file)) {

                int bytesRead;
                int bytesAvailable =  fileInputStream.available();
                int bufferSize = Math.min(bytesAvailable, 1024);
                byte[] buffer = new byte[bufferSize];
                bytesRead = fileInputStream.read(buffer, 0, bufferSize);

                // Stream file (add it in the request)
                while (bytesRead > 0)
                {
                    dos.write(buffer, 0, bufferSize);
                    bytesAvailable = fileInputStream.available();
                    bufferSize = Math.min(bytesAvailable, 1024);
                    bytesRead = fileInputStream.read(buffer, 0, bufferSize);
                }

                // Flush streams
                dos.flush();
            }

            Log.e("fSnd","File Sent, Response: "+conn.getResponseCode());

            serverResponse.setStatus(conn.getResponseCode());
            // For an error status getInputStream throws and lands in the IOException catch. By
            // then setStatus has already run, so callers still see the real status code, only
            // without a reply body.
            InputStream is = conn.getInputStream();

            // retrieve the response from server
            StringBuffer sb = new StringBuffer();
           int ch;

            while ((ch = is.read()) != -1) {
                sb.append((char) ch);
            }
            serverResponse.setReply( sb.toString() );

        }
        catch (MalformedURLException ex)
        {
            Log.e("fSnd", "URL error: " + ex.getMessage(), ex);
        }
        catch (IOException ioe)
        {
            Log.e("fSnd", "IO error: " + ioe.getMessage(), ioe);
        }
        return serverResponse;
    }

    /**
     * Sends one request and returns both status and body for any status code, error statuses
     * included. Only a network, timeout or read failure throws, so callers branch on server_status
     * and keep their own catch for the rest.
     */
    private ServerResponse executeSecureHttp( URL url, String method, String token, String reqBody ) throws Exception {

        ServerResponse serverResponse = new ServerResponse();
        String responseServerString = "";
        HttpsURLConnection connection = null;


        try {
        connection = prepareConnection(url, method, token, reqBody);

        MyLogger.Instance().debug("DEBUG:: " + connection);
            connection.connect();

            int status = connection.getResponseCode();
        MyLogger.Instance().info("Status:" + status);
            serverResponse.setStatus(status);

            BufferedReader reader = null;

            // On Android an error status makes getInputStream throw FileNotFoundException, so the
            // body is read from the error stream instead. That is how callers can parse the
            // "errors" field of a 422 reply after checking server_status.
            try {
                reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            } catch (FileNotFoundException e) {
                // An error reply without a body has no error stream; its body then reads as empty.
                InputStream error = connection.getErrorStream();
                reader = new BufferedReader(new InputStreamReader(error != null ? error : new ByteArrayInputStream(new byte[0]), "UTF-8"));
            } finally {
                StringBuilder sb = new StringBuilder();
                String line;
                // A newline is appended after every line, so a non-empty server_output always ends
                // with "\n".
                while ((line = reader.readLine()) != null) {
                    sb.append(line).append("\n");
                }

                reader.close();
                responseServerString = sb.toString();

            }
            serverResponse.setReply(responseServerString);
            return serverResponse;



        } catch (Exception e){
            // Every failure leaves here wrapped in NewRequestException, a timeout or an unreadable
            // body included. Callers then never get a ServerResponse, only the exception their
            // catch blocks turn into ERROR.
            throw new NewRequestException(e);
        } finally {
            // Close the connection, not necessary but good practice.
            if (url != null) {
                try {
                    connection.disconnect();
                } catch (Exception e) {
                    throw new NewRequestException(e);
                }
            }
        }
    }


    private HttpsURLConnection prepareConnection (URL url, String method, String token, String reqBody) throws Exception {

        HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
        MyLogger.Instance().debug(url.toString());
        connection.setUseCaches(false);
        connection.setAllowUserInteraction(false);
        // Both limits are 15000 ms, i.e. 15 s to connect and 15 s of silence while reading. Either
        // timeout surfaces as NewRequestException from executeSecureHttp.
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setRequestProperty("Accept", "vnd.engine.v0.7.0");

        if (token != null){
            // The token is the whole header value, with no scheme word before it. Only null skips
            // the header; login passes an empty string because no token exists yet.
            connection.setRequestProperty("Authorization", token );
        }


        connection.setDoInput(true);
        connection.setRequestMethod(method);
        if (method.equals("POST") || method.equals("PUT")) {
            connection.setDoOutput(true);
        }

        // The body is written while preparing, before connect() runs in executeSecureHttp.
        // getOutputStream already opens the connection, and a later connect() on an open
        // connection is ignored. GET and DELETE callers pass "", so no body is written for them. A
        // failure while writing is only logged, and the request still goes out without its body.
        if (!reqBody.equals("")) {
            try {
                OutputStreamWriter outputWriter = new OutputStreamWriter(connection.getOutputStream());
                outputWriter.write(reqBody);
                outputWriter.close();
            } catch (Exception e) {
                Log.e("File Error", "File not found: " + e);
            }
        }

        return connection;
    }




    /**
     * Zip the audio file saved while doing an inspection
     * @param audio_name The audio file's name in the recordings folder
     * @param zip_filename The path of the zip file to create
     * @throws IOException
     */
    void zipInspectionAudioFile( String audio_name, String zip_filename ) throws IOException
    {
        //Buffer for reading and writing.
        byte[] buffer = new byte[1024];

        //Audio file will be manipulated as well
        String audio_f_path = Assets.RECORDINGS_PATH + "/" + audio_name;
        File fileAudio = new File(audio_f_path);

        // Checked before the zip is opened, so a missing recording leaves no empty zip behind. The
        // single entry is named by the file name alone.
        if( !fileAudio.exists() )
        {
            MyLogger.Instance().info("Audio filename wasn't found!");
            throw new FileNotFoundException();
        }

        //Read and write; both streams are closed when the block ends, an error included
        try (FileInputStream fis = new FileInputStream(fileAudio);
             ZipOutputStream zos = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zip_filename)))) {

            //Creating a single entry for the audio file in the zip
            ZipEntry ze = new ZipEntry(fileAudio.getName());

            //Adding the entry to the outputstream
            zos.putNextEntry(ze);

            int bytes_read;
            //Iterating over the audio file, storing in bytes_read the
            //bytes that have already been read
            while ((bytes_read = fis.read(buffer)) > 0)
            {
                //Writing those bytes to the ZipOutputStream
                zos.write(buffer, 0, bytes_read);
            }

            //Closing entry
            zos.closeEntry();
        }
    }

    /**
     * Zip the audio files (and error audio files) referenced in the given inspection json
     * @param json_inspection The inspection json
     * @param zip_filename The path of the zip file to create
     * @return False if the zip file couldn't be created
     */
    private Boolean zipSimpleInspectionAudioFile(JSONObject json_inspection, String zip_filename) throws JSONException, FileNotFoundException
    {
        //Audio file will be manipulated as well
        String audio_f_path = Assets.RECORDINGS_PATH;

        //Read
        FileOutputStream fos = new FileOutputStream(zip_filename);
        ZipOutputStream zipOut = new ZipOutputStream(new BufferedOutputStream(fos));

        try {
            Iterator<String> iterator;
            iterator = json_inspection.keys();
            while(iterator.hasNext()){
                String key = iterator.next();
                // Every top-level field that is a JSON object with an "audio" key contributes its
                // audio file and, when present, its audio_error file.
                if(json_inspection.get(key) instanceof JSONObject){
                    JSONObject external_json =  (JSONObject) json_inspection.get(key);
                    if (external_json.has("audio")) {
                        MyLogger.Instance().info("zipFiles -> key: " + key );
                        MyLogger.Instance().info("zipFiles -> json: " + external_json.toString(4) );

                        String _audio_file = (String) external_json.get("audio");
                        String _audio_file_error = "";

                        if (external_json.has("audio_error")) {
                            _audio_file_error = (String) external_json.get("audio_error");
                        }

                        if (!_audio_file.equals("") || !_audio_file_error.equals("")) {

                            // Files missing on disk are skipped by addFileToZip. Entries carry
                            // only the file name, so two fields naming the same file make
                            // putNextEntry throw ZipException, and the method returns false.
                            addFileToZip(audio_f_path + "/" + _audio_file, zipOut);
                            if (!_audio_file_error.equals("")){
                                addFileToZip(audio_f_path + "/" + _audio_file_error, zipOut);
                            }

                        }

                    }
                }
            }
            zipOut.close();
        }catch (IOException e){
            MyLogger.Instance().error("Error creating zip file", e);
            return false;

        }

        return true;
    }


    private void addFileToZip(String audio_f_path, ZipOutputStream zipOut) throws IOException {
        byte[] buffer = new byte[1024];

        File fileAudio = new File(audio_f_path);
        //Adding the file to the outputstream if it exists
        //Read
        if (fileAudio.exists()) {
            // A missing file is skipped without error. The entry drops the directory part of the
            // path.
            FileInputStream fis = new FileInputStream(fileAudio);
            ZipEntry ze = new ZipEntry(fileAudio.getName());
            zipOut.putNextEntry(ze);

            int bytes_read;
            //Iterating over the audio file, storing in bytes_read the
            //bytes that have already been read
            while ((bytes_read = fis.read(buffer)) > 0) {
                //Writing those bytes to the ZipOutputStream
                zipOut.write(buffer, 0, bytes_read);
            }
            zipOut.closeEntry();
            fis.close();
        }

    }


    /**
     * Zip the audio files of the given inspection from its recording folder (named after the inspection date)
     * @param json_inspection The inspection json
     * @param zip_filename The path of the zip file to create
     * @return False if the zip file couldn't be created
     */
    private Boolean zipHiveInspectionAudioFiles(JSONObject json_inspection, String zip_filename) throws JSONException, ParseException, FileNotFoundException
    {
        //Audio file will be manipulated as well
        String inspectionDate = json_inspection.getString("inspection_date");

        // The date is parsed in the device's default locale. Locale.US on the output pattern keeps
        // the folder name in ASCII digits whatever that locale is.
        Date date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(inspectionDate);

        SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US);
        String recFolderName = df.format(date);

        String audio_f_path = Assets.SPHINX_PATH + recFolderName;

        //Write
        FileOutputStream fos = new FileOutputStream(zip_filename);
        ZipOutputStream zipOut = new ZipOutputStream(new BufferedOutputStream(fos));

        try {
            Iterator<String> iterator;
            iterator = json_inspection.keys();
            while(iterator.hasNext()){
                String key = iterator.next();
                if(json_inspection.get(key) instanceof JSONObject){
                    JSONObject external_json =  (JSONObject) json_inspection.get(key);
                    if (external_json.has("audio")) {
                        MyLogger.Instance().info("zipFiles -> key: " + key );
                        MyLogger.Instance().info("zipFiles -> json: " + external_json.toString(4) );

                        String _audio_file = (String) external_json.get("audio");
                        String _audio_file_error = "";

                        if (external_json.has("audio_error")) {
                            _audio_file_error = (String) external_json.get("audio_error");
                        }

                        if (!_audio_file.equals("") || !_audio_file_error.equals("")){
                            addFileToZip(audio_f_path + "/" + _audio_file, zipOut);
                            if (!_audio_file_error.equals("")) {
                                addFileToZip(audio_f_path + "/" + _audio_file_error, zipOut);
                            }

                        }

                    }
                }
            }
            zipOut.close();
        }catch (IOException e){
            MyLogger.Instance().error("Error creating zip file", e);
            return false;

        }

        return true;
    }



    public Tuple<ResponseStatus, Boolean> getInitZipFile(Account usr, int resource_id, Context cntx)
    {
        try {

            StringBuffer nbs = new StringBuffer("https://api.beesync.example:3000/users/");
            nbs.append(usr.id).append("/resources/");
            nbs.append(resource_id).append("/");
           // With no saved language code, StringBuffer appends the four letters "null" to the
           // path.
           nbs.append(Utils.getSettingsForRead(cntx).getString("SAVED_LANGUAGE_CODE", null));


            URL server_address = new URL(nbs.toString());
            HttpsURLConnection connection = prepareConnection ( server_address, "GET", usr.authToken, "");
            connection.connect();

            int status = connection.getResponseCode();
            MyLogger.Instance().debug("Status:" + status);
            if(status == 200 || status == 201)
            {

                // The download always overwrites anel.zip in the app directory. Both 200 and 201
                // are accepted.
                try (OutputStream output = new FileOutputStream( Utils.getAppDir(cntx) + "anel.zip")) {
                    byte[] buffer = new byte[1024];
                    int bytesRead;
                    //read from is to buffer
                    while((bytesRead = connection.getInputStream().read(buffer)) !=-1) {
                        //write bytes from the buffer into output stream
                        output.write(buffer, 0, bytesRead);
                    }
                    connection.getInputStream().close();
                } finally {
                    connection.disconnect();
                }
                MyLogger.Instance().debug("YESSS we got the big init zip file" );

                return new Tuple<>(ResponseStatus.SUCCESS, true);
            }
            else {
                return new Tuple<>(ResponseStatus.ERROR, false);
            }
        }
        catch (Exception e)
        {
            MyLogger.Instance().error("ERROR -> NetworkManager -> getInitZipFile", e);
        }
        return new Tuple<>(ResponseStatus.ERROR, false);
    }
}
