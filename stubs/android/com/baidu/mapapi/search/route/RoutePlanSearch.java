// Stand-in for the Baidu route search: a biking search answers on the main looper with one route
// line going straight from the start node to the end node.
package com.baidu.mapapi.search.route;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.RouteLine;

import java.util.Arrays;
import java.util.Collections;

public class RoutePlanSearch {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private OnGetRoutePlanResultListener listener;

    public static RoutePlanSearch newInstance() {
        return new RoutePlanSearch();
    }

    public void setOnGetRoutePlanResultListener(OnGetRoutePlanResultListener listener) {
        this.listener = listener;
    }

    /** Drops the listener: an answer still on its way reaches nobody. */
    public void destroy() {
        listener = null;
    }

    public boolean bikingSearch(BikingRoutePlanOption option) {
        RouteLine line = new RouteLine(Arrays.<LatLng>asList(option.start.location, option.end.location));
        // error stays NO_ERROR, so every search succeeds here; the SDK can answer with errors such
        // as no route found.
        final BikingRouteResult result = new BikingRouteResult(Collections.singletonList(line));
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onGetBikingRouteResult(result);
                }
            }
        });
        return true;
    }
}
