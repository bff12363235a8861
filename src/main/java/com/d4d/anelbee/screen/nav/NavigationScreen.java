/*
 * Shows the actions for the selected apiary, with its name as the title, and opens the NFC scan or
 * hive selection screens from the two visible buttons. The apiary captured at creation is compared
 * with the current selection on resume and after a sync. If none is selected the screen finishes,
 * and if another apiary is selected the activity is recreated so onCreate reads the new selection.
 * The options menu offers a refresh that starts a data sync.
 */
package com.d4d.anelbee.screen.nav;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;

import com.d4d.anelbee.R;
import com.d4d.anelbee.controllers.DataManager;
import com.d4d.anelbee.controls.MyButton;
import com.d4d.anelbee.models.Apiary;
import com.d4d.anelbee.screen.base.BaseConfigScreen;
import com.d4d.anelbee.screen.config.SelectHiveScreen;
import com.d4d.anelbee.screen.nfc.NfcScreen;

public class NavigationScreen extends BaseConfigScreen implements OnClickListener {
	
	private Apiary m_selectedApiary;
	
	private MyButton  btnScanNfc;
	private MyButton  btnSelectHive;
	private MyButton  btnCameras;
	private MyButton  btnDummy2;
	
	@Override
	protected void onSyncEnd() {
		// The old id is saved before onSyncEndApiaryCheck replaces the field, so the two
		// selections can be compared.
		int id = m_selectedApiary.id;
		m_selectedApiary = onSyncEndApiaryCheck(this);
		if (m_selectedApiary == null) {
			finish();
		}
		else if (id != m_selectedApiary.id) {
			// New apiary selected; need to recreate activity
			recreate();
		}
	}
	
	@Override
	protected void onSyncDataSucceed() { }
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		TAG = "NavigationScreen";
		
		super.onCreate(savedInstanceState);
		
		// Get references to resource ids
		btnScanNfc    = findViewById(R.id.nav_screen_nfc_scan_button);
		btnSelectHive = findViewById(R.id.nav_screen_select_hive_button);
		btnCameras    = findViewById(R.id.nav_screen_cameras_button);
		// The cameras button and the second placeholder button are hidden and have no case in
		// onClick, so taps on them do nothing.
		btnCameras.setVisibility(View.GONE);
		btnDummy2     = findViewById(R.id.nav_screen_dummy2_button);
		btnDummy2.setVisibility(View.GONE);
		
		// Set onClick listeners
		btnScanNfc.setOnClickListener(this);
		btnSelectHive.setOnClickListener(this);
		btnCameras.setOnClickListener(this);
		btnDummy2.setOnClickListener(this);
		
		// Init data
		m_selectedApiary = DataManager.getInstance().getSelectedApiary();
		if (m_selectedApiary == null) {
			// The rest of onCreate still runs after this call, including setting readNfcInUse.
			super.onBackPressed();
		}
		else {
			getSupportActionBar().setTitle(m_selectedApiary.name);
		}
		
		/* !!! Notify the base class that this screen uses nfc !!! */
		readNfcInUse = true;
	}
	
	@Override
	protected
	 void onResume() {
		super.onResume();
		
		// Re-reads the selection each time the screen returns to the foreground, so a change made
		// while it was in the background is picked up.
		Apiary selectedApiary = DataManager.getInstance().getSelectedApiary();
		
		if (selectedApiary == null) {
			finish();
		}
		else if (selectedApiary.id != m_selectedApiary.id) {
			// New apiary selected; need to recreate activity
			recreate();
		}
	}
	
	@Override
	protected int getLayoutId() {
		return R.layout.nav_screen_root;
	}

	@Override
	protected String getScreenTitle() {
		return null;
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.nav_screen_nfc_scan_button:
			moveToNfcScreen();
			break;
		case R.id.nav_screen_select_hive_button:
			moveToSelectHiveScreen();
			break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Clearing first keeps repeated preparations from adding the base config menu items twice.
		menu.clear();
		getMenuInflater().inflate(R.menu.base_config_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.config_action_refresh) {
			syncData();
			return true;
		}
		else {
			return super.onOptionsItemSelected(item);
		}
	}
	
	private void moveToNfcScreen() {
		startActivity(new Intent(this, NfcScreen.class));
	}
	
	private void moveToSelectHiveScreen() {
		startActivity(new Intent(this, SelectHiveScreen.class));
	}

}
