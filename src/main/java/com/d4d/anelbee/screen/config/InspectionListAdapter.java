/*
 * Feeds a list view with one row per inspection of a hive, showing the inspection's date and a
 * delete button. The constructor loads the inspections through InspectionHelper and takes the
 * hosting context as the delete listener. getView reuses row views through a cached ViewHolder and
 * keeps each row's position in its delete button's tag, which the click handler passes to the
 * listener. removeItem only drops the entry from the in-memory list, so the caller must call
 * notifyDataSetChanged afterwards to refresh the rows.
 */
package com.d4d.anelbee.screen.config;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.d4d.anelbee.R;
import com.d4d.anelbee.controllers.InspectionHelper;
import com.d4d.anelbee.controls.MyButton;
import com.d4d.anelbee.controls.MyTextView;
import com.d4d.anelbee.misc.MyLogger;
import com.d4d.anelbee.models.Hive;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class InspectionListAdapter extends BaseAdapter {

    /**
     * Implemented by the host activity; it receives the adapter position of the row whose delete
     * button was pressed.
     */
    public interface InspectionDeleteListener {
        void onDeleteInspectionPressed(int position);
    }

    /** Private inner class for caching */
    private static class ViewHolder{
        public MyTextView item;
        public MyButton delete;
    }

    /**
     * Inspection records as JSON objects; adapter positions index straight into this list.
     */
    List<JSONObject> m_inspections;

    private Context m_context;

    private LayoutInflater m_inflater;

    private InspectionDeleteListener m_listener;

    public InspectionListAdapter(Context context, Hive hive) {
        this.m_context = context;
        m_inspections = InspectionHelper.getInspectionsOfHive(m_context, hive);
        m_inflater = (LayoutInflater) m_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        try {
            // The context itself must implement the delete interface; otherwise the cast throws,
            // the error is logged and no listener is set.
            m_listener = (InspectionDeleteListener) m_context;
        } catch (Exception ex) {
            MyLogger.Instance().error("ERROR -> InspectionDeleteListener -> activity must implement delete listener interface", ex);
        }
    }

    @Override
    public int getCount() {
        return m_inspections.size();
    }

    @Override
    public JSONObject getItem(int position) {
        return m_inspections.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids cannot tell rows apart and callers work with positions
        // instead.
        return 0;
    }

    public void removeItem(int position) { m_inspections.remove(position);}

    /**
     *  @param position The position of the item within the adapter's data set (list of objects)
     *  @param convertView The old view to reuse, if possible.
     *  @param parent The parent that this view will eventually be attached to
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;

        // A row view is inflated only when no recycled one is passed in; the click handler is
        // attached once here, and the holder is kept in the view's tag for later reuse.
        if (convertView == null) {
            convertView = m_inflater.inflate(R.layout.inspection_listview_cell, parent, false);
            holder = new ViewHolder();
            holder.item = convertView.findViewById(R.id.inspection_list_cell_item);
            holder.delete = convertView.findViewById(R.id.inspection_delete_button);
            holder.delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read from the tag at click time rather than captured, so a
                    // recycled button reports the row it currently shows.
                    m_listener.onDeleteInspectionPressed((int) v.getTag());
                }
            });
            holder.delete.setTag(position);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Bind the data efficiently with the holder
        try
        {
            // The tag is rewritten on every bind because a recycled view may last have shown
            // another position.
            holder.delete.setTag(position);
            // A record without an inspection_date string throws JSONException, which is logged and
            // leaves the row's text as it was.
            String inspectionDate = m_inspections.get(position).getString("inspection_date");
            holder.item.setText(inspectionDate);
        } catch (JSONException e) {
            e.printStackTrace();
            MyLogger.Instance().error("error parsing inspection json", e);
        }

        return convertView;
    }

}
