/*
 * Binds a list of inspections to rows that show a name, a timestamp, a hive count and a delete
 * button. The adapter is the click listener for every delete button and passes the row position
 * stored in the button's tag to its context as an UnsyncDeleteListener. The list is kept by
 * reference, so the owner can change it and call notifyDataSetChanged to refresh the rows.
 */
package com.d4d.anelbee.screen.unsync;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;

import com.d4d.anelbee.R;
import com.d4d.anelbee.controls.MyTextView;
import com.d4d.anelbee.interfaces.UnsyncDeleteListener;
import com.d4d.anelbee.misc.MyLogger;
import com.d4d.anelbee.misc.Utils;
import com.d4d.anelbee.models.ShowableInspection;

import java.util.LinkedList;

public class UnsyncListAdapter extends BaseAdapter implements View.OnClickListener {

    private Context context;
    private LayoutInflater inflater;
    /**
     * The empty list is replaced by the constructor's argument.
     */
    private LinkedList<ShowableInspection> m_list = new LinkedList<>();
    private UnsyncDeleteListener m_listener;

    public UnsyncListAdapter(Context context, LinkedList<ShowableInspection> list) {
        this.context = context;
        m_list = list;
        inflater = (LayoutInflater) this.context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        try {
            // If the context does not implement the interface, the ClassCastException is logged
            // and m_listener stays null.
            m_listener = (UnsyncDeleteListener) this.context;
        } catch (Exception e) {
            MyLogger.Instance().error(
                    "ERROR -> UnsyncListAdapter -> activity must implement delete listener interface",
                    e);
        }

    }

    @Override
    public int getCount() {
        return m_list.size();
    }

    @Override
    public ShowableInspection getItem(int position) {
        return m_list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports the same id, 0.
        return 0;
    }

    @Override
    public void onClick(View v) {
        // The tag is the Integer that getView stored at the row's last binding.
        m_listener.onDeleteInspectionPressed((Integer) v.getTag());
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        ViewHolder holder;
        // A row is inflated and wired to this listener only once, and its holder is kept in the
        // view's tag so that recycled rows reuse it.
        if (convertView == null) {
            vi = inflater.inflate(R.layout.unsync_list_row, null);
            holder = new ViewHolder();
            holder.title = vi.findViewById(R.id.unsync_list_title_tv);
            holder.subtitleDate = vi.findViewById(R.id.unsync_list_subdate_tv);
            holder.subtitleHives = vi.findViewById(R.id.unsync_list_subhives_tv);
            holder.delete = vi.findViewById(R.id.unsync_list_delete_btn);
            holder.delete.setOnClickListener(this);

            vi.setTag(holder);
        } else {
            holder = (ViewHolder) vi.getTag();
        }

        // recycled rows must point the delete button at their current position
        holder.delete.setTag(position);

        holder.title.setText(getItem(position).getName(context));
        holder.subtitleDate.setText(Utils.stringFromDate(getItem(position).date,
                "dd/MM/yyyy HH:mm:ss"));

        String prompt = context.getString(R.string.unsynced_list_inspected_hives) + " ";
        // Shows only how many hive numbers there are, so a list of three entries gives the prompt
        // followed by the size as converted by Utils.safeConvertToString.
        holder.subtitleHives.setText(prompt + Utils.safeConvertToString(getItem(position).behivesNumberList
                .size()));

        return vi;
    }

    /**
     * Caches the four views found at inflation, so rebinding a recycled row does no lookups.
     */
    private static class ViewHolder {
        MyTextView title;
        MyTextView subtitleDate;
        MyTextView subtitleHives;
        Button delete;
    }
}
