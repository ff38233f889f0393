/*
 * Adds load-more to pull-to-refresh. On layout it finds the first ListView child and attaches its
 * own scroll listener, which calls onLoad when the last row is visible. The loading flag is set
 * here just before onLoad and cleared only by the caller through setLoading(false). So at most one
 * load is in flight, and a caller that never clears it gets no further loads.
 */
package com.teltazo.tcgooutdriver.CustomView;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * A pull-to-refresh layout that also asks for more rows when its ListView child is scrolled
 * to the last row.
 */
public class RefreshLayout extends SwipeRefreshLayout {

    public interface OnLoadListener {
        void onLoad();
    }

    private ListView listView;
    private OnLoadListener loadListener;
    private boolean loading;
    private int scrollState = AbsListView.OnScrollListener.SCROLL_STATE_IDLE;

    public RefreshLayout(Context context) {
        super(context);
    }

    public RefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnLoadListener(OnLoadListener listener) {
        loadListener = listener;
    }

    /**
     * Callers pass false once the extra rows have arrived or failed; until then loadIfAtEnd does
     * nothing.
     */
    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The search runs once, after super has placed the children. A ListView added later is not
        // found, and this listener replaces any scroll listener already set on the list.
        if (listView == null) {
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                if (child instanceof ListView) {
                    listView = (ListView) child;
                    listView.setOnScrollListener(scrollListener);
                    break;
                }
            }
        }
    }

    // Loads only after a user scroll, so a short list laid out again does not load on its own.
    private final AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int state) {
            scrollState = state;
            // A fling that comes to rest on the last row also loads here.
            if (state == SCROLL_STATE_IDLE) {
                loadIfAtEnd(view);
            }
        }

        @Override
        public void onScroll(AbsListView view, int first, int visible, int total) {
            if (scrollState != SCROLL_STATE_IDLE) {
                loadIfAtEnd(view);
            }
        }
    };

    private void loadIfAtEnd(AbsListView view) {
        int count = view.getCount();
        // count > 0 stops an empty list from loading: with no rows, getLastVisiblePosition is -1,
        // and count - 1 is also -1, so the two would match.
        if (loadListener != null && !loading && count > 0
                && view.getLastVisiblePosition() == count - 1) {
            // Set before calling out, so more scroll events in the same gesture do not call onLoad
            // again.
            loading = true;
            loadListener.onLoad();
        }
    }
}
