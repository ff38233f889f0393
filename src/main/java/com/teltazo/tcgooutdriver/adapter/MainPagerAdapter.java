package com.teltazo.tcgooutdriver.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.q;
import android.support.v4.app.t;

import com.teltazo.tcgooutdriver.Fragment.MapFragment;
import com.teltazo.tcgooutdriver.Fragment.MeFragment;
import com.teltazo.tcgooutdriver.Fragment.MessageFragment;
import com.teltazo.tcgooutdriver.Fragment.MoreFragment;
import com.teltazo.tcgooutdriver.Fragment.WorkFragment;

public class MainPagerAdapter extends t
{
    public MainPagerAdapter(q fm)
    {
        super(fm);
    }

    /**
     * Creates a new fragment for each index 0 to 4, in page order: message, map, work, me, more.
     * Any other index returns null.
     */
    @Override
    public Fragment a(int i)
    {
        Fragment fragment = null;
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
    public int b()
    {
        // Equals the number of cases in a(int). Both must change together when a page is added.
        return 5;
    }
}
