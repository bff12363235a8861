/*
 * Supplies the two fixed tabs of a view pager: position 0 is a DevelopmentFrag and position 1 is a
 * ControlFrag, each titled from string resources. instantiateItem keeps the held fields pointing
 * at the fragments the pager actually shows, so getDevFragment and getControlFrag return the live
 * instances.
 */
package com.d4d.anelbee.screen.config;

import android.content.Context;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.d4d.anelbee.R;

public class PagerAdapter extends FragmentStatePagerAdapter {

    /**
     * Created eagerly; getItem makes a new one only if the field is null.
     */
    private DevelopmentFrag m_devFrag = new DevelopmentFrag();
    private ControlFrag m_controlFrag = new ControlFrag();

    private Context context;

    public PagerAdapter(FragmentManager fm, Context context) {
        super(fm);
        this.context = context;
    }

    @Override
    public Fragment getItem(int pos) {
        switch (pos) {
            case 0:
                if(m_devFrag == null) { m_devFrag = new DevelopmentFrag(); }
                return m_devFrag;
            case 1:
                if(m_controlFrag == null) { m_controlFrag =  new ControlFrag(); }
                return m_controlFrag;
            // Not reached while getCount is 2, since the pager asks only for positions 0 and 1.
            default: return null;
        }
    }

    /**
     * After a restore the pager shows the fragments the manager brought back, not those from
     * getItem, so the held instances follow what the pager actually shows.
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        if (position == 0) {
            m_devFrag = (DevelopmentFrag) fragment;
        } else {
            // Any position other than 0 is treated as the control page, matching the two-page
            // count.
            m_controlFrag = (ControlFrag) fragment;
        }
        return fragment;
    }

    @Override
    public int getCount() {
        return 2;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Uses the same split as instantiateItem: 0 gets the development title and any other
        // position the control title.
        if(position == 0) {
            return context.getString(R.string.dev_frag_title);
        } else {
            return context.getString(R.string.control_frag_title);
        }
    }

    public DevelopmentFrag getDevFragment() { return m_devFrag; }

    public ControlFrag getControlFrag() { return m_controlFrag; }
}
