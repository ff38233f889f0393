/*
 * Replaces the height it is given with an unbounded one, so the list takes the full height of its
 * rows and leaves scrolling to its parent.
 */
package com.teltazo.tcgooutdriver.CustomView;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * A list view that measures to the height of all its rows, for use inside a scrolling screen.
 */
public class StopTouchListView extends ListView {

    public StopTouchListView(Context context) {
        super(context);
    }

    public StopTouchListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // AT_MOST with a huge size lets every row be measured and summed. The shift keeps the size
        // inside the bits a MeasureSpec holds for size, since its top two bits carry the mode.
        int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, expandSpec);
    }
}
