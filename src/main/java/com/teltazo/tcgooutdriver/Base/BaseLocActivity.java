/*
 * Every locating call goes through the client created in onCreate, so setLocating and
 * resumeLocation must only be called after onCreate has run. The client moves between a single-fix
 * mode and a periodic mode, and each fix is written to three places, so other code can read the
 * last position without holding this screen.
 */
package com.teltazo.tcgooutdriver.Base;

import android.os.Bundle;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.teltazo.tcgooutdriver.MyApplication;

/**
 * Base of the screens that send the driver's position. One fix is taken when the screen is
 * created; setLocating(true) keeps locating every "Focustime" seconds (saved in "userInfo").
 * Every fix is kept here, in MyApplication and as "userLat"/"userLng" in "userInfo".
 */
public class BaseLocActivity extends BaseActivity {
    /**
     * Latitude and longitude start at 0 until the first fix arrives.
     */
    public double latitude;
    public double longitude;
    public String address = "";
    public String locationDescription = "";

    private LocationClient locationClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        locationClient = new LocationClient(getApplicationContext());
        locationClient.registerLocationListener(new BDLocationListener() {
            @Override
            public void onReceiveLocation(BDLocation location) {
                // The fields are overwritten on every fix with whatever the fix carries.
                latitude = location.getLatitude();
                longitude = location.getLongitude();
                address = location.getAddrStr();
                locationDescription = location.getLocationDescribe();
                MyApplication.latitude = latitude;
                MyApplication.longitude = longitude;
                MyApplication.currentAddress = address;
                // apply() writes in the background, and the coordinates are stored as strings, so
                // readers must parse them back to doubles.
                getSharedPreferences("userInfo", MODE_PRIVATE).edit()
                        .putString("userLat", String.valueOf(latitude))
                        .putString("userLng", String.valueOf(longitude))
                        .apply();
            }
        });
        // A span of 0 gives one fix as the screen opens.
        locate(0);
    }

    /** Restarts the client; a scan span under 1000 ms gives a single fix. */
    private void locate(int scanSpan) {
        LocationClientOption option = new LocationClientOption();
        option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
        option.setCoorType("bd09ll");
        option.setIsNeedAddress(true);
        option.setIsNeedLocationDescribe(true);
        option.setOpenGps(true);
        option.setScanSpan(scanSpan);
        // The client is stopped first so that each call restarts it with this option rather than
        // keeping the old one.
        locationClient.stop();
        locationClient.setLocOption(option);
        locationClient.start();
    }

    /** true locates every "Focustime" seconds from now on; false stops locating. */
    public void setLocating(boolean locating) {
        if (locating) {
            // For example, Focustime 30 gives a 30000 ms span; a missing Focustime gives 0, so the
            // client takes a single fix instead of locating periodically.
            locate(getSharedPreferences("userInfo", MODE_PRIVATE).getInt("Focustime", 0) * 1000);
        } else {
            locationClient.stop();
        }
    }

    /** Asks for a fresh fix now. */
    public void resumeLocation() {
        // A started client is asked for an extra fix. A stopped one, for example after
        // setLocating(false), is restarted in single-fix mode, which drops any periodic span.
        if (locationClient.isStarted()) {
            locationClient.requestLocation();
        } else {
            locate(0);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stopping here ends locating so no fixes keep arriving for a finished screen.
        locationClient.stop();
    }
}
