/*
 * setViewPager builds the strip from the pager's adapter: one equal-width text tab per page, each
 * tap moving the pager to that page. A page-change listener then keeps the tab colours in step
 * with the pager, and the page already showing is coloured at once.
 */
package com.teltazo.tcgooutdriver.CustomView;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A row of tabs, one per page title of a ViewPager; a tap selects its page and the tab of the
 * current page is drawn in red.
 */
public class PagerSlidingTabStrip extends LinearLayout {

    public PagerSlidingTabStrip(Context context) {
        super(context);
    }

    public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setViewPager(final ViewPager pager) {
        // Clears tabs from an earlier call so they are not appended twice.
        removeAllViews();
        setOrientation(HORIZONTAL);
        // The pager must already have an adapter. Its count is read here, so pages added later get
        // no tab until this is called again.
        PagerAdapter adapter = pager.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Copied to a final local so each click listener keeps its own page index.
            final int position = i;
            TextView tab = new TextView(getContext());
            tab.setText(adapter.getPageTitle(i));
            tab.setGravity(Gravity.CENTER);
            tab.setPadding(0, 24, 0, 24);
            tab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pager.setCurrentItem(position);
                }
            });
            // Width 0 with weight 1 shares the row evenly; for example, four tabs each take a
            // quarter.
            addView(tab, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        }
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                select(position);
            }
        });
        // No page-change event fires for the page already shown, so it is coloured here.
        select(pager.getCurrentItem());
    }

    private void select(int position) {
        // Relies on the children being exactly the tabs added above, in page order.
        for (int i = 0; i < getChildCount(); i++) {
            ((TextView) getChildAt(i)).setTextColor(i == position ? Color.RED : Color.GRAY);
        }
    }
}
