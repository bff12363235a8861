/*
 * Shows the selected apiary's configuration tabs and launches an inspection session with the
 * parameters ticked across them. onCreate reads the selected apiary from DataManager, builds the
 * tab pager and loads that apiary's alerts in the background; each load ends by rebuilding the
 * options menu so its icon reflects whether alerts exist. A headset broadcast receiver is
 * registered in onResume and removed in onPause, and its callbacks keep isHeadsetPlugged current.
 * The start button goes straight to startInspection when a headset is plugged in, otherwise it
 * asks first. The selection is merged from both tab fragments, sorted, and passed to SessionScreen
 * together with the apiary.
 */
package com.d4d.anelbee.screen.config;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import com.astuetz.PagerSlidingTabStrip;
import com.d4d.anelbee.R;
import com.d4d.anelbee.controllers.DataManager;
import com.d4d.anelbee.controllers.MyReceiver;
import com.d4d.anelbee.controllers.backend.NetworkManager;
import com.d4d.anelbee.controls.MyButton;
import com.d4d.anelbee.misc.MyLogger;
import com.d4d.anelbee.misc.Utils;
import com.d4d.anelbee.models.Apiary;
import com.d4d.anelbee.screen.alertslist.AlertsListScreen;
import com.d4d.anelbee.screen.base.BaseConfigScreen;
import com.d4d.anelbee.screen.session.SessionScreen;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class TabsConfigScreen extends BaseConfigScreen implements View.OnClickListener {

    private MyButton m_btnStart;
    private PagerSlidingTabStrip m_tabs;
    private ViewPager m_pager;
    private PagerAdapter m_adapter;

    private Apiary m_selectedApiary;

    private MyReceiver myReceiver;
    private boolean isHeadsetPlugged;

    @Override
    protected void onSyncDataSucceed() {
        // A successful refresh reloads the alerts, which rebuilds the menu when the load
        // completes.
        new LoadAlertsInSecondThread().execute(m_selectedApiary.id);
    }

    @Override
    protected void onSyncEnd() {

    }

    @Override
    protected int getLayoutId() {
        return R.layout.tabs_config_screen_root;
    }

    @Override
    protected String getScreenTitle() {
        return null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        initMyReceiver();
    }

    @Override
    protected void onPause() {
        // Paired with the registration in onResume, so each pause removes the receiver that the
        // matching resume created.
        unregisterReceiver(myReceiver);
        super.onPause();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        m_btnStart = findViewById(R.id.tabs_config_screen_start_button);
        m_btnStart.setOnClickListener(this);

        m_selectedApiary = DataManager.getInstance().getSelectedApiary();
        // Without a selected apiary the screen leaves at once and does no setup, so none of the
        // later code runs with a null apiary.
        if (m_selectedApiary == null) {
            onBackPressed();
        }
        else {
            getSupportActionBar().setTitle(m_selectedApiary.name);
            fixPagerAndTabs();

            new LoadAlertsInSecondThread().execute(m_selectedApiary.id);
        }
    }

    private void fixPagerAndTabs() {
        m_tabs = findViewById(R.id.tabs_config_screen_tabs);
        m_tabs.setTextColorResource(R.color.white);
        m_tabs.setDividerColor(getResources().getColor(R.color.tabs_divider));
        m_tabs.setTextSize(Utils.spToPixels(this,20));

        m_pager = findViewById(R.id.tabs_config_screen_pager);
        m_adapter = new PagerAdapter(getSupportFragmentManager(), this);
        m_pager.setAdapter(m_adapter);
        // Keeps up to two pages on each side of the current one attached instead of rebuilding
        // them on every swipe.
        m_pager.setOffscreenPageLimit(2);
        m_tabs.setViewPager(m_pager);
    }

    private void startInspection() {
        // An empty selection and a missing one both lead to the error dialog instead of a session.
        if (getSelectionArray() != null && getSelectionArray().size() > 0) {
            ArrayList<Integer> params = getSelectionArray();
            for (int i = 0; i < params.size(); i++) {
                int curParam = params.get(i);
                String[] paramNames = getResources().getStringArray(R.array.params);
                // Parameter ids are 1-based, but the names array is 0-based; for example, id 3
                // logs paramNames[2].
                MyLogger.Instance().info("Selected parameter " + paramNames[curParam - 1]);
            }


            Intent sessionScreenIntent = new Intent(TabsConfigScreen.this, SessionScreen.class);
            sessionScreenIntent.putExtra("apiary", m_selectedApiary);
            sessionScreenIntent.putExtra("params", params);
            startActivity(sessionScreenIntent);

        }
        else {
            showNotificationDialog(getString(R.string.error_title), getString(R.string.no_selection_found));
        }
    }

    /**
     * Both tabs report maps from parameter id to its checked state, and only ids mapped to true
     * are kept.
     */
    private ArrayList<Integer> getSelectionArray() {
        ArrayList<Integer> ans = new ArrayList<>();
        HashMap<Integer, Boolean> totalMap = new HashMap<>();
        totalMap.putAll(m_adapter.getControlFrag().getControlTabSelection());
        // Added after the control tab's map, so if both tabs report the same id, the dev tab's
        // value wins.
        totalMap.putAll(m_adapter.getDevFragment().getDevTabSelection());
        for(Map.Entry<Integer,Boolean> entry : totalMap.entrySet()){
            if(entry.getValue()){
                ans.add(entry.getKey());
            }
        }
        // Sorting gives a stable ascending order, because HashMap iteration order is unspecified;
        // for example, checked ids {5, 2} are passed on as [2, 5].
        Collections.sort(ans);
        return ans;
    }

    @Override
    public void onClick(View v) {

        // isHeadsetPlugged starts false and is only set by the receiver callbacks, so an
        // inspection starts without prompting only after a plugged state has been reported.
        if (isHeadsetPlugged) {
            startInspection();
        }
        else {
            showHeadsetDialog();
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        selectOptionMenu(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int type = item.getItemId();
        if (type == R.id.config_action_refresh) {
            syncData();
            return true;
        }
        else if (type == R.id.config_action_alerts) {
            handleAlertClick();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void selectOptionMenu(Menu menu) {
        // The menu is cleared and inflated again each time it is prepared, so exactly one of the
        // two menus is shown, chosen from the stored alert state.
        menu.clear();
        if (DataManager.getInstance().hasAlerts(this, m_selectedApiary.id)) {
            getMenuInflater().inflate(R.menu.config_menu_warning, menu);
        }
        else {
            getMenuInflater().inflate(R.menu.config_menu_ok, menu);
        }
    }

    private void handleAlertClick() {
        // Uses the same check as the menu, so tapping the icon either opens the alerts list or
        // shows a short toast.
        if (DataManager.getInstance().hasAlerts(this, m_selectedApiary.id)) {
            Intent alertsIntent = new Intent(TabsConfigScreen.this, AlertsListScreen.class);
            startActivity(alertsIntent);
        }
        else {
            Toast.makeText(this, getString(R.string.no_alerts_message), Toast.LENGTH_SHORT).show();
        }
    }

    private void initMyReceiver() {
        myReceiver = new MyReceiver() {
            @Override
            protected void headsetIsPlugged() {
                isHeadsetPlugged = true;
            }

            @Override
            protected void headsetIsUnplugged() {
                isHeadsetPlugged = false;
            }
        };

        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
        // ACTION_HEADSET_PLUG is a sticky broadcast, so registering also delivers the current plug
        // state right away, not just later changes.
        registerReceiver(myReceiver, intentFilter);
    }

    private void showHeadsetDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(getString(R.string.no_headset_found))
                .setCancelable(false)
                .setTitle(getString(R.string.app_name))
                .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Choosing yes starts the inspection even though no headset is plugged in;
                        // choosing no only closes the dialog.
                        startInspection();
                    }
                })
                .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Fetches the apiary's alerts off the UI thread under a progress dialog. Afterwards the menu
     * is refreshed, so it shows the warning icon only while alerts exist.
     */
    private class LoadAlertsInSecondThread extends AsyncTask<Integer, Void, Void> {

        @Override
        protected void onPreExecute() {
            showProgressDialog();
        }

        @Override
        protected Void doInBackground(Integer... params) {
            int id = params[0];
            NetworkManager.getInstance().loadAlerts(TabsConfigScreen.this, Utils.safeConvertToString(id));
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            dismissProgressDialog();
            // Forces onPrepareOptionsMenu to run again so the menu matches the stored alerts.
            invalidateOptionsMenu();
        }
    }
}
