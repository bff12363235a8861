/*
 * Backs a list view of hives, one row per hive, with its number and a delete button. The adapter
 * keeps the list it was given, and removeItem removes entries from that same list. Delete presses
 * are passed on, with the row's position, to the context, which is cast to HiveDeleteListener in
 * the constructor. Rows are recycled through a ViewHolder, and the delete button's tag is set to
 * the current position on every bind.
 */
package com.d4d.anelbee.screen.config;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.d4d.anelbee.R;
import com.d4d.anelbee.controls.MyButton;
import com.d4d.anelbee.controls.MyTextView;
import com.d4d.anelbee.misc.MyLogger;
import com.d4d.anelbee.models.Hive;

import java.util.ArrayList;

public class HiveListAdapter extends BaseAdapter {

    public interface HiveDeleteListener {
        void onDeleteHivePressed(int position);
    }

    private Context m_context;
    ArrayList<Hive> m_hives;
    private LayoutInflater m_inflater;
    private HiveDeleteListener m_listener;

    public HiveListAdapter(Context context, ArrayList<Hive> hives) {
        m_context = context;
        m_hives = hives;
        m_inflater = (LayoutInflater) m_context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        try {
            // A context that doesn't implement the listener is logged as an error and m_listener
            // stays null.
            m_listener = (HiveDeleteListener) m_context;
        } catch (final Exception e) {
            MyLogger.Instance().error("ERROR -> HiveDeleteListener -> activity must implement delete listener interface",
                    e);
        }
    }

    @Override
    public int getCount() {
        return m_hives.size();
    }

    @Override
    public Hive getItem(final int position) {
        return m_hives.get(position);
    }

    @Override
    public long getItemId(final int position) {
        return 0;
    }

    public void removeItem(final int position) {
        // Removes from the list shared with the caller; the list view only redraws after
        // notifyDataSetChanged is called.
        m_hives.remove(position);
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        View listView = convertView;
        ViewHolder viewHolder;
        if (listView == null) {
            listView = m_inflater.inflate(R.layout.hive_listview_cell, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.item = listView
                    .findViewById(R.id.hive_list_cell_item);
            viewHolder.delete = listView.findViewById(R.id.hive_delete_button);
            // One click listener per inflated row; it reads the position from the button's tag at
            // click time rather than capturing it.
            viewHolder.delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    m_listener.onDeleteHivePressed((Integer)view.getTag());
                }
            });
            viewHolder.delete.setTag(position);
            listView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) listView.getTag();
        }
        // A recycled row may have shown another position, so the tag is reset on every bind for
        // delete to report the right index.
        viewHolder.delete.setTag(position);

        viewHolder.item.setText(String.valueOf(getItem(position).number));

        return listView;
    }

    // Holds the views of each list cell
    private static class ViewHolder {
        MyTextView item;
        MyButton delete;
    }
}
