/*
 * Supplies the navigation drawer rows from the nav_drawer_options string array, one title per row
 * in array order. getView inflates a row only when no recycled view is passed in, and keeps its
 * title view in a ViewHolder stored as the view's tag, so reused rows skip the lookup.
 */
package com.d4d.anelbee.screen.base;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.d4d.anelbee.R;
import com.d4d.anelbee.controls.MyTextView;

public class DrawerListAdapter extends BaseAdapter {

    private Context m_context;
    private String[] m_options;
    private LayoutInflater m_inflater;

    private static class ViewHolder {
        MyTextView tvTitle;
    }

    public DrawerListAdapter(Context context) {
        m_context = context;
        m_options = m_context.getResources().getStringArray(R.array.nav_drawer_options);
        m_inflater = (LayoutInflater)m_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return m_options.length;
    }

    @Override
    public String getItem(int position) {
        return m_options[position];
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0; the drawer's click handling uses the position, not this id.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;
        if(convertView == null) {
            convertView = m_inflater.inflate(R.layout.nav_drawer_cell, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.tvTitle = convertView.findViewById(R.id.drawer_cell_title);
            convertView.setTag(viewHolder);
        } else {
            // The tag set at inflation is read back here, so every recycled view passed in must
            // come from this adapter.
            viewHolder = (ViewHolder) convertView.getTag();
        }

        viewHolder.tvTitle.setText(getItem(position));

        return convertView;
    }
}
