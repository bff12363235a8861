/*
 * Runs one speech-driven inspection session per start, delegating the work to a SessionController
 * built in onCreate once the assets load. The work happens in onStartCommand rather than on the
 * IntentService worker thread, because the override does not call super. In auto-dialog mode it
 * reads dialog ids from dialogs.json and runs them one after another, moving to the next each time
 * onStateChanged reports END. Otherwise it starts a single session from the apiary and params
 * extras. The static isRunning flag makes later start commands do nothing until onDestroy clears
 * it, stops the controller and broadcasts MSG_SERVICE_ENDED.
 */
package com.d4d.anelbee.session;

import android.app.IntentService;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.d4d.anelbee.controllers.Assets;
import com.d4d.anelbee.controllers.DataManager;
import com.d4d.anelbee.controllers.MyReceiver;
import com.d4d.anelbee.misc.MyLogger;
import com.d4d.anelbee.misc.Utils;
import com.d4d.anelbee.models.Apiary;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SessionService extends IntentService implements SessionListener {

    /**
     * Message Codes sent from the SessionService to the screen
     */
    public static final int MSG_SERVICE_STARTED = 0x1;
    public static final int MSG_SERVICE_ENDED = 0x2;

    /**
     * Static, so it is shared by every instance: set by the first accepted start command and
     * cleared only in onDestroy.
     */
    private static boolean isRunning = false;
    private SessionController sc;
    /**
     * Dialog ids in file order; autoDialogCounter is the index of the dialog now running.
     */
    private ArrayList<String> autoDialogsIdMap;
    private Integer autoDialogCounter = 0;
    /**
     * Taken from the "TestId" extra and passed unchanged to every dialog of the run.
     */
    private Integer test_id = 0;
    private MyReceiver myReceiver;
    private LocalBroadcastManager mBroadcastManager;
    private String TAG_TEST = "Tests";
    private String TAG_TESTID = "TestId";


    public SessionService() {
        super("SessionService");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        MyLogger.Instance().info("Session Service -> onCreate");

        mBroadcastManager = LocalBroadcastManager.getInstance(this);

        // If initAssets returns false, sc stays null, and onStartCommand then stops the service
        // instead of starting a session.
        Assets a = new Assets();
        if (a.initAssets(getApplicationContext())) {
            a.initDecodeConf(Assets.DECODE_CONFIG_JSON, Assets.DECODE_CONFIG);
            a.initDecodeConf(Assets.DECODE_KEYWORD_CONFIG_JSON, Assets.DECODE_KEYWORD_CONFIG);
            sc = new SessionController(getApplicationContext(), a);
        }


    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Registered on the first start command, before the isRunning check. onDestroy unregisters
        // it.
        if (myReceiver == null)
            initMyReceiver();

        MyLogger.Instance().info("Session Service -> onStartCommand " + intent + " " + flags + " " + startId);

        // A start command that arrives while a session is running is only logged.
        if (!isRunning && intent != null) {
            isRunning = true;
            if (intent.getExtras() != null && sc != null) {
                if (DataManager.getInstance().isAutoDialogMode()) {
                    test_id = (Integer)intent.getExtras().get("TestId");
                    try {
                        readAutoDialogIds();
                    } catch (JSONException | IOException e) {
                        e.printStackTrace();
                        // No dialog to run: the service ends.
                        stopSelf();
                        return START_NOT_STICKY;
                    }
                    // Reset so that every accepted start runs the list from its first id.
                    autoDialogCounter = 0;
                    startAutoDialog(test_id);
                } else {
                    Apiary apiary = (Apiary) intent.getExtras().get("apiary");
                    ArrayList<Integer> params = intent.getIntegerArrayListExtra("params");

                    if(apiary != null && params != null) {
                        sc.start(this, apiary, params);
                    }
                    else {
                        // A missing apiary or params ends the service; its onDestroy stops sc, clears
                        // isRunning and sends MSG_SERVICE_ENDED.
                        stopSelf();
                    }
                }

            }
            else {
                // Without extras or speech data there is no session to run: the service ends.
                stopSelf();
            }
        }

        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        MyLogger.Instance().info("Session Service -> onDestroy");

        if (sc != null)
            sc.stop();

        //Cancel Foreground Notification
        stopForeground(true);

        isRunning = false;

        notifyScreen(MSG_SERVICE_ENDED);

        unregisterReceiver(myReceiver);

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        MyLogger.Instance().debug("Session Service -> onBind");
        return null;
    }

    /**
     * Synchronized because the controller reports state changes through this listener.
     */
    @Override
    public synchronized void onStateChanged(int state) {
        MyLogger.Instance().info("Session Service -> onStateChanged " + Utils.safeConvertToString(state));

        if (state == SessionController.END) {
            if (DataManager.getInstance().isAutoDialogMode()) {
                // With 3 ids the counter runs 0, 1, 2; at 2 the test 2 < 2 fails and the service
                // stops. The current session is stopped before the next dialog starts.
                if (autoDialogCounter < autoDialogsIdMap.size()-1) {
                    autoDialogCounter++;
                    sc.stop();
                    startAutoDialog(test_id);
                } else {
                    stopSelf();
                }
            } else {
                stopSelf();
            }
        }

    }

    @Override
    public synchronized void onLogMessage(String msg) {
        MyLogger.Instance().info("Session Service -> onLogMessage " + msg);
    }


    /**
     * Sent through LocalBroadcastManager, so only receivers in this process that are registered
     * for the "SERVICE_INTENT" action get the "SERVICE_STATE_CODE" extra.
     */
    public void notifyScreen(int msgCode) {
        Intent mIntent = new Intent("SERVICE_INTENT");
        mIntent.putExtra("SERVICE_STATE_CODE", msgCode);
        mBroadcastManager.sendBroadcast(mIntent);
    }

    /**
     * Both headset handlers are empty, so plug and unplug events have no effect here.
     */
    private void initMyReceiver() {
        myReceiver = new MyReceiver() {
            @Override
            protected void headsetIsUnplugged() {
            }

            @Override
            protected void headsetIsPlugged() {
            }
        };

        IntentFilter myRecFilter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
        registerReceiver(myReceiver, myRecFilter);
    }

    /**
     * Expects an object whose "Tests" array holds objects with a string "TestId". A missing key
     * throws JSONException, and a read failure is printed and rethrown; onStartCommand then stops
     * the service.
     */
    private void readAutoDialogIds() throws JSONException, IOException {
        autoDialogsIdMap = new ArrayList<>();
        File filename = new File(Assets.TEST_JSON_PATH, "dialogs.json");
        String content = null;
        try {
            content = Utils.parseFile(filename);
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        }
        JSONObject jsonObject = new JSONObject(content);
        JSONArray tests = jsonObject.getJSONArray(TAG_TEST);
        for (int i = 0; i < tests.length(); i++) {
            JSONObject test = tests.getJSONObject(i);
            autoDialogsIdMap.add(test.getString(TAG_TESTID));
        }
    }

    /**
     * Loads the dialog at the current index, then starts a session with a placeholder apiary (id
     * 1) whose hive count and parameters come from that dialog.
     */
    private void startAutoDialog(Integer test_id) {
        sc.setAutoDialog(test_id, autoDialogsIdMap.get(autoDialogCounter));
        ArrayList<Integer> params = sc.getAutoDialog().getParameters();
        Apiary ap = new Apiary();
        ap.id = 1;
        ap.totalHives = sc.getAutoDialog().getHives();
        sc.start(this, ap, params);
    }
}
