// Stand-in for the Baidu location SDK's LocationClient: fixes come from Android's LocationManager
// (GPS and network providers) on the main looper, the address from Geocoder.
package com.baidu.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class LocationClient implements LocationListener {
    private final Context context;
    private final LocationManager manager;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
    private LocationClientOption option = new LocationClientOption();
    private boolean started;
    // A fix was asked for before any provider knew a position; the next update answers it.
    private boolean waiting;

    // Delivers a fix and, with a scan span of a second or more, the next one after that span.
    private final Runnable scan = new Runnable() {
        @Override
        public void run() {
            deliver();
            if (started && option.scanSpan >= 1000) {
                handler.postDelayed(this, option.scanSpan);
            }
        }
    };

    private final Runnable once = new Runnable() {
        @Override
        public void run() {
            deliver();
        }
    };

    public LocationClient(Context context) {
        this.context = context;
        manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public void registerLocationListener(BDLocationListener listener) {
        listeners.add(listener);
    }

    public void setLocOption(LocationClientOption option) {
        this.option = option;
    }

    public boolean isStarted() {
        return started;
    }

    public void start() {
        if (started) {
            return;
        }
        started = true;
        for (String provider : providers()) {
            manager.requestLocationUpdates(provider, option.scanSpan, 0, this, Looper.getMainLooper());
        }
        handler.post(scan);
    }

    public void stop() {
        started = false;
        waiting = false;
        manager.removeUpdates(this);
        handler.removeCallbacks(scan);
        handler.removeCallbacks(once);
    }

    /** Asks for one fix now; 0 when asked, 1 when the client is not started. */
    public int requestLocation() {
        if (!started) {
            return 1;
        }
        handler.post(once);
        return 0;
    }

    @Override
    public void onLocationChanged(Location location) {
        if (waiting) {
            deliver();
        }
    }

    private List<String> providers() {
        List<String> providers = new ArrayList<String>();
        if (option.openGps) {
            providers.add(LocationManager.GPS_PROVIDER);
        }
        providers.add(LocationManager.NETWORK_PROVIDER);
        return providers;
    }

    /** The newest position the providers know, or null; the trace stand-in gathers with it too. */
    public static Location newestKnown(LocationManager manager, List<String> providers) {
        Location best = null;
        for (String provider : providers) {
            Location location = manager.getLastKnownLocation(provider);
            if (location != null && (best == null || location.getTime() > best.getTime())) {
                best = location;
            }
        }
        return best;
    }

    /** Sends the newest known position to the listeners, or waits for one. */
    private void deliver() {
        Location best = newestKnown(manager, providers());
        waiting = best == null;
        // With no known position this stub delivers nothing and waits for an update. The SDK still
        // calls back, with a BDLocation whose location type gives the failure.
        if (best == null) {
            return;
        }
        String addrStr = "";
        String describe = "";
        if (option.needAddress || option.needDescribe) {
            try {
                List<Address> found = new Geocoder(context).getFromLocation(best.getLatitude(), best.getLongitude(), 1);
                if (found != null && !found.isEmpty()) {
                    Address address = found.get(0);
                    StringBuilder lines = new StringBuilder();
                    for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                        lines.append(address.getAddressLine(i));
                    }
                    String place = address.getFeatureName();
                    if (option.needAddress) {
                        addrStr = lines.toString();
                    }
                    if (option.needDescribe && !TextUtils.isEmpty(place)) {
                        describe = "在" + place + "附近";
                    }
                }
            } catch (IOException e) {
                // No geocoder service: the fix goes out without an address.
            }
        }
        BDLocation fix = new BDLocation(best.getLatitude(), best.getLongitude(),
                option.needDirect ? best.getBearing() : 0, addrStr, describe);
        for (BDLocationListener listener : new ArrayList<BDLocationListener>(listeners)) {
            listener.onReceiveLocation(fix);
        }
    }
}
