/*
 * Supplies language-list rows, each a label with the language name and a selection image shown
 * only when the name contains the language code saved under SAVED_LANGUAGE_CODE. Rows are recycled
 * through a holder kept in each view's tag. The saved code is re-read for every row, so a
 * data-change notice after a new code is saved moves the marker.
 */
package com.d4d.anelbee.screen.language;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.d4d.anelbee.R;
import com.d4d.anelbee.controls.MyTextView;
import com.d4d.anelbee.misc.Utils;

public class LanguageListAdapter extends BaseAdapter {
	
	/**
	 * Caches a row's child views so recycled rows skip findViewById.
	 */
	private static class ViewHolder {
		public ImageView m_imgSelected;
		public MyTextView m_txtTitle;
	}
	
	private Context				m_context;
	private LayoutInflater		inflater;
	private String []			m_languages;
	
	public LanguageListAdapter(Context context, String [] languages) {
		m_context = context;
		m_languages = languages;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	@Override
	public int getCount() {
		return m_languages.length;
	}

	@Override
	public String getItem(int index) {
		return m_languages[index];
	}

	@Override
	public long getItemId(int index) {
		return 0;
	}
	
	/**
	 * Returns null until a code has been saved, which leaves every row unmarked.
	 */
	private String getAppCurrentLocale() {
		SharedPreferences settings = Utils.getSettingsForRead(m_context);
		return settings.getString("SAVED_LANGUAGE_CODE", null);
	}

	@Override
	public View getView(int index, View convertView, ViewGroup parent) {
		View rowView = convertView;
		ViewHolder holder = null;
		if (rowView == null) {
			rowView = inflater.inflate(R.layout.language_list_row, null);
			holder = new ViewHolder();
			holder.m_imgSelected = rowView.findViewById(R.id.settings_language_row_image);
			holder.m_txtTitle = rowView.findViewById(R.id.settings_language_row_label);
			rowView.setTag(holder);
		}
		else {
			holder = (ViewHolder) rowView.getTag();
		}

		String lang = getItem(index);
		String curLocale = getAppCurrentLocale();

		holder.m_txtTitle.setText(lang);
		
		// This is a substring match: with a saved code of en, any label containing en is marked,
		// so more than one row can show the image.
		if (curLocale != null && lang.contains(curLocale)) {
			holder.m_imgSelected.setVisibility(View.VISIBLE);
		}
		else {
			holder.m_imgSelected.setVisibility(View.GONE);
		}
		
		return rowView;
	}
}
