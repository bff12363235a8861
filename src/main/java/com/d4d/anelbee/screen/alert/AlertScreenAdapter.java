/*
 * Feeds a ListView with one row per entry in the alert's afectedHives, each labelled with a
 * localized prefix followed by the hive string. Rows whose position is in the alert's
 * resolvedHives get strikethrough text. Views are recycled, so getView sets or clears that flag on
 * every bind. The adapter reads the Alert directly, so the owning screen only calls
 * notifyDataSetChanged after changing resolvedHives.
 */
package com.d4d.anelbee.screen.alert;

import android.content.Context;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.d4d.anelbee.R;
import com.d4d.anelbee.controls.MyTextView;
import com.d4d.anelbee.models.Alert;

public class AlertScreenAdapter extends BaseAdapter {
	private Context m_context;
	private LayoutInflater m_inflater;
	private Alert m_alert;

	private static class ViewHolder {
		MyTextView title;
	}

	public AlertScreenAdapter(Context context, Alert alert) {
		m_context = context;
		m_alert = alert;
		m_inflater = (LayoutInflater) m_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return m_alert.afectedHives.size();
	}

	@Override
	public String getItem(int position) {
		return m_alert.afectedHives.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Rows have no stable ids; every item reports 0.
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		// A row is inflated only when no recycled view is offered, and the holder stored in its
		// tag saves repeated view lookups.
		if (convertView == null) {
			convertView = m_inflater.inflate(R.layout.alert_screen_list_row, parent, false);

			holder = new ViewHolder();
			holder.title = convertView.findViewById(R.id.alert_screen_list_title);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		String title = m_context.getString(R.string.alert_screen_hive);
		holder.title.setText(title + getItem(position));
		// Resolution is matched by row position, not by the hive string, so it depends on
		// afectedHives keeping its order.
		if (m_alert.resolvedHives.contains(position)) {
			holder.title.setPaintFlags(holder.title.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
		} else {
			// Clearing is needed because a recycled view may still carry the strike flag from a
			// resolved row it showed before.
			holder.title.setPaintFlags(holder.title.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
		}

		return convertView;
	}

}
