/*
 * Lists the alerts of the selected apiary under a title made from the apiary name, and opens
 * AlertScreen for a tapped row. A tap first marks that alert resolved, then passes the row
 * position as the "params" extra and animates the alert title as a shared element. Going back
 * hands the apiary's current alert list to DataManager.setAlerts, keyed by the apiary id as a
 * string, so changes made on that list are passed back.
 */
package com.d4d.anelbee.screen.alertslist;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.core.app.ActivityOptionsCompat;

import com.d4d.anelbee.R;
import com.d4d.anelbee.controllers.DataManager;
import com.d4d.anelbee.misc.Utils;
import com.d4d.anelbee.models.Alert;
import com.d4d.anelbee.screen.alert.AlertScreen;
import com.d4d.anelbee.screen.base.BaseActionBarActivity;

import java.util.ArrayList;

public class AlertsListScreen extends BaseActionBarActivity implements AdapterView.OnItemClickListener {

	private AlertsListScreenAdapter m_adapter;
	private ListView listView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		String title = DataManager.getInstance().getSelectedApiary().name + " - " + getString(R.string.alerts_list_screen_title);
		// The title is built here from the apiary name, which is why getScreenTitle returns null.
		getSupportActionBar().setTitle(title);

		listView = findViewById(R.id.alerts_list_screen_listView);
		listView.setOnItemClickListener(this);

		m_adapter = new AlertsListScreenAdapter(this, DataManager.getInstance().getAlerts(this, DataManager.getInstance().getSelectedApiary().id));
		listView.setAdapter(m_adapter);
	}

	@Override
	protected String getScreenTitle() {
		return null;
	}

	@Override
	protected int getLayoutId() {
		return R.layout.alerts_list_screen;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
		// The list is fetched again instead of taken from the adapter. The redraw only shows the
		// change if this list shares Alert objects with the adapter's.
		updateListView(position, DataManager.getInstance().getAlerts(this, DataManager.getInstance().getSelectedApiary().id));

		Intent intent = new Intent(this, AlertScreen.class);
		// AlertScreen uses this row position as an index into the same apiary's alert list, so
		// both screens need the alerts in the same order.
		intent.putExtra("params", position);
		ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(this,
				view.findViewById(R.id.alerts_list_row_alert_title),
				getString(R.string.alert_shared_element));
		this.startActivity(intent, options.toBundle());
	}

	private void updateListView(int position, ArrayList<Alert> alerts) {
		// Already-resolved alerts skip the redraw; otherwise the row's title changes from bold to
		// normal weight.
		if (!alerts.get(position).resolved) {
			alerts.get(position).resolved = true;
			m_adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onBackPressed() {
		int apiaryId = DataManager.getInstance().getSelectedApiary().id;
		ArrayList<Alert> list = DataManager.getInstance().getAlerts(this, apiaryId);
		// The list is saved before super.onBackPressed finishes the activity.
		DataManager.getInstance().setAlerts(list, this, Utils.safeConvertToString(apiaryId));

		super.onBackPressed();
	}
}
