// Stand-in for the Baidu search SDK's RouteLine: the points of a route, start first, end last.
package com.baidu.mapapi.search.core;

import com.baidu.mapapi.model.LatLng;

import java.util.List;

public class RouteLine {
    private final List<LatLng> wayPoints;

    public RouteLine(List<LatLng> wayPoints) {
        this.wayPoints = wayPoints;
    }

    public List<LatLng> getWayPoints() {
        return wayPoints;
    }
}
