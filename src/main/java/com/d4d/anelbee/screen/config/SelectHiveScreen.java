/*
 * Shows the hives of the selected apiary in sorted order and lets the user open or delete one. The
 * apiary comes from DataManager's selection, and loadDataToControls fetches its hives into m_hives
 * and builds a HiveListAdapter over them. The screen closes or recreates itself when that
 * selection is gone or has changed, checked both at resume and after a sync. Tapping a row stores
 * the hive as DataManager's selected hive and opens HiveConfigScreen. A delete press saves the row
 * in m_rowClicked and asks for confirmation; then a local-only hive is removed at once, while a
 * synced hive is deleted through the network by deleteHiveTask when online, or marked for deletion
 * at the next sync when offline.
 */
package com.d4d.anelbee.screen.config;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.d4d.anelbee.R;
import com.d4d.anelbee.controllers.DataManager;
import com.d4d.anelbee.controllers.backend.NetworkManager;
import com.d4d.anelbee.controls.MyButton;
import com.d4d.anelbee.enums.ResponseStatus;
import com.d4d.anelbee.misc.MyLogger;
import com.d4d.anelbee.misc.Utils;
import com.d4d.anelbee.models.Account;
import com.d4d.anelbee.models.Apiary;
import com.d4d.anelbee.models.Hive;
import com.d4d.anelbee.models.Tuple;
import com.d4d.anelbee.screen.base.BaseConfigScreen;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;

public class SelectHiveScreen extends BaseConfigScreen implements AdapterView.OnItemClickListener, HiveListAdapter.HiveDeleteListener {

    /**
     * Adapter position of the hive picked for deletion; deleteHive removes this row, so it must
     * still point at that hive when the deletion completes.
     */
    private int m_rowClicked;

    private HiveListAdapter m_firstAdapter;
    private ListView m_lstMain;
    private MyButton m_newApiary_btn;

    private Apiary m_selectedApiary;
    private ArrayList<Hive> m_hives;

    @Override
    protected int getLayoutId()
    {
        return R.layout.hives_list_screen_root;
    }

    @Override
    protected String getScreenTitle() {
        return getString(R.string.select_hive_screen_name);
    }

    @Override
    protected void onSyncDataSucceed() {
        loadDataToControls();
    }

    @Override
    protected void onSyncEnd() {
        // The old id is kept so it can be compared with the apiary returned by the base class
        // check: null closes the screen, and a different id recreates it to show the new apiary's
        // hives.
        int prev_id = m_selectedApiary.id;
        m_selectedApiary = onSyncEndApiaryCheck(this);

        if (m_selectedApiary == null) {
            finish();
        } else if (m_selectedApiary.id != prev_id) {
            recreate();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        TAG = "SelectHiveScreen";
        super.onCreate(savedInstanceState);

        m_lstMain = findViewById(R.id.hives_screen_listview);
        m_lstMain.setOnItemClickListener(this);

        readNfcInUse = true;   // reads the NFC data

        m_selectedApiary = DataManager.getInstance().getSelectedApiary();
        // Without a selected apiary the screen backs out, since loading the hives reads the
        // apiary's id.
        if(m_selectedApiary == null) {
            onBackPressed();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Data is reloaded on every start, and an apiary with no hives gets a notice dialog.
        loadDataToControls();

        // notify the user if the current apiary has no hives
        if(m_hives.size() == 0) {
            showNotificationDialog("", getResources().getString(R.string.apiary_empty));
        }
    }

    /** when resuming the screen, close it if no apiary is selected anymore,
     *  or reload it if the selected apiary has changed
     ***/
    @Override
    protected void onResume() {
        super.onResume();

        Apiary curApiary = DataManager.getInstance().getSelectedApiary();

        if(curApiary == null) {
            finish();
        } else if (m_selectedApiary.id != curApiary.id) {
            recreate();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

        if(adapterView.getId() == R.id.hives_screen_listview) {

            MyLogger.Instance().info(String.format("%s -> Manual selection of hive (id: %d, number: %s).", TAG, m_hives.get(position).id, m_hives.get(position).number));

            // The list position indexes m_hives directly, since the adapter is built from that
            // same sorted list.
            Hive hive = m_hives.get(position); // get hive object from position

            // set the selected hive before going to the next screen
            DataManager.getInstance().setSelectedHive(hive);

            // ANALYTICS
            Bundle params = new Bundle();
            params.putString("method", "manual");
            // Hive ids of zero or below mark local hives that are not yet synced; for example, id
            // 0 is logged as "unsynced" and id 5 as "synced".
            if (hive.id <= 0) {
                params.putString("status", "unsynced");
            } else {
                params.putString("status", "synced");
            }
            FirebaseAnalytics.getInstance(this).logEvent("select_hive_mob", params);

            // start new activity to show hive details screen
            startActivity(new Intent(this, HiveConfigScreen.class));
        }

    }

    @Override
    public void onDeleteHivePressed(int rowIndex) {
        // The row is saved because the confirm dialog's callback runs later and receives no
        // position of its own.
        m_rowClicked = rowIndex;
        showConfirmDialog();
    }

    private void showConfirmDialog() {
        // get hive of the clicked row
        Hive clickedHive = m_firstAdapter.getItem(m_rowClicked);

        // confirm dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The dialog is titled with the hive's number, and only Yes runs doDeleteLogic.
        builder
                .setTitle(clickedHive.number)
                .setMessage(getString(R.string.hive_list_confirm_dialog))
                .setCancelable(true)
                .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // do nothing =)
                    }
                })
                .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // delete row logic
                        doDeleteLogic();
                    }
                });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Removes the hive from DataManager by id and then removes the adapter row at m_rowClicked, so
     * the data and the list stay in step.
     */
    private void deleteHive(Context ctx, Hive selectedHive) {
        //remove hive from active hive list
        DataManager.getInstance().removeHive(ctx, selectedHive.id);
        // remove hive from  active hive list view
        m_firstAdapter.removeItem(m_rowClicked);
        m_firstAdapter.notifyDataSetChanged();
    }

    private void  doDeleteLogic() {
        // get selected hive
        Hive selectedHive = m_firstAdapter.getItem(m_rowClicked);

        //ANALYTICS
        Bundle params = new Bundle();

        // There are three outcomes. A hive with an id of zero or below has no server copy and is
        // removed locally at once. A synced hive is deleted through the API when online, or
        // flagged for the next sync and removed locally when offline.
        if (selectedHive.id <= 0) {
            //delete local only (unsynced) hives
            params.putString("hive_status", "unsynced");
            deleteHive(this, selectedHive);
            Snackbar.make(findViewById(android.R.id.content), R.string.hive_succ_delete, Snackbar.LENGTH_LONG).show();
            MyLogger.Instance().info(String.format(
                    "%s -> Deleted local-only beehive with id:%d, number:%s",
                    TAG, selectedHive.id, selectedHive.number)); // log
        } else {
            //handling synced hives
            params.putString("hive_status", "synced");
            if (Utils.isThereConnectivity(this))
            {
                //delete hive via api, meanwhile, it is displayed
                params.putString("conn_status", "online");
                // Local removal waits for onPostExecute and happens only if the server reports
                // success, so the hive stays listed while the request runs.
                new deleteHiveTask().execute(selectedHive);
            } else {
                //mark the hive to be deleted later during sync, then remove it locally
                params.putString("conn_status", "offline");
                // The hive is flagged in DataManager before its local removal, so the next sync
                // can still delete it on the server.
                DataManager.getInstance().setForDeletion(this, selectedHive);
                deleteHive(this, selectedHive);
                Snackbar.make(findViewById(android.R.id.content), R.string.hive_will_delete_at_sync, Snackbar.LENGTH_LONG).show();
                MyLogger.Instance().info(String.format("%s -> Beehive with id:%d and number:%s is set for deletion at next sync", TAG, selectedHive.id, selectedHive.number)); // log
            }

        }
        //SEND ANALYTICS
        FirebaseAnalytics.getInstance(this).logEvent("delete_hive_mob", params);
    }

    // action bar
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // The menu is cleared first so that repeated preparation does not duplicate its items.
        menu.clear();
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.base_config_menu, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle presses on the action bar items
        switch (item.getItemId()) {
            // The refresh action starts a data sync; any other item goes to the base class.
            case R.id.config_action_refresh:
                syncData();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void loadDataToControls() {
        // Set up the list view
        // data source  --> active hives
        m_hives = DataManager.getInstance().getHivesOfApiary(this, m_selectedApiary.id);
        // Sorted with Hive's own compareTo, so rows follow that ordering on every reload.
        m_hives.sort(Hive::compareTo); // sort hives
        // adapter
        m_firstAdapter = new HiveListAdapter(this, m_hives);
        // Set the adapter as the ListView's adapter.
        m_lstMain.setAdapter(m_firstAdapter);
    }

    /**
     * Deletes a synced hive on the server off the UI thread. A progress dialog shows first, the
     * request runs in doInBackground, and onPostExecute, back on the UI thread, hides the dialog
     * and removes the hive locally only on SUCCESS.
     */
    public class deleteHiveTask extends AsyncTask<Hive, Void, Tuple<ResponseStatus, Hive>> {

        @Override
        protected void onPreExecute() {
            showProgressDialog();
        }

        @Override
        protected Tuple<ResponseStatus, Hive> doInBackground(Hive... hives)
        {
            // Only the first hive passed to execute is deleted.
            Hive hiveToDel = hives[0];

            Account curAccount = DataManager.getInstance().getUser(SelectHiveScreen.this);
            ResponseStatus status = NetworkManager.getInstance().deleteHive(curAccount, hiveToDel.id);

            // The hive travels with the status so that onPostExecute logs and removes that same
            // hive.
            return new Tuple<ResponseStatus, Hive>(status, hiveToDel);
        }

        @Override
        protected void onPostExecute(Tuple<ResponseStatus, Hive> result)
        {
            dismissProgressDialog();

            Hive resultHive = result.y;

            // Any status other than SUCCESS keeps the hive in the list and in local data, and
            // shows a failure message.
            if (result.x != ResponseStatus.SUCCESS) {
                MyLogger.Instance().info(String.format("%s -> Failed deletion of the beehive with id:%d and number: %s.", TAG, resultHive.id, resultHive.number));
                Snackbar.make(findViewById(android.R.id.content), R.string.hive_fail_delete, Snackbar.LENGTH_LONG).show();
            } else {
                MyLogger.Instance().info(String.format("%s -> Successful deletion of the beehive with id:%d and number: %s.", TAG, resultHive.id, resultHive.number));
                deleteHive(SelectHiveScreen.this, resultHive);
                Snackbar.make(findViewById(android.R.id.content), R.string.hive_succ_delete, Snackbar.LENGTH_LONG).show();
            }
        }
    }

}
