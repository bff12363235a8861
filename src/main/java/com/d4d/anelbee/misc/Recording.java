/*
 * Fragment subclass that records microphone audio for one hive with a MediaRecorder and turns the
 * recording into a finished inspection. prepareRecording first builds an Inspection holding one
 * hive inspection whose Comment parameter names the audio file, then configures and prepares the
 * recorder. startRecording, pauseRecording, resumeRecording and stopRecording then step through
 * the is_initialized, is_recording and is_paused flags. Stopping finishes and logs the inspection
 * and sends an analytics event. It then always releases the recorder, resets the flags and
 * notifies the listener.
 */
package com.d4d.anelbee.misc;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaRecorder;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.d4d.anelbee.controllers.Assets;
import com.d4d.anelbee.controllers.DataManager;
import com.d4d.anelbee.controllers.InspectionHelper;
import com.d4d.anelbee.models.Hive;
import com.d4d.anelbee.models.Inspection;
import com.d4d.anelbee.models.Parameter;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.IOException;

import org.json.JSONException;

public class Recording extends Fragment {

    private String user_id;
    private Inspection inspection;
    private Inspection.HiveInspection hive_inspection;
    private Hive hive;
    private boolean is_initialized;
    private boolean is_recording;
    private boolean is_paused;
    private String fileName;
    private String filePath;
    private MediaRecorder recorder;
    /**
     * Null until setCustomRecordingListener is called; startRecording and stopRecording call it
     * without a check, so it must be set before either runs.
     */
    RecordingListener listener;

    public Recording(Context context, Hive hive) {
        user_id = null;
        inspection = null;
        hive_inspection = null;
        this.hive = null;
        is_initialized = false;
        is_recording = false;
        is_paused = false;
        fileName = null;
        filePath = null;
        recorder = null;
        // The user id is read once at construction; it becomes the inspection's user and the first
        // part of the file name.
        this.user_id = DataManager.getInstance().getUser(context).id;
        this.hive = hive;
        this.listener = null;
    }

    public void setCustomRecordingListener(RecordingListener listener) {
        this.listener = listener;
    }

    public boolean isInitialized() {
        return is_initialized;
    }

    public boolean isRecording() {
        return is_recording;
    }

    public boolean isPaused() {
        return is_paused;
    }

    public void prepareRecording(Context context) {
        // Must run before the recorder is configured, because it sets fileName, which filePath is
        // built from.
        prepareInspection(context);

        // MediaRecorder needs this order of setters: audio source, then output format, then output
        // file and encoder, all before prepare. A different order makes the calls throw
        // IllegalStateException.
        recorder = new MediaRecorder();
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
        filePath = Assets.RECORDINGS_PATH + "/" + fileName;
        recorder.setOutputFile(filePath);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        recorder.setAudioChannels(1);

        try {
            // A failure here is logged, not rethrown. The unprepared recorder is released, so
            // startRecording does nothing and the recording stays uninitialized.
            recorder.prepare();
        } catch (IOException e) {
            MyLogger.Instance().error("Recorder: prepare() failed", e);
            recorder.release();
            recorder = null;
            return;
        }

        MyLogger.Instance().info("Recorder -> Recording prepared (hive_id: " + hive.id + ", number: " + hive.number + ")");
        MyLogger.Instance().info("Recorder -> recording will be saved in file: " + Assets.RECORDINGS_PATH + "/"
                                 + fileName);
        // Set only after prepare succeeds; stopRecording clears it again.
        is_initialized = true;
    }

    private void prepareInspection(Context context) {
        inspection = new Inspection(user_id, hive.apiaryId, context);
        // The hive inspection starts with zero and empty placeholder values, which the next two
        // lines fill with the hive's id and number.
        hive_inspection = inspection.startHiveInspection(0, "", 0, "", 0);
        hive_inspection.hiveId = hive.id;
        hive_inspection.setHiveIdInspection(hive.number, "", 0, "", "",  0);

        // For example, user id "7", hive number 12 and tag "T" give "7-12-T.3gp".
        fileName = String.format("%s-%s-%s.3gp", inspection.user_id, hive.number, inspection.tag);

        // Stores the file name as a Comment parameter, which links the audio file to this
        // inspection.
        hive_inspection.addInspectedParam(Parameter.ParameterType.Comment,
                                          0,
                                          "",
                                          0,
                                          fileName,
                                          "",
                                          0);
    }

    public void startRecording() {
        // The is_recording check keeps a second call from starting the recorder again.
        if (recorder != null && !is_recording) {
            recorder.start();
            is_recording = true;
            is_paused = false;
            MyLogger.Instance().info("Recorder -> started (hive_id: " + hive.id + ")");
            listener.onRecordStart();
        }
    }

    public void resumeRecording() {
        // recorder is not null-checked here because is_recording is true only while a recorder
        // exists; stopRecording clears both together.
        if (is_recording && is_paused) {
            recorder.resume();
            is_paused = false;
            MyLogger.Instance().info("Recorder -> resumed (hive_id: " + hive.id + ")");
        }
    }

    public void pauseRecording() {
        if (recorder != null && is_recording && !is_paused) {
            recorder.pause();
            is_paused = true;
            MyLogger.Instance().info("Recorder -> paused (hive_id: " + hive.id + ")");
        }
    }

    public void stopRecording(Context context) {
        if (recorder != null && is_recording) {
            try {
                MyLogger.Instance().info("Recorder -> stopped (hive_id: " + hive.id + ")");
                // MediaRecorder.stop throws a RuntimeException if no valid audio was captured.
                // finish is then skipped, and the first catch drops the inspection.
                recorder.stop();

                // finish adding inspection
                MyLogger.Instance().info("Recorder -> Saving inspection");
                // The inspection is finished before it is logged, so the log records its final
                // state.
                inspection.finish();
                InspectionHelper.logSimpleLastHiveInspection(inspection);

                Bundle bundle = new Bundle();
                // The hive id decides the status: id 0 gives "unsynced", and id 15 gives "synced".
                if (hive.id <= 0) {
                    bundle.putString("hive_status", "unsynced");
                } else {
                    bundle.putString("hive_status", "synced");
                }

                FirebaseAnalytics.getInstance(context).logEvent(Constants.EVENT_MAKE_RECORDING, bundle);
            } catch (RuntimeException e) {
                MyLogger.Instance().info("Recorder: raised Runtime error!");
                MyLogger.Instance().info("Inspection was dropped!");
            } catch (JSONException | IOException e) {
                // A JSON or IO failure from finishing or logging leaves a message under
                // "notification_message" in the "MyPrefs" preferences.
                MyLogger.Instance().error("Error logging last hive inspection", e);

                // Save a notification message to SharedPreferences.
                SharedPreferences sharedPreferences = context.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString("notification_message",
                                 "Problem with storing inspection. Please make it again.");
                editor.apply();
            } finally {
                // Runs on success and on both failures, so the recorder is always freed and
                // prepareRecording is needed before the next start. is_paused is not reset here,
                // but startRecording clears it.
                recorder.release();
                is_recording = false;
                is_initialized = false;
                recorder = null;
                listener.onRecordStop();
            }
        }
    }

    public interface RecordingListener {
        void onRecordStart();
        void onRecordStop();
    }
}
