/*
 * Waits for NFC tag scans in the selected apiary and shows their status in a text view, with the
 * tag handling itself inherited from BaseConfigScreen. onCreate closes the screen when the device
 * has no NFC adapter or NFC is off. It then remembers the selected apiary and uses its name as the
 * action bar title. The discovery hooks switch the text between the waiting and success messages.
 * onResume and onSyncEnd compare the currently selected apiary with the remembered one: no apiary
 * finishes the screen, and a different id recreates it. onPause also finishes it, so the screen
 * does not stay behind once left.
 */
package com.d4d.anelbee.screen.nfc;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

import com.d4d.anelbee.R;
import com.d4d.anelbee.controllers.DataManager;
import com.d4d.anelbee.models.Apiary;
import com.d4d.anelbee.models.Hive;
import com.d4d.anelbee.screen.base.BaseConfigScreen;

public class NfcScreen extends BaseConfigScreen
{
    public static final String MIME_TEXT_PLAIN = "text/plain";

    private TextView mTextView;
    private Apiary m_selectedApiary;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Set before super.onCreate, so the value is already in place during the base setup.
        TAG = "NfcScreen";

        super.onCreate(savedInstanceState);

        mTextView = findViewById(R.id.textView_nfc_message);

        readNfcInUse = true;
        // mNfcAdapter comes from the base class; null means the device has no NFC, and the return
        // skips the apiary setup.
        if (mNfcAdapter == null)
        {
            Toast.makeText(this, R.string.nfc_unsupported, Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        // Unlike the branch above, there is no return: finish only requests closing, so the apiary
        // lookup below still runs.
        if (!mNfcAdapter.isEnabled())
        {
            Toast.makeText(this, R.string.nfc_disabled, Toast.LENGTH_LONG).show();
            finish();
        }

        //
        // Monitor changes
        //
        m_selectedApiary = DataManager.getInstance().getSelectedApiary();
        if (m_selectedApiary == null)
        {
            onBackPressed();
        }
        else
        {
            getSupportActionBar().setTitle(m_selectedApiary.name);
        }
    }

    protected int getLayoutId()
    {
        return R.layout.nfc_screen;
    }

    @Override
    protected String getScreenTitle()
    {
        // No fixed title; the apiary name is put in the action bar by onCreate instead.
        return null;
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        Apiary newSelectedApiary = DataManager.getInstance().getSelectedApiary();
        if (newSelectedApiary == null)
        {
            finish();
        }
        else if (newSelectedApiary.id != m_selectedApiary.id)
        {
            recreate();
        }
        // Reset to the waiting text on every resume, even when finish or recreate was just
        // requested.
        mTextView.setText(R.string.nfc_wait);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        finish();
    }

    @Override
    protected void moveToHiveConfigScreen(Hive selectedHive)
    {
        super.moveToHiveConfigScreen(selectedHive);
        // Finishing after opening the hive screen means Back from there skips this screen.
        finish();
    }

    @Override
    protected void onSyncDataSucceed()
    {

    }

    @Override
    protected void onTagDiscoveryPreWork()
    {
        mTextView.setText(R.string.nfc_success);
    }

    @Override
    protected void failedScanCase()
    {
        mTextView.setText(R.string.nfc_wait);
    }

    @Override
    protected void onTagDiscoveryPostWork(int code, String hiveNum, Hive hive)
    {
        // The base handling runs first; the text then goes back to waiting for the next tag.
        super.onTagDiscoveryPostWork(code, hiveNum, hive);
        mTextView.setText(R.string.nfc_wait);
    }

    @Override
    public void onDialogDismiss(DialogInterface dialog)
    {
        super.onDialogDismiss(dialog);

        if (mNfcAdapter != null)
            mTextView.setText(R.string.nfc_wait);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Cleared first because this runs each time the menu is prepared, and inflating again
        // would otherwise repeat the entries.
        menu.clear();

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.base_config_menu, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == R.id.config_action_refresh)
        {
            syncData();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onSyncEnd()
    {
        // The old id is kept before the field is replaced. If it was 5 and the check returns
        // apiary 7, the screen is recreated; if the check returns null, it finishes.
        int id = m_selectedApiary.id;
        m_selectedApiary = onSyncEndApiaryCheck(this);

        if (m_selectedApiary == null)
        {
            finish();
        }
        else
        {
            if (id != m_selectedApiary.id)
            {
                recreate();
            }
        }
    }
}
