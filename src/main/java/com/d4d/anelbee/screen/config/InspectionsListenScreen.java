/*
 * Lists a hive's inspections, plays an inspection's recorded comment audio when its row is tapped,
 * and deletes an inspection after the user confirms. The hive arrives as the "hive" intent extra,
 * and each onStart builds a fresh InspectionListAdapter for it. The adapter calls back into
 * onDeleteInspectionPressed, which saves the row in m_rowClicked before the confirm dialog so that
 * doDeleteLogic knows which row to delete. A single MediaPlayer field is shared: onStart creates
 * or resets it, playAudioFile replaces it with a new player for each file, and onStop stops and
 * releases it.
 */
package com.d4d.anelbee.screen.config;

import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.d4d.anelbee.R;
import com.d4d.anelbee.controllers.Assets;
import com.d4d.anelbee.controllers.InspectionHelper;
import com.d4d.anelbee.misc.MyLogger;
import com.d4d.anelbee.models.Hive;
import com.d4d.anelbee.models.Parameter;
import com.d4d.anelbee.screen.base.BaseConfigScreen;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class InspectionsListenScreen extends BaseConfigScreen implements AdapterView.OnItemClickListener, InspectionListAdapter.InspectionDeleteListener {

    /**
     * Position of the row whose delete button was pressed; it is kept between the button press and
     * the dialog's confirmation.
     */
    private int m_rowClicked;

    private InspectionListAdapter m_firstAdapter;
    private ListView m_lstMain;
    private MediaPlayer mediaPlayer;

    Hive current_hive;

    @Override
    protected int getLayoutId()
    {
        return R.layout.inspections_listen_screen_root;
    }

    @Override
    protected String getScreenTitle() {
        return getString(R.string.inspection_listen_screen_title);
    }

    @Override
    protected void onSyncDataSucceed() {
        // unused, override if needed
    }

    @Override
    protected void onSyncEnd() {
        // unused, override if needed
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // TAG is set before super.onCreate so it already holds this screen's name while the base
        // class initialises.
        TAG = "InspectionsListenScreen";
        super.onCreate(savedInstanceState);

        // Without a hive the list cannot be built, so the screen logs, closes and returns before
        // touching any views.
        if(!getIntent().hasExtra("hive")) {
            MyLogger.Instance().info(TAG + " -> ERROR: no hive was provided!");
            finish(); // finish current activity because invalid data
            return;
        }

        current_hive = (Hive) getIntent().getExtras().get("hive"); // get hive from the intent

        m_lstMain = findViewById(R.id.inspections_listen_screen_listview);
        m_lstMain.setOnItemClickListener(this);
        readNfcInUse = true;   // reads the NFC data
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Creates the player the first time or after onStop released it; a player that is still
        // held is reset to its idle state.
        if(mediaPlayer == null) { mediaPlayer = new MediaPlayer();}
        else {mediaPlayer.reset();}
        // The adapter is rebuilt on every start, so the list reloads the hive's inspections each
        // time the screen becomes visible.
        loadDataToControls();
    }

    @Override
    protected void onStop() {
        //cleanup media player
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            // Released and nulled so that onStart knows to create a new player.
            mediaPlayer.release();
            mediaPlayer = null;
        }
        super.onStop();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
        // main list action
        if(adapterView.getId() == R.id.inspections_listen_screen_listview) {
            JSONObject currentInspection = m_firstAdapter.getItem(position);
            // The audio of the inspection's Comment parameter is looked up and joined to the
            // recordings folder; a file name x yields RECORDINGS_PATH + "/x".
            String audioFileName = InspectionHelper.getAudioOfInspectionParameter(Parameter.ParameterType.Comment, currentInspection);
            String audioFilePath = Assets.RECORDINGS_PATH + "/" + audioFileName;
            playAudioFile(audioFilePath);
        }
    }

    @Override
    public void onDeleteInspectionPressed(int deletePos) {
        // delete button of a row was clicked
        m_rowClicked = deletePos;
        showConfirmDialog();
    }

    private void playAudioFile(String fileName) {
        //if there is an ongoing play, stop it; the previous player is released before a new one
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                MyLogger.Instance().info(TAG + " -> Stopped ongoing play."); //log it
                mediaPlayer.stop();
            }
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        // play the audio file
        try {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(fileName);
            // prepare runs synchronously, so the file is loaded before start; an IOException from
            // loading shows a toast and is logged.
            mediaPlayer.prepare();
            mediaPlayer.start();
            MyLogger.Instance().info(String.format("%s -> Started playing file: %s.", TAG, fileName)); //log it
        } catch (IOException e) {
            Toast.makeText(this, "Error playing inspection's file!", Toast.LENGTH_SHORT).show();
            e.printStackTrace();
            //log the error
            MyLogger.Instance().error(TAG + " -> Error playing file: " + fileName, e);
        }
    }

    /**
     * Asks for confirmation; only the Yes button runs doDeleteLogic, while No or cancelling leaves
     * m_rowClicked set but deletes nothing.
     */
    private void showConfirmDialog() {
        // confirm dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder
                .setTitle(getString(R.string.app_name))
                .setMessage(getString(R.string.unsynced_list_confirm_dialog))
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

    // deletes the inspection of the clicked row
    private void  doDeleteLogic() {

        // The row is looked up by the position saved when its delete button was pressed.
        JSONObject row = m_firstAdapter.getItem(m_rowClicked);

        try {
            // user_id, beehive_id and inspection_date together identify the inspection for
            // InspectionHelper.deleteInspection; a missing key throws JSONException, which is
            // logged and skips both the deletion and the list update.
            String user_id = row.getString("user_id");
            int beehive_id = row.getInt("beehive_id");
            String date = row.getString("inspection_date");

            InspectionHelper.deleteInspection(user_id, beehive_id, date);

            //remove the deleted item from the gui
            m_firstAdapter.removeItem(m_rowClicked);
            // The row leaves the list only after the helper call returns, and notifyDataSetChanged
            // makes the list view redraw without it.
            m_firstAdapter.notifyDataSetChanged();

            //firebase log
            Bundle firebaseParams = new Bundle();

            // A beehive id of zero or below counts as an unsynced, local-only hive; for example, 0
            // is logged as "unsynced" and 12 as "synced".
            if (beehive_id <= 0) {
                firebaseParams.putString("hive_status", "unsynced"); // local
            } else {
                firebaseParams.putString("hive_status", "synced"); // global
            }
            FirebaseAnalytics.getInstance(this).logEvent("delete_recording_mob", firebaseParams);
            //logs
            MyLogger.Instance().info(String.format("%s -> Deleted inspection of user with id:%s with date: %s of beehive with id:%d.", TAG, user_id, date, beehive_id));

        } catch (JSONException e) {
            e.printStackTrace();
            MyLogger.Instance().error(TAG + " -> Problem during deleting an inspection", e);
        }
    }

    // action bar
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // The menu is cleared first so that repeated preparation does not stack a second copy of
        // the inflated items.
        menu.clear();
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.inspections_list_menu, menu);

        return true;
    }

    /**
     * Creates a new adapter for current_hive, which loads that hive's inspections, and replaces
     * the list's adapter with it.
     */
    private void loadDataToControls() {
        m_firstAdapter = new InspectionListAdapter(this, current_hive);
        m_lstMain.setAdapter(m_firstAdapter);
    }
}
