/*
 * Feeds a ViewPager from a list of tutorial fragments that the caller supplies. Position n returns
 * the fragment at index n, and the page count is the list's size, so any change to the list needs
 * the usual notifyDataSetChanged of a PagerAdapter.
 */
package com.d4d.anelbee.screen.tutorial;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.ArrayList;

/**
 * One page per tutorial fragment, in the order given.
 */
public class TutorialPagerAdapter extends FragmentStatePagerAdapter {

    private ArrayList<TutorialFragment> fragments;

    private Context context;

    public TutorialPagerAdapter(FragmentManager fm, Context context, ArrayList<TutorialFragment> fragments) {
        super(fm);
        this.context = context;
        this.fragments = fragments;
    }

    @Override
    public Fragment getItem(int pos) {
        // Returns the same stored instance on every call rather than creating a new fragment per
        // position.
        return fragments.get(pos);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }
}
