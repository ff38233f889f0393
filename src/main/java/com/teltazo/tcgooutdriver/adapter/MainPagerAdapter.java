/*
 * Supplies the five pages of the main pager as fragments, built fresh in getItem by position:
 * messages, map, work, me and more, in that order. FragmentPagerAdapter calls getItem only when
 * the fragment for a position is not already held by the FragmentManager, so each page is normally
 * built once and then kept.
 */
package com.teltazo.tcgooutdriver.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.teltazo.tcgooutdriver.Fragment.MapFragment;
import com.teltazo.tcgooutdriver.Fragment.MeFragment;
import com.teltazo.tcgooutdriver.Fragment.MessageFragment;
import com.teltazo.tcgooutdriver.Fragment.MoreFragment;
import com.teltazo.tcgooutdriver.Fragment.WorkFragment;

public class MainPagerAdapter extends FragmentPagerAdapter
{
    public MainPagerAdapter(FragmentManager fm)
    {
        super(fm);
    }

    @Override
    public Fragment getItem(int i)
    {
        Fragment fragment = null;
        // Positions outside 0 to 4 fall through every case and return null.
        switch (i)
        {
            case 0:
                fragment = new MessageFragment();
                break;
            case 1:
                fragment = new MapFragment();
                break;
            case 2:
                fragment = new WorkFragment();
                break;
            case 3:
                fragment = new MeFragment();
                break;
            case 4:
                fragment = new MoreFragment();
                break;
        }

        return fragment;
    }

    @Override
    public int getCount()
    {
        // Equals the number of cases in getItem(int). Both must change together when a page is added.
        return 5;
    }
}
