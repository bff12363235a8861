/*
 * Tests what the signed-in app does when an NFC tag is scanned, using the fake server's tags and
 * hives as the record to check against. A scan builds a mock Tag, dispatches it to the shadow NFC
 * adapter from a separate thread, and then drains the main looper. Depending on the tag, the app
 * opens its hive, offers an import dialog that creates a hive for the tag, asks for confirmation
 * first when another user holds the tag, or refuses. Outcomes are read from started intents,
 * snackbar texts, DataManager's selected hive and apiary, and the server's records. Dialogs are
 * looked up by fragment tag, which is how they are found again after the activity is recreated.
 */
package com.d4d.anelbee.screen.nfc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import com.d4d.anelbee.R;
import com.d4d.anelbee.controllers.DataManager;
import com.d4d.anelbee.controls.MyEditText;
import com.d4d.anelbee.screen.config.ApiaryConfigScreen;
import com.d4d.anelbee.screen.config.HiveConfigScreen;
import com.d4d.anelbee.screen.nav.NavigationScreen;
import com.d4d.anelbee.testing.AppHost;
import com.google.gson.JsonObject;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NfcTagTest {

    @Rule
    public AppHost host = new AppHost();

    // ---- the NFC reader (the platform's part) ----

    /** An NFC adapter present and switched on, as on a phone with NFC. */
    private void nfcReader() {
        // Declares the NFC feature, marks the hardware as present and switches the default adapter
        // on. nfcScreenWithoutAdapterSaysSo skips this method.
        shadowOf(host.app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(NfcAdapter.getDefaultAdapter(host.app)).setEnabled(true);
    }

    /** Holds a tag with this id to the phone: the reader-mode callback runs on a binder thread. */
    private void scan(String hexId) throws Exception {
        // Each pair of hex digits becomes one byte. For example, "0AFF" gives a 2-byte id {10,
        // -1}, because "FF" parses to 255 and the byte cast wraps it to -1.
        byte[] id = new byte[hexId.length() / 2];
        for (int i = 0; i < id.length; i++)
            id[i] = (byte) Integer.parseInt(hexId.substring(2 * i, 2 * i + 2), 16);
        // createMockTag is not public API, so it is called by reflection. It gets a one-entry
        // technology list, a single empty extras bundle and a zero handle.
        Tag tag = ReflectionHelpers.callStaticMethod(Tag.class, "createMockTag",
                ClassParameter.from(byte[].class, id), ClassParameter.from(int[].class, new int[]{1}),
                ClassParameter.from(Bundle[].class, new Bundle[]{new Bundle()}), ClassParameter.from(long.class, 0L));
        // A one-slot array lets the lambda hand back a failure, because a local variable captured
        // by a lambda must be effectively final.
        Throwable[] failure = new Throwable[1];
        Thread binder = new Thread(() -> {
            try {
                shadowOf(NfcAdapter.getDefaultAdapter(host.app)).dispatchTagDiscovered(tag);
            } catch (Throwable t) {
                failure[0] = t;
            }
        }, "Binder:nfc");
        // join makes sure the callback has fully run before the failure is checked. Anything it
        // throws is rethrown here, so it fails the test instead of ending only the other thread.
        binder.start();
        binder.join();
        if (failure[0] != null)
            throw new AssertionError(failure[0]);
        // Runs the work the callback posted to the main thread, such as snackbars, dialogs and
        // started activities.
        shadowOf(Looper.getMainLooper()).idle();
    }

    // ---- screens ----

    /** Maria signed in: ApiaryConfigScreen with her apiaries; with a row index, NavigationScreen of it. */
    private AppCompatActivity mariaAt(int apiaryRow) {
        Intent start = AppHost.signIn("maria", "honey123");
        ApiaryConfigScreen apiaries = Robolectric.buildActivity(ApiaryConfigScreen.class, start).setup().get();
        // A negative row stops at the apiary list and returns that screen.
        if (apiaryRow < 0)
            return apiaries;
        ListView list = apiaries.findViewById(R.id.apiary_config_screen_listview);
        // getChildAt takes an index among the views on screen, which matches the row index here
        // only because the list has not been scrolled.
        list.performItemClick(list.getChildAt(apiaryRow), apiaryRow, list.getItemIdAtPosition(apiaryRow));
        Intent nav = shadowOf(apiaries).getNextStartedActivity();
        return Robolectric.buildActivity(NavigationScreen.class, nav).setup().get();
    }

    /**
     * Walks the whole window tree and collects the text of each view with the Material snackbar
     * text id, whichever parent holds it. A snackbar shown earlier in the same test can still be
     * found.
     */
    private static List<String> snackbars(Activity a) {
        List<String> res = new ArrayList<>();
        collect(a.getWindow().getDecorView(), res);
        return res;
    }

    private static void collect(View v, List<String> res) {
        if (v.getId() == com.google.android.material.R.id.snackbar_text)
            res.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                collect(((ViewGroup) v).getChildAt(i), res);
    }

    /**
     * Waits in two steps: first for the fragment to be added under its tag, then for its dialog to
     * exist and be showing.
     */
    private static AlertDialog dialog(AppCompatActivity a, String tag) {
        AppHost.waitFor(() -> a.getSupportFragmentManager().findFragmentByTag(tag) != null);
        DialogFragment f = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag(tag);
        AppHost.waitFor(() -> f.getDialog() != null && f.getDialog().isShowing());
        return (AlertDialog) f.getDialog();
    }

    /** Fills the import dialog (apiary row, hive number) and taps Import. */
    private static void importAs(AppCompatActivity a, int apiaryRow, String number) {
        AlertDialog d = dialog(a, "import_hive_dialog");
        ((Spinner) d.findViewById(R.id.import_hive_dialog_spinner)).setSelection(apiaryRow);
        ((MyEditText) d.findViewById(R.id.import_hive_dialog_hive_num)).setText(number);
        // The positive button is the import action. Idling the main looper then runs what that
        // action posts.
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Searches the server's tags by nfc_id and returns null when none matches.
     */
    private JsonObject serverTag(String nfc) {
        for (JsonObject t : host.server.tags())
            if (t.get("nfc_id").getAsString().equals(nfc))
                return t;
        return null;
    }

    /**
     * Compares the number field as text within one apiary. A null result is how the tests show
     * that no hive was created.
     */
    private JsonObject serverHive(int apiaryId, String number) {
        for (JsonObject h : host.server.hives(apiaryId))
            if (h.get("number").getAsString().equals(number))
                return h;
        return null;
    }

    /**
     * The intent is removed from the shadow, so each call checks the next started activity, and a
     * missing one fails the test.
     */
    private static Intent hiveScreenOpened(Activity a) {
        Intent next = shadowOf(a).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(HiveConfigScreen.class.getName(), next.getComponent().getClassName());
        return next;
    }

    // ---- jobs ----

    @Test
    public void ownTagOpensItsHiveInTheOtherApiary() throws Exception {
        nfcReader();
        AppCompatActivity olive = mariaAt(1);
        // The tag belongs to a hive in apiary 1, while the screen opened above shows the apiary in
        // row 1, which has id 2.
        scan("04A10F01");

        Intent hiveScreen = hiveScreenOpened(olive);
        // The hive screen is started with FLAG_ACTIVITY_CLEAR_TOP set.
        assertTrue((hiveScreen.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        // The hive that opens is the one the server links the tag to: hive number 1 of apiary 1.
        // The selection moves to that hive and apiary.
        int hiveId = serverTag("04A10F01").get("beehive_id").getAsInt();
        assertEquals(hiveId, serverHive(1, "1").get("id").getAsInt());
        assertEquals(hiveId, DataManager.getInstance().getSelectedHive().id);
        assertEquals(1, DataManager.getInstance().getSelectedApiary().id);
        assertTrue(snackbars(olive).contains("Tag of a hive in another apiary."));
        HiveConfigScreen hive = Robolectric.buildActivity(HiveConfigScreen.class, hiveScreen).setup().get();
        assertEquals("1", hive.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void freeTagCreatesAHiveOnline() throws Exception {
        nfcReader();
        AppCompatActivity apiaries = mariaAt(-1);
        scan("04B20E01");
        // A tag with neither a user nor a hive gets this snackbar and the import dialog.
        assertTrue(snackbars(apiaries).contains("New tag. Import a hive for it."));
        Spinner spinner = dialog(apiaries, "import_hive_dialog").findViewById(R.id.import_hive_dialog_spinner);
        assertEquals("North Hill", spinner.getItemAtPosition(0));
        assertEquals("Olive Grove", spinner.getItemAtPosition(1));

        // Spinner row 1 is the second apiary, id 2, which is why the new hive is looked up there
        // below.
        importAs(apiaries, 1, "7");
        // The import waits for the server before the hive screen opens. peek leaves the intent in
        // place for hiveScreenOpened to take.
        AppHost.waitFor(() -> shadowOf(apiaries).peekNextStartedActivity() != null);
        hiveScreenOpened(apiaries);
        JsonObject hive = serverHive(2, "7");
        assertEquals(hive.get("id").getAsInt(), serverTag("04B20E01").get("beehive_id").getAsInt());
        // The tag is now bound both to the new hive and to the importing user.
        assertEquals(host.server.userId("maria"), serverTag("04B20E01").get("user_id").getAsString());
        assertEquals(hive.get("id").getAsInt(), DataManager.getInstance().getSelectedHive().id);
        assertEquals(2, DataManager.getInstance().getSelectedApiary().id);
    }

    @Test
    public void offlineHiveIsPostedAtTheNextRefresh() throws Exception {
        nfcReader();
        AppCompatActivity apiaries = mariaAt(-1);
        ConnectivityManager cm = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        // With no network, the import below is kept only on the device.
        shadowOf(cm).setActiveNetworkInfo(null);
        scan("04B20E02");
        importAs(apiaries, 0, "12");

        hiveScreenOpened(apiaries);
        // A negative id marks a hive that the server has not given an id yet.
        assertTrue(DataManager.getInstance().getSelectedHive().id < 0);
        assertNull(serverHive(1, "12"));
        // While offline, the server's tag keeps a null user.
        assertTrue(serverTag("04B20E02").get("user_id").isJsonNull());

        shadowOf(cm).setActiveNetworkInfo(online);
        // After the network comes back, a refresh posts the pending hive and binds the tag. The
        // wait covers both the new hive and the tag's link.
        shadowOf(apiaries).clickMenuItem(R.id.config_action_refresh);
        AppHost.waitFor(() -> serverHive(1, "12") != null && !serverTag("04B20E02").get("beehive_id").isJsonNull());
        assertEquals(serverHive(1, "12").get("id").getAsInt(), serverTag("04B20E02").get("beehive_id").getAsInt());
        assertEquals(host.server.userId("maria"), serverTag("04B20E02").get("user_id").getAsString());
    }

    @Test
    public void emptyOrUsedNumberIsRefused() throws Exception {
        nfcReader();
        AppCompatActivity apiaries = mariaAt(-1);
        scan("04B20E01");
        // A blank number is refused. The tag is then scanned again so a second import dialog can
        // be filled.
        importAs(apiaries, 0, " ");
        assertTrue(snackbars(apiaries).contains("Invalid input."));
        scan("04B20E01");
        // Number 1 is already taken in the first apiary.
        importAs(apiaries, 0, "1");
        assertTrue(snackbars(apiaries).contains("Hive number already used."));

        assertNull(shadowOf(apiaries).getNextStartedActivity());
        // After both refusals, no screen was started, apiary 1 still has its three hives, and the
        // tag is still unclaimed.
        assertEquals(3, host.server.hives(1).size());
        assertTrue(serverTag("04B20E01").get("user_id").isJsonNull());
    }

    @Test
    public void unknownTagIsImportedWithItsNote() throws Exception {
        nfcReader();
        AppCompatActivity apiaries = mariaAt(-1);
        // For a tag the app does not know, it asks the server about that id, as the request check
        // below confirms.
        scan("04D40E99");
        assertTrue(snackbars(apiaries).contains("Unknown tag. It may need an invitation."));

        importAs(apiaries, 0, "8");
        AppHost.waitFor(() -> shadowOf(apiaries).peekNextStartedActivity() != null);
        hiveScreenOpened(apiaries);
        assertTrue(host.server.requests().contains("GET /get-nfc/04D40E99"));
        assertEquals(serverHive(1, "8").get("id").getAsInt(), serverTag("04D40E99").get("beehive_id").getAsInt());
        assertEquals(host.server.userId("maria"), serverTag("04D40E99").get("user_id").getAsString());
    }

    @Test
    public void tagOfAnotherUserAsksFirst() throws Exception {
        nfcReader();
        AppCompatActivity apiaries = mariaAt(-1);
        scan("04C30D01");
        // A tag held by another user brings a confirmation dialog first. The import dialog appears
        // only after the user continues.
        AlertDialog confirm = dialog(apiaries, "confirm_import_dialog");
        assertEquals("Tag reserved by another user.\nThe import will likely fail.\nContinue?",
                ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
        assertNull(apiaries.getSupportFragmentManager().findFragmentByTag("import_hive_dialog"));

        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        importAs(apiaries, 0, "9");
        // The server refuses the import and the snackbar shows its reason. No hive screen opens
        // and the tag keeps its owner.
        AppHost.waitFor(() -> snackbars(apiaries).contains("Hive not saved on the server.\nTag is already reserved by another user"));
        assertNull(shadowOf(apiaries).getNextStartedActivity());
        assertNull(serverHive(1, "9"));
        assertEquals(host.server.userId("nikos"), serverTag("04C30D01").get("user_id").getAsString());
    }

    @Test
    public void reservedTagImportOutlivesRotation() throws Exception {
        nfcReader();
        ActivityController<ApiaryConfigScreen> screen = Robolectric.buildActivity(ApiaryConfigScreen.class,
                AppHost.signIn("maria", "honey123")).setup();
        scan("04C30D01");
        // recreate destroys and rebuilds the activity, so each dialog must come back from the
        // fragment manager under the same tag.
        dialog(screen.get(), "confirm_import_dialog");
        screen.recreate();
        AlertDialog confirm = dialog(screen.get(), "confirm_import_dialog");
        assertEquals("Tag reserved by another user.\nThe import will likely fail.\nContinue?",
                ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());

        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        dialog(screen.get(), "import_hive_dialog");
        screen.recreate();
        // The dialog is filled in the rebuilt activity, and the tag from the scan before both
        // recreations is still the one imported.
        importAs(screen.get(), 0, "9");
        AppHost.waitFor(() -> snackbars(screen.get()).contains("Hive not saved on the server.\nTag is already reserved by another user"));
        assertNull(serverHive(1, "9"));
    }

    @Test
    public void tagScannedDuringAnImportIsSkipped() throws Exception {
        nfcReader();
        AppCompatActivity apiaries = mariaAt(-1);
        scan("04B20E03");
        dialog(apiaries, "import_hive_dialog");
        // A second scan while the import dialog is open is ignored: only a snackbar appears and no
        // hive screen starts.
        scan("04A10F01");
        assertTrue(snackbars(apiaries).contains("Import in progress; tag ignored."));
        assertNull(shadowOf(apiaries).peekNextStartedActivity());

        importAs(apiaries, 0, "10");
        AppHost.waitFor(() -> shadowOf(apiaries).peekNextStartedActivity() != null);
        assertEquals(serverHive(1, "10").get("id").getAsInt(), serverTag("04B20E03").get("beehive_id").getAsInt());
        // The ignored tag keeps its existing link to hive 1 of apiary 1.
        assertEquals(serverHive(1, "1").get("id").getAsInt(), serverTag("04A10F01").get("beehive_id").getAsInt());
    }

    @Test
    public void nfcScreenWaitsForATag() throws Exception {
        nfcReader();
        AppCompatActivity nav = mariaAt(0);
        nav.findViewById(R.id.nav_screen_nfc_scan_button).performClick();
        // The NFC screen is built from the intent that the navigation button started.
        NfcScreen nfc = Robolectric.buildActivity(NfcScreen.class, shadowOf(nav).getNextStartedActivity()).setup().get();
        assertEquals("Hold a tag near the phone.", ((TextView) nfc.findViewById(R.id.textView_nfc_message)).getText().toString());

        scan("04A10F02");
        hiveScreenOpened(nfc);
        // After opening the tag's hive, the NFC screen finishes.
        assertTrue(nfc.isFinishing());
        assertEquals(serverTag("04A10F02").get("beehive_id").getAsInt(), DataManager.getInstance().getSelectedHive().id);
    }

    @Test
    public void nfcScreenWithoutAdapterSaysSo() {
        // nfcReader is not called here, so the device reports no NFC.
        AppCompatActivity nav = mariaAt(0);
        nav.findViewById(R.id.nav_screen_nfc_scan_button).performClick();
        // An activity finished in onCreate is not started or resumed by the platform.
        NfcScreen nfc = Robolectric.buildActivity(NfcScreen.class, shadowOf(nav).getNextStartedActivity()).create().get();
        assertEquals("This device has no NFC.", ShadowToast.getTextOfLatestToast());
        assertTrue(nfc.isFinishing());
    }

    @Test
    public void ownTagWithoutHiveIsImported() throws Exception {
        nfcReader();
        AppCompatActivity apiaries = mariaAt(-1);
        scan("04A10F03");
        importAs(apiaries, 1, "3");
        AppHost.waitFor(() -> shadowOf(apiaries).peekNextStartedActivity() != null);
        hiveScreenOpened(apiaries);
        assertEquals(serverHive(2, "3").get("id").getAsInt(), serverTag("04A10F03").get("beehive_id").getAsInt());
    }

    @Test
    public void importNeedsAnApiary() throws Exception {
        nfcReader();
        // This user has no apiaries, so the scan ends with a snackbar and no import dialog.
        ApiaryConfigScreen none = Robolectric.buildActivity(ApiaryConfigScreen.class,
                AppHost.signIn("eleni", "waxmoth9")).setup().get();
        scan("04B20E01");
        assertTrue(snackbars(none).contains("Create an apiary first."));
        assertNull(none.getSupportFragmentManager().findFragmentByTag("import_hive_dialog"));
    }
}
