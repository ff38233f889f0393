// Stand-in for the Baidu map SDK's MapView: a plain layout holding the map surface (child 0), the
// logo (child 1) and the controls the options ask for, with the BaiduMap that keeps the map state.
package com.baidu.mapapi.map;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class MapView extends FrameLayout {
    private final BaiduMap map = new BaiduMap();

    public MapView(Context context, BaiduMapOptions options) {
        super(context);
        addView(new FrameLayout(context));
        addView(new ImageView(context));
        if (options.scaleControlEnabled) {
            addView(new LinearLayout(context));
        }
        if (options.zoomControlsEnabled) {
            addView(new LinearLayout(context));
        }
    }

    public BaiduMap getMap() {
        return map;
    }

    /** Nothing is rendered, so there is nothing to resume, pause or release. */
    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }
}
