/*
 * Shows the control categories as a checklist and records which ones the user ticks. The fragment
 * owns a map from category key to a selected flag and passes the same map to its adapter, which
 * reads it to draw the check boxes. A tap flips the flag for the tapped row's key and asks the
 * adapter to redraw. Keys are the row position plus five, so the row order from
 * Utils.getControlTabNames must line up with the four category keys put in the map.
 */
package com.d4d.anelbee.screen.config;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.d4d.anelbee.R;
import com.d4d.anelbee.controllers.Categories;
import com.d4d.anelbee.controls.MyTextView;
import com.d4d.anelbee.misc.Utils;

import java.util.HashMap;

public class ControlFrag extends Fragment implements AdapterView.OnItemClickListener{

    /**
     * Shared with the adapter and returned as is by getControlTabSelection, so callers see later
     * taps without asking again.
     */
    private HashMap<Integer, Boolean> m_selection = new HashMap<>();
    private ListView m_listView;
    private MyTextView m_tvSubtitle;
    private ControlFragListAdapter m_adapter;


    public ControlFrag() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.config_fragment, container, false);

        m_listView = rootView.findViewById(R.id.config_frag_listView);

        m_tvSubtitle = rootView.findViewById(R.id.config_frag_subtitle_textView);
        m_tvSubtitle.setText(getString(R.string.control_frag_subtitle));

        // Runs with every view creation and puts false for all four keys, so a recreated view
        // starts with nothing selected.
        initHashMap();

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Built here rather than in onCreateView because it needs the activity as its context;
        // m_listView is already set by then.
        m_adapter = new ControlFragListAdapter(getActivity(), Utils.getControlTabNames(getActivity()), m_selection);
        m_listView.setAdapter(m_adapter);
        m_listView.setOnItemClickListener(this);

    }

    private void initHashMap(){
        m_selection.put(Categories.FOODS, false);
        m_selection.put(Categories.AGGRESSIVENESS, false);
        m_selection.put(Categories.CLUSTERING, false);
        m_selection.put(Categories.HARVEST, false);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Control tab keys start at 5
        int num = position + 5;
        // A position whose key was never put returns null from get, and unboxing that to boolean
        // would throw.
        m_selection.put(num, !m_selection.get(num));
        m_adapter.notifyDataSetChanged();
    }

    public HashMap<Integer, Boolean> getControlTabSelection(){
        return m_selection;
    }

}
