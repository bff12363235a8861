/*
 * Shows the development categories as a checklist and keeps which ones the user ticked. The
 * fragment owns a map from category key to a selected flag, passes the same map to
 * DevFragListAdapter for drawing, and flips a flag on each tap before asking the adapter to
 * redraw. Keys are the row position plus one, so the order of Utils.getDevTabNames must line up
 * with the four category keys put in the map.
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

public class DevelopmentFrag extends Fragment implements AdapterView.OnItemClickListener{

    /**
     * The same map object is handed to the adapter and returned by getDevTabSelection, so readers
     * see later taps.
     */
    private HashMap<Integer, Boolean> m_selection = new HashMap<>();
    private ListView m_listView;
    private MyTextView m_tvSubtitle;
    private DevFragListAdapter m_adapter;


    public DevelopmentFrag() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.config_fragment, container, false);

        m_listView = rootView.findViewById(R.id.config_frag_listView);

        m_tvSubtitle = rootView.findViewById(R.id.config_frag_subtitle_textView);
        m_tvSubtitle.setText(getString(R.string.dev_frag_subtitle));

        // Called on every view creation and resets all four flags to false, so selections are lost
        // if the view is rebuilt.
        initHashMap();

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Created after onCreateView, so m_listView is already found and the activity is available
        // as the context.
        m_adapter = new DevFragListAdapter(getActivity(), Utils.getDevTabNames(getActivity()), m_selection);
        m_listView.setAdapter(m_adapter);

        m_listView.setOnItemClickListener(this);

    }

    private void initHashMap(){
        m_selection.put(Categories.POPULATION, false);
        m_selection.put(Categories.OFFSPRING, false);
        m_selection.put(Categories.QUEEN, false);
        m_selection.put(Categories.DISEASES, false);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Position 0 becomes key 1; the +1 has to agree with the adapter's offset or a tap would
        // flip a different row's flag than the one drawn.
        int num = position + 1;
        m_selection.put(num, !m_selection.get(num));
        m_adapter.notifyDataSetChanged();
    }

    public HashMap<Integer, Boolean> getDevTabSelection(){
        return m_selection;
    }
}
