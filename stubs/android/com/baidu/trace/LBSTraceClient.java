// Stand-in for the Baidu trace SDK's client: while a trace runs it gathers the newest position known
// to Android's LocationManager (GPS and network providers) once per gather interval on the main
// looper, and answers the trace service's distance, real-time location and entity list queries in
// the service's JSON shape.
package com.baidu.trace;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.baidu.location.LocationClient;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Points live only in a static map in this process, shared by every client, while the SDK uploads
 * them to the trace service.
 */
public class LBSTraceClient {
    // Gathered points per entity, as the service keeps them: {time in s, latitude, longitude}.
    private static final Map<String, List<double[]>> tracks = new HashMap<String, List<double[]>>();
    private static final List<String> PROVIDERS = Arrays.asList(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER);
    private final LocationManager manager;
    private int gatherInterval = 5;
    // Entity of the running trace; null when no trace runs.
    private String entityName;
    private final Handler handler = new Handler(Looper.getMainLooper());

    // Gathers the newest known position now and again after each gather interval.
    private final Runnable gather = new Runnable() {
        @Override
        public void run() {
            Location last = LocationClient.newestKnown(manager, PROVIDERS);
            if (last != null) {
                record(last);
            }
            handler.postDelayed(this, gatherInterval * 1000L);
        }
    };

    public LBSTraceClient(Context context) {
        manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /** High accuracy is the only mode: both providers are used. */
    public void setLocationMode(LocationMode mode) {
    }

    /** Seconds between gathered positions; nothing is packed or uploaded. */
    public void setInterval(int gatherInterval, int packInterval) {
        this.gatherInterval = gatherInterval;
    }

    /** Nothing is uploaded, so the protocol does not matter. */
    public void setProtocolType(int type) {
    }

    /** Starts gathering for the trace's entity, beginning with the last known position. */
    public void startTrace(Trace trace, OnStartTraceListener listener) {
        if (entityName == null) {
            entityName = trace.entityName;
            gather.run();
        }
        listener.onTraceCallback(0, "success");
    }

    public void stopTrace(Trace trace, OnStopTraceListener listener) {
        if (entityName == null) {
            listener.onStopTraceFailed(1, "trace not started");
            return;
        }
        onDestroy();
        listener.onStopTraceSuccess();
    }

    /** Stops gathering. */
    public void onDestroy() {
        handler.removeCallbacks(gather);
        entityName = null;
    }

    private void record(Location location) {
        if (entityName == null) {
            return;
        }
        synchronized (tracks) {
            List<double[]> points = tracks.get(entityName);
            if (points == null) {
                points = new ArrayList<double[]>();
                tracks.put(entityName, points);
            }
            points.add(new double[]{System.currentTimeMillis() / 1000, location.getLatitude(), location.getLongitude()});
        }
    }

    /** Answers {"status":0,"distance":metres} along the entity's points gathered between the times. */
    public void queryDistance(long serviceId, String entityName, int isProcessed, String processOption,
                              String supplementMode, int startTime, int endTime, OnTrackListener listener) {
        // serviceId, isProcessed, processOption and supplementMode are ignored, so the distance is
        // always the raw great-circle sum; the service can denoise, bind points to roads and fill
        // gaps.
        double distance = 0;
        synchronized (tracks) {
            double[] previous = null;
            List<double[]> points = tracks.get(entityName);
            for (double[] point : points == null ? new ArrayList<double[]>() : points) {
                if (point[0] < startTime || point[0] > endTime) {
                    continue;
                }
                if (previous != null) {
                    distance += haversine(previous, point);
                }
                previous = point;
            }
        }
        listener.onQueryDistanceCallback("{\"status\":0,\"message\":\"success\",\"entity_name\":"
                + JSONObject.quote(entityName) + ",\"distance\":" + distance + "}");
    }

    /** Answers with the running trace's newest point, or (0, 0) when there is none. */
    public void queryRealtimeLoc(long serviceId, OnEntityListener listener) {
        // serviceId is ignored; the entity is the running trace's.
        TraceLocation location = new TraceLocation();
        location.coordType = 1;
        synchronized (tracks) {
            List<double[]> points = tracks.get(entityName);
            if (points != null && !points.isEmpty()) {
                double[] point = points.get(points.size() - 1);
                location.setLatitude(point[1]);
                location.setLongitude(point[2]);
            }
        }
        listener.onReceiveLocation(location);
    }

    /**
     * Answers {"status":0,"size":n,"total":n,"entities":[{"entity_name":..,"realtime_point":
     * {"loc_time":..,"location":[lng,lat]}}]} for the named entities (all when entityNames is
     * empty) whose newest point is at or after activeTime, one page of them.
     */
    public void queryEntityList(long serviceId, String entityNames, String columnKey, int returnType,
                                int activeTime, int pageSize, int pageIndex, OnEntityListener listener) {
        // serviceId, columnKey and returnType are ignored, while the service reads them to filter
        // and shape the list.
        List<String> entities = new ArrayList<String>();
        synchronized (tracks) {
            String[] names = entityNames.isEmpty() ? tracks.keySet().toArray(new String[0]) : entityNames.split(",");
            for (String name : names) {
                List<double[]> points = tracks.get(name);
                if (points == null || points.isEmpty() || points.get(points.size() - 1)[0] < activeTime) {
                    continue;
                }
                double[] point = points.get(points.size() - 1);
                entities.add("{\"entity_name\":" + JSONObject.quote(name) + ",\"realtime_point\":{\"loc_time\":"
                        + (long) point[0] + ",\"location\":[" + point[2] + "," + point[1] + "]}}");
            }
        }
        int from = Math.min(entities.size(), (pageIndex - 1) * pageSize);
        List<String> page = entities.subList(from, Math.min(entities.size(), from + pageSize));
        StringBuilder json = new StringBuilder("{\"status\":0,\"message\":\"success\",\"total\":")
                .append(entities.size()).append(",\"size\":").append(page.size()).append(",\"entities\":[");
        for (int i = 0; i < page.size(); i++) {
            json.append(i > 0 ? "," : "").append(page.get(i));
        }
        listener.onQueryEntityListCallback(json.append("]}").toString());
    }

    private static double haversine(double[] a, double[] b) {
        double lat1 = Math.toRadians(a[1]);
        double lat2 = Math.toRadians(b[1]);
        double dLat = lat2 - lat1;
        double dLng = Math.toRadians(b[2] - a[2]);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(h));
    }
}
