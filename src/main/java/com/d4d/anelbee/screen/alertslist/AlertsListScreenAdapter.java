/*
 * Adapts an alert list to rows that show each alert's localized title and its creation date as
 * day/month/year. Unresolved alerts get a bold title and resolved ones a normal title. Both cases
 * are set on every bind, so recycled rows never keep the wrong weight. The adapter keeps the list
 * reference it was given, so changes to those Alert objects appear after notifyDataSetChanged.
 */
package com.d4d.anelbee.screen.alertslist;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.d4d.anelbee.R;
import com.d4d.anelbee.controls.MyTextView;
import com.d4d.anelbee.misc.Utils;
import com.d4d.anelbee.models.Alert;

import java.util.ArrayList;

public class AlertsListScreenAdapter extends BaseAdapter {
	private Context m_context;
	private LayoutInflater m_inflater;

	private ArrayList<Alert> m_alerts;

	private static class ViewHolder {
		MyTextView title;
		MyTextView subTitle;
	}

	public AlertsListScreenAdapter(Context context, ArrayList<Alert> alerts) {
		m_context = context;
		m_alerts = alerts;

		m_inflater = (LayoutInflater) m_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return m_alerts.size();
	}

	@Override
	public Alert getItem(int position) {
		return m_alerts.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Rows have no stable ids; every item reports 0.
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;


		// A row is inflated only when no recycled view is offered; later binds reuse the holder
		// stored in the view's tag.
		if (convertView == null) {
			convertView = m_inflater.inflate(R.layout.alert_list_screen_list_row, parent, false);

			holder = new ViewHolder();
			holder.title = convertView.findViewById(R.id.alerts_list_row_alert_title);
			holder.subTitle = convertView.findViewById(R.id.alerts_list_row_alert_subtitle);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		Alert alert = getItem(position);

		holder.title.setText(alert.getTitle(alert.alertType, m_context));
		// The date is formatted with the same day/month/year pattern that AlertScreen uses for its
		// creation date.
		holder.subTitle.setText(Utils.stringFromDate(alert.dateOfCreation, "dd/MM/yyyy"));

		if (getItem(position).resolved) {
			// Passing null as the typeface keeps the view's default family and changes only its
			// style.
			holder.title.setTypeface(null, Typeface.NORMAL);
		} else {
			holder.title.setTypeface(null, Typeface.BOLD);
		}

		return convertView;
	}

}
