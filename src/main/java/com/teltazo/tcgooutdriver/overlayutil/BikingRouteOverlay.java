/*
 * setData must be called before addToMap, which calls getOverlayOptions. That method turns the
 * route's way points into a start marker, an end marker and one polyline through them all.
 */
package com.teltazo.tcgooutdriver.overlayutil;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.map.PolylineOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.RouteLine;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws a biking route: a marker at its start, one at its end and the line between.
 */
public class BikingRouteOverlay extends RouteOverlay {
    private RouteLine route;

    public BikingRouteOverlay(BaiduMap baiduMap) {
        super(baiduMap);
    }

    public void setData(RouteLine route) {
        this.route = route;
    }

    @Override
    public List<OverlayOptions> getOverlayOptions() {
        List<OverlayOptions> options = new ArrayList<OverlayOptions>();
        // At least one way point is needed: an empty list throws IndexOutOfBoundsException at
        // get(0).
        List<LatLng> points = route.getWayPoints();
        options.add(new MarkerOptions().position(points.get(0)));
        options.add(new MarkerOptions().position(points.get(points.size() - 1)));
        options.add(new PolylineOptions().points(points));
        return options;
    }
}
