// Stand-in for the Baidu map SDK's MapStatusUpdate: a change to the map's status.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public class MapStatusUpdate {
    private final MapStatus status;
    private final LatLng target;

    MapStatusUpdate(MapStatus status, LatLng target) {
        this.status = status;
        this.target = target;
    }

    /** The status after this change: a whole new status, or a new centre at the current zoom. */
    MapStatus apply(MapStatus current) {
        return status != null ? status : new MapStatus(target, current.zoom);
    }
}
