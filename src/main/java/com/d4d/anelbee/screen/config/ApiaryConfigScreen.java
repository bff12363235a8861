/*
 * Lists the apiaries held by the DataManager singleton and lets the user pick one or start an
 * import. Each time the screen starts it shows the locally held apiaries, or first runs a
 * background sync when data was not loaded at the splash screen and a connection exists; a
 * successful sync reloads the list. Picking a row stores that apiary as the selected one and opens
 * the navigation screen. The apiary list is kept in a field so that click positions can be mapped
 * back to the same objects the adapter shows.
 */
package com.d4d.anelbee.screen.config;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.d4d.anelbee.R;
import com.d4d.anelbee.controllers.DataManager;
import com.d4d.anelbee.controls.MyButton;
import com.d4d.anelbee.misc.MyLogger;
import com.d4d.anelbee.misc.Utils;
import com.d4d.anelbee.models.Apiary;
import com.d4d.anelbee.screen.base.BaseConfigScreen;
import com.d4d.anelbee.screen.imp.ApiaryImportScreen;
import com.d4d.anelbee.screen.nav.NavigationScreen;

import java.util.List;

public class ApiaryConfigScreen extends BaseConfigScreen implements AdapterView.OnItemClickListener {

    private ListView m_lstMain;
    private MyButton m_newApiary_btn;

    private ApiaryListAdapter m_firstAdapter;

    /**
     * Same list instance the adapter shows, so a row position is also an index here; replaced on
     * every reload.
     */
    private List<Apiary> m_apiaries;


    @Override
    protected String getScreenTitle() {
        return getString(R.string.apiary_config_screen_title);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.apiary_config_screen_root;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate runs, so any use of TAG from the base class during
        // creation already sees this name.
        TAG = "ApiaryConfigScreen";
        super.onCreate(savedInstanceState);

        m_lstMain = findViewById(R.id.apiary_config_screen_listview);
        m_lstMain.setOnItemClickListener(this);

        m_newApiary_btn = findViewById(R.id.apiary_config_screen_add_button);
        m_newApiary_btn.setOnClickListener(new View.OnClickListener() {
            /**
             * Called when a view has been clicked.
             *
             * @param v The view that was clicked.
             */
            @Override
            public void onClick(View v) {
                handleImportClick();
            }
        });

        readNfcInUse = true;
    }

    @Override
    protected void onSyncEnd() {

    }

    @Override
    protected void onSyncDataSucceed() {
        loadDataToControls();
    }


    @Override
    protected void onStart() {
        super.onStart();

        // Three cases: data already loaded at the splash screen or no connectivity both show what
        // is stored locally right away; otherwise the list is filled only after the background
        // sync reports success through onSyncDataSucceed.
        if (Utils.getSettingsForRead(this).getBoolean("DATA_LOADED_IN_SPLASH", false)){
            loadDataToControls();
        } else if (Utils.isThereConnectivity(this)){

            MyLogger.Instance().info(TAG + " -> Syncing and fetching of data from the backend. (background)");
            new SyncAndLoadData().execute(true, false);
        } else {
            loadDataToControls();
        }

        // Warn the user when NFC is available but disabled
        if (mNfcAdapter != null && !mNfcAdapter.isEnabled()) {
            showNotificationDialog(getResources().getString(R.string.nfc_disabled),
                    getResources().getString(R.string.nfc_disabled_notification));
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (parent.getId() == R.id.apiary_config_screen_listview){
            // Valid because the adapter was built from this same list, so position 2 is the third
            // apiary in m_apiaries.
            Apiary apiary = m_apiaries.get(position);
            MyLogger.Instance().info(String.format("%s -> Selecting apiary: %s (id: %d)", TAG, apiary.name, apiary.id));
            // The choice goes into the shared DataManager rather than the intent, so the
            // navigation screen reads it from there.
            DataManager.getInstance().setSelectedApiary(apiary);

            Intent nav = new Intent(this, NavigationScreen.class);
            startActivity(nav);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Cleared first because onPrepareOptionsMenu runs every time the menu is shown; inflating
        // again without clearing would add duplicate items.
        menu.clear();
        getMenuInflater().inflate(R.menu.base_config_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == R.id.config_action_refresh){
            syncData();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void handleImportClick(){
        Intent imp = new Intent(this, ApiaryImportScreen.class);
        startActivity(imp);
    }

    private void loadDataToControls(){
        // A new adapter is built on each call instead of notifying the old one, because the list
        // reference itself may change after a sync.
        m_apiaries = DataManager.getInstance().getApiaries(this);

        m_firstAdapter = new ApiaryListAdapter(this, m_apiaries);
        m_lstMain.setAdapter(m_firstAdapter);

        // Runs on every reload, so an empty result shows the dialog again after each sync or
        // restart.
        if (m_apiaries.size() == 0){
            showNotificationDialog("", getResources().getString(R.string.no_apiary_found));
        }
    }
}
