/*
 * Robolectric tests of a hive's voice notes: recording, a failed save, listening and deleting, and
 * uploading at refresh. The Microphone shadow turns each recorder start into a file at the app's
 * output path and keeps that path. The listening test gives MediaPlayer media info only for those
 * paths. log() reads notes back from inspections.log.txt under Assets.DATA_PATH as a JSON array of
 * beehive_inspection entries. openFirstHive walks from the apiary list to the first hive and
 * leaves the SelectHiveScreen controller in the static hiveList, so a test can go back to that
 * list.
 */
package com.d4d.anelbee.screen.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.d4d.anelbee.R;
import com.d4d.anelbee.controllers.Assets;
import com.d4d.anelbee.controllers.DataManager;
import com.d4d.anelbee.controllers.InspectionHelper;
import com.d4d.anelbee.controllers.TtsManager;
import com.d4d.anelbee.models.Hive;
import com.d4d.anelbee.screen.nav.NavigationScreen;
import com.d4d.anelbee.testing.AppHost;
import com.google.gson.JsonObject;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** Voice notes of a hive: record, failed save, listen, delete, upload at refresh. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = VoiceNoteTest.Microphone.class)
public class VoiceNoteTest {

    /** The device's microphone: once started, the recorder has written audio to the path the app gave. */
    @Implements(MediaRecorder.class)
    public static class Microphone extends ShadowMediaRecorder {
        /**
         * The bytes each start writes to the output file; the upload test compares the zipped
         * audio with them.
         */
        static final byte[] AUDIO = "#!AMR\n voice note".getBytes(StandardCharsets.US_ASCII);
        /**
         * Static, so it keeps paths from earlier tests in the same run; the tests only match
         * against any entry or take the last one.
         */
        static final List<String> written = new ArrayList<>();

        @Implementation
        @Override
        protected void start() {
            // The shadow's own start runs first so its state is kept, and the file is then written
            // to the path the app set as output.
            super.start();
            try {
                Files.write(new File(getOutputPath()).toPath(), AUDIO);
            } catch (IOException e) {
                // start() declares no checked exception, so a failed write is rethrown unchecked
                // and fails the test.
                throw new UncheckedIOException(e);
            }
            written.add(getOutputPath());
        }
    }

    /**
     * A fresh AppHost for each test, giving host.app and host.server.
     */
    @Rule
    public AppHost host = new AppHost();

    /** The TTS engine reports ready for the language the app asked for. */
    public static void ttsReady(Context ctx) {
        // Reads the language code the app saved. Locale.forLanguageTag rejects null, so a code
        // must already be stored.
        String code = PreferenceManager.getDefaultSharedPreferences(ctx).getString("SAVED_LANGUAGE_CODE", null);
        ShadowTextToSpeech.addLanguageAvailability(Locale.forLanguageTag(code));
        // After that locale is marked available, the app's init listener is called with SUCCESS,
        // as the engine would call it.
        shadowOf(TtsManager.getInstance().getTTS()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
    }

    /** ApiaryConfigScreen -> first apiary -> NavigationScreen -> select hive -> first hive -> HiveConfigScreen. */
    public static ActivityController<HiveConfigScreen> openFirstHive(Intent apiaries) {
        // setup() takes the list screen to resumed, and the shadow's performItemClick(0) taps the
        // first apiary.
        ApiaryConfigScreen acs = Robolectric.buildActivity(ApiaryConfigScreen.class, apiaries).setup().get();
        shadowOf((ListView) acs.findViewById(R.id.apiary_config_screen_listview)).performItemClick(0);
        NavigationScreen nav = Robolectric.buildActivity(NavigationScreen.class,
                shadowOf(acs).getNextStartedActivity()).setup().get();
        nav.findViewById(R.id.nav_screen_select_hive_button).performClick();
        // The hive list is kept as a controller and paused and stopped once its hive is tapped, as
        // when HiveConfigScreen covers it, so a test can resume it later.
        hiveList = Robolectric.buildActivity(SelectHiveScreen.class, shadowOf(nav).getNextStartedActivity()).setup();
        shadowOf((ListView) hiveList.get().findViewById(R.id.hives_screen_listview)).performItemClick(0);
        Intent next = shadowOf(hiveList.get()).getNextStartedActivity();
        hiveList.pause().stop();
        // Returns a set-up controller of HiveConfigScreen built from the intent the list started.
        return Robolectric.buildActivity(HiveConfigScreen.class, next).setup();
    }

    /**
     * Shared between openFirstHive and the failed-save test; each openFirstHive call replaces it.
     */
    static ActivityController<SelectHiveScreen> hiveList;

    public static JSONArray log() throws Exception {
        File f = new File(Assets.DATA_PATH, "inspections.log.txt");
        // A missing or empty log counts as no entries.
        String s = f.exists() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : "";
        return s.isEmpty() ? new JSONArray() : new JSONArray(s);
    }

    /** Records one note on the screen: record button, then the button again. */
    public static void recordNote(HiveConfigScreen hcs) {
        hcs.findViewById(R.id.hive_record_button).performClick();
        // Idling after each click runs what that click queued on the main looper before the next
        // click.
        ShadowLooper.idleMainLooper();
        hcs.findViewById(R.id.hive_record_button).performClick();
        ShadowLooper.idleMainLooper();
    }

    static int shown(Activity a, String text) {
        // Counts the TextViews in the window showing exactly this text, so 1 means shown once and
        // 2 means shown twice.
        return count(a.getWindow().getDecorView(), text);
    }

    private static int count(View v, String text) {
        // Depth-first: a view counts itself if it is a matching TextView, then adds its children's
        // counts.
        int n = v instanceof TextView && text.equals(((TextView) v).getText().toString()) ? 1 : 0;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                n += count(((ViewGroup) v).getChildAt(i), text);
        return n;
    }

    @Test
    public void recordsAVoiceNoteOfTheHive() throws Exception {
        Intent apiaries = AppHost.signIn("maria", "honey123");
        // TTS is made ready before the hive opens, so the screen's announcement of the hive is
        // spoken and captured by the shadow.
        ttsReady(host.app);
        HiveConfigScreen hcs = openFirstHive(apiaries).get();
        Hive hive = DataManager.getInstance().getSelectedHive();
        assertEquals("1", hive.number);
        TextToSpeech tts = TtsManager.getInstance().getTTS();
        assertEquals("Hive number 1", shadowOf(tts).getLastSpokenText());

        // The first click starts recording: the notice is shown with an animation, the start
        // prompt is spoken and the button shows the stop text.
        hcs.findViewById(R.id.hive_record_button).performClick();
        ShadowLooper.idleMainLooper();
        View notice = hcs.findViewById(R.id.recording_notification);
        assertEquals(View.VISIBLE, notice.getVisibility());
        assertTrue(notice.getAnimation() != null);
        assertEquals(hcs.getString(R.string.record_start), shadowOf(tts).getLastSpokenText());
        assertEquals(hcs.getString(R.string.record_stop), ((TextView) hcs.findViewById(R.id.hive_record_button)).getText().toString());

        // The second click stops it: the notice goes INVISIBLE and one inspection entry is logged
        // for user "1", apiary 1 and this hive.
        hcs.findViewById(R.id.hive_record_button).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(View.INVISIBLE, notice.getVisibility());
        JSONArray log = log();
        assertEquals(1, log.length());
        JSONObject entry = log.getJSONObject(0).getJSONObject("beehive_inspection");
        assertEquals("1", entry.getString("user_id"));
        assertEquals(1, entry.getInt("apiary_id"));
        assertEquals(hive.id, entry.getInt("beehive_id"));
        String audio = entry.getJSONObject("comment").getString("audio");
        // The audio name must match this pattern, and the file must exist under
        // DATA_PATH/recordings/.
        assertTrue(audio, audio.matches("1-1-\\d{8}_\\d{6}\\.3gp"));
        File file = new File(Assets.RECORDINGS_PATH, audio);
        assertTrue(file.getPath().startsWith(Assets.DATA_PATH + "recordings/"));
        assertTrue(file.isFile());

        // A tag scan during a recording opens the hive's screen with resume_recording.
        int spoken = shadowOf(tts).getSpokenTextList().size();
        // Reopening with resume_recording shows the notice at once. Only the texts spoken after
        // the saved count are checked, which proves record_start is not said again. A click then
        // stops the resumed recording and logs a second entry.
        HiveConfigScreen resumed = Robolectric.buildActivity(HiveConfigScreen.class,
                new Intent(host.app, HiveConfigScreen.class).putExtra("hive", hive).putExtra("resume_recording", true))
                .setup().get();
        assertEquals(View.VISIBLE, resumed.findViewById(R.id.recording_notification).getVisibility());
        assertFalse(shadowOf(tts).getSpokenTextList().subList(spoken, shadowOf(tts).getSpokenTextList().size())
                .contains(hcs.getString(R.string.record_start)));
        resumed.findViewById(R.id.hive_record_button).performClick();
        assertEquals(2, log().length());
    }

    @Test
    public void aFailedSaveLeavesANoticeForTheNextScreen() throws Exception {
        HiveConfigScreen hcs = openFirstHive(AppHost.signIn("maria", "honey123")).get();
        hcs.findViewById(R.id.hive_record_button).performClick();
        for (File f : new File(Assets.RECORDINGS_PATH).listFiles())
            assertTrue(f.delete());                       // the recording never reached the storage
        // Back press ends the recording and the screen, and with the file gone no entry is logged.
        hcs.onBackPressed();
        assertTrue(hcs.isFinishing());
        assertEquals(0, log().length());

        String notice = "Problem with storing inspection. Please make it again.";
        // Returning to the hive list shows the failure notice once.
        hiveList.start().resume();
        ShadowLooper.idleMainLooper();
        assertEquals(1, shown(hiveList.get(), notice));
        // Pausing and resuming again must not show a second copy. The stored notification_message
        // is cleared once the notice is shown.
        hiveList.pause().resume();
        ShadowLooper.idleMainLooper();
        assertEquals(1, shown(hiveList.get(), notice));
        assertNull(hcs.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE).getString("notification_message", null));
    }

    @Test
    public void listsPlaysAndDeletesTheHiveNotes() throws Exception {
        HiveConfigScreen hcs = openFirstHive(AppHost.signIn("maria", "honey123")).get();
        recordNote(hcs);
        // The inspection date is what the listening list shows for the note.
        String date = log().getJSONObject(0).getJSONObject("beehive_inspection").getString("inspection_date");
        // The speaker plays what the microphone recorded.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> Microphone.written.stream()
                .anyMatch(p -> DataSource.toDataSource(p).equals(ds)) ? new ShadowMediaPlayer.MediaInfo(1500, 0) : null);
        // The provider above reports 1500 ms of media with no preparation delay for paths the
        // microphone wrote, and nothing for other paths. The listener collects the shadow of every
        // MediaPlayer created from here on, so the test can check which one plays and which were
        // released.
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));

        shadowOf(hcs).clickMenuItem(R.id.config_action_inspections);
        Intent intent = shadowOf(hcs).getNextStartedActivity();
        InspectionsListenScreen listen = Robolectric.buildActivity(InspectionsListenScreen.class, intent).setup().get();
        ListView list = listen.findViewById(R.id.inspections_listen_screen_listview);
        // populateItems lays the rows out so getChildAt finds them.
        shadowOf(list).populateItems();
        assertEquals(1, list.getCount());
        assertEquals(date, ((TextView) list.getChildAt(0).findViewById(R.id.inspection_list_cell_item)).getText().toString());

        shadowOf(list).performItemClick(0);
        // The newest player is the one the tap started, on the last recorded file; each earlier
        // one must have reached END.
        ShadowMediaPlayer playing = players.get(players.size() - 1);
        assertEquals(ShadowMediaPlayer.State.STARTED, playing.getState());
        assertEquals(DataSource.toDataSource(Microphone.written.get(Microphone.written.size() - 1)), playing.getDataSource());
        for (ShadowMediaPlayer idle : players.subList(0, players.size() - 1))
            assertEquals(ShadowMediaPlayer.State.END, idle.getState());   // the screen's idle player is released

        // Deleting and confirming removes both the row and the log entry.
        list.getChildAt(0).findViewById(R.id.inspection_delete_button).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(0, list.getCount());
        assertEquals(0, log().length());
    }

    @Test
    public void anUnsyncedHiveHasNoListYet() {
        AppHost.signIn("maria", "honey123");
        // A hive made from a new tag while offline, as the import dialog keeps it.
        Hive hive = new Hive("9", 1);
        // Given a temporary id chosen against the stored hives, the hive exists only locally; the
        // screen below is built without an intent and uses the hive selected here.
        hive.setTemporaryId(DataManager.getInstance().getAllHives(host.app));
        DataManager.getInstance().addNewHive(host.app, hive);
        DataManager.getInstance().setSelectedApiary(host.app, 1);
        DataManager.getInstance().setSelectedHive(hive);
        HiveConfigScreen hcs = Robolectric.buildActivity(HiveConfigScreen.class).setup().get();
        // The inspections menu starts nothing for such a hive and shows the not-accessible text
        // once.
        shadowOf(hcs).clickMenuItem(R.id.config_action_inspections);
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(hcs).getNextStartedActivity());
        assertEquals(1, shown(hcs, hcs.getString(R.string.inspections_not_accessible)));
    }

    @Test
    public void refreshUploadsTheNotesAndTheirAudio() throws Exception {
        HiveConfigScreen hcs = openFirstHive(AppHost.signIn("maria", "honey123")).get();
        recordNote(hcs);
        // The logged entry is what the server must receive.
        JSONObject logged = log().getJSONObject(0).getJSONObject("beehive_inspection");
        String audio = logged.getJSONObject("comment").getString("audio");

        ConfigScreensTest.refresh(hcs);   // to the sync's result, so none of it runs into the next test
        // After the refresh the local log file is gone.
        assertFalse(new File(Assets.DATA_PATH, "inspections.log.txt").exists());

        List<JsonObject> received = host.server.inspections();
        assertEquals(1, received.size());
        JsonObject insp = received.get(0);
        assertEquals(logged.getString("inspection_date"), insp.get("inspection_date").getAsString());
        // beehive_id and apiary_id are both 1 for the first hive of the first apiary.
        assertEquals(1, insp.get("beehive_id").getAsInt());
        assertEquals(1, insp.get("apiary_id").getAsInt());
        assertEquals(audio, insp.getAsJsonObject("comment").get("audio").getAsString());
        // The audio goes up as a zip with exactly one entry, named after the note and holding the
        // microphone's bytes.
        byte[] zip = host.server.uploads().get("beehive_inspections/1/audio");
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            ZipEntry e = in.getNextEntry();
            assertEquals(audio, e.getName());
            assertEquals(new String(Microphone.AUDIO, StandardCharsets.US_ASCII),
                    new String(in.readAllBytes(), StandardCharsets.US_ASCII));
            assertNull(in.getNextEntry());
        }
        // Both the uploaded recording and the temporary zip are removed afterwards.
        assertFalse(new File(Assets.RECORDINGS_PATH, audio).exists());
        assertFalse(new File(Assets.DATA_PATH, "temp_audio.zip").exists());
    }

    @Test
    public void refreshKeepsTheNotesOfAnotherUser() throws Exception {
        HiveConfigScreen hcs = openFirstHive(AppHost.signIn("maria", "honey123")).get();
        recordNote(hcs);
        // A copy of the entry is given user "2", and both entries are set as the inspection data.
        JSONObject other = log().getJSONObject(0);
        other.getJSONObject("beehive_inspection").put("user_id", "2");
        InspectionHelper.setInspectionData(List.of(log().getString(0), other.toString()));

        // Only the signed-in user's note is sent, and the other user's entry stays in the log.
        ConfigScreensTest.refresh(hcs);
        assertEquals(1, host.server.inspections().size());
        assertEquals(1, log().length());
        assertEquals("2", log().getJSONObject(0).getJSONObject("beehive_inspection").getString("user_id"));
    }
}
