package com.d4d.anelbee.screen.splash;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.d4d.anelbee.R;
import com.d4d.anelbee.controllers.Assets;
import com.d4d.anelbee.controllers.DataManager;
import com.d4d.anelbee.controllers.TtsManager;
import com.d4d.anelbee.controllers.backend.NetworkManager;
import com.d4d.anelbee.controls.MyTextView;
import com.d4d.anelbee.enums.ResponseStatus;
import com.d4d.anelbee.misc.MyLogger;
import com.d4d.anelbee.misc.Utils;
import com.d4d.anelbee.models.Tuple;
import com.d4d.anelbee.screen.base.BaseActionBarActivity;
import com.d4d.anelbee.screen.config.ApiaryConfigScreen;
import com.d4d.anelbee.screen.tutorial.TutorialScreen;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.File;
import java.util.Locale;

/**
 * Entry screen. It asks for the microphone permission, then loads account data off the UI thread
 * and either opens the apiary config screen or shows an error in place of the spinner.
 */
public class SplashScreen extends BaseActionBarActivity {
    private MyTextView textView;
    private ProgressBar progressBar;
    private String mErrorMessage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // TAG is set before super.onCreate so it already holds this screen's name while the base
        // class's onCreate runs.
        TAG = "SplashScreen";
        super.onCreate(savedInstanceState);

        textView = findViewById(R.id.splash_info);
        progressBar = findViewById(R.id.splash_spinner);

        // the microphone permission is needed before loading anything
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO);
        // Only an explicit denial triggers the request. Loading then waits for
        // onRequestPermissionsResult and starts only if the permission is granted.
        if (permissionCheck == PackageManager.PERMISSION_DENIED)
            makeAudioRequest();
        else
            afterPermissionGranted();
    }

    /**
     * Load all data from local files.
     * @return whether everything was loaded successfully or not.
     */
    private boolean fetchAndCheckLocalData() {
        // check if any invalid local data warning flag was set
        if (Utils.getSettingsForRead(this).getBoolean("LOCAL_DATA_CORRUPTED", false))
            return false;

        // All five loads must return non-null. The && chain stops at the first null, so later
        // collections are not loaded once one fails.
        MyLogger.Instance().info(TAG + " -> Checking and loading serialized objects from storage...");

        // load data

        if (DataManager.getInstance().getApiaries(this) != null &&
                DataManager.getInstance().getAllHives(this) != null &&
                DataManager.getInstance().getTags(this) != null &&
                DataManager.getInstance().getAllTags(this) != null &&
                DataManager.getInstance().getHiveIdsForDeletion(this) != null)
        {
            MyLogger.Instance().info(TAG + " -> All serialized objects were loaded successfully!");
            return true;

        } else {
            // Something went wrong with the loading...
            // Set invalid-local-data-flag for future app invocations (so that local data are ignored in favor of the remote ones)
            Utils.getSettingsForWrite(this).putBoolean("LOCAL_DATA_CORRUPTED", true).commit();
            // commit() writes synchronously, so the flag is on disk before the next launch. It
            // stays set until a remote load succeeds in makeSyncWithServer.
            MyLogger.Instance().info(TAG + " -> Some serialized objects are invalid/corrupted.");
            return false;
        }
    }

    /**
     * Trying to make a sync-attempt to the remote server in the
     * perspective to upload any local data and download the bleeding-edge account data.
     * @return if it was successful.
     */
    private boolean makeSyncWithServer() {
        // check internet connectivity
        boolean connectivity = Utils.isThereConnectivity(this);
        boolean successfulFetching;

        // A stored user is required on every path. With connectivity, local changes are pushed and
        // then account data is pulled. Without it, only local files are used.
        if (connectivity) {
            // we have connectivity...
            if (DataManager.getInstance().getUser(this) != null) {
                // user has successfully logged-in previously.

                // 1) Firstly sync self created hives, minor hives, self-added tags, associated tags of hives, and deleted-hives.
                //    Make this sync only if local data are valid otherwise ignore previous data in favor of fresh remote.
                Tuple<ResponseStatus, String> tupleSync = null;
                // Local changes are pushed only when the local data loaded cleanly. Corrupted data
                // is never uploaded and is replaced by the pull in step 2.
                if (fetchAndCheckLocalData()) {
                    tupleSync = NetworkManager.getInstance().syncAllData(this);
                    // A failed push does not stop the pull below. It only keeps the analytics
                    // result at "fail".
                    if (tupleSync.x == ResponseStatus.SUCCESS) {
                        MyLogger.Instance().info(TAG + " -> Successful syncing of local-only objects.");
                    } else {
                        MyLogger.Instance().info(TAG + " -> Failed syncing of local-only objects.");
                        MyLogger.Instance().info(tupleSync.y);
                    }
                } else
                    MyLogger.Instance().info(TAG + " -> Skipping syncing of local-only objects due to invalid/corrupted local data.");

                // 2) Now we deserialize again everything from the server which are synced with the server re-shaped data
                Tuple<ResponseStatus, Boolean> tuple = NetworkManager.getInstance().loadAccountData(this);

                // send analytics
                Bundle bundleAnalytics = new Bundle();
                // The result defaults to "fail". It becomes "succ" only when the pull returned
                // TRUE and the push either succeeded or was skipped, so a good pull after a failed
                // push still reports "fail".
                bundleAnalytics.putString("case", "splash");
                bundleAnalytics.putString("result", "fail");

                // if the data loaded from the remote server, everything is fine
                if (tuple.y != null && tuple.y) {
                    // all data were sent and received successfully
                    // (or not at all, if tupleSync is null because of invalid local cache)

                    if (tupleSync == null || tupleSync.x == ResponseStatus.SUCCESS) {
                        // if all data were sent and received successfully
                        bundleAnalytics.putString("result", "succ");
                    }
                    // clear invalid-local-data-flag since fresh remote data were loaded
                    Utils.getSettingsForWrite(this).putBoolean("LOCAL_DATA_CORRUPTED", false).commit();
                    // Reached only when the pull returned TRUE. A null result falls back to local
                    // files below, and FALSE is treated as a server failure.
                    MyLogger.Instance().info(TAG + " -> Data loaded from the remote server");
                    // This flag was reset to false in doInBackground before this method ran, so it
                    // is true only when this launch loaded the data.
                    Utils.getSettingsForWrite(this).putBoolean("DATA_LOADED_IN_SPLASH", true).commit();
                    successfulFetching = true;
                }
                // no data were loaded from the remote server
                else if (tuple.y == null) {
                    // it was already tested before that something local exists...
                    // But all local data must be loaded successfully to be used!
                    if (DataManager.getInstance().getUser(this) != null && fetchAndCheckLocalData()) {
                        // fetchAndCheckLocalData runs again here and returns false at once if step
                        // 1 set the corruption flag.
                        MyLogger.Instance().info(TAG + " -> Data loaded from local serialized objects");
                        Utils.getSettingsForWrite(this).putBoolean("DATA_LOADED_IN_SPLASH", true).commit();
                        successfulFetching = true;
                    } else {
                        MyLogger.Instance().info(TAG + " -> Failed fetching data from local files or remotely. (conn)");
                        mErrorMessage = getString(R.string.splash_screen_no_data);
                        successfulFetching = false;
                    }
                }
                // couldn't fetch server data for unknown reason
                else {
                    MyLogger.Instance().info(TAG + " -> Failed fetching data from remote server. (conn)");
                    // For a server failure the message comes from the response status, not from a
                    // string resource.
                    mErrorMessage = tuple.x.getMessage();
                    successfulFetching = false;
                }

                // Logged on every connected run with a stored user, including failures.
                FirebaseAnalytics.getInstance(this).logEvent("sync", bundleAnalytics);
                return successfulFetching;
            }
        } else {
            // no connectivity..
            if (DataManager.getInstance().getUser(this) != null && fetchAndCheckLocalData()) {
                // it was already tested before that something local exists
                // Now ensure that all local data are loaded successfully!
                MyLogger.Instance().info(TAG + " -> Data loaded from local serialized objects. (no conn)");
                // Offline, local data counts as loaded, so the next screen also sees
                // DATA_LOADED_IN_SPLASH as true.
                Utils.getSettingsForWrite(this).putBoolean("DATA_LOADED_IN_SPLASH", true).commit();
                return true;
            } else {
                MyLogger.Instance().info(TAG + " -> Failed fetching data from local files. (no conn)");
                mErrorMessage = getString(R.string.splash_screen_no_data);
                return false;
            }
        }

        // Reached with connectivity but no stored user. mErrorMessage stays null, so the generic
        // error text is shown.
        return false;
    }
    private void initSettings() {
        DataManager.getInstance().setOracleMode(Utils.getSettingsForRead(this).getBoolean("GUIDED_QUESTIONS", false));
    }

    private void makeAudioRequest() {
        // The request code is never checked in onRequestPermissionsResult, which matches on the
        // permission name instead.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, 123);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only the first entry is examined. An empty result leaves the spinner running and starts
        // nothing.
        if (permissions.length > 0 && permissions[0].equalsIgnoreCase(Manifest.permission.RECORD_AUDIO)) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                afterPermissionGranted();
            } else {
                // permission forbids the app
                showNotificationDialog(getString(R.string.app_name), getString(R.string.splash_screen_permission_text));
                findViewById(R.id.splash_spinner).setVisibility(View.GONE);
                findViewById(R.id.splash_info).setVisibility(View.GONE);
            }
        }
    }

    private void afterPermissionGranted() {
        // An AsyncTask instance can execute only once, so a new one is created per call.
        new DoTheHeavyStuff().execute();
    }

    private class DoTheHeavyStuff extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... voids) {
            // mkdir creates only the last path segment, so the parent directory must already
            // exist.
            File mainCacheDir = new File(Utils.getCachePath(SplashScreen.this));
            if (!mainCacheDir.exists())
                mainCacheDir.mkdir();
            // getAppDir is concatenated directly with "zips/", so it must end with a separator.
            File mainZipSetDir = new File(Utils.getAppDir(SplashScreen.this) + "zips/");
            if (!mainZipSetDir.exists())
                mainZipSetDir.mkdir();

            // DATA_PATH is set only if still null, so an earlier value is kept.
            if (Assets.DATA_PATH == null) {
                Assets.DATA_PATH = Utils.getAppDir(SplashScreen.this);
            }

            // reset this, to know in the next screen if data loaded in splash screen or not
            Utils.getSettingsForWrite(SplashScreen.this).putBoolean("DATA_LOADED_IN_SPLASH", false).commit();

            // find out if we need to send any unsaved local data to remote server and fetch
            // all (possibly fresh) data from the remote server (account-specific)
            // on the scenario of any network error, keep running the local, saved-yet-outdated ones
            return makeSyncWithServer();
        }

        @Override
        protected void onPostExecute(Boolean success) {

            // Runs on the main thread. success comes from makeSyncWithServer, which returns a
            // primitive, so unboxing never sees null.
            if (success){
                MyLogger.Instance().debug("Cool!!! everything is set up. Let's open the app now");

                // mark the zip file as unzipped
                Utils.getSettingsForWrite(SplashScreen.this).putBoolean("ZIP_HAS_UNZIPPED", true).commit();

                // load TTS engine
                String currentLang = Locale.getDefault().toString();
                MyLogger.Instance().info("Current display language: " + currentLang);

                // A saved code wins. Otherwise the first entry of lang_list_code found as a
                // substring of the default locale is saved, e.g. "el_GR" contains "el". Array
                // order decides ties.
                String saved_lang_code = Utils.getSettingsForRead(SplashScreen.this).getString("SAVED_LANGUAGE_CODE", null);
                if (saved_lang_code == null) {
                    final String[] list_codes = getResources().getStringArray(R.array.lang_list_code);

                    for (String code : list_codes) {
                        if (currentLang.contains(code)) {
                            saved_lang_code = code;

                            Utils.getSettingsForWrite(SplashScreen.this).putString("SAVED_LANGUAGE_CODE", saved_lang_code).commit();
                            MyLogger.Instance().info(TAG + ": Updated language setting with code: " + saved_lang_code);
                            break;
                        }
                    }
                }

                // With no match, nothing is saved and no TTS is initialised, so the search runs
                // again on the next launch.
                if (saved_lang_code!= null) {
                    TtsManager.getInstance().initTTS(SplashScreen.this, Locale.forLanguageTag(saved_lang_code));
                } else {
                    MyLogger.Instance().info(String.format("%s: ERROR with finding active locale in the available ones of the app. (current-locale: %s) No TTS", TAG, currentLang));
                }

                boolean tutorialWasShown = Utils.getSettingsForRead(SplashScreen.this).getBoolean("TUTORIAL_WAS_SHOWN", false);
                if (!tutorialWasShown) {
                    moveToApiaryConfigScreen();
                } else {
                    moveToApiaryConfigScreen();
                }
            } else {
                // On failure the user stays on this screen with the message, with no retry from
                // here.
                progressBar.setVisibility(View.INVISIBLE);
                if (mErrorMessage != null)
                    textView.setText(mErrorMessage);
                else
                    textView.setText(getString(R.string.general_error_message));
            }
        }
    }

    private void moveToTutorialScreen() {
        Intent i = new Intent(SplashScreen.this, TutorialScreen.class);
        startActivity(i);
        finish();
    }

    /**
     * finish() removes the splash from the back stack, so Back cannot return to it.
     */
    private void moveToApiaryConfigScreen() {
        Intent i = new Intent(SplashScreen.this, ApiaryConfigScreen.class);
        startActivity(i);
        finish();
    }

    /**
     * Downloads the initial zip file and unzips it into the app directory.
     *
     * @return whether the file was downloaded and unzipped successfully.
     */
    private boolean downloadAndUnzipInitFile(int index) {

        // y is unboxed to boolean, so it must be a non-null Boolean or this line throws.
        boolean zipFileSuccessfullyDownloaded = (boolean) NetworkManager.getInstance().getInitZipFile(DataManager.getInstance().getUser(this), index, this).y;

        if (zipFileSuccessfullyDownloaded) {
            // downloaded the zip file. Then unzip it to the APP_FOLDER

            zipFileSuccessfullyDownloaded = Utils.unzip(Utils.getAppDir(this) + "anel.zip", Utils.getAppDir(this));

            // keep flag that file was unzipped successfully
            if (zipFileSuccessfullyDownloaded) {
                // The flag is set only after both the download and the unzip succeed.
                Utils.getSettingsForWrite(this).putBoolean("ZIP_HAS_UNZIPPED", true).commit();
            }
        }

        return zipFileSuccessfullyDownloaded;
    }

    @Override
    protected String getScreenTitle() {
        return null;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.splash_screen;
    }
}
