/*
 * Shows one hive's recorded parameters and runs a voice recording for it, keeping the recording,
 * spoken prompts, NFC scans and the activity lifecycle in step. onCreate binds the parameter rows
 * and installs a speech listener that pauses the current Recording while the app speaks and
 * resumes it afterwards. onResume fills in values for the hive and apiary the DataManager has
 * selected, and recreates or finishes the screen if that selection changed or is gone. The
 * `recording` field is shared by the record button, the lifecycle callbacks and the Recording
 * listener, which clears it when a recording stops. A scan made while recording stops it and, when
 * the tag leads to a hive of the same apiary, reopens this screen for that hive with recording
 * resumed.
 */
package com.d4d.anelbee.screen.config;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.speech.tts.UtteranceProgressListener;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.d4d.anelbee.R;
import com.d4d.anelbee.controllers.DataManager;
import com.d4d.anelbee.controllers.MyReceiver;
import com.d4d.anelbee.controllers.TtsManager;
import com.d4d.anelbee.controls.MyButton;
import com.d4d.anelbee.controls.MyTextView;
import com.d4d.anelbee.misc.MyLogger;
import com.d4d.anelbee.misc.Recording;
import com.d4d.anelbee.models.Apiary;
import com.d4d.anelbee.models.Hive;
import com.d4d.anelbee.screen.base.BaseConfigScreen;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.analytics.FirebaseAnalytics;

public class HiveConfigScreen extends BaseConfigScreen {
    //region Variables

    //Info parameters
    MyTextView
            m_textApiary_val,
            m_textPopulation_val,
            m_textWeight_val,
            m_textPollen_val,
            m_textHoney_val,
            m_textQueen_val,
            m_textQueenAge_val,
            m_textOffspring_val,
            m_textFood_val,
            m_textDiseases_val,
            m_textTreatments_val;
    /**
     * Row holding the queen age; populateParameters shows or hides the whole row, not just its
     * value.
     */
    RelativeLayout rl_queen_age;

    // Recording variables
    private Apiary m_selectedApiary;
    private Hive m_selectedHive;
    /**
     * The one active recording, or null when none exists; set by the record button and onStart,
     * and set back to null by the listener's onRecordStop, so a fresh Recording is built for the
     * next start.
     */
    private Recording recording = null;
    /**
     * True when the screen was opened with the "resume_recording" extra; onStart then starts
     * recording at once, and the first onRecordStart clears it instead of announcing the start by
     * voice.
     */
    private boolean recordOnInit = false;
    /**
     * Set by onTagDiscoveryPreWork when a scan cut off a running recording; while true, new and
     * reserved hive imports are ignored, the spoken stop message is skipped, and the next hive
     * screen is told to resume recording.
     */
    private boolean recordingOnScan = false;
    /**
     * True from the start of an utterance until it finishes or is stopped, so onResume does not
     * resume a recording that speech paused.
     */
    private boolean pausedByTts = false;
    private Animation animBlink;

    /**
     * Held only while a recording runs: acquired in onRecordStart and released in onRecordStop.
     */
    private PowerManager.WakeLock m_wakeLock;

    // Recording button
    private MyButton m_btnRecord;

    private MyTextView m_RecordNotif;

    private MyReceiver myReceiver;

    private boolean isHeadsetPlugged;

    /**
     * Makes the hive number be spoken only on the first onStart of this activity instance in which
     * speech is ready.
     */
    private boolean firstSaying;
    //endregion

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        TAG = "HiveConfigScreen";
        super.onCreate(savedInstanceState);

        m_btnRecord = findViewById(R.id.hive_record_button);
        m_btnRecord.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button toggles recording: an existing recording that is running is stopped,
                // an existing one that is not running is started, and with none a new Recording is
                // built, prepared with the application context and started.
                if (null != recording) {
                    if (recording.isRecording()) {
                        recording.stopRecording(HiveConfigScreen.this);
                        showNotificationSavedInSharedPref();
                    } else
                        recording.startRecording();
                } else {
                    recording = customRecording();
                    recording.prepareRecording(getApplicationContext());
                    recording.startRecording();
                }
            }
        });
        m_RecordNotif = findViewById(R.id.recording_notification);
        m_RecordNotif.setVisibility(View.INVISIBLE);
        animBlink = AnimationUtils.loadAnimation(this,
                R.anim.record_blink);

        // Get currently active Apiary and Hive
        m_selectedApiary = DataManager.getInstance().getSelectedApiary();
        m_selectedHive = DataManager.getInstance().getSelectedHive();
        // With no selected hive or apiary there is nothing to show, so the screen backs out; the
        // parameter rows are bound and the title set only when both exist.
        if (m_selectedHive == null || m_selectedApiary == null){
            onBackPressed();
        }
        else {
            setupParameters();
            getSupportActionBar().setTitle(String.valueOf(m_selectedHive.number));
        }

        readNfcInUse = true;
        // moveToHiveConfigScreen sets this extra when a scan interrupted a recording, so the new
        // screen carries the recording on.
        recordOnInit = getIntent().getBooleanExtra("resume_recording", false);
        if(recordOnInit)
            MyLogger.Instance().info(TAG + " -> recordOnInit is set");
        else
            MyLogger.Instance().info(TAG + " -> recordOnInit is cleared");

        firstSaying = true;

        // The listener is installed only if the speech engine is already ready; setting it
        // replaces any listener set earlier on the same engine, so only this screen's pause and
        // resume logic runs while it is open.
        if(TtsManager.getInstance().isReady()) {
            TtsManager.getInstance().getTTS().setOnUtteranceProgressListener(new UtteranceProgressListener() {
                @Override
                public void onStart(String utteranceId) {
                    MyLogger.Instance().info(String.format("%s -> TTS: Start speaking (utt_id: %s)", TAG, utteranceId));
                    // The engine calls back on its own thread; the recording is only touched on
                    // the main thread, where it is also stopped and cleared.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (recording != null) {
                                // The recording stays paused for the whole utterance, and
                                // pausedByTts notes why, so onResume leaves it alone until onDone
                                // or onStop resumes it.
                                recording.pauseRecording();
                                pausedByTts = true;
                            }
                        }
                    });
                }

                @Override
                public void onDone(String utteranceId) {
                    MyLogger.Instance().info(String.format("%s -> TTS: Done speaking (utt_id %s)", TAG, utteranceId));
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (recording != null) {
                                recording.resumeRecording();
                                pausedByTts = false;
                            }
                        }
                    });
                }

                @Override
                public void onError(String utteranceId) {
                    MyLogger.Instance().info(String.format("%s -> TTS: Error with speaking (utt_id: %s)", TAG, utteranceId));
                }

                @Override
                public void onStop(String utteranceId, boolean interrupted) {
                    // Called when an utterance is cut off before it ends, for example when a new
                    // utterance is spoken with a flush, and resumes the recording just as onDone
                    // does.
                    MyLogger.Instance().info(String.format("%s -> TTS: Stopped speaking (utt_id: %s)", TAG, utteranceId));
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (recording != null) {
                                recording.resumeRecording();
                                pausedByTts = false;
                            }
                        }
                    });
                }
            });
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Starts recording automatically when opened to resume one. onRecordStart clears
        // recordOnInit, so a later onStart after the screen returns from the background does not
        // start again, and the null check keeps a second Recording from being built while one
        // exists.
        if(recordOnInit && recording == null){
            recording = customRecording();
            recording.prepareRecording(this);
            recording.startRecording();
        }

        if(firstSaying && TtsManager.getInstance().isReady()) {
            // Speaks the hive_number label followed by the hive's number, for example hive 12
            // gives the label then "12".
            TtsManager.getInstance().speakFlush(getString(R.string.hive_number) + " " + m_selectedHive.number, "hive_number");
            firstSaying = false;
        }
    }

    /**
     * Checks if hive and apiary are still the same for this activity.
     * If not, then recreates the activity
     */
    @Override
    protected void onResume() {

        super.onResume();

        // Check if apiary or hive have changed and act accordingly
        Apiary changeApiary = DataManager.getInstance().getSelectedApiary();
        Hive changeHive = DataManager.getInstance().getSelectedHive();
        if (changeApiary!=null && changeHive!=null) {
            // If another screen changed the selection while this one was hidden, the activity is
            // rebuilt with recreate so onCreate reads the new hive and apiary; otherwise only the
            // values are refreshed.
            if (changeHive.id != m_selectedHive.id || changeApiary.id != m_selectedApiary.id) {
                recreate();
            }
            else {
                populateParameters();
                // Resumes only a recording paused by onPause; one paused by speech stays paused
                // until the speech callbacks resume it.
                if (recording != null && !pausedByTts && recording.isRecording() && recording.isPaused())
                    recording.resumeRecording();
            }
        } else {
            // A selection that no longer exists leaves nothing to show, so the screen closes.
            finish();
        }
    }

    /**
     * Pause recording.
     * Resume upon return to screen
     */
    @Override
    protected void onPause() {
        if(recording!=null) {
            // Paused here and resumed in onResume, so leaving the screen briefly keeps the same
            // recording.
            recording.pauseRecording();
        }
        super.onPause();
    }

    /**
     * Stop any ongoing recording.
     */
    @Override
    protected void onStop() {
        if(recording != null){
            // Leaving the screen stops the recording fully; onRecordStop then resets the button
            // and notice and sets `recording` to null.
            recording.stopRecording(this);
        }
        super.onStop();
    }

    @Override
    protected void onTagDiscoveryPreWork() {
        // A scan stops a running recording before the tag's hive is handled and remembers that it
        // did; a scan made while idle resets the flag so a stale true value does not carry over.
        if(recording != null && recording.isRecording()) {
            recordingOnScan = true;
            recording.stopRecording(this);
        }
        else
            recordingOnScan = false;

    }

    @Override
    protected void importNewHive(final String scannedText) {
        // While a scan has cut off a recording, tags for new hives are not imported.
        if(!recordingOnScan)
            super.importNewHive(scannedText);
    }

    @Override
    protected void importReservedHive(final String scannedText) {
        // The same holds for reserved hives: no import while a scan has cut off a recording.
        if(!recordingOnScan)
            super.importReservedHive(scannedText);
    }

    /**
     * Moves to the configuration screen of the scanned hive
     *
     * @param hive the hive to be moved-to
     */
    @Override
    protected void moveToHiveConfigScreen(final Hive hive) {
        // Check if hive is from different apiary. If yes and a recording was running, stop here
        Apiary apiary = DataManager.getInstance().findApiaryById(this, hive.apiaryId);
        // If the hive's apiary can't be found, the selection stays as it is and an error is
        // logged.
        if (null != apiary) {
            // A tag from another apiary always shows a toast; if the scan stopped a recording, the
            // stop is spoken and the screen stays on the current hive, otherwise control falls
            // through and switches to the scanned hive.
            if (hive.apiaryId != m_selectedHive.apiaryId) {
                Toast.makeText(this, R.string.tag_another_apiary, Toast.LENGTH_SHORT).show();
                if(recordingOnScan) {
                    if(TtsManager.getInstance().isReady())
                        TtsManager.getInstance().speakFlush(getString(R.string.record_stop), "stop_rec");
                    return;
                }
            }
            // Log selection of hive
            Bundle params = new Bundle();
            params.putString("method", "nfc");
            // A hive id of zero or below is logged as unsynced, the same test the options menu
            // uses to block server features.
            if (hive.id <= 0) {
                params.putString("status", "unsynced");
            }
            else {
                params.putString("status", "synced");
            }
            FirebaseAnalytics.getInstance(this).logEvent("select_hive_mob", params);

            // The selection is stored before the new screen starts, because its onCreate reads the
            // hive and apiary from DataManager.
            DataManager.getInstance().setSelectedApiary(this, hive.apiaryId);
            DataManager.getInstance().setSelectedHive(hive);
            Intent intent = new Intent(this, HiveConfigScreen.class);
            if(recordingOnScan)
                intent.putExtra("resume_recording", true);
            intent.putExtra("hive", hive);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // This screen finishes after starting the new one, so the scanned hive's screen
            // replaces it rather than stacking on top.
            startActivity(intent);
            finish();
        } else
            MyLogger.Instance().error("Apiary wasn't found",
                    new RuntimeException("No apiary was found"));
    }

    /**
     * Set apiary and hive info parameters
     */
    private void setupParameters() {
        // Bind default elements and view holder
        RelativeLayout rlParameter;
        MyTextView mtvTextKey;

        // Apiary info
        rlParameter = findViewById(R.id.hive_config_screen_apiary);
        mtvTextKey = rlParameter.findViewById(R.id.key);
        mtvTextKey.setText(getString(R.string.import_hive_dialog_apiary));
        m_textApiary_val = rlParameter.findViewById(R.id.value);

        rlParameter = findViewById(R.id.hive_config_screen_population);
        mtvTextKey = rlParameter.findViewById(R.id.key);
        mtvTextKey.setText(getString(R.string.param_population_frames) + " :");
        m_textPopulation_val = rlParameter.findViewById(R.id.value);

        rlParameter = findViewById(R.id.hive_config_screen_weight);
        // The weight row stays hidden, and populateParameters never fills its value.
        rlParameter.setVisibility(View.GONE);  // Weight is hidden
        mtvTextKey = rlParameter.findViewById(R.id.key);
        mtvTextKey.setText(getString(R.string.param_weight) + " :");
        m_textWeight_val = rlParameter.findViewById(R.id.value);

        rlParameter = findViewById(R.id.hive_config_screen_pollen);
        mtvTextKey = rlParameter.findViewById(R.id.key);
        mtvTextKey.setText(getString(R.string.param_pollen_frames) + " :");
        m_textPollen_val = rlParameter.findViewById(R.id.value);

        rlParameter = findViewById(R.id.hive_config_screen_honey);
        mtvTextKey = rlParameter.findViewById(R.id.key);
        mtvTextKey.setText(getString(R.string.param_honey_frames) + " :");
        m_textHoney_val = rlParameter.findViewById(R.id.value);

        rlParameter = findViewById(R.id.hive_config_screen_queen);
        mtvTextKey = rlParameter.findViewById(R.id.key);
        mtvTextKey.setText(getString(R.string.param_queen) + " :");
        m_textQueen_val = rlParameter.findViewById(R.id.value);

        rl_queen_age = findViewById(R.id.hive_config_screen_queen_age);
        mtvTextKey = rl_queen_age.findViewById(R.id.key);
        mtvTextKey.setText(getString(R.string.param_queen_age) + " :");
        m_textQueenAge_val = rl_queen_age.findViewById(R.id.value);
        // Starts hidden; populateParameters shows it only when a queen state and age qualify.
        rl_queen_age.setVisibility(View.GONE);

        rlParameter = findViewById(R.id.hive_config_screen_offspring);
        mtvTextKey = rlParameter.findViewById(R.id.key);
        mtvTextKey.setText(getString(R.string.param_brood_frames) + " :");
        m_textOffspring_val = rlParameter.findViewById(R.id.value);

        rlParameter = findViewById(R.id.hive_config_screen_food);
        mtvTextKey = rlParameter.findViewById(R.id.key);
        mtvTextKey.setText(getString(R.string.param_foods) + " :");
        m_textFood_val = rlParameter.findViewById(R.id.value);

        rlParameter = findViewById(R.id.hive_config_screen_diseases);
        mtvTextKey = rlParameter.findViewById(R.id.key);
        mtvTextKey.setText(getString(R.string.param_diseases) + " :");
        m_textDiseases_val = rlParameter.findViewById(R.id.value);

        rlParameter = findViewById(R.id.hive_config_screen_treatments);
        mtvTextKey = rlParameter.findViewById(R.id.key);
        mtvTextKey.setText(getString(R.string.param_treatments) + " :");
        m_textTreatments_val = rlParameter.findViewById(R.id.value);
    }

    /**
     * Populate values for hive/apiary information
     */
    private void populateParameters() {
        MyLogger.Instance().info(TAG + " -> Populating hive parameters' values.");
        String val;

        m_textApiary_val.setText(m_selectedApiary.name);
        m_textApiary_val.setTypeface(null, Typeface.BOLD);

        // A negative frame count means unset and shows as blank, for example -1 gives "" while 0
        // gives "0"; the same rule holds for pollen, honey and brood frames below.
        val = (m_selectedHive.population_frames_number < 0) ? "" : String.valueOf(m_selectedHive.population_frames_number);
        m_textPopulation_val.setText(val);

        val = (m_selectedHive.pollen_frames_number < 0) ? "" : String.valueOf(m_selectedHive.pollen_frames_number);
        m_textPollen_val.setText(val);

        val = (m_selectedHive.honeycomb_frames_number < 0) ? "" : String.valueOf(m_selectedHive.honeycomb_frames_number);
        m_textHoney_val.setText(val);

        val = m_selectedHive.getQueenStateString(this);
        m_textQueen_val.setText(val);

        // The age row is shown only for queen states 1 or 2 with a non-negative queen_age; it
        // reads the colour text then the age in brackets, so colour text X and age 2 give "X (2)".
        if ((m_selectedHive.queen == 2 || m_selectedHive.queen == 1) && m_selectedHive.queen_age >= 0) {
            rl_queen_age.setVisibility(View.VISIBLE);
            val = String.format("%s (%d)", m_selectedHive.getQueenColor(this), m_selectedHive.getQueenAge());
            m_textQueenAge_val.setText(val);
        } else {
            rl_queen_age.setVisibility(View.GONE);
        }

        val = (m_selectedHive.brood_frames_number < 0) ? "" : String.valueOf(m_selectedHive.brood_frames_number);
        m_textOffspring_val.setText(val);
        m_textFood_val.setText(m_selectedHive.getFoodAvailability(this));

        m_textDiseases_val.setText(m_selectedHive.getDiseasesString(this));

        m_textTreatments_val.setText(m_selectedHive.getTreatmentsString(this));
    }

    /**
     * On sync data finishing, refresh hive data and stuff
     */
    @Override
    protected void onSyncEnd() {
        // Update member objects
        m_selectedApiary = onSyncEndApiaryCheck(this);
        // Both objects are fetched again after sync; a hive that is no longer found closes the
        // screen.
        m_selectedHive = onSyncEndHiveCheck(this);
        // Check if hive was deleted/not found
        if(m_selectedHive == null){
            finish();
        }
        else {
            // Check if apiary has changed and inform
            if (m_selectedApiary==null || m_selectedApiary.id != m_selectedHive.apiaryId){
                Snackbar.make(findViewById(android.R.id.content), R.string.hive_in_different_apiary, Snackbar.LENGTH_LONG).show();
                DataManager.getInstance().setSelectedApiary(this, m_selectedHive.apiaryId);
                m_selectedApiary = DataManager.getInstance().getSelectedApiary();
            }
            populateParameters();
        }
    }

    @Override
    protected void onSyncDataSucceed() {

    }

    private Recording customRecording(){
        // The listener keeps the screen in step with the recording: on start it takes the
        // wakelock, turns the button into a stop button, shows a blinking notice and speaks the
        // start; on stop it does the reverse and sets `recording` to null.
        Recording customRecording = new Recording(this, m_selectedHive);
        customRecording.setCustomRecordingListener(new Recording.RecordingListener() {
            @Override
            public void onRecordStart() {
                acquireWakelock();
                m_btnRecord.setText(R.string.record_stop);
                m_btnRecord.setActivated(true);
                m_RecordNotif.setVisibility(View.VISIBLE);
                m_RecordNotif.startAnimation(animBlink);
                // An auto-resumed recording is not announced; clearing recordOnInit here means any
                // later start on this screen is announced again.
                if(!recordOnInit) {
                    if(TtsManager.getInstance().isReady())
                        TtsManager.getInstance().speakInQueue(getString(R.string.record_start), "start_record");
                }
                else
                    recordOnInit = false;
            }

            @Override
            public void onRecordStop() {
                // No stop message is spoken when a scan caused the stop, since
                // moveToHiveConfigScreen decides whether to speak it.
                if(!recordingOnScan)
                    if(TtsManager.getInstance().isReady())
                        TtsManager.getInstance().speakFlush(getString(R.string.record_stop), "stop_record");
                releaseWakelock();
                m_btnRecord.setText(R.string.record_start);
                m_btnRecord.setActivated(false);
                m_RecordNotif.setVisibility(View.INVISIBLE);
                m_RecordNotif.clearAnimation();
                recording = null;
            }
        });
        return customRecording;
    }

    @Override
    public void onBackPressed() {
        if(recording!=null) {
            // Going back stops the recording, so onRecordStop resets the screen before it closes.
            recording.stopRecording(this);
        }
        super.onBackPressed();
    }

    //region OptionsMenu

    @Override
    protected int getLayoutId() {
        return R.layout.hive_config_screen_root;
    }

    @Override
    protected String getScreenTitle() {
        // No title comes from here; onCreate sets the hive number as the title.
        return null;
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // The menu is cleared and inflated again each time it is prepared, so items never pile up.
        selectOptionMenu(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Prohibit any button while recording
        if(recording != null && recording.isRecording()){
            Snackbar.make(findViewById(android.R.id.content),
                    R.string.buttons_unavailable_during_rec, Snackbar.LENGTH_SHORT).show();
            return true;
        }

        switch (item.getItemId()) {
            case R.id.config_action_refresh: {
                syncData();
                return true;
            }
            case R.id.config_action_web_edit: {
                // Check if hive synced. Else, popup snackbar.
                if (m_selectedHive.isLocal || m_selectedHive.id <= 0) {
                    Snackbar.make(findViewById(android.R.id.content),
                            R.string.not_synced_hive,Snackbar.LENGTH_SHORT).show();
                } else {
                    openHivePage();
                }
                return true;
            }
            case R.id.config_action_inspections: {
                // Check if hive synced. Else, popup snackbar.
                if (m_selectedHive.isLocal || m_selectedHive.id <= 0) {
                    Snackbar.make(findViewById(android.R.id.content),
                            R.string.inspections_not_accessible,Snackbar.LENGTH_SHORT).show();
                } else {
                    Intent intent = new Intent(this, InspectionsListenScreen.class);
                    intent.putExtra("hive", m_selectedHive);
                    startActivity(intent);
                }
                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    private void selectOptionMenu(final Menu menu) {
        menu.clear();
        getMenuInflater().inflate(R.menu.hive_config_menu, menu);
    }

    /**
     * Open graphical interface for beehive in web
     */
    private void openHivePage() {
        // The web address is built from the hive's apiary id and its own id.
        String link =String.format("https://app.hivetracker.example/#/apiaries/%s/beehives/%s", m_selectedHive.apiaryId, m_selectedHive.id);
        MyLogger.Instance().info(String.format(TAG + "-> Accessing web page of a beehive (number: %s, id: %d).", m_selectedHive.number, m_selectedHive.id));

        Bundle params = new Bundle();
        params.putString("content_type", "beehive_url");
        FirebaseAnalytics.getInstance(this).logEvent("select_content", params);

        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        startActivity(intent);
    }

    private void initMyReceiver(){
        myReceiver = new MyReceiver() {
            @Override
            protected void headsetIsPlugged() {
                isHeadsetPlugged = true;
            }

            @Override
            protected void headsetIsUnplugged() {
                isHeadsetPlugged = false;
            }
        };

        IntentFilter headsetFilter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
        registerReceiver(myReceiver, headsetFilter);
    }

    private void showHeadsetDialog() {
        // dialog box for required headset
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setMessage(getString(R.string.no_headset_found))
                .setCancelable(false)
                .setTitle(getString(R.string.app_name))
                .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.dismiss();
                    }
                });
        AlertDialog headsetDialog = dialogBuilder.create();
        headsetDialog.show();
    }

    private void acquireWakelock(){
        // A new lock object is created on each recording start, and releaseWakelock acts only on
        // the most recent one.
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        m_wakeLock = powerManager.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.PARTIAL_WAKE_LOCK, "anel::MyWakelockTag");
        m_wakeLock.acquire();
    }

    private void releaseWakelock(){
        // Releasing a wakelock that isn't held throws, so the release is guarded by isHeld.
        if(m_wakeLock != null && m_wakeLock.isHeld())
            m_wakeLock.release();
    }
    //endregion
}
