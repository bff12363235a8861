/*
 * Draws the rows of the control checklist: a title from the option names, an icon chosen by
 * category and a check box reflecting the shared selection map. The map belongs to ControlFrag and
 * is only read here; the fragment changes it and calls notifyDataSetChanged so getView redraws
 * from the new flags. Rows are inflated once, their child views cached in a holder stored as the
 * row's tag, and every field is set again on each call so that reused rows show current data.
 */
package com.d4d.anelbee.screen.config;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.d4d.anelbee.R;
import com.d4d.anelbee.controllers.Categories;
import com.d4d.anelbee.controls.MyTextView;

import java.util.ArrayList;
import java.util.HashMap;

public class ControlFragListAdapter extends BaseAdapter {

    private LayoutInflater m_inflater;
    private Context m_context;
    private ArrayList<String> m_options;
    private HashMap<Integer, Boolean> m_selection;
    /**
     * Must equal the offset ControlFrag adds on click, so row, icon and stored flag all refer to
     * one key; row 0 is key 5.
     */
    private int indexOfset = 5;

    public ControlFragListAdapter(Context context, ArrayList<String> options, HashMap<Integer, Boolean> selection) {
        m_context=context;
        m_options = options;
        m_selection = selection;
        m_inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return m_options.size();
    }

    @Override
    public String getItem(int position) {
        return m_options.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;
        // Only newly inflated rows need the child view lookups; reused rows already carry their
        // holder in the tag.
        if (convertView == null) {

            convertView = m_inflater.inflate(R.layout.frag_list_cell, parent, false);

            viewHolder = new ViewHolder();

            viewHolder.title = convertView.findViewById(R.id.config_frag_list_cell_item);
            viewHolder.leftImage = convertView.findViewById(R.id.config_frag_list_cell_left_imageView);
            viewHolder.checkBox = convertView.findViewById(R.id.config_frag_list_cell_checkBox);

            convertView.setTag(viewHolder);
        }

        else{
            viewHolder = (ViewHolder)convertView.getTag();
        }

        viewHolder.title.setText(getItem(position));
        viewHolder.leftImage.setImageResource(getLeftIcon(position));
        // The flag is read by key, not by position, so row 1 reads key 6; a key missing from the
        // map would make get return null and the unboxing throw.
        viewHolder.checkBox.setChecked(m_selection.get(position + indexOfset));

        return convertView;
    }

    /**
     * Maps a row to its icon through the same offset key, testing the three named categories in
     * turn and falling back to the final icon for any other key.
     */
    private int getLeftIcon(int position){

        int num = position + indexOfset;

        if(num == Categories.FOODS){
            return R.drawable.ic_food;
        } else if (num == Categories.AGGRESSIVENESS) {
            return R.drawable.ic_aggresison;
        } else if (num == Categories.CLUSTERING) {
            return R.drawable.ic_sminourgia;
        } else {
            return R.drawable.ic_trigos;
        }
    }

    private static class ViewHolder {

        MyTextView title;
        ImageView leftImage;
        CheckBox checkBox;
    }
}
