/*
 * Tests the screen that lists inspections not yet sent to the server. It records a voice note
 * through VoiceNoteTest's helpers, with the microphone shadow from the Config annotation. It then
 * rewrites the inspections log so an entry of another kind comes first, and adds a raw
 * speech-segment folder for the inspection. The list must show one apiary row with one inspected
 * hive, and the details screen must show its name, hive count and date. Deleting the row must drop
 * only the inspection from the log and remove its raw folder.
 */
package com.d4d.anelbee.screen.unsync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.d4d.anelbee.R;
import com.d4d.anelbee.controllers.Assets;
import com.d4d.anelbee.screen.config.HiveConfigScreen;
import com.d4d.anelbee.screen.config.VoiceNoteTest;
import com.d4d.anelbee.testing.AppHost;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = VoiceNoteTest.Microphone.class)
public class UnsyncScreenTest {

    @Rule
    public AppHost host = new AppHost();

    private static String text(android.view.View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    @Test
    public void listsShowsAndDeletesUnsyncedInspections() throws Exception {
        HiveConfigScreen hcs = VoiceNoteTest.openFirstHive(AppHost.signIn("maria", "honey123")).get();
        VoiceNoteTest.recordNote(hcs);
        JSONObject entry = VoiceNoteTest.log().getJSONObject(0).getJSONObject("beehive_inspection");
        // Strips a leading "1-1-" and a trailing ".3gp" from the audio name, so "1-1-abc.3gp"
        // gives "abc", the name of the raw folder.
        String tag = entry.getJSONObject("comment").getString("audio").replaceAll("^1-1-|\\.3gp$", "");
        // An entry of another kind ahead of the inspection; the list skips it.
        Files.write(new File(Assets.DATA_PATH, "inspections.log.txt").toPath(), new JSONArray()
                .put(new JSONObject().put("note", "kept")).put(VoiceNoteTest.log().get(0)).toString().getBytes());
        // Raw speech segments of that inspection, where the recognizer logs them (-rawlogdir).
        File raw = new File(Assets.SPHINX_PATH + tag);
        // mkdirs returns false when the folder already exists, so this also checks that no folder
        // is left from before.
        assertTrue(raw.mkdirs());
        // The folder holds a file, so the delete below must remove its contents as well as the
        // folder.
        Files.write(new File(raw, "000000001.raw").toPath(), new byte[320]);

        UnsyncScreen unsync = Robolectric.buildActivity(UnsyncScreen.class,
                new Intent(host.app, UnsyncScreen.class)).setup().get();
        ListView list = unsync.findViewById(R.id.unsync_listView);
        // The adapter is set only after loading finishes, so the test waits for it.
        AppHost.waitFor(() -> list.getAdapter() != null);
        // populateItems lays out the rows so that getChildAt can return them.
        shadowOf(list).populateItems();
        assertEquals(1, list.getCount());
        assertEquals("North Hill", text(list.getChildAt(0), R.id.unsync_list_title_tv));
        // The subtitle is the prompt string followed by the number of inspected hives.
        assertEquals(unsync.getString(R.string.unsynced_list_inspected_hives) + " 1",
                text(list.getChildAt(0), R.id.unsync_list_subhives_tv));

        shadowOf(list).performItemClick(0);
        UnsyncDetailsScreen details = Robolectric.buildActivity(UnsyncDetailsScreen.class,
                shadowOf(unsync).getNextStartedActivity()).setup().get();
        assertEquals("North Hill", text(details.getWindow().getDecorView(), R.id.unsync_details_title_tv));
        assertEquals(unsync.getString(R.string.unsynced_details_hives_prompt) + " 1",
                text(details.getWindow().getDecorView(), R.id.unsync_details_hives_tv));
        // Splitting on '-' and ' ' gives year, month, day and time, in that order. The details
        // screen shows them as day/month/year followed by the time.
        String[] d = entry.getString("inspection_date").split("[- ]");   // yyyy-MM-dd HH:mm:ss
        assertEquals(d[2] + "/" + d[1] + "/" + d[0] + " " + d[3],
                text(details.getWindow().getDecorView(), R.id.unsync_details_date_tv));

        list.getChildAt(0).findViewById(R.id.unsync_list_delete_btn).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the main-thread work posted by the confirmation before the list is checked.
        ShadowLooper.idleMainLooper();
        assertEquals(0, list.getCount());
        // Only the entry of the other kind stays in the log.
        assertEquals(1, VoiceNoteTest.log().length());
        assertEquals("kept", VoiceNoteTest.log().getJSONObject(0).getString("note"));
        assertFalse(raw.exists());
    }
}
