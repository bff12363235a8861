/*
 * Robolectric tests of the apiary and hive config screens, online and offline: adding apiaries,
 * browsing to a hive, deleting hives, and keeping inspection ticks across a rotation. Before each
 * test the user signs in, and the ApiaryConfigScreen controller is kept together with the
 * ConnectivityManager and its active NetworkInfo. A test goes offline by setting the active
 * network to null and comes back online by restoring the saved NetworkInfo. Work done offline is
 * expected only locally, as negative temporary ids or queued deletions, until the menu refresh
 * sends it. The helpers walk the screens a user would, building each next activity from the intent
 * the previous one started.
 */
package com.d4d.anelbee.screen.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.d4d.anelbee.R;
import com.d4d.anelbee.controllers.DataManager;
import com.d4d.anelbee.controls.MyEditText;
import com.d4d.anelbee.misc.Utils;
import com.d4d.anelbee.models.Apiary;
import com.d4d.anelbee.models.Hive;
import com.d4d.anelbee.screen.imp.ApiaryImportScreen;
import com.d4d.anelbee.screen.nav.NavigationScreen;
import com.d4d.anelbee.screen.session.SessionScreen;
import com.d4d.anelbee.testing.AppHost;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ConfigScreensTest {

    @Rule
    public AppHost host = new AppHost();

    /**
     * Kept as a controller rather than an activity, so addApiary can pause, stop and restart it
     * around the import form.
     */
    private ActivityController<ApiaryConfigScreen> apiaries;
    private ConnectivityManager cm;
    private NetworkInfo network;

    @Before
    public void signIn() {
        apiaries = Robolectric.buildActivity(ApiaryConfigScreen.class, AppHost.signIn("maria", "honey123")).setup();
        cm = host.app.getSystemService(ConnectivityManager.class);
        // Saved before any test changes it; restoring it is how a test comes back online.
        network = cm.getActiveNetworkInfo();
    }

    @Test
    public void createApiaryOnlineThenOfflinePostedAtRefresh() {
        addApiary("East Ridge");
        // Online, the new apiary is posted at once: it is third on the server and listed under the
        // server id 4.
        assertEquals(List.of("North Hill", "Olive Grove", "East Ridge"), names(host.server.apiaries("1")));
        assertEquals(4, listed("East Ridge").id);

        // A null active network is the offline state, so the next apiary stays local with a
        // negative temporary id and does not reach the server.
        shadowOf(cm).setActiveNetworkInfo(null);
        addApiary("West Field");
        assertTrue(listed("West Field").id < 0);
        assertFalse(names(host.server.apiaries("1")).contains("West Field"));

        // Back online, the refresh posts the pending apiary. Its id becomes 5 both in the list and
        // on the server, where it is the fourth entry.
        shadowOf(cm).setActiveNetworkInfo(network);
        AlertDialog result = refresh(apiaries.get());
        assertEquals("Sync complete", shadowOf(result).getTitle().toString());
        assertTrue(shadowOf(result).getMessage().toString().contains("New apiaries synced (1)"));
        assertEquals(5, listed("West Field").id);
        assertEquals(5, host.server.apiaries("1").get(3).get("id").getAsInt());
    }

    @Test
    public void outdatedApiaryCacheIsDroppedWhenAddingOffline() {
        shadowOf(cm).setActiveNetworkInfo(null);
        // Puts a plain String in the CACHED_APIARIES file, so the object stored there is not an
        // apiary list.
        Utils.writeObjectToFile(new File(Utils.getCachePath(host.app) + "CACHED_APIARIES"), "an older class");
        DataManager.resetData();   // the app starts again with that file
        addApiary("West Field");
        assertTrue(listed("West Field").id < 0);
        // Only the new apiary is left, so the unreadable cache was dropped rather than merged, and
        // adding still worked.
        assertEquals(1, DataManager.getInstance().getApiaries(host.app).size());
    }

    @Test
    public void browseFromApiaryToHive() {
        SelectHiveScreen select = openHives("North Hill");
        ListView hives = select.findViewById(R.id.hives_screen_listview);
        // North Hill's hives are listed by number in order, so position 1 is hive "2".
        assertEquals(List.of("1", "2", "3"), numbers(hives.getAdapter()));

        hives.performItemClick(null, 1, 0);
        Intent next = shadowOf(select).getNextStartedActivity();
        assertEquals(HiveConfigScreen.class.getName(), next.getComponent().getClassName());
        HiveConfigScreen hive = Robolectric.buildActivity(HiveConfigScreen.class, next).setup().get();
        assertEquals("2", hive.getSupportActionBar().getTitle().toString());
        // value reads the R.id.value text inside each row, so these are the values the screen
        // shows for hive 2.
        assertEquals("North Hill", value(hive, R.id.hive_config_screen_apiary));
        assertEquals("6", value(hive, R.id.hive_config_screen_population));
        assertEquals("3", value(hive, R.id.hive_config_screen_offspring));
    }

    @Test
    public void deleteHiveOnlineThenOfflineDeletedAtRefresh() {
        SelectHiveScreen select = openHives("North Hill");
        ListView hives = select.findViewById(R.id.hives_screen_listview);

        // Online, deleting position 2 (hive "3") sends DELETE for beehive 3. The list only shrinks
        // when that is done, hence the wait.
        deleteRow(hives, 2);
        AppHost.waitFor(() -> hives.getAdapter().getCount() == 2);
        assertTrue(host.server.requests().contains("DELETE /beehives/3"));
        assertEquals(List.of("1", "2"), numbers(host.server.hives(1)));

        shadowOf(cm).setActiveNetworkInfo(null);
        // Offline, position 1 (hive "2") leaves the list at once and its id 2 is queued for
        // deletion, while the server still has it.
        deleteRow(hives, 1);
        assertEquals(List.of("1"), numbers(hives.getAdapter()));
        assertEquals(List.of(2), DataManager.getInstance().getHiveIdsForDeletion(select));
        assertEquals(List.of("1", "2"), numbers(host.server.hives(1)));

        shadowOf(cm).setActiveNetworkInfo(network);
        // The refresh sends the queued delete, and the list keeps only hive "1".
        refresh(select);
        assertTrue(host.server.requests().contains("DELETE /beehives/2"));
        assertEquals(List.of("1"), numbers(host.server.hives(1)));
        assertEquals(List.of("1"), numbers(hives.getAdapter()));
    }

    @Test
    public void inspectionStartsWithTheTicksShownAfterRotation() {
        // TabsConfigScreen is built without an intent, so it works on the apiary selected here.
        DataManager.getInstance().setSelectedApiary(host.app, 1);
        ActivityController<TabsConfigScreen> tabs = Robolectric.buildActivity(TabsConfigScreen.class).setup();
        // recreate() destroys and rebuilds the activity as a rotation does; the test then waits
        // until the latest dialog is no longer showing before touching the lists.
        tabs.recreate();
        AppHost.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        // Taps the first row of each ControlFrag's list, on the fragments that exist after
        // recreation.
        for (Fragment f : tabs.get().getSupportFragmentManager().getFragments())
            if (f instanceof ControlFrag)
                ((ListView) f.getView().findViewById(R.id.config_frag_listView)).performItemClick(null, 0, 0);
        // Start asks for confirmation, and idling the main looper after the positive button lets
        // the session launch go through.
        tabs.get().findViewById(R.id.tabs_config_screen_start_button).performClick();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Intent session = shadowOf(tabs.get()).getNextStartedActivity();
        assertEquals(SessionScreen.class.getName(), session.getComponent().getClassName());
        // The session receives the ticks in its params extra, so ticks made after recreation must
        // reach it.
        assertEquals(List.of(5), session.getIntegerArrayListExtra("params"));
    }

    private void addApiary(String name) {
        // Adds an apiary through ApiaryImportScreen as a user would. The list screen is paused and
        // stopped while the form is in front, then restarted and resumed, since the returning list
        // screen is where the new apiary must show. Waiting for isFinishing covers a save that
        // does not finish within the click.
        apiaries.get().findViewById(R.id.apiary_config_screen_add_button).performClick();
        Intent next = shadowOf(apiaries.get()).getNextStartedActivity();
        assertEquals(ApiaryImportScreen.class.getName(), next.getComponent().getClassName());
        apiaries.pause().stop();
        ApiaryImportScreen form = Robolectric.buildActivity(ApiaryImportScreen.class, next).setup().get();
        ((MyEditText) form.findViewById(R.id.import_apiary_screen_name)).setText(name);
        form.findViewById(R.id.import_apiary_screen_btn).performClick();
        AppHost.waitFor(form::isFinishing);
        apiaries.restart().resume();
    }

    private Apiary listed(String name) {
        // Searches the adapter by name; a name that is not listed fails the test with an
        // AssertionError that names it.
        ListAdapter a = ((ListView) apiaries.get().findViewById(R.id.apiary_config_screen_listview)).getAdapter();
        for (int i = 0; i < a.getCount(); i++)
            if (((Apiary) a.getItem(i)).name.equals(name)) return (Apiary) a.getItem(i);
        throw new AssertionError(name + " not listed");
    }

    /** ApiaryConfigScreen -> tap the apiary -> NavigationScreen -> select-hive button. */
    private SelectHiveScreen openHives(String apiary) {
        ListAdapter a = ((ListView) apiaries.get().findViewById(R.id.apiary_config_screen_listview)).getAdapter();
        // Finds the apiary's position by name, so the name must be listed.
        int pos = 0;
        while (!((Apiary) a.getItem(pos)).name.equals(apiary)) pos++;
        ((ListView) apiaries.get().findViewById(R.id.apiary_config_screen_listview)).performItemClick(null, pos, 0);
        Intent next = shadowOf(apiaries.get()).getNextStartedActivity();
        assertEquals(NavigationScreen.class.getName(), next.getComponent().getClassName());
        NavigationScreen nav = Robolectric.buildActivity(NavigationScreen.class, next).setup().get();
        // The navigation screen's title must be the apiary that was tapped.
        assertEquals(apiary, nav.getSupportActionBar().getTitle().toString());
        nav.findViewById(R.id.nav_screen_select_hive_button).performClick();
        next = shadowOf(nav).getNextStartedActivity();
        assertEquals(SelectHiveScreen.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(SelectHiveScreen.class, next).setup().get();
    }

    /** Taps the row's delete button and confirms. */
    private static void deleteRow(ListView list, int position) {
        // getView with a null convertView builds a fresh row for the position, and its delete
        // button is clicked directly.
        list.getAdapter().getView(position, null, list).findViewById(R.id.hive_delete_button).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        ((androidx.appcompat.app.AlertDialog) confirm).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs what the confirmation queued.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps refresh in the screen's menu and returns the result dialog. */
    static AlertDialog refresh(Activity screen) {
        // The dialog from before the click is kept, so the wait ends only when a new one appears
        // and an earlier result dialog is not taken for this refresh's.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(screen).clickMenuItem(R.id.config_action_refresh);
        AppHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String value(Activity screen, int row) {
        // row is the id of a row layout; the value is the R.id.value TextView inside it.
        return ((TextView) screen.findViewById(row).findViewById(R.id.value)).getText().toString();
    }

    private static List<String> names(List<JsonObject> list) {
        // Apiary names from server records, in server order.
        List<String> res = new ArrayList<>();
        for (JsonObject o : list) res.add(o.get("name").getAsString());
        return res;
    }

    private static List<String> numbers(List<JsonObject> list) {
        // Hive numbers from server records, in server order.
        List<String> res = new ArrayList<>();
        for (JsonObject o : list) res.add(o.get("number").getAsString());
        return res;
    }

    private static List<String> numbers(ListAdapter a) {
        // Hive numbers as the adapter lists them, for comparing the screen with the server.
        List<String> res = new ArrayList<>();
        for (int i = 0; i < a.getCount(); i++) res.add(((Hive) a.getItem(i)).number);
        return res;
    }
}
