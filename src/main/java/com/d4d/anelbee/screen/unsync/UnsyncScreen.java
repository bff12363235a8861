package com.d4d.anelbee.screen.unsync;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.d4d.anelbee.R;
import com.d4d.anelbee.interfaces.UnsyncDeleteListener;
import com.d4d.anelbee.misc.MyLogger;
import com.d4d.anelbee.misc.Serialization;
import com.d4d.anelbee.misc.Utils;
import com.d4d.anelbee.models.ShowableInspection;
import com.d4d.anelbee.screen.base.BaseActionBarActivity;

import java.io.File;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONObject;

public class UnsyncScreen extends BaseActionBarActivity implements AdapterView.OnItemClickListener, UnsyncDeleteListener {

    private LinkedList<ShowableInspection> m_showableInspections = new LinkedList<>();
    private UnsyncListAdapter m_adapter;
    private ListView listView;
    private int m_rowClicked = -1;
    private String m_inspFileString = "";

    @Override
    protected int getLayoutId() {
        return R.layout.unsync_screen;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        listView = findViewById(R.id.unsync_listView);
        listView.setOnItemClickListener(this);

        // The file is read and parsed off the main thread. The adapter is only built afterwards,
        // in onPostExecute.
        new AsyncParseIspections().execute();
    }

    @Override
    protected String getScreenTitle() {
        return null;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // Inspections with no hives don't open the details screen.
        if (m_showableInspections.get(position).behivesNumberList.size() > 0) {
            Intent i = new Intent(this, UnsyncDetailsScreen.class);
            i.putExtra("params", m_showableInspections.get(position));
            startActivity(i);
        }
    }

    @Override
    public void onDeleteInspectionPressed(int rowClicked) {
        // This index is kept until the dialog is answered. It indexes the list; the file's JSON
        // array is searched for the matching entry.
        m_rowClicked = rowClicked;
        showConfirmDialog();
    }

    private void showConfirmDialog() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                this);

        alertDialogBuilder
                .setTitle(getString(R.string.app_name))
                .setMessage(getString(R.string.unsynced_list_confirm_dialog))
                .setCancelable(true)
                .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Declining only closes the dialog; nothing is deleted.
                        return;
                    }
                })
                .setPositiveButton(getString(R.string.yes),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                doDeleteLogic();
                            }
                        });

        AlertDialog alertDialog = alertDialogBuilder.create();

        alertDialog.show();
    }

    private void doDeleteLogic() {

        // The folder name comes from the inspection date in yyyyMMdd_HHmmss form. It must be read
        // before the row is removed below, or the index would point at another inspection.
        String folderName = Utils.stringFromDate(m_showableInspections.get(m_rowClicked).date,
                "yyyyMMdd_HHmmss");

        // first delete the files recorded for this inspection
        if (new File(Utils.getAppDir(UnsyncScreen.this) + "sphinx").exists()) {

            // empty the inspection folder
            Utils.emptyFolder(new File(Utils.getAppDir(UnsyncScreen.this) + "sphinx" + "/" + folderName));

            // delete at the end the empty dir
            new File(Utils.getAppDir(UnsyncScreen.this) + "sphinx" + "/" + folderName).delete();
        }

        // remove from the global list that is holding the objects for UI
        m_showableInspections.remove(m_rowClicked);

        // refresh UI
        m_adapter.notifyDataSetChanged();

        // remove from the file that holds the unsynced inspections
        try {
            // This works from the text cached at load time, not a fresh read, so that text must
            // match the file. Any parse or write failure is only logged, after the row has already
            // left the UI.
            JSONArray inspections = new JSONArray(m_inspFileString);

            // The list skips entries without "beehive_inspection", so the row's entry is the
            // (m_rowClicked + 1)th one that has the key.
            int fileIndex = -1;
            for (int row = -1; row < m_rowClicked; ) {
                if (inspections.getJSONObject(++fileIndex).has("beehive_inspection"))
                    row++;
            }

            // first remove the element in json form
            JSONArray remaining = Utils.removeObjectFormJsonArray(fileIndex, inspections);

            // When the last inspection goes, the file is written with an empty string rather than
            // "[]".
            if (remaining.length() > 0) {
                m_inspFileString = remaining.toString();
            } else {
                m_inspFileString = "";
            }

            // save the remaining inspections
            Utils.writeFile(new File(Utils.getAppDir(UnsyncScreen.this)
                    + "inspections.log.txt"), m_inspFileString);

        } catch (Exception e) {
            MyLogger.Instance().error("ERROR -> doDeleteLogic", e);
        }
    }

    private class AsyncParseIspections extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            showProgressDialog();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // try to get the text from file and parse it as a json array
                m_inspFileString = Utils.parseFile(new File(Utils.getAppDir
                        (UnsyncScreen.this)
                        + "inspections.log.txt"));

                // The file must hold a JSON array of objects. Entries without a "beehive_inspection"
                // key are skipped. Any exception returns false, possibly after some items were added.
                JSONArray inspections = new JSONArray(m_inspFileString);

                for (int i = 0; i < inspections.length(); i++) {
                    JSONObject json = inspections.getJSONObject(i);
                    if (json.has("beehive_inspection")) {
                        ShowableInspection inspection = Serialization
                                .showableInspectionFromJson(json
                                        .getJSONObject("beehive_inspection"),
                                        UnsyncScreen.this);
                        m_showableInspections.add(inspection);
                    }
                }

                return true;
            } catch (Exception e) {
                MyLogger.Instance().error("ERROR -> AsyncParseIspections", e);
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            dismissProgressDialog();

            // No adapter is set on failure or when nothing was loaded, so m_adapter stays null and
            // the list shows no rows.
            if (result && m_showableInspections.size() > 0) {
                // update the list
                m_adapter = new UnsyncListAdapter(UnsyncScreen.this, m_showableInspections);
                listView.setAdapter(m_adapter);
            }
        }
    }

}
