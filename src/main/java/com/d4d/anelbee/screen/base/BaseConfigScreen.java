/*
 * Builds the shared base for configuration screens: a navigation drawer whose rows open the
 * language, settings and about screens or a logout prompt, plus a refresh menu action that syncs
 * with the backend. A refresh runs SyncAndLoadData, which syncs local data and loads account data
 * off the main thread, logs a "sync" analytics event, then reports back on the main thread.
 * Subclasses supply onSyncDataSucceed and onSyncEnd. onSyncEnd runs when the sync result dialog is
 * dismissed, or right away when no sync took place. The drawer toggle created in onCreate is then
 * used by the lifecycle and menu methods.
 */
package com.d4d.anelbee.screen.base;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.drawerlayout.widget.DrawerLayout;

import com.d4d.anelbee.R;
import com.d4d.anelbee.controllers.DataManager;
import com.d4d.anelbee.controllers.backend.NetworkManager;
import com.d4d.anelbee.enums.ResponseStatus;
import com.d4d.anelbee.misc.MyLogger;
import com.d4d.anelbee.misc.Utils;
import com.d4d.anelbee.models.Apiary;
import com.d4d.anelbee.models.Hive;
import com.d4d.anelbee.models.Tuple;
import com.d4d.anelbee.screen.about.AboutScreen;
import com.d4d.anelbee.screen.language.LanguageScreen;
import com.d4d.anelbee.screen.settings.SettingsScreen;
import com.google.firebase.analytics.FirebaseAnalytics;

public abstract class BaseConfigScreen extends BaseActionBarActivity {

    private DrawerLayout m_drawerLayout;
    /**
     * Created in setUpDrawer and then used by onPostCreate, onConfigurationChanged and
     * onOptionsItemSelected, so onCreate must have run before any of them.
     */
    private ActionBarDrawerToggle m_drawerToggle;
    private ListView m_drawerList;
    private DrawerListAdapter m_drawerListAdapter;

    protected abstract void onSyncDataSucceed();
    protected abstract void onSyncEnd();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both steps look up views by id, so the layout in place after super.onCreate must contain
        // drawer_list and drawer_layout.
        addDrawerItems();
        setUpDrawer();
    }

    private void addDrawerItems() {
        m_drawerList = findViewById(R.id.drawer_list);
        m_drawerListAdapter = new DrawerListAdapter(this);
        m_drawerList.setAdapter(m_drawerListAdapter);
        m_drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                manageNavigationDrawerClicks(position);
            }
        });
    }

    private void setUpDrawer() {
        m_drawerLayout = findViewById(R.id.drawer_layout);
        m_drawerToggle = new ActionBarDrawerToggle(this, m_drawerLayout, R.string.drawer_open, R.string.drawer_close) {

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                // Rebuilding the options menu on each open and close lets onCreateOptionsMenu run
                // again for the drawer's new state.
                invalidateOptionsMenu();
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                invalidateOptionsMenu();
            }
        };
        // Shows the home button, which the toggle turns into the drawer indicator and handles in
        // onOptionsItemSelected.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        m_drawerLayout.setDrawerListener(m_drawerToggle);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Runs after the activity state has been restored, so the indicator matches whether the
        // drawer was left open or closed.
        m_drawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        m_drawerToggle.onConfigurationChanged(newConfig);
    }

    /**
     * Positions follow the order of the nav_drawer_options array shown by DrawerListAdapter.
     * Position 3 asks for confirmation before logging out, and any position above 4 does nothing.
     */
    private void manageNavigationDrawerClicks(int position) {
        if (position == 0) {
            Toast.makeText(getApplicationContext(), "Tutorial is not yet implemented!", Toast.LENGTH_LONG).show();
        } else if (position == 1) {
            Intent intent = new Intent(this, LanguageScreen.class);
            startActivity(intent);
        } else if (position == 2) {
            Intent intent = new Intent(this, SettingsScreen.class);
            startActivity(intent);
        } else if (position == 3) {
            showLogoutMessage();
        } else if (position == 4) {
            Intent intent = new Intent(this, AboutScreen.class);
            startActivity(intent);
        }
    }

    /**
     * Refreshes the selected hive from DataManager after a sync. When the result is null, a toast
     * tells the user the hive is gone, and callers must handle the null they get back.
     */
    protected Hive onSyncEndHiveCheck(Context context){
        Hive selectedHive = DataManager.getInstance().updateSelectedHive(context);
        if (selectedHive == null){
            Toast.makeText(context, R.string.no_longer_exists_hive, Toast.LENGTH_LONG).show();
        }

        return selectedHive;
    }

    /**
     * Apiary counterpart of onSyncEndHiveCheck: a null result means the selected apiary no longer
     * exists and has already been reported by a toast.
     */
    protected Apiary onSyncEndApiaryCheck(Context context){
        Apiary selectedApiary = DataManager.getInstance().updateSelectedApiary(context);
        if (selectedApiary == null){
            Toast.makeText(context, R.string.no_longer_exists_apiary, Toast.LENGTH_LONG).show();
        }

        return selectedApiary;
    }

    /**
     * The OK button does nothing itself. onSyncEnd is tied to dismissal, which also happens on a
     * back press because the dialog is cancelable, so each way of closing it ends the sync flow.
     */
    public void showNotificationDialogOnSyncEnd(String title, String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title).setMessage(msg).setCancelable(true).setNeutralButton(getResources().getString(R.string.ok), (dialogInterface, i) -> {})
                .setOnDismissListener(dialogInterface -> onSyncEnd());
        AlertDialog alert = builder.create();
        alert.show();
    }

    private void showLogoutMessage() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Only the Yes button logs out; No or cancelling just closes the dialog.
        builder.setTitle(getString(R.string.app_name)).setMessage(getString(R.string.logout_message)).setCancelable(true).setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                logOutUser();
            }
        }).setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {}
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.base_config_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The toggle is checked first, so a press on the home button opens or closes the drawer
        // and does not reach the refresh check.
        if (m_drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        if (id == R.id.config_action_refresh) {
            syncData();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Both task flags are true here, so a refresh from the menu syncs before loading account data
     * and is logged as the explicit case. Without connectivity only an error dialog appears; no
     * task starts and onSyncEnd is not called.
     */
    protected void syncData(){
        if(Utils.isThereConnectivity(this)) {
            MyLogger.Instance().info(TAG + " -> Syncing and fetching data from backend. (explicit)");
            new SyncAndLoadData().execute(true, true);
        } else {
            showNotificationDialog(getString(R.string.error_title), getString(R.string.no_internet_found_message));
        }
    }

    /**
     * Takes two booleans: whether to sync first, and whether the run was started explicitly. The
     * result pairs the account load status (x) with the sync status (y), and y is null when no
     * sync was requested.
     */
    public class SyncAndLoadData extends AsyncTask<Boolean, Void, Tuple<ResponseStatus, ResponseStatus>> {

        @Override
        protected void onPreExecute() {
            showProgressDialog();
        }

        @Override
        protected Tuple<ResponseStatus, ResponseStatus> doInBackground(Boolean... params) {
            Tuple syncStatus = null;
            // Both flags are read without a length check, so callers must pass two values, as
            // syncData does.
            boolean sync = params[0];
            boolean explicitCase = params[1];
            if(sync){
                // The sync call returns its status in x and a message in y. The message is logged
                // here and later carried into the result.
                syncStatus = NetworkManager.getInstance().syncAllData(BaseConfigScreen.this);
                MyLogger.Instance().info((String) syncStatus.y);
            }
            Tuple accountStatus = NetworkManager.getInstance().loadAccountData(BaseConfigScreen.this);

            Bundle bundle1 = new Bundle();
            bundle1.putString("screen_name", BaseConfigScreen.this.TAG);
            if (explicitCase) {
                bundle1.putString("case", "explicit");
            } else {
                bundle1.putString("case", "background");
            }

            // The sync status is rebuilt as SUCCESS or ERROR carrying the sync message, so
            // onPostExecute can show that message through getMessage.
            Tuple<ResponseStatus, ResponseStatus> result;
            if (syncStatus != null) {
                if (syncStatus.x == ResponseStatus.SUCCESS)
                    result = new Tuple<>((ResponseStatus) accountStatus.x, ResponseStatus.SUCCESS.withMessage((String) syncStatus.y));
                else
                    result = new Tuple<>((ResponseStatus) accountStatus.x, ResponseStatus.ERROR.withMessage((String) syncStatus.y));
            } else {
                result = new Tuple<>((ResponseStatus) accountStatus.x, null);
            }
            // A null status counts as success. For example, account SUCCESS with sync ERROR logs
            // "fail", while account SUCCESS with no sync logs "succ".
            if ((result.x == null || result.x == ResponseStatus.SUCCESS) && (result.y == null || result.y == ResponseStatus.SUCCESS)) {
                bundle1.putString("result", "succ");
            } else {
                bundle1.putString("result", "fail");
            }

            FirebaseAnalytics.getInstance(BaseConfigScreen.this).logEvent("sync", bundle1);
            return result;
        }

        @Override
        protected void onPostExecute(Tuple<ResponseStatus, ResponseStatus> result) {
            dismissProgressDialog();
            // accountStatus holds the account load status (x) and syncStatus holds the sync status (y).
            ResponseStatus accountStatus = result.x;
            ResponseStatus syncStatus = result.y;

            // An account load failure shows its own dialog, which does not call onSyncEnd. The
            // sync outcome below still decides when onSyncEnd runs. A missing status counts as
            // success, as in doInBackground.
            if (accountStatus != null && accountStatus != ResponseStatus.SUCCESS) {
                MyLogger.Instance().info(TAG + ".SyncAndLoadData (fetchAccountData) -> Error message: " + accountStatus.getMessage());
                // Show error message to user
                showNotificationDialog(getString(R.string.error_load_data_title), accountStatus.hasMessage() ? accountStatus.getMessage() : getString(R.string.general_error_message));
            } else {
                MyLogger.Instance().info(TAG + ".SyncAndLoadData -> Data loaded successfully from remote server.");
            }
            if (syncStatus != null){
                if (syncStatus == ResponseStatus.SUCCESS) {
                    MyLogger.Instance().info(TAG + ".SyncAndLoadData (syncing) -> Successful syncing.");
                    // An empty sync message is replaced by the text saying there was no unsynced
                    // data.
                    if (syncStatus.getMessage().equals(""))
                        showNotificationDialogOnSyncEnd(getResources().getString(R.string.sync_success), getResources().getString(R.string.unsynced_list_no_unsync_data));
                    else
                        showNotificationDialogOnSyncEnd(getResources().getString(R.string.sync_success), syncStatus.getMessage());
                    // onSyncDataSucceed runs only when the account status is exactly SUCCESS. It
                    // runs while the dialog is still open, so it comes before onSyncEnd.
                    if(accountStatus == ResponseStatus.SUCCESS)
                        onSyncDataSucceed();
                } else {
                    // A failed sync still goes through the dismissible dialog, so onSyncEnd runs
                    // when that dialog is dismissed, as in the success case.
                    showNotificationDialogOnSyncEnd(getResources().getString(R.string.sync_failed), syncStatus.getMessage());
                    MyLogger.Instance().info(TAG + ".SyncAndLoadData (syncing) -> Error syncing local data");
                }
            } else {
                MyLogger.Instance().info(TAG + ".SyncAndLoadData (syncing) -> No sync occurred.");
                // No sync dialog is shown in this branch, so onSyncEnd is called directly and
                // still runs once for this task.
                onSyncEnd();
            }
        }
    }
}
