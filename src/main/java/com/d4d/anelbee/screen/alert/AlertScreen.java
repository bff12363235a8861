/*
 * Shows one alert of the selected apiary: the position in the "params" extra indexes the list
 * DataManager returns for that apiary. The alert's title, creation date and affected hives are
 * then displayed. Tapping a hive row records its position in the alert's resolvedHives, and
 * AlertScreenAdapter redraws that row struck through. Opening the screen marks the alert resolved;
 * all changes are made directly on the Alert object taken from that list.
 */
package com.d4d.anelbee.screen.alert;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.d4d.anelbee.R;
import com.d4d.anelbee.controllers.DataManager;
import com.d4d.anelbee.controls.MyTextView;
import com.d4d.anelbee.models.Alert;
import com.d4d.anelbee.screen.base.BaseActionBarActivity;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class AlertScreen extends BaseActionBarActivity implements AdapterView.OnItemClickListener {
	private ListView lstHives;

	private MyTextView tvTitle;
	private MyTextView tvCreatedAt;

	private AlertScreenAdapter m_adapter;

	private Alert m_showingAlert;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		tvTitle = findViewById(R.id.alert_screen_title_textView);
		tvCreatedAt = findViewById(R.id.alert_screen_created_textView);

		lstHives = findViewById(R.id.alert_screen_lisView);
		lstHives.setOnItemClickListener(this);

		if (getIntent().getExtras() != null) {
			// The position is the row index sent by the alerts list, so it is only valid against
			// the same apiary's alert list in the same order.
			Integer position = (Integer) getIntent().getExtras().get("params");

			m_showingAlert = DataManager.getInstance().getAlerts(this, DataManager.getInstance().getSelectedApiary().id).get(position);
		}

		displayData();

		// Viewing the alert is enough to mark it resolved; the flag is set after the screen is
		// filled.
		m_showingAlert.resolved = true;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();

		// Finishing through the transition API plays the shared-element animation back toward the
		// list row.
		supportFinishAfterTransition();
	}

	@Override
	protected String getScreenTitle() {
		return null;
	}

	private void displayData() {
		tvTitle.setText(m_showingAlert.getTitle(m_showingAlert.alertType, this));

		// Day and month are padded to two digits and the year has four, separated by slashes.
		SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
		String formatedDate = format.format(m_showingAlert.dateOfCreation.getTime());

		tvCreatedAt.setText(formatedDate);

		m_adapter = new AlertScreenAdapter(this, m_showingAlert);
		lstHives.setAdapter(m_adapter);
	}

	@Override
	protected int getLayoutId() {
		return R.layout.alert_screen;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Each position is stored at most once, so tapping an already resolved row does nothing
		// and rows cannot be un-resolved here.
		if (!m_showingAlert.resolvedHives.contains(position)) {
			m_showingAlert.resolvedHives.add(position);

			m_adapter.notifyDataSetChanged();
		}
	}
}
