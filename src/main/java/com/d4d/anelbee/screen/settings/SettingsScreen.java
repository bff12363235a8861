/*
 * Holds a settings screen whose clickable row asks for confirmation and then deletes the user's
 * account on the server. After a yes, the request starts only when there is connectivity;
 * otherwise an error dialog is shown. DeleteCurrentAccountTask shows a progress dialog and calls
 * NetworkManager.deleteAccount on a background thread. On success it logs the user out and shows a
 * toast; on failure it shows an error toast. initControls and save tie the cbGuided checkbox to
 * DataManager's oracle mode and to the "GUIDED_QUESTIONS" preference.
 */
package com.d4d.anelbee.screen.settings;

import android.content.DialogInterface;
import android.content.SharedPreferences.Editor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.d4d.anelbee.R;
import com.d4d.anelbee.controllers.DataManager;
import com.d4d.anelbee.controllers.backend.NetworkManager;
import com.d4d.anelbee.misc.Utils;
import com.d4d.anelbee.screen.base.BaseActionBarActivity;

public class SettingsScreen extends BaseActionBarActivity
{

    private CheckBox cbGuided;

    @Override
    protected int getLayoutId()
    {
        return R.layout.settings_screen;
    }

    @Override
    protected String getScreenTitle()
    {
        return getString(R.string.settings_title);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        RelativeLayout r = findViewById(R.id.clickable_row);
        r.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                showConfirmDialog();
            }
        });
    }


    private void initControls()
    {
        // The checkbox mirrors the in-memory oracle mode, not the stored preference.
        cbGuided.setChecked(DataManager.getInstance().isOracleMode());
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Writes the same checked state to DataManager and to the settings file, so the running mode
     * and the stored value agree; apply saves asynchronously.
     */
    private void save()
    {
        DataManager.getInstance().setOracleMode(cbGuided.isChecked());
        Editor editor = Utils.getSettingsForWrite(this);
        editor.putBoolean("GUIDED_QUESTIONS", cbGuided.isChecked());
        editor.apply();
    }

    private void showConfirmDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.delete_account_text)).
                setMessage(getString(R.string.delete_account_confirm)).
                setCancelable(true).
                setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener()
                {
                    // No does nothing beyond closing the dialog, since it is cancelable.
                    public void onClick(DialogInterface dialog, int id)
                    {

                    }
                }).
                setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        // Connectivity is checked on the UI thread before the task starts, so no
                        // task or progress dialog appears when offline.
                        if (Utils.isThereConnectivity(SettingsScreen.this))
                            new DeleteCurrentAccountTask().execute();
                        else
                            showNotificationDialog(getString(R.string.error_title),
                                getString(R.string.no_internet_found_message));
                    }
                });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }


    /**
     * A non-static inner class, so it can call the activity's dialog helpers and logOutUser.
     */
    public class DeleteCurrentAccountTask extends AsyncTask<Void, Void, Boolean>
    {
        @Override
        protected void onPreExecute()
        {
            showProgressDialog();
        }

        @Override
        protected Boolean doInBackground(Void... params)
        {
            // The only step off the main thread; its Boolean result goes to onPostExecute.
            return NetworkManager.getInstance().deleteAccount(SettingsScreen.this);
        }

        @Override
        protected void onPostExecute(final Boolean success)
        {
            // The progress dialog is dismissed before either outcome is reported.
            dismissProgressDialog();

            if (success)
            {
                // The user is logged out before the confirmation toast appears.
                logOutUser();
                Toast.makeText(SettingsScreen.this, R.string.ok, Toast.LENGTH_LONG).show();
            }
            else
            {
                Toast.makeText(SettingsScreen.this, R.string.error_title, Toast.LENGTH_LONG).show();
            }
        }
    }

}
