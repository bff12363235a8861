/*
 * Gives each screen its layout, its toolbar and, while resumed, NFC reader mode, which runs only
 * when a user is logged in and the screen sets readNfcInUse. Each scanned tag id is checked
 * against the user's stored tags and hives, or else looked up through DataManager, and mapped to a
 * scan case. That case is handled on the UI thread: it opens the hive's config screen, warns, or
 * starts an import. The import dialog builds a hive and a tag, then posts them through
 * postHiveTask or stores them locally before opening the config screen. While a dialog is open,
 * activeImportFlag makes new scans be skipped.
 */
package com.d4d.anelbee.screen.base;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

import com.d4d.anelbee.R;
import com.d4d.anelbee.controllers.Assets;
import com.d4d.anelbee.controllers.DataManager;
import com.d4d.anelbee.controllers.backend.NetworkManager;
import com.d4d.anelbee.controls.LoadingDialog;
import com.d4d.anelbee.controls.MyEditText;
import com.d4d.anelbee.enums.ResponseStatus;
import com.d4d.anelbee.misc.MyLogger;
import com.d4d.anelbee.misc.Utils;
import com.d4d.anelbee.models.Account;
import com.d4d.anelbee.models.Apiary;
import com.d4d.anelbee.models.Hive;
import com.d4d.anelbee.models.Triplet;
import com.d4d.anelbee.models.Tuple;
import com.d4d.anelbee.models.myTag;
import com.d4d.anelbee.screen.config.HiveConfigScreen;
import com.d4d.anelbee.screen.login.LoginScreen;
import com.d4d.anelbee.screen.nfc.ImportHiveDialog;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class BaseActionBarActivity extends AppCompatActivity implements
        NfcAdapter.ReaderCallback,
        ImportHiveDialog.ImportDialogListener,
        ConfirmDialog.ConfirmDialogListener {

    /**
     * Prefix for every log line written here. It stays empty unless a subclass assigns it, in
     * which case messages simply start with " -> ".
     */
    public String TAG = "";
    private Toolbar m_toolBar;

    protected NfcAdapter mNfcAdapter = null;
    /**
     * Both enableNfcReaderMode and disableNfcReaderMode do nothing while this is false, so a
     * subclass must set it before onResume to receive scans.
     */
    protected boolean readNfcInUse  = false;    // Determines if reading layout is in use or not

    /**
     * Atomic because the dialog show and dismiss callbacks write it on the UI thread, while
     * onTagDiscovered reads it on the reader-mode callback thread.
     */
    protected AtomicBoolean activeImportFlag = new AtomicBoolean(false);
    protected String scanned_nfc_id = "";     // Id of the last scanned NFC tag, used by the import flow.

    /**
     * Last import dialog shown; importHive dismisses it if visible and replaces it, so only one
     * import dialog is open at a time.
     */
    protected ImportHiveDialog importHiveDialog = null;

    /**
     * Passed to setContentView in onCreate; the layout may contain R.id.toolbar, which fixToolBar
     * picks up.
     */
    protected abstract int getLayoutId();
    /**
     * A null or empty title makes the toolbar show the app name instead.
     */
    protected abstract String getScreenTitle();

    /**
     * Hook posted to the UI thread at the start of each scan that is not skipped, before the tag
     * is classified.
     */
    protected void onTagDiscoveryPreWork(){}

    /**
     * Called for scan case 0, which is what remains when isTagTaken returns 1 or any value outside
     * its switch.
     */
    protected void failedScanCase() {}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The content view must be set before fixToolBar, because fixToolBar looks up the toolbar
        // view inside it.
        setContentView(getLayoutId());
        fixToolBar();
        new Assets().initAssets(this);
        // If we don't have a data directory, use the standard one
        if (Assets.DATA_PATH == null) {
            Assets.DATA_PATH = Utils.getAppDir(this);
        }
        // With no logged-in user, mNfcAdapter stays null and reader mode is never turned on.
        // getDefaultAdapter also returns null on devices without NFC, which has the same effect.
        if(DataManager.getInstance().getUser(this)!=null){
            mNfcAdapter = NfcAdapter.getDefaultAdapter(this);
        }
        // A dialog of the import flow restored with the activity still needs the scanned id.
        if (savedInstanceState != null) {
            scanned_nfc_id = savedInstanceState.getString("scanned_nfc_id", "");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved under the same key that onCreate reads, so an import dialog restored with the
        // activity still writes the right tag id.
        outState.putString("scanned_nfc_id", scanned_nfc_id);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reader mode is turned on in onResume and off in onPause, so scans are only delivered
        // while this screen is in the foreground.
        enableNfcReaderMode();
        // Checked on every resume, so a message stored while the app was elsewhere appears on the
        // next screen that resumes.
        showNotificationSavedInSharedPref();
    }
    @Override
    protected void onPause() {
        super.onPause();
        disableNfcReaderMode();
    }

    @Override
    public void onTagDiscovered(final Tag tag) {
        // Set while the confirm dialog or the import dialog is showing. A scan in that window only
        // shows a snackbar and leaves scanned_nfc_id unchanged.
        if(activeImportFlag.get()){
            MyLogger.Instance().info(TAG + " -> Import is underway. Handling of new tag is skipped.");
            // The empty local abstract class only gives the anonymous Runnable a name; its body is
            // in the anonymous subclass below.
            abstract class ShowTagSkipped implements Runnable {
            }
            runOnUiThread(new ShowTagSkipped(){
                @Override
                public void run() {
                    Snackbar.make(findViewById(android.R.id.content), R.string.tag_skipped, Snackbar.LENGTH_LONG).show();
                }
            });
            return;
        }

        abstract class RunTagPreWork implements Runnable {
        }
        runOnUiThread(new RunTagPreWork() {
            @Override
            public void run() {
                onTagDiscoveryPreWork();
            }
        });

        // First get the id of the tag
        final String nfc_id = getNfcId(tag);
        // Ids are uppercase hex, built by getNfcId, so they match the uppercase form stored on
        // saved tags.
        MyLogger.Instance().info(TAG + " -> Scanned NFC tag with id: " + nfc_id);

        // Ignore further reading of this tag for two seconds.
        mNfcAdapter.ignore(tag, 2000, null, null);
        // A non-null result means the id is among the current user's stored tags, which decides
        // the branch taken below.
        final myTag scanned_tag = getMyTag(nfc_id);
        boolean ownTag = (scanned_tag != null);

        // Scan case sent to onTagDiscoveryPostWork: 0 fails, 1 opens the hive, 2 imports a free
        // tag, 3 imports an unknown tag with a warning, 4 asks before importing a reserved tag.
        int hiveCase = 0;
        Hive hive = null;
        Bundle bundle = new Bundle();
        String text = "";
        if(!ownTag) {
            // Example: a takenCase of 3 gives text "reserved_noHive", hiveCase 4 and scan_case
            // "reserved", which leads to importReservedHive and its confirm dialog. A takenCase of
            // 1 sets no hiveCase, so it stays 0.
            final int takenCase = DataManager.getInstance().isTagTaken(this, nfc_id);

            switch (takenCase){
                case 1:
                    text = "owned_with_hive";
                    bundle.putString("scan_case", "owned");
                    break;
                case 0:
                    text = "owned_noHive";
                    hiveCase = 2;
                    bundle.putString("scan_case", "owned");
                    break;
                case 2:
                    text = "free";
                    hiveCase = 2;
                    bundle.putString("scan_case", "free");
                    break;
                case 3:
                    text = "reserved_noHive";
                    hiveCase = 4;
                    bundle.putString("scan_case", "reserved");
                    break;
                case 4:
                    text = "reserved_with_hive";
                    hiveCase = 4;
                    bundle.putString("scan_case", "reserved");
                    break;
                case -1:
                    text = "unknown";
                    hiveCase = 3;
                    bundle.putString("scan_case", "unknown");
                    break;
            }
            MyLogger.Instance().info(String.format(TAG + " -> Nfc case of isTagTaken(): %d (%s)", takenCase, text));
        }
        else {  // tag belongs to current user
            MyLogger.Instance().info(TAG + " -> NFC tag belongs to current user.");

            hive = getImportedHive(scanned_tag);
            // Both conditions are needed: the tag must name a hive id, and that hive must still
            // exist among all the user's hives.
            if (scanned_tag.beehive_id != 0 && hive != null) {
                hiveCase = 1;
                MyLogger.Instance().info(String.format("Tag_id: %s\nHive id: %s\nNo: %s\nApiary id: %s",
                        scanned_tag.nfc_id, hive.id, hive.number, hive.apiaryId));
                bundle.putString("scan_case", "owned");
            } else {
                // A stored tag whose hive is gone is removed locally, then treated like a free
                // tag, so the import dialog can bind it to a new hive.
                DataManager.getInstance().removeTag(this, nfc_id);
                hiveCase = 2;
                MyLogger.Instance().info(TAG + " -> NFC tag isn't associated with a hive.");
                bundle.putString("scan_case", "owned");
            }
        }

        // The scan_case set above is sent as the only parameter of the "scan_tag" analytics event.
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        firebaseAnalytics.logEvent("scan_tag", bundle);

        // Copied into final locals so the anonymous Runnable can capture them.
        final int UI_scanCase = hiveCase;
        final Hive finalHive = hive;
        abstract class RunTagPostWork implements Runnable {
        }
        runOnUiThread(new RunTagPostWork(){
            @Override
            public void run() {
                onTagDiscoveryPostWork(UI_scanCase, nfc_id, finalHive);
            }
        });
    }

    /**
     * Runs on the UI thread and may be overridden. A null hive is passed in every case except 1.
     */
    protected void onTagDiscoveryPostWork(int scanCase, String nfc_id, Hive hive){
        switch (scanCase){
            case 0:
                failedScanCase();
                break;
            case 1:
                // Card is in use by user, and associated with a hive. Move to config screen.
                MyLogger.Instance().info(TAG + " -> Moving to scanned hive's screen...");
                moveToHiveConfigScreen(hive);
                break;
            case 2:
                // Card isn't in use by user, and hasn't been associated with a hive yet.
                // OR
                // Card is in use by user, but in fact not associated with any hive.
                MyLogger.Instance().info(TAG + " -> NFC tag (id: " + nfc_id + ") is free.");
                Snackbar.make(findViewById(android.R.id.content), R.string.tag_free, Snackbar.LENGTH_LONG).show();
                importNewHive(nfc_id);
                break;
            case 3:
                MyLogger.Instance().info(String.format(TAG + " -> Unknown nfc: %s scanned!", nfc_id));
                // A 10000 ms custom duration and three text lines give room for the longer
                // two-part warning.
                Snackbar.make(findViewById(android.R.id.content), getString(R.string.tag_not_anel) + " " + getString(R.string.tag_invitation_warning), 10000).setTextMaxLines(3).show();
                importNewHive(nfc_id);
                break;
            case 4:
                MyLogger.Instance().info(TAG + " -> NFC tag (id: " + nfc_id + ") seems reserved.");
                importReservedHive(nfc_id);
                break;
        }
    }

    //Separate function for different UI works in different activities
    protected void moveToHiveConfigScreen(Hive hive){
        // Card is in use by user, and associated with a hive
        Apiary apiaryFound = DataManager.getInstance().findApiaryById(this, hive.apiaryId);
        // The previously selected apiary is used only to decide whether to warn; the hive's own
        // apiary is selected further down either way.
        Apiary preSelectedApiary = DataManager.getInstance().getSelectedApiary();

        if (apiaryFound != null) {
            // Only a warning: the hive is still opened even when it belongs to a different apiary
            // from the selected one.
            if(preSelectedApiary != null && apiaryFound.id != preSelectedApiary.id){
                Snackbar.make(findViewById(android.R.id.content), R.string.tag_another_apiary, Snackbar.LENGTH_SHORT).show();
            }
            Bundle bundle = new Bundle();
            bundle.putString("method", "nfc");
            // A hive id of zero or below is logged as unsynced; any positive id is logged as
            // synced.
            if(hive.id <= 0){
                bundle.putString("status", "unsynced");
            }
            else {
                bundle.putString("status", "synced");
            }

            FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(this);
            firebaseAnalytics.logEvent("select_hive_mob", bundle);

            // choose the selected apiary as the apiary of this hive
            DataManager.getInstance().setSelectedApiary(this, hive.apiaryId);
            // HiveConfigScreen is given no extras, so it must find the hive selected here through
            // DataManager.
            DataManager.getInstance().setSelectedHive(hive);
            Intent intent = new Intent(this, HiveConfigScreen.class);
            // If HiveConfigScreen is already in the back stack, CLEAR_TOP finishes the activities
            // above it instead of stacking a second copy.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }else{
            // When the hive's apiary can't be found, nothing is opened and the user sees no
            // message; only the error log records it.
            MyLogger.Instance().error("Apiary wasn't found", new Exception("No apiary was found"));
        }
    }

    protected void importNewHive(final String nfc_id) {
        // The id is kept in a field, not handed to the dialog, because onDialogPositiveClick reads
        // it later when the user confirms.
        scanned_nfc_id = nfc_id;
        importHive();
    }

    protected void importReservedHive(final String nfc_id) {
        scanned_nfc_id = nfc_id;
        // The three strings are joined with newlines into one dialog message.
        String mmsg = getString(R.string.tag_not_mine) + "\n"
                + getString(R.string.import_likely_will_fail) + "\n"
                + getString(R.string.tag_question_proceed);

        // Its show and dismiss callbacks toggle activeImportFlag. A positive click goes on to
        // importHive, and a negative click does nothing.
        ConfirmDialog dialog = new ConfirmDialog(getString(R.string.tag_import_unsure_title), mmsg);
        dialog.show(getSupportFragmentManager(), "confirm_import_dialog");
    }

    @Override
    public void onConfirmDialogPositiveClick(DialogFragment dialog) {
        importHive();
    }

    /**
     * Pop up a dialog to get the desired hive params for import
     */
    protected void importHive(){
        // At least one apiary is needed, because the new hive is placed in an apiary picked from
        // the dialog's spinner.
        if(DataManager.getInstance().getApiaries(BaseActionBarActivity.this).size()==0){
            Snackbar.make(findViewById(android.R.id.content), R.string.create_apiary_first, Snackbar.LENGTH_SHORT).show();
            return;
        }
        // Dismissing and dropping any earlier dialog before showing a new one keeps a single
        // import dialog, tracked by the field.
        if(importHiveDialog != null){
            if(importHiveDialog.isVisible()){
                importHiveDialog.dismiss();
            }
            importHiveDialog = null;
        }

        importHiveDialog = new ImportHiveDialog();
        importHiveDialog.show(getSupportFragmentManager(), "import_hive_dialog");
    }

    @Override
    public void onConfirmDialogNegativeClick(DialogFragment dialog) {}

    @Override
    public void onConfirmDialogShow(DialogInterface dialog) {
        // While the confirm dialog is up, onTagDiscovered skips new scans.
        activeImportFlag.set(true);
    }

    @Override
    public void onConfirmDialogDismiss(DialogInterface dialog) {
        activeImportFlag.set(false);
    }

    protected String getNfcId(final Tag tag){
        // Each byte is masked with 0xff so negative bytes don't sign-extend, padded to two hex
        // digits, and the whole string is uppercased. Example: bytes 0x04 and 0xA1 give "4" padded
        // to "04", then "a1", so "04a1" becomes "04A1".
        final byte[] id = tag.getId();
        StringBuilder sb = new StringBuilder();
        for (byte b : id) {
            String s = Integer.toHexString((int)b & 0xff);
            if (s.length() == 1) {
                s = "0" + s;
            }
            sb.append(s);
        }

        return sb.toString().toUpperCase();
    }

    protected myTag getMyTag(final String tag_id){
        myTag tag = null;
        // Linear search that returns the first stored tag with an equal id, or null when none
        // match or the list is empty.
        Iterator<myTag> it = DataManager.getInstance().getTags(this).iterator();
        while(it.hasNext()){
            myTag mt = it.next();
            if(tag_id.equals(mt.nfc_id)){
                tag = mt;
                break;
            }
        }

        return tag;
    }

    /**
     * Attempt to find a matching hive
     */
    protected Hive getImportedHive(final myTag tag){
        Hive hive = null;
        // Matches tag.beehive_id against every hive's id and returns the first hit, or null.
        Iterator<Hive> it = DataManager.getInstance().getAllHives(BaseActionBarActivity.this).iterator();
        while(it.hasNext()){
            Hive h = it.next();
            if(tag.beehive_id == h.id){
                hive = h;
                break;
            }
        }
        return hive;
    }

    /**
     * The inner class reaches the activity for the context, the progress dialog and addHiveAndTag.
     * onPreExecute and onPostExecute run on the UI thread, and only doInBackground does network
     * work.
     */
    public class postHiveTask extends AsyncTask<Tuple<Hive, myTag>, Void, Triplet<ResponseStatus, Hive, myTag>>{

        @Override
        protected void onPreExecute() {
            showProgressDialog();
        }

        @Override
        protected Triplet<ResponseStatus, Hive, myTag> doInBackground(Tuple<Hive, myTag>... params) {
            Hive hive = params[0].x;
            myTag tag = params[0].y;
            MyLogger.Instance().info(String.format("%s -> Online attempt to import new hive (id: %d, number: %s) in apiary_id: %d with tag-id: %s", TAG, hive.id, hive.number, hive.apiaryId, tag.nfc_id));
            Account acc = DataManager.getInstance().getUser(BaseActionBarActivity.this);
            ResponseStatus responseStatus = NetworkManager.getInstance().postSingleHive(BaseActionBarActivity.this, acc, hive, tag);
            // The hive and tag travel back with the status so onPostExecute can store them on
            // success.
            return new Triplet<>(responseStatus, hive, tag);
        }

        @Override
        protected void onPostExecute(Triplet<ResponseStatus, Hive, myTag> obj) {
            dismissProgressDialog();
            ResponseStatus responseStatus = obj.x;
            // On any status other than SUCCESS, neither the hive nor the tag is stored locally;
            // the user sees only the failure message.
            if(responseStatus != ResponseStatus.SUCCESS){
                MyLogger.Instance().info(TAG + " -> Failed import of the new hive.");
                Snackbar.make(findViewById(android.R.id.content),
                        getString(R.string.instant_hive_sync_fail) + "\n" + responseStatus.getMessage(), Snackbar.LENGTH_LONG).show();
            }
            else{
                MyLogger.Instance().info(TAG + " -> Successful import of the new hive.");
                Snackbar.make(findViewById(android.R.id.content), R.string.instant_hive_sync_succ, Snackbar.LENGTH_SHORT).show();
                Hive hive = obj.y;
                myTag tag = obj.z;
                // Stores the posted hive and tag locally, then opens the hive's config screen.
                addHiveAndTag(hive, tag);
            }
        }
    }

    @Override
    public void onDialogPositiveClick(DialogFragment dialog) {
        Dialog d = dialog.getDialog();
        Spinner spinner = d.findViewById(R.id.import_hive_dialog_spinner);
        int pos = spinner.getSelectedItemPosition();
        Apiary apiary = null;
        // A negative position means the spinner has no selected item, so there is no apiary to
        // index.
        if(pos < 0){
            Snackbar.make(findViewById(android.R.id.content), R.string.no_apiary_selected, Snackbar.LENGTH_SHORT).show();
            return;
        }
        // pos indexes the clicked dialog's apiaries, so the spinner must list apiaries in that
        // same order.
        apiary = ((ImportHiveDialog) dialog).apiaries.get(pos);

        MyEditText hiveNum = d.findViewById(R.id.import_hive_dialog_hive_num);
        // Trimmed first, so input made only of spaces counts as empty and gets the invalid_input
        // message.
        String number = Utils.safeConvertToString(hiveNum.getText()).trim();

        if(!number.isEmpty()) {
            // Hive numbers must be unique within the chosen apiary. The comparison is exact string
            // equality, so "5" and "05" count as different numbers.
            ArrayList<Hive> hivesInPreviousApiary = DataManager.getInstance().getHivesOfApiary(BaseActionBarActivity.this, apiary.id);
            boolean flagExist = false;
            for(Hive hi: hivesInPreviousApiary){
                if(hi.number.equals(number)){
                    flagExist = true;
                    break;
                }
            }
            if(flagExist){
                Snackbar.make(findViewById(android.R.id.content), R.string.import_popup_num_taken, Snackbar.LENGTH_LONG).show();
                return;
            }
            Account acc = DataManager.getInstance().getUser(BaseActionBarActivity.this);

            Hive hive = new Hive(number, apiary.id);
            // The id must be set from all existing hives before the tag is built, since the tag
            // stores hive.id.
            hive.setTemporaryId(DataManager.getInstance().getAllHives(BaseActionBarActivity.this));

            // Keyed by NFC id. An already known tag keeps its id, while a new one starts with an
            // empty id.
            final myTag existingTag = DataManager.getInstance().getAllTags(BaseActionBarActivity.this).get(scanned_nfc_id);
            myTag t;
            if(existingTag == null){
                t = new myTag("", acc.id, hive.id, scanned_nfc_id);
                MyLogger.Instance().info(TAG + " ->Scanned tag doesn't exist in allTags hashMap. Created a new one with no id!");
            } else {
                t = new myTag(existingTag.id, acc.id, hive.id, scanned_nfc_id);
            }

            // Needs both connectivity and a non-negative apiary id. An apiary with a negative id
            // goes down the offline path even when the device is connected.
            if(Utils.isThereConnectivity(BaseActionBarActivity.this) && apiary.id >= 0){
                Bundle bundle = new Bundle();
                bundle.putString("conn_status", "online");

                FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(this);
                firebaseAnalytics.logEvent("create_hive_mob", bundle);
                //attempt to post this hive and its tag to the server
                new postHiveTask().execute(new Tuple<>(hive, t));
            }
            else {
                Bundle bundle = new Bundle();
                bundle.putString("conn_status", "offline");

                FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(this);
                firebaseAnalytics.logEvent("create_hive_mob", bundle);

                // The offline path stores the hive and tag at once, and no server call is made
                // here.
                addHiveAndTag(hive, t);
            }

        }else{
            Snackbar.make(findViewById(android.R.id.content), R.string.invalid_input, Snackbar.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onDialogShow(DialogInterface dialog) {
        // onDialogShow and onDialogDismiss bracket the import dialog, just as the confirm dialog
        // callbacks do.
        activeImportFlag.set(true);
    }

    @Override
    public void onDialogNegativeClick(DialogFragment dialog) {}

    @Override
    public void onDialogDismiss(DialogInterface dialog) {
        activeImportFlag.set(false);
    }

    private void disableNfcReaderMode() {
        // Mirrors the conditions in enableNfcReaderMode, so reader mode is only turned off when it
        // would have been turned on.
        if (mNfcAdapter != null && readNfcInUse) {
            mNfcAdapter.disableReaderMode(this);
            MyLogger.Instance().info(TAG + " -> nfc disabled");
        }
    }

    private void enableNfcReaderMode() {
        if(mNfcAdapter != null && readNfcInUse) {
            Bundle options = new Bundle();
            // Delay between presence checks of the tag, in milliseconds
            options.putInt(NfcAdapter.EXTRA_READER_PRESENCE_CHECK_DELAY, 250);
            // Enable ReaderMode for all types of card
            mNfcAdapter.enableReaderMode(this, this,
                    NfcAdapter.FLAG_READER_NFC_A |
                            NfcAdapter.FLAG_READER_NFC_B |
                            NfcAdapter.FLAG_READER_NFC_F |
                            NfcAdapter.FLAG_READER_NFC_V |
                            NfcAdapter.FLAG_READER_NFC_BARCODE,
                    options);
            // The activity is both the host and the ReaderCallback, so scans arrive in
            // onTagDiscovered.
            MyLogger.Instance().info(TAG + " -> nfc enabled");
        }
    }

    private void addHiveAndTag(Hive hive, myTag t) {
        // Called after a successful post and on the offline path. It stores the hive, then the
        // tag, then records the global tag-to-account-and-hive link, and only then navigates.
        DataManager.getInstance().addNewHive(this, hive);
        DataManager.getInstance().addNewTag(this, t);
        Account acc = DataManager.getInstance().getUser(BaseActionBarActivity.this);
        DataManager.getInstance().updateGlobalTag(this, t.nfc_id, acc.id, hive.id);

        MyLogger.Instance().info(String.format("%s -> New hive (id: %d, number: %s) in apiary_id: %d with tag-id: %s (offline creation)", TAG, hive.id, hive.number, hive.apiaryId, t.nfc_id));
        moveToHiveConfigScreen(hive);
    }

    protected void logOutUser(){
        MyLogger.Instance().info(TAG + " -> Initiated a Log-out.");
        Bundle bundle = new Bundle();

        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(BaseActionBarActivity.this);
        firebaseAnalytics.logEvent("logout_mob", bundle);

        // In-memory data, cached files and the login are cleared before the login screen starts.
        // commit writes the flag synchronously before the activity switch.
        DataManager.resetData();
        Utils.emptyFolder(new File(Utils.getCachePath(BaseActionBarActivity.this)));
        DataManager.getInstance().invalidateLogin(BaseActionBarActivity.this);

        Utils.getSettingsForWrite(BaseActionBarActivity.this)
                .putBoolean("LOCAL_DATA_CORRUPTED", false)
                .commit();
        Intent intent = new Intent(BaseActionBarActivity.this, LoginScreen.class);
        // CLEAR_TASK with NEW_TASK finishes the whole existing task, so Back cannot return to a
        // logged-in screen.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK |
                Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);

    }

    public void showNotificationSavedInSharedPref() {
        // A one-shot message: once shown, it is removed from the "MyPrefs" file, so it appears at
        // most once.
        SharedPreferences sharedPref = getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
        String savedMessage = sharedPref.getString("notification_message", null);

        if (savedMessage != null) {
            Snackbar.make(findViewById(android.R.id.content), savedMessage, Snackbar.LENGTH_LONG).show();

            SharedPreferences.Editor editor = sharedPref.edit();
            editor.remove("notification_message");
            // apply writes the removal asynchronously; the in-memory preferences change right
            // away.
            editor.apply();
        }
    }

    /**
     * The neutral button's handler is empty; pressing it or tapping outside just closes the
     * dialog.
     */
    public void showNotificationDialog(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title)
                .setMessage(message)
                .setCancelable(true)
                .setNeutralButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Created lazily by showProgressDialog and set to null after dismissal, so the next show
     * builds a new one.
     */
    private LoadingDialog m_ldDialog;

    private void fixToolBar(){
        // The toolbar is optional; layouts without R.id.toolbar get no support action bar from
        // here.
        m_toolBar = findViewById(R.id.toolbar);
        if(m_toolBar != null){
            setScreenTitle(getScreenTitle());
            setSupportActionBar(m_toolBar);
        }
    }

    private void setScreenTitle(String _title){
        // A null or empty title falls back to app_name, and with no toolbar nothing is set.
        if(_title == null || _title.isEmpty() || m_toolBar == null){
            if(m_toolBar != null ){
                m_toolBar.setTitle(R.string.app_name);
            }
            return;
        }
        m_toolBar.setTitle(_title);
    }

    public void showProgressDialog(){
        if(m_ldDialog == null)
            m_ldDialog = new LoadingDialog(BaseActionBarActivity.this);

        m_ldDialog.show();
    }

    public void dismissProgressDialog(){
        // If dismiss throws, the error is logged and not rethrown, and m_ldDialog keeps its
        // reference.
        try {
            if(m_ldDialog != null){
                m_ldDialog.dismiss();
                m_ldDialog = null;
            }
        }
        catch (Exception e){
            MyLogger.Instance().error("ERROR -> hideLoadingDialog()", e);
        }
    }
}
