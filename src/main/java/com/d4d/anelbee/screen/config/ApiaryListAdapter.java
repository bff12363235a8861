/*
 * Turns a list of apiaries into list rows that show only each apiary's name. Rows are inflated
 * once and reused: the first time a row is built, its text view is looked up and kept in a holder
 * attached to the row view, and later calls only reset the text. The adapter keeps the caller's
 * list, so items are read from the same list that ApiaryConfigScreen indexes on click.
 */
package com.d4d.anelbee.screen.config;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.d4d.anelbee.R;
import com.d4d.anelbee.controls.MyTextView;
import com.d4d.anelbee.models.Apiary;

import java.util.List;

public class ApiaryListAdapter extends BaseAdapter {

    private LayoutInflater m_inflater;
    private Context m_context;
    List<Apiary> m_apiaries;

    public ApiaryListAdapter(Context context, List<Apiary> apiaries) {
        m_context=context;
        m_apiaries = apiaries;
        m_inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return m_apiaries.size();
    }

    @Override
    public Apiary getItem(int position) {
        return m_apiaries.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;
        // A recycled row already carries its holder in its tag, so the view lookup runs only for
        // newly inflated rows.
        if (convertView == null) {

            convertView = m_inflater.inflate(R.layout.apiary_listview_cell, parent, false);

            viewHolder = new ViewHolder();

            viewHolder.item = convertView.findViewById(R.id.apiary_list_cell_item);

            convertView.setTag(viewHolder);
        }

        else{
            viewHolder = (ViewHolder)convertView.getTag();
        }

        // Set on every call, including for reused rows, since a recycled row still shows the name
        // of whatever apiary it last displayed.
        viewHolder.item.setText(getItem(position).name);

        return convertView;
    }

    private static class ViewHolder {

        MyTextView item;
    }
}
