/*
 * Shows the map while the driver heads to the order's start point, and lets the driver call the
 * customer, cancel the order or report arrival. onCreate reads the stored order from the orderInfo
 * preferences, builds the map and starts the location client. The first fix triggers a biking
 * route search from the driver's position to the start point, and the route is drawn when exactly
 * one comes back. A countdown runs from 480 to 0 alongside. Cancelling and arriving each call the
 * server on a new thread and report back through messageHandler; on success it clears or trims the
 * stored order and closes the screen, opening WaittingActivity after arrival.
 */
package com.teltazo.tcgooutdriver;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BaiduMapOptions;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.map.TextureMapView;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.RouteLine;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.route.BikingRoutePlanOption;
import com.baidu.mapapi.search.route.BikingRouteResult;
import com.baidu.mapapi.search.route.DrivingRouteResult;
import com.baidu.mapapi.search.route.IndoorRouteResult;
import com.baidu.mapapi.search.route.MassTransitRouteResult;
import com.baidu.mapapi.search.route.OnGetRoutePlanResultListener;
import com.baidu.mapapi.search.route.PlanNode;
import com.baidu.mapapi.search.route.RoutePlanSearch;
import com.baidu.mapapi.search.route.TransitRouteResult;
import com.baidu.mapapi.search.route.WalkingRouteResult;
import com.teltazo.tcgooutdriver.Base.BaseActivity;
import com.teltazo.tcgooutdriver.CustomView.MyChronometer;
import com.teltazo.tcgooutdriver.dialog.LoadingDialogHelper;
import com.teltazo.tcgooutdriver.net.ApiClient;
import com.teltazo.tcgooutdriver.net.ApiResponse;
import com.teltazo.tcgooutdriver.overlayutil.BikingRouteOverlay;
import com.teltazo.tcgooutdriver.overlayutil.RouteOverlay;
import com.teltazo.tcgooutdriver.util.SmsSender;
import com.teltazo.tcgooutdriver.util.TimeUtil;
import com.teltazo.tcgooutdriver.util.ToastUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered with mSearch as its route listener; only the biking callback does any work, and the
 * other route types are left empty.
 */
public class OrderInPlaceActivity extends BaseActivity implements View.OnClickListener, OnGetRoutePlanResultListener {
    /**
     * Set in initMap to the most recently created instance of this screen, cleared when it is
     * destroyed.
     */
    public static OrderInPlaceActivity instance;
    private String userId;
    private String orderNo;
    private Intent intent;
    private Context context;
    /**
     * Latest fix from LocationReceiver, 0.0 until the first fix arrives; notifyArrival and
     * cancelOrder send it as it stands.
     */
    private double curLat;
    private double curLng;
    private ImageView ordercancelBack;
    private TextView OrderCancel;
    private LinearLayout msgLayout;
    private TextView messageTv;
    private LinearLayout maplayout;
    private TextView waitterName;
    private ImageView callWaitter;
    private String orderInfo;
    private MyChronometer countdown;
    private Button btn_InPlace;
    private TextureMapView mMapView;
    private BaiduMap mBaiduMap;

    private SharedPreferences userInfoPrefs;
    private SharedPreferences orderInfoPrefs;
    private SharedPreferences.Editor orderEditor;
    /**
     * The order's start point, parsed by readOrderDetails and used as the route's destination; 0.0
     * if orderInfo cannot be parsed.
     */
    private double startLat;
    private double startLng;
    /**
     * Customer number from the UserTell field, null if parsing fails; the call button and the SMS
     * step check it with TextUtils.isEmpty.
     */
    private String userPhone;
    private boolean orderGoOn;
    RoutePlanSearch mSearch = null;
    int mIndex = -1;
    private RouteLine route = null;
    RouteOverlay overlay = null;

    private boolean isFirstLoc = true; // 是否首次定位
    private LocationClient mLocationClient;
    private LocationReceiver mReceiver;
    /**
     * Reply data from ArriveAddress, set on the worker thread before 4098 is posted; 4098 casts it
     * to String for the SMS text.
     */
    private Object arriveData;
    private String smsContent;
    /**
     * Server message set by notifyArrival or cancelOrder before they post their result, shown by
     * 4099 and 8195.
     */
    private String resultMsg;

    private void showExitDialog(String cancelMsg) {
        final View view = LayoutInflater.from(context).inflate(R.layout.dialog_exit, null);
        final Dialog dialog = new AlertDialog.Builder(context).create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        // 为确认框设置内容,如果不设置就是一个空白的框显示出来了
        dialog.getWindow().setContentView(view);
        TextView tv_content = (TextView) view.findViewById(R.id.tv_content);
        Button exit = (Button) view.findViewById(R.id.exit);
        Button cancel = (Button) view.findViewById(R.id.cancel);
        tv_content.setText(cancelMsg);
        exit.setText("确认");
        exit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Confirming posts 8193, which runs cancelOrder on a new thread; the other button
                // only closes the dialog.
                messageHandler.sendEmptyMessage(8193);
                dialog.dismiss();
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * 取消订单
     */
    private void cancelOrder(String orderNum, double lng, double lat) {
        Map<String, Object> params = new HashMap<>();
        // Runs on the worker thread started by 8193; the reported position is the last fix, 0.0
        // before any.
        params.put("DrivingId", userId);
        params.put("OrderNum", orderNum);
        params.put("Lng", lng);
        params.put("Lat", lat);
        try {
            ApiResponse response = ApiClient.request("CancelOrder", params);
            resultMsg = response.getMessage();
            // Code 1 posts 8194, which clears all stored order data and closes the screen; any
            // other code posts 8195 with the server's message, and an IOException posts 0.
            if (response.getCode() == 1) {
                //取消成功
                messageHandler.sendEmptyMessage(8194);
            } else {
                //取消失败
                messageHandler.sendEmptyMessage(8195);
            }
        } catch (IOException e) {
            e.printStackTrace();
            messageHandler.sendEmptyMessage(0);
        }
    }

    private void showCallDialog(String title, String content) {
        final View view = LayoutInflater.from(context).inflate(R.layout.dialog_call, null);
        final Dialog dialog = new AlertDialog.Builder(context).create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        // 为确认框设置内容,如果不设置就是一个空白的框显示出来了
        dialog.getWindow().setContentView(view);
        TextView tv_title = (TextView) view.findViewById(R.id.tv_title);
        TextView tv_content = (TextView) view.findViewById(R.id.tv_content);
        Button cancel = (Button) view.findViewById(R.id.cancel);
        Button call = (Button) view.findViewById(R.id.call);
        tv_title.setText(title);
        tv_content.setText(content);

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        call.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 给客户打电话
                Intent myIntentDial = new Intent("android.intent.action.CALL", Uri.parse("tel:" + content));
                // content is the number shown in the dialog; ACTION_CALL places the call directly
                // rather than opening the dialer, which Android allows only with the CALL_PHONE
                // permission.
                startActivity(myIntentDial);
                dialog.dismiss();
            }
        });
    }

    /**
     * Besides the map, this loads userId, orderNo and the raw orderInfo JSON. It must run before
     * readOrderDetails, which parses orderInfo.
     */
    private void initMap() {
        // Kept in the field and reused by 4098 to open WaittingActivity, with no extras.
        intent = new Intent();
        instance = this;
        context = this;
        orderGoOn = getIntent().getBooleanExtra("OrderGoOn", false);
        userInfoPrefs = getSharedPreferences("userInfo", MODE_PRIVATE);
        userId = userInfoPrefs.getString("userId", "");
        orderInfoPrefs = getSharedPreferences("orderInfo", MODE_PRIVATE);
        orderEditor = orderInfoPrefs.edit();
        // Both default to an empty string when nothing is stored, and an empty orderInfo then
        // fails to parse in readOrderDetails.
        orderInfo = orderInfoPrefs.getString("orderInfo", "");
        orderNo = orderInfoPrefs.getString("OrderNo", "");
        ordercancelBack = (ImageView) findViewById(R.id.back);
        ordercancelBack.setOnClickListener(this);
        OrderCancel = (TextView) findViewById(R.id.OrderCancel);
        OrderCancel.setOnClickListener(this);
        msgLayout = (LinearLayout) findViewById(R.id.msg_layout);
        messageTv = (TextView) findViewById(R.id.message);
        maplayout = (LinearLayout) findViewById(R.id.maplayout);
        waitterName = (TextView) findViewById(R.id.waitterName);
        callWaitter = (ImageView) findViewById(R.id.callWaitter);
        callWaitter.setOnClickListener(this);
        countdown = (MyChronometer) findViewById(R.id.countdown);
        btn_InPlace = (Button) findViewById(R.id.btn_InPlace);
        btn_InPlace.setOnClickListener(this);

        // The map starts on this fixed point at zoom 15; once a route is found, zoomToSpan refits
        // the map to it.
        LatLng centerLatLng = new LatLng(31.358383, 120.952884);

        BaiduMapOptions options = new BaiduMapOptions();
        //隐藏指南针
        options.compassEnabled(false);
        //隐藏缩放控件
        options.zoomControlsEnabled(false);
        //隐藏比例尺
        options.scaleControlEnabled(false);

        mMapView = new TextureMapView(this, options);
        //隐藏logo
        mMapView.removeViewAt(1);
        maplayout.addView(mMapView);
        mBaiduMap = mMapView.getMap();
        //开启定位图层
        mBaiduMap.setMyLocationEnabled(true);
        //地图初始化
        MapStatusUpdate mapStatusUpdate = MapStatusUpdateFactory.newMapStatus(
                new MapStatus.Builder().target(centerLatLng).zoom(15f).build());
        mBaiduMap.setMapStatus(mapStatusUpdate);
        // Route results come back through this class's OnGetRoutePlanResultListener methods;
        // mSearch is destroyed in onDestroy.
        mSearch = RoutePlanSearch.newInstance();
        mSearch.setOnGetRoutePlanResultListener(this);

    }

    /**
     * 定位服务
     */
    private void initLocation() {
        // Created with the application context and stopped in onDestroy; mReceiver gets every fix.
        mLocationClient = new LocationClient(getApplicationContext());  //声明LocationClient类
        mReceiver = new LocationReceiver();
        mLocationClient.registerLocationListener(mReceiver);
        //设置定位参数
        LocationClientOption option = new LocationClientOption();
        //设置定位模式：高精度、低功耗、仅设备
        option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
        //返回的定位结果是百度经纬度，默认值gcj02
        option.setCoorType("bd09ll");
        option.setIsNeedAddress(true); //可选，设置是否需要地址信息，默认不需要
        option.setIsNeedLocationPoiList(true); //可选，默认false,设置是否需要POI结果，可以在BDLocation.getPoiList().获取
        //可选，设置是否使用gps，默认false,使用高精度和仅用设备两种定位模式的，参数必须设置为true
        option.setOpenGps(true);
        //设置发起定位请求的间隔时间，ms
        option.setScanSpan(5000);
        option.setNeedDeviceDirect(true); //可选，设置是否需要设备方向结果
        // With a 5000 ms scan span, LocationReceiver refreshes curLat and curLng about every five
        // seconds.
        mLocationClient.setLocOption(option);
        //开启定位
        mLocationClient.start();
    }

    /**
     * 读取订单详情
     */
    private void readOrderDetails() {
        try {
            // An empty or malformed orderInfo throws JSONException here, which is caught, leaving
            // startLat and startLng at 0.0 and userPhone null.
            JSONObject jsonObject = new JSONObject(orderInfo);
            // optString returns an empty string for a missing key, and parseDouble then throws
            // NumberFormatException, which this catch does not cover.
            startLat = Double.parseDouble(jsonObject.optString("StartLat"));
            startLng = Double.parseDouble(jsonObject.optString("StartLng"));
            userPhone = jsonObject.optString("UserTell");
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inplaceing);
        //在使用SDK各组件之前初始化context信息,传入ApplicationContext
        SDKInitializer.initialize(getApplicationContext());
        //初始化地图
        initMap();
        //读取订单详情
        readOrderDetails();
        //初始化定位服务
        initLocation();
        // mNum counts down from 480: each tick subtracts one and redraws, and the chronometer
        // stops on the tick that reaches 0, so 480 ticks in all.
        mNum = 480;
        countdown.setText(TimeUtil.formatDuration(mNum));
        countdown.setOnChronometerTickListener(new MyChronometer.OnTickListener() {
            @Override
            public void onTick(MyChronometer chronometer) {
                mNum--;
                countdown.setText(TimeUtil.formatDuration(mNum));
                if (mNum == 0) {
                    countdown.stop();
                }
            }
        });
        countdown.start();
    }

    /**
     * 地图路线规划
     */
    private void planRoute() {
        // The origin is curLat and curLng as set by the first fix, and the destination is the
        // order's start point; the answer arrives in onGetBikingRouteResult.
        LatLng startLatLng = new LatLng(curLat, curLng);
        LatLng endLatLng = new LatLng(startLat, startLng);
        PlanNode stNode = PlanNode.withLocation(startLatLng);
        PlanNode enNode = PlanNode.withLocation(endLatLng);
        mSearch.bikingSearch((new BikingRoutePlanOption())
                .from(stNode)
                .to(enNode));
    }

    /**
     * 司机到达目的地
     */
    private void notifyArrival() {
        Map<String, Object> params = new HashMap<>();
        params.put("DrivingId", userId);
        params.put("OrderNum", orderNo);
        params.put("Lng", curLng);
        params.put("Lat", curLat);
        try {
            ApiResponse response = ApiClient.request("ArriveAddress", params);
            // arriveData and resultMsg are set before any message is posted, so messageHandler
            // reads this reply's values; code 1 posts 4098, any other code 4099, and an
            // IOException 0.
            arriveData = response.getData();
            resultMsg = response.getMessage();
            if (response.getCode() == 1) {
                //司机到达目的地成功
                messageHandler.sendEmptyMessage(4098);
            } else {
                messageHandler.sendEmptyMessage(4099);
            }
        } catch (IOException e) {
            e.printStackTrace();
            messageHandler.sendEmptyMessage(0);
        }
    }

    /**
     * 定位SDK监听函数
     */
    public class LocationReceiver implements BDLocationListener {

        @Override
        public void onReceiveLocation(BDLocation location) {
            // Accuracy is fixed at 0 instead of the fix's radius; direction, latitude and
            // longitude come from the fix.
            MyLocationData locData = new MyLocationData.Builder()
                    .accuracy(0)
                    // 此处设置开发者获取到的方向信息，顺时针0-360
                    .direction(location.getDirection())
                    .latitude(location.getLatitude())
                    .longitude(location.getLongitude()).build();

            mBaiduMap.setMyLocationData(locData);
            curLat = location.getLatitude();
            curLng = location.getLongitude();


            // Only the first fix plans a route; later fixes move the location marker and update
            // curLat and curLng without planning again.
            if (isFirstLoc) {
                planRoute();
                isFirstLoc = false;
            }
        }
    }

    /**
     * 预下单倒计时
     */
    private int mNum;

    //获取返回结果
    final Handler messageHandler = new Handler() {
        // messageHandler is created during construction on the main thread, so messages posted
        // from worker threads are handled on the UI thread.
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Message codes: 0 means a network error, 4097 starts the arrival request, 4098 means
            // arrival was accepted and 4099 refused, 8193 starts cancelling, 8194 means cancelling
            // succeeded and 8195 means cancelling failed.
            switch (msg.what) {
                case 0:
                    LoadingDialogHelper.dismissLoading();
                    ToastUtil.showToastRes(context, R.string.httpErrorLog, 1000);
                    break;
                case 4097:
                    // The loading dialog shown here is dismissed by 0, 4098 or 4099, whichever
                    // notifyArrival posts.
                    LoadingDialogHelper.showLoading(OrderInPlaceActivity.this, true);
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            notifyArrival();
                        }
                    }).start();
                    break;
                case 4098:
                    LoadingDialogHelper.dismissLoading();
                    // The SMS is sent only when the reply carried data and the customer's number
                    // is known.
                    if (arriveData != null) {
                        smsContent = (String) arriveData;
                        if (!TextUtils.isEmpty(userPhone)) {
                            SmsSender.sendSms(context, userPhone, smsContent);
                        }
                    }
                    // The customer's number is kept under Userphone and orderInfo is removed;
                    // commit writes synchronously, so this is stored before WaittingActivity
                    // starts.
                    orderEditor.putString("Userphone", userPhone);
                    orderEditor.remove("orderInfo");
                    orderEditor.commit();
                    intent.setClass(OrderInPlaceActivity.this, WaittingActivity.class);
                    startActivity(intent);
                    finish();
                    break;
                case 4099:
                    LoadingDialogHelper.dismissLoading();
                    ToastUtil.showToast(context, resultMsg, 1000);
                    break;
                case 8193:
                    // No loading dialog is shown while cancelling, so 8194 and 8195 have none to
                    // dismiss.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            cancelOrder(orderNo, curLng, curLat);
                        }
                    }).start();
                    break;
                case 8194:
                    // clear removes every key in the orderInfo preferences, OrderNo included, not
                    // only orderInfo.
                    orderEditor.clear();
                    orderEditor.commit();
                    finish();
                    break;
                case 8195://取消失败
                    ToastUtil.showToast(context, resultMsg, 1000);
                    break;
            }
        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.callWaitter:
                // Without a number from UserTell, a toast is shown instead of the call dialog.
                if (TextUtils.isEmpty(userPhone)) {
                    ToastUtil.showToast(this, "未获取到用户手机号", 1000);
                    break;
                }
                showCallDialog("电话", userPhone);
                break;
            case R.id.OrderCancel:
                showExitDialog("确认取消该订单？");
                break;
            case R.id.btn_InPlace:
                // Each tap posts 4097, which shows the loading dialog and starts notifyArrival on
                // a new thread.
                messageHandler.sendEmptyMessage(4097);
                break;
        }
    }


    @Override
    public void onGetWalkingRouteResult(WalkingRouteResult walkingRouteResult) {
    }

    @Override
    public void onGetBikingRouteResult(BikingRouteResult result) {
        // A null result or any error code shows a toast and returns here, so only a NO_ERROR
        // result reaches the overlay code below.
        if (result == null || result.error != SearchResult.ERRORNO.NO_ERROR) {
            Toast.makeText(OrderInPlaceActivity.this, "抱歉，地图未找到结果", Toast.LENGTH_SHORT).show();
            return;
        }
        if (result.error == SearchResult.ERRORNO.AMBIGUOUS_ROURE_ADDR) {
            // 起终点或途经点地址有岐义
            return;
        }
        if (result.error == SearchResult.ERRORNO.NO_ERROR) {
            mIndex = -1;
            // A route is drawn only when exactly one route line comes back; with none or several,
            // nothing is drawn.
            if (result.getRouteLines().size() == 1) {
                route = result.getRouteLines().get(0);
                // The overlay is kept in the field and set as the map's marker click listener,
                // then drawn, and the map is zoomed to fit it.
                BikingRouteOverlay overlay = new BikingRouteOverlay(mBaiduMap);
                this.overlay = overlay;
                mBaiduMap.setOnMarkerClickListener(overlay);
                overlay.setData(result.getRouteLines().get(0));
                overlay.addToMap();
                overlay.zoomToSpan();
            }
        }
    }

    @Override
    public void onGetTransitRouteResult(TransitRouteResult transitRouteResult) {
    }

    @Override
    public void onGetMassTransitRouteResult(MassTransitRouteResult massTransitRouteResult) {

    }

    @Override
    public void onGetDrivingRouteResult(DrivingRouteResult drivingRouteResult) {

    }

    @Override
    public void onGetIndoorRouteResult(IndoorRouteResult indoorRouteResult) {

    }

    @Override
    protected void onResume() {
        super.onResume();
        //在activity执行onResume时执行mMapView. onResume ()，重新绘制加载地图
        mMapView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Forwards the pause to the map view, matching mMapView.onResume in onResume.
        mMapView.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Locating, the route search and the map end with this screen.
        mLocationClient.stop();
        mSearch.destroy();
        mMapView.onDestroy();
        // Cleared only if it still points at this screen, so destroying an older instance leaves a
        // newer one in place.
        if (instance == this) {
            instance = null;
        }
    }
}
