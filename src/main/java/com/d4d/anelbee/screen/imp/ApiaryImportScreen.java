/*
 * Collects a new apiary's name, address fields and optional coordinates, then stores it either
 * through the backend or locally. importButtonClicked checks the input in order: a non-empty name,
 * then the coordinates (random ones near a fixed point when either field is blank), then that the
 * name is not already taken. Online, postApiaryTask posts the apiary off the UI thread and stores
 * it only if the backend reports success. Offline, the apiary gets a temporary id derived from the
 * existing list and is stored immediately. Both success paths log an analytics event beforehand
 * and end in addApiary, which saves the apiary and closes the screen.
 */
package com.d4d.anelbee.screen.imp;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;

import com.d4d.anelbee.R;
import com.d4d.anelbee.controllers.DataManager;
import com.d4d.anelbee.controllers.backend.NetworkManager;
import com.d4d.anelbee.controls.MyButton;
import com.d4d.anelbee.controls.MyEditText;
import com.d4d.anelbee.enums.ResponseStatus;
import com.d4d.anelbee.misc.MyLogger;
import com.d4d.anelbee.misc.Utils;
import com.d4d.anelbee.models.Account;
import com.d4d.anelbee.models.Apiary;
import com.d4d.anelbee.models.Tuple;
import com.d4d.anelbee.screen.base.BaseActionBarActivity;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;

public class ApiaryImportScreen extends BaseActionBarActivity implements View.OnClickListener {

    private MyButton m_btnImport;
    private MyEditText m_edtName, m_edtLocation, m_edtMunic, m_edtPref;
    private MyEditText m_edtLatitude, m_edtLongitude;

    @Override
    protected int getLayoutId() {
        return R.layout.apiary_import_screen;
    }

    @Override
    protected String getScreenTitle() {
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so TAG already holds this screen's name while the base class's
        // onCreate runs.
        TAG = "ApiaryImportScreen";
        super.onCreate(savedInstanceState);

        m_edtName = findViewById(R.id.import_apiary_screen_name);
        m_edtLocation = findViewById(R.id.import_apiary_screen_location);
        m_edtMunic = findViewById(R.id.import_apiary_screen_municipality);
        m_edtPref = findViewById(R.id.import_apiary_screen_prefecture);
        m_edtLatitude = findViewById(R.id.import_apiary_screen_latitude);
        m_edtLongitude = findViewById(R.id.import_apiary_screen_longitude);


        m_btnImport = findViewById(R.id.import_apiary_screen_btn);
        m_btnImport.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.import_apiary_screen_btn) {
            importButtonClicked();
        }
    }

    private void importButtonClicked() {
        // Trimmed, so a name made only of spaces counts as empty and is rejected.
        String tName = Utils.safeConvertToString(m_edtName.getText()).trim();
        if (tName.isEmpty()) {
            Snackbar.make(findViewById(android.R.id.content), R.string.apiary_imp_no_name, Snackbar.LENGTH_SHORT).show();
            return;
        }
        String tLocation = Utils.safeConvertToString(m_edtLocation.getText()).trim();
        String tMunic = Utils.safeConvertToString(m_edtMunic.getText()).trim();
        String tPref = Utils.safeConvertToString(m_edtPref.getText()).trim();
        String tLatitude = Utils.safeConvertToString(m_edtLatitude.getText()).trim();
        String tLongitude = Utils.safeConvertToString(m_edtLongitude.getText()).trim();

        Double lat, lon;
        // If only one of the two coordinates is filled in, both are ignored and random ones are
        // generated.
        if (tLatitude.isEmpty() || tLongitude.isEmpty()) {
            // No coordinates given: use a default point with a small random offset
            double latOffset = (Math.random()-0.5)*0.1;
            double lonOffset = (Math.random()-0.5)*0.1;
            lat = latOffset + 37.98;
            lon = lonOffset + 23.73;
        }
        else {
            try {
                lat = Double.parseDouble(tLatitude);
                lon = Double.parseDouble(tLongitude);

            } catch (Exception ex) {
                Snackbar.make(findViewById(android.R.id.content), R.string.apiary_import_wrong_coords, Snackbar.LENGTH_SHORT).show();
                return;
            }
        }


        ArrayList<Apiary> curAppiaries = DataManager.getInstance().getApiaries(this);
        for (Apiary curApiary : curAppiaries) {
            // The comparison is exact and case-sensitive, so "Hill" and "hill" are treated as
            // different names.
            if (curApiary.name.equals(tName)) {
                Snackbar.make(findViewById(android.R.id.content), R.string.apiary_import_taken_name, Snackbar.LENGTH_SHORT).show();
                return;
            }
        }

        Apiary newApiary = new Apiary(tName, tLocation, lat, lon, tMunic, tPref);

        boolean connectivity = Utils.isThereConnectivity(this);
        // Connectivity is checked only at the moment of the click, and that alone chooses between
        // the posting path and the local path.
        if (connectivity) {
            Bundle connectionBundle = new Bundle();
            connectionBundle.putString("conn_status", "online");
            FirebaseAnalytics.getInstance(this).logEvent("create_apiary_mob", connectionBundle);
            MyLogger.Instance().info(String.format("%s -> Online attempt to import new apiary with name: %s", TAG, newApiary.name));
            new postApiaryTask().execute(newApiary);
        }
        else {
            Bundle connectionBundle = new Bundle();
            connectionBundle.putString("conn_status", "offline");
            FirebaseAnalytics.getInstance(this).logEvent("create_apiary_mob", connectionBundle);
            // The temporary id is derived from the same list that was just used for the
            // duplicate-name check.
            newApiary.setTemporaryId(curAppiaries);
            MyLogger.Instance().info(String.format("%s -> New apiary with id=%d and name =\"%s\" added! (offline)", TAG, newApiary.id, newApiary.name));
            addApiary(newApiary);
        }
    }

    public class postApiaryTask extends AsyncTask<Apiary, Void, Tuple<ResponseStatus, Apiary>> {

        @Override
        protected void onPreExecute() {
            showProgressDialog();
        }

        @Override
        protected Tuple<ResponseStatus, Apiary> doInBackground(Apiary... params) {
            Apiary tempApiary = params[0];
            Account user = DataManager.getInstance().getUser(ApiaryImportScreen.this);
            ResponseStatus answer = NetworkManager.getInstance().postApiary(user, tempApiary);
            return new Tuple<>(answer, tempApiary);
        }

        @Override
        protected void onPostExecute(Tuple<ResponseStatus, Apiary> result) {
            dismissProgressDialog();
            Apiary retApiary = result.y;
            // On failure nothing is stored and the screen stays open with the input intact, so the
            // user can try again.
            if (result.x != ResponseStatus.SUCCESS) {
                MyLogger.Instance().info(TAG + " -> Failed importing the new apiary.");
                Snackbar.make(findViewById(android.R.id.content), R.string.instant_apiary_sync_fail, Snackbar.LENGTH_LONG).show();
            }
            else {
                MyLogger.Instance().info(TAG + " -> Successful import of the new apiary.");
                addApiary(retApiary);
                Snackbar.make(findViewById(android.R.id.content), R.string.instant_apiary_sync_succ, Snackbar.LENGTH_LONG).show();
            }
        }
    }

    private void addApiary(Apiary curApiary) {
        DataManager.getInstance().addNewApiary(this, curApiary);
        // The screen closes only after the apiary has been stored, on both the online and offline
        // paths.
        finish();
    }
}
