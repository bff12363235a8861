/*
 * Robolectric tests of the menu and drawer actions, driven from ApiaryConfigScreen: the refresh
 * that uploads data kept offline and then reloads, account deletion through SettingsScreen, and
 * logging out. Each test signs in with AppHost.signIn and builds the screen from the intent it
 * returns. It then drives views and dialogs through Robolectric shadows and checks both the
 * requests the AppHost server recorded and the DataManager singleton. Steps that do not finish
 * within the click are awaited with AppHost.waitFor before anything is asserted.
 */
package com.d4d.anelbee.screen.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.d4d.anelbee.R;
import com.d4d.anelbee.controllers.DataManager;
import com.d4d.anelbee.misc.Utils;
import com.d4d.anelbee.models.Apiary;
import com.d4d.anelbee.models.Hive;
import com.d4d.anelbee.models.myTag;
import com.d4d.anelbee.screen.config.ApiaryConfigScreen;
import com.d4d.anelbee.screen.login.LoginScreen;
import com.d4d.anelbee.screen.settings.SettingsScreen;
import com.d4d.anelbee.testing.AppHost;
import com.google.gson.JsonObject;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BaseConfigScreenTest {

    /**
     * JUnit makes a new test instance for each test, so each test gets its own AppHost, which
     * supplies host.server and host.app to the assertions.
     */
    @Rule
    public AppHost host = new AppHost();

    @Test
    public void refreshSendsLocalDataAndReloads() {
        ApiaryConfigScreen screen = Robolectric.buildActivity(ApiaryConfigScreen.class,
                AppHost.signIn("maria", "honey123")).setup().get();
        DataManager dm = DataManager.getInstance();
        // Kept locally as the app does offline: a new apiary, a hive in it with a new tag, a deleted hive.
        Apiary apiary = new Apiary("Lower Field", "", 38.0, 23.7, "", "");
        // The temporary id is chosen with the stored apiaries in view. The hive below points at
        // the apiary through it, and after the sync both must carry server ids instead.
        apiary.setTemporaryId(dm.getApiaries(screen));
        dm.addNewApiary(screen, apiary);
        Hive hive = new Hive("7", apiary.id);
        hive.setTemporaryId(dm.getAllHives(screen));
        dm.addNewHive(screen, hive);
        // The local tag reuses the id of the global tag entry for this NFC id and ties it to user
        // "1" and the not-yet-synced hive; updateGlobalTag records the same link in the global
        // list.
        dm.addNewTag(screen, new myTag(dm.getAllTags(screen).get("04B20E01").id, "1", hive.id, "04B20E01"));
        dm.updateGlobalTag(screen, "04B20E01", "1", hive.id);
        // Hive 4 is marked for deletion before it is removed, which leaves a pending delete for
        // the refresh to send.
        dm.setForDeletion(screen, dm.getHiveById(screen, 4));
        dm.removeHive(screen, 4);

        shadowOf(screen).clickMenuItem(R.id.config_action_refresh);
        // The refresh reports through a dialog once it is done, so the test waits for that dialog
        // rather than asserting right after the click.
        AppHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog result = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Sync complete", shadowOf(result).getTitle().toString());
        String summary = shadowOf(result).getMessage().toString();
        assertTrue(summary, summary.contains("New apiaries synced (1)") && summary.contains("New hives synced (1)"));

        // Index 2 is the third apiary of user "1", after the two present at sign-in. Its id is the
        // one the server assigned, and the hive and tag checks below look it up by that id.
        JsonObject posted = host.server.apiaries("1").get(2);
        assertEquals("Lower Field", posted.get("name").getAsString());
        int apiaryId = posted.get("id").getAsInt();
        JsonObject postedHive = host.server.hives(apiaryId).get(0);
        assertEquals("7", postedHive.get("number").getAsString());
        JsonObject tag = host.server.tags().get(3);
        assertEquals("04B20E01", tag.get("nfc_id").getAsString());
        assertEquals("1", tag.get("user_id").getAsString());
        // The tag's beehive_id must equal the server id of the posted hive, so the temporary ids
        // were replaced along the chain: apiary, hive, tag.
        assertEquals(postedHive.get("id").getAsInt(), tag.get("beehive_id").getAsInt());
        // Apiary 2 has no hives left on the server, which shows the queued deletion of hive 4 was
        // sent.
        assertTrue(host.server.hives(2).isEmpty());
        // The refresh also uploads user logs; the content stored under user_logs/2/content must
        // hold the line logged for this explicit sync.
        assertEquals(2, host.server.userLogs().size());
        String log = new String(host.server.uploads().get("user_logs/2/content"), StandardCharsets.UTF_8);
        assertTrue(log, log.contains(" INFO ApiaryConfigScreen -> Syncing and fetching data from backend. (explicit)"));

        // After the reload the list holds the two original apiaries with the synced one last,
        // under its server id, and DataManager's hive carries its server id too.
        ListView list = screen.findViewById(R.id.apiary_config_screen_listview);
        assertEquals(3, list.getAdapter().getCount());
        assertEquals(apiaryId, ((Apiary) list.getAdapter().getItem(2)).id);
        assertEquals(postedHive.get("id").getAsInt(), dm.getHivesOfApiary(screen, apiaryId).get(0).id);
    }

    @Test
    public void deleteAccountFromSettings() {
        ApiaryConfigScreen screen = Robolectric.buildActivity(ApiaryConfigScreen.class,
                AppHost.signIn("nikos", "propolis7")).setup().get();
        ((ListView) screen.findViewById(R.id.drawer_list)).performItemClick(null, 2, 0);
        // Drawer position 2 started SettingsScreen, and that screen is built from the captured
        // intent to continue the flow.
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(SettingsScreen.class.getName(), next.getComponent().getClassName());
        SettingsScreen settings = Robolectric.buildActivity(SettingsScreen.class, next).setup().get();
        // The clickable row opens a confirmation, and its positive button starts the account
        // deletion.
        settings.findViewById(R.id.clickable_row).performClick();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits until the deletion has led to a started activity.
        AppHost.waitFor(() -> shadowOf(settings).peekNextStartedActivity() != null);

        assertEquals(LoginScreen.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        // The server saw the DELETE for user 2 and no longer knows the name. Tag 6 still exists
        // with its user cleared, and no user is left locally.
        assertTrue(host.server.requests().contains("DELETE /users/2"));
        assertNull(host.server.userId("nikos"));
        assertTrue(host.server.tags().get(6).get("user_id").isJsonNull());
        assertNull(DataManager.getInstance().getUser(settings));
    }

    @Test
    public void logOutClearsTheCacheAndLoginWorksAgain() {
        ApiaryConfigScreen screen = Robolectric.buildActivity(ApiaryConfigScreen.class,
                AppHost.signIn("maria", "honey123")).setup().get();
        // The cache folder must hold files after sign-in, otherwise the empty check further down
        // would prove nothing.
        File cache = new File(Utils.getCachePath(screen));
        assertTrue(cache.list().length > 0);
        ((ListView) screen.findViewById(R.id.drawer_list)).performItemClick(null, 3, 0);
        // Drawer position 3 asks for confirmation before logging out.
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Do you want to log out?", shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs whatever is queued on the main looper, so the logout finishes before the checks.
        shadowOf(Looper.getMainLooper()).idle();

        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(LoginScreen.class.getName(), next.getComponent().getClassName());
        // assertEquals on the flags requires exactly these two, so the login screen starts a fresh
        // task with no other flag set.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK, next.getFlags());
        assertEquals(0, cache.list().length);
        assertNull(DataManager.getInstance().getUser(screen));
        // With no user stored, LoginScreen must stay open instead of finishing.
        LoginScreen login = Robolectric.buildActivity(LoginScreen.class, next).setup().get();
        assertFalse(login.isFinishing());

        // Signing in again after logout leads to ApiaryConfigScreen, and DataManager holds both
        // apiaries again.
        assertEquals(ApiaryConfigScreen.class.getName(),
                AppHost.signIn("maria", "honey123").getComponent().getClassName());
        assertEquals(2, DataManager.getInstance().getApiaries(screen).size());
    }
}
