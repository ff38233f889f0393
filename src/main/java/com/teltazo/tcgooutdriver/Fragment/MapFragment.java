/*
 * Shows the device's position on a map, marks nearby drivers fetched from the server, and opens a
 * driver list. Each location fix is stored in latitude and longitude, recenters the map and posts
 * message 4097. That message starts a thread running loadDriverList, which sends the stored
 * coordinates to "GetRoundDriver", keeps the reply in driverArray and resultMessage, and posts
 * 4099, 4100 or 0 back to the handler. Only the handler then changes the map. onCreateView builds
 * the map and the location client before onStart, onStop and the listener use them.
 */
package com.teltazo.tcgooutdriver.Fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BaiduMapOptions;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.map.TextureMapView;
import com.baidu.mapapi.model.LatLng;
import com.teltazo.tcgooutdriver.Map.DriverListActivity;
import com.teltazo.tcgooutdriver.R;
import com.teltazo.tcgooutdriver.net.ApiClient;
import com.teltazo.tcgooutdriver.net.ApiResponse;
import com.teltazo.tcgooutdriver.util.ToastUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MapFragment extends Fragment implements View.OnClickListener {
    /**
     * 视图
     */
    View rootView;
    /**
     * Recreated each time initViews runs; the lifecycle methods below forward to it.
     */
    private TextureMapView mapView;
    private TextView locateButton;
    private TextView listButton;
    private TextView requestButton;
    private LinearLayout mapContainer;

    /**
     * 百度地图元素
     */
    private BaiduMap baiduMap;
    /**
     * Started in initLocation, restarted in onStart if not running, and stopped in onStop.
     */
    private LocationClient locationClient;
    private MapLocationListener locationListener;
    /**
     * Overwritten by every createMarker call, so after a batch it holds only the last driver's
     * icon.
     */
    private BitmapDescriptor markerIcon;
    /**
     * Rebuilt on every 4099 message; it holds only the markers of the latest reply.
     */
    private List<OverlayOptions> overlays;

    /**
     * 地理位置
     */
    private boolean isFirstLocate = true;
    /**
     * Stays 0 until the first fix, so an earlier request or locate tap uses 0,0.
     */
    private double latitude = 0;
    private double longitude = 0;

    /**
     * JSON
     */
    private JSONArray driverArray;
    /**
     * Written on the worker thread in loadDriverList and shown by the 4100 branch.
     */
    private String resultMessage;

    /**
     * Filled in the same order markers are added, so entry i is the phone of the i-th marker.
     * Skipped drivers add no entry.
     */
    private List<String> phoneNumbers = new ArrayList<String>();

    /**
     * Given to every marker; nothing in this class changes it.
     */
    private int markerZIndex = 0;

    /**
     * Built with no Looper argument, so it runs messages on the thread that creates the fragment.
     * Results from worker threads reach the map only through here.
     */
    final Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    // An IOException in loadDriverList leads here: old markers go and an error
                    // toast shows.
                    baiduMap.clear();
                    ToastUtil.showToastRes(getActivity(), R.string.httpErrorLog, 1000);
                    break;
                /*
                 *  连接服务器
                 */
                case 4097:
                    // The request runs on its own thread so the handler's thread is not held while
                    // waiting. Each 4097 message starts a new thread.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            loadDriverList();
                        }
                    }).start();
                    break;
                /*
                 *  显示司机列表
                 */
                case 4099:
                    overlays = new ArrayList<OverlayOptions>();
                    phoneNumbers.clear();
                    // clear() removes every marker of the previous round, so a null or empty
                    // array leaves none and a new batch replaces them.
                    baiduMap.clear();
                    if(driverArray!=null && driverArray.length()>0){
                        for(int i=0;i<driverArray.length();i++){
                            JSONObject json = driverArray.optJSONObject(i);
                            // Drivers with an empty latitude or longitude, or one that is not a
                            // number, get no marker.
                            if(!TextUtils.isEmpty(json.optString("Latitude")) && !TextUtils.isEmpty(json.optString("Longitude"))){
                                double lat, lng;
                                try {
                                    // For example "31.35" parses to 31.35. Text such as "abc"
                                    // throws and the driver is skipped by the continue.
                                    lat = Double.parseDouble(json.optString("Latitude"));
                                    lng = Double.parseDouble(json.optString("Longitude"));
                                } catch (NumberFormatException e) {
                                    continue;
                                }
                                String userName = json.optString("LogUser");
                                String phone = json.optString("LogUserTel");
                                LatLng  point = new LatLng(lat,lng);
                                // optInt gives 0 when the key is missing. Only 1 and 3 pick an
                                // icon in createMarker.
                                int status = json.optInt("DriveState");
                                overlays.add(createMarker(point,userName,status,phone));
                            }
                        }
                        // Runs only when the array has entries, after all markers are built.
                        baiduMap.addOverlays(overlays);
                    }
                    break;
                /*
                 *  服务器返回失败
                 */
                case 4100:
                    // The server answered with a code other than 1; its message is shown and the
                    // markers are removed.
                    baiduMap.clear();
                    ToastUtil.showToast(getActivity(), resultMessage, 1000);
                    break;
            }
        }

        ;
    };

    /*
     * 标记司机信息
     */
    private OverlayOptions createMarker(LatLng point, String name, int driverStatus, String phone) {
        // Inflates the marker layout, fills in the name and status icon, and turns the view into a
        // bitmap with fromView. It also records the phone. Status 1 gets the xian image and 3 the
        // mang image. Any other value keeps the layout's own background.
        View marker = LayoutInflater.from(getActivity()).inflate(R.layout.window_locationinfo, null);
        ImageView status = (ImageView) marker.findViewById(R.id.orderstatus);
        TextView userName = (TextView) marker.findViewById(R.id.names);
        userName.setText(name);
        if (driverStatus == 1) {
            status.setBackgroundResource(R.mipmap.xian);

        } else if (driverStatus == 3) {
            status.setBackgroundResource(R.mipmap.mang);
        }
        markerIcon = BitmapDescriptorFactory
                .fromView(marker);

        MarkerOptions options = new MarkerOptions().position(point).icon(markerIcon).zIndex(markerZIndex).draggable(false);
        phoneNumbers.add(phone);
        return options;
    }

    /*
     *  定位
     */

    private void initLocation() {
        // The application context keeps the client from holding the activity.
        locationClient = new LocationClient(getActivity().getApplicationContext());
        locationListener = new MapLocationListener();
        locationClient.registerLocationListener(locationListener);
        LocationClientOption option = new LocationClientOption();

        option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);//设置定位模式：高精度

        // bd09ll is the coordinate type the Baidu map draws in, so fixes can go straight to the
        // map.
        option.setCoorType("bd09ll");
        option.setIsNeedAddress(true);
        option.setIsNeedLocationPoiList(true);
        option.setOpenGps(true);
        // 30 * 1000 = 30000 ms, so a fix about every 30 s, and each fix also refreshes the driver
        // markers.
        option.setScanSpan(30 * 1000);
        option.setNeedDeviceDirect(true);

        locationClient.setLocOption(option);
        locationClient.start();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //在使用SDK各组件之前初始化context信息，传入ApplicationContext
        SDKInitializer.initialize(getActivity().getApplicationContext());
        rootView = LayoutInflater.from(getActivity())
                .inflate(R.layout.fragment_map, container, false);
        initViews(rootView);
        // Runs after initViews because the listener writes to baiduMap.
        initLocation();
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The map view needs the fragment's destroy, pause and resume forwarded to it.
        mapView.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
        // Every resume asks for a fresh driver list with the last known coordinates.
        handler.sendEmptyMessage(4097);
    }

    private void initViews(View rootView) {
        listButton = (TextView) rootView.findViewById(R.id.list);
        listButton.setOnClickListener(this);
        mapContainer = (LinearLayout) rootView.findViewById(R.id.mapLayout);
        requestButton = (TextView) rootView.findViewById(R.id.requ);
        requestButton.setOnClickListener(this);

        locateButton = (TextView) rootView.findViewById(R.id.loc);
        locateButton.setOnClickListener(this);
        BaiduMapOptions options = new BaiduMapOptions();
        options.compassEnabled(false);  //隐藏指南针
        options.zoomControlsEnabled(false); //隐藏缩放控件
        options.scaleControlEnabled(false); //隐藏比例尺控件
        // A view made again replaces the map of the one before, which is released here.
        if (mapView != null) {
            mapView.onDestroy();
        }
        mapView = new TextureMapView(getActivity(), options);
        // Removes the child at index 1 of the new map view before it is added to the container.
        mapView.removeViewAt(1);
        mapContainer.addView(mapView);
        baiduMap = mapView.getMap();
        baiduMap.setMyLocationEnabled(true);
        // Fixed starting center at zoom 15. It is kept until the first fix animates the map away.
        LatLng centerPoint = new LatLng(31.358383, 120.952884);
        MapStatusUpdate statusUpdate = MapStatusUpdateFactory.newMapStatus(new MapStatus.Builder().target(centerPoint).zoom(15.f).build());
        baiduMap.setMapStatus(statusUpdate);


    }

    @Override
    public void onStart() {
        super.onStart();
        // The first start happened in initLocation, so the isStarted check avoids starting twice.
        // After onStop it restarts the client.
        baiduMap.setMyLocationEnabled(true);
        if (!locationClient.isStarted()) {
            locationClient.start();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stopping the client ends the 30 s fixes, and with them the automatic driver refreshes.
        baiduMap.setMyLocationEnabled(false);
        locationClient.stop();
    }

    /**
     * 加载司机列表
     */

    private void loadDriverList() {
        Map<String, Object> params = new HashMap<>();
        // Sends the last fix from the listener, or 0,0 before any fix.
        params.put("lng", longitude);
        params.put("lat", latitude);
        try {
            ApiResponse response = ApiClient.request("GetRoundDriver", params);

            resultMessage = response.getMessage();
            // A code of 1 means success. Any other code goes to 4100 with the server's message.
            if (response.getCode() == 1) {
                Object data = response.getData();
                // A JSON null arrives as the text "null" and means no driver is near.
                if (data != null && !String.valueOf(data).equals("null"))
                    driverArray = (JSONArray) data;
                else
                    driverArray = null;
                // Posted even when driverArray is null, so the map still clears.
                handler.sendEmptyMessage(4099);
            } else {
                handler.sendEmptyMessage(4100);
            }
        } catch (IOException e) {
            e.printStackTrace();
            // Network failure goes to message 0, which clears markers and shows the error toast.
            handler.sendEmptyMessage(0);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            /*
             *  定位当前位置
             */
            case R.id.loc:
                moveToCurrentLocation();
                break;
            /*
             *  查看司机列表
             */
            case R.id.list:
                Intent intent = new Intent(getActivity(), DriverListActivity.class);
                // String concatenation gives the array's JSON text, or "null" when none is loaded.
                intent.putExtra("data", driverArray + "");
                startActivity(intent);

                break;
        }

    }

    private void moveToCurrentLocation() {
        // Jumps without animation to the last fix, or to 0,0 if none has arrived.
        LatLng ll = new LatLng(latitude, longitude);
        MapStatusUpdate cameraUpdate = MapStatusUpdateFactory.newLatLng(ll);
        baiduMap.setMapStatus(cameraUpdate);
    }

    public class MapLocationListener implements BDLocationListener {
        @Override
        public void onReceiveLocation(BDLocation location) {
            // Feeds the SDK's own-position layer with the fix's direction and coordinates.
            MyLocationData data = new MyLocationData.Builder()
                    .accuracy(0)
                    // 此处设置开发者获取到的方向信息，顺时针0-360
                    .direction(location.getDirection()).latitude(location.getLatitude())
                    .longitude(location.getLongitude())
                    .build();
            // 设置定位数据
            baiduMap.setMyLocationData(data);

            latitude = location.getLatitude();
            longitude = location.getLongitude();

            LatLng ll = new LatLng(location.getLatitude(),
                    location.getLongitude());
            MapStatusUpdate cameraUpdate = MapStatusUpdateFactory.newLatLng(ll);
            // Every fix animates the map back to the device, so a pan by the user lasts only until
            // the next fix.
            baiduMap.animateMapStatus(cameraUpdate);
            // Each fix triggers a driver refresh around the new coordinates.
            handler.sendEmptyMessage(4097);

        }
    }
}
