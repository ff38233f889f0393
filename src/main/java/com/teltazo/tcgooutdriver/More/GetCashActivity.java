/*
 * Screen with a back arrow and two swipeable tabs, a cash page and a cash history page. onCreate
 * inflates the layout, makes the back image close the activity, gives the view pager an adapter
 * built over the two titles and then binds the tab strip to that pager. The inner adapter hands
 * out the two fragments, creating each one once and keeping it in the activity's fields so later
 * requests get the same instance.
 */
package com.teltazo.tcgooutdriver.More;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

import com.teltazo.tcgooutdriver.Base.BaseActivity;
import com.teltazo.tcgooutdriver.CustomView.PagerSlidingTabStrip;
import com.teltazo.tcgooutdriver.R;

public class GetCashActivity extends BaseActivity {
    CashFragment cashFragment ;
    CashHistoryFragment cashHistoryFragment ;
    PagerSlidingTabStrip tabStrip ;
    ViewPager viewPager ;
    /**
     * Tab titles; their order must match the cases in getItem, and their count sets the number of
     * pages.
     */
    String[] titles = {"现在提现","提现历史"};
    private ImageView backButton ;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tocash);
        backButton = (ImageView)findViewById(R.id.back) ;
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        viewPager = (ViewPager) findViewById(R.id.pager);
        tabStrip = (PagerSlidingTabStrip)findViewById(R.id.tabs);
        viewPager.setAdapter(new CashPagerAdapter(getSupportFragmentManager(),titles));
        tabStrip.setViewPager(viewPager);
    }
    public class CashPagerAdapter extends FragmentPagerAdapter{
        String[] titles ;
        public CashPagerAdapter( FragmentManager fm ,String[] titles) {
            super(fm);
            this.titles = titles ;
        }

        // Returns the page fragment for the given position
        @Override
        public Fragment getItem(int position) {
            // Positions other than 0 and 1 match no case and return null, so the titles array must
            // not grow past two entries without new cases.
            Fragment fragment = null ;
            switch (position){
                case 0 :
                    // FragmentPagerAdapter calls getItem only for a page it has not created yet,
                    // and the activity field keeps that instance for any later call.
                    if(cashFragment == null) {
                        cashFragment = new CashFragment();
                    }
                    fragment  = cashFragment ;
                    break ;
                case 1 :
                    if(cashHistoryFragment == null) {
                        cashHistoryFragment = new CashHistoryFragment();
                    }
                    fragment = cashHistoryFragment  ;
                    break ;
            }
            return fragment ;
        }

        // Number of pages
        @Override
        public int getCount() {
            // Tied to the titles array, so with two titles the pager shows positions 0 and 1.
            return titles.length ;
        }
        // Tab title for the given position
        @Override
        public CharSequence getPageTitle(int position) {
            return titles[position];
        }
    }
}
