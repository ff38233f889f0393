/*
 * Subclasses supply the overlay options. addToMap puts each one on the map and records it, and
 * zoomToSpan fits the camera to the positions found in those records. zoomToSpan therefore sees
 * only what addToMap added, and a second addToMap adds and records everything again. Nothing here
 * removes overlays.
 */
package com.teltazo.tcgooutdriver.overlayutil;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.map.PolylineOptions;
import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

/**
 * Puts a route's overlays on a map and fits the map to them.
 */
public abstract class RouteOverlay implements BaiduMap.OnMarkerClickListener {
    protected final BaiduMap baiduMap;
    /**
     * Holds the options, not the map's overlays, so their positions can be read back later.
     */
    private final List<OverlayOptions> added = new ArrayList<OverlayOptions>();

    public RouteOverlay(BaiduMap baiduMap) {
        this.baiduMap = baiduMap;
    }

    /** The overlays that draw the route. */
    public abstract List<OverlayOptions> getOverlayOptions();

    public void addToMap() {
        // getOverlayOptions is called afresh on each addToMap.
        for (OverlayOptions options : getOverlayOptions()) {
            baiduMap.addOverlay(options);
            added.add(options);
        }
    }

    /** Centres the map on the added overlays at the closest zoom that still shows them all. */
    public void zoomToSpan() {
        List<LatLng> points = new ArrayList<LatLng>();
        for (OverlayOptions options : added) {
            if (options instanceof MarkerOptions) {
                points.add(((MarkerOptions) options).getPosition());
            } else if (options instanceof PolylineOptions) {
                points.addAll(((PolylineOptions) options).getPoints());
            }
        }
        if (points.isEmpty()) {
            return;
        }
        // Starting from the opposite extremes lets the first point set all four bounds.
        double minLat = 90, maxLat = -90, minLng = 180, maxLng = -180;
        for (LatLng p : points) {
            minLat = Math.min(minLat, p.latitude);
            maxLat = Math.max(maxLat, p.latitude);
            minLng = Math.min(minLng, p.longitude);
            maxLng = Math.max(maxLng, p.longitude);
        }
        // One zoom level halves the degrees shown; level 0 shows all 360.
        double span = Math.max(maxLat - minLat, maxLng - minLng);
        // For example, a span of 0.05 degrees gives 360 / 0.05 = 7200, log2 of about 12.8, floored
        // to 12. A single point gives span 0 and zoom 21.
        double zoom = span <= 0 ? 21 : Math.floor(Math.log(360 / span) / Math.log(2));
        // The centre is the midpoint of the bounding box, not the average of the points.
        LatLng centre = new LatLng((minLat + maxLat) / 2, (minLng + maxLng) / 2);
        baiduMap.setMapStatus(MapStatusUpdateFactory.newMapStatus(new MapStatus.Builder()
                .target(centre).zoom((float) Math.max(3, Math.min(21, zoom))).build()));
    }

    /** Route markers do nothing when tapped, so the map handles the tap. */
    @Override
    public boolean onMarkerClick(Marker marker) {
        return false;
    }
}
