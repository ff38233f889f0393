/*
 * Lets the driver create an order for a customer from the customer's phone number and the device's
 * current position. A tap on the start button checks the number, makes sure locating is running,
 * and after a short delay posts 4096 to the handler. 4096 goes on to 4097 only once the inherited
 * longitude and latitude are non-zero. 4097 shows a loading dialog and calls createOrder on a new
 * thread, which reports back with 4098, 4099 or 0. On 4098 the returned order is saved to the
 * orderInfo preferences and WaittingActivity replaces this screen.
 */
package com.teltazo.tcgooutdriver;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.teltazo.tcgooutdriver.Base.BaseLocActivity;
import com.teltazo.tcgooutdriver.dialog.LoadingDialogHelper;
import com.teltazo.tcgooutdriver.net.ApiClient;
import com.teltazo.tcgooutdriver.net.ApiResponse;
import com.teltazo.tcgooutdriver.servers.MainTimeService;
import com.teltazo.tcgooutdriver.util.ServiceUtil;
import com.teltazo.tcgooutdriver.util.ToastUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 创建订单
 *
 */
public class NewOrderActivity extends BaseLocActivity implements View.OnClickListener {
    private ImageView ivBack;
    private EditText etPhone;
    private Button btnStartOrder;
    private TextView tvPriceTable;
    /**
     * Read from the userInfo preferences in initViews; createOrder parses it as the driver's int
     * id.
     */
    private String userId;
    private SharedPreferences userInfoPrefs;
    private SharedPreferences orderInfoPrefs;
    private SharedPreferences.Editor orderEditor;
    /**
     * Read once in initViews, so a change to the stored flag while this screen is open is not seen
     * here.
     */
    private boolean isLocWork;
    private Context context;
    /**
     * Server message set by createOrder on the worker thread before it posts 4099, which shows it.
     */
    private String resultMsg;
    String userPhone = "";
    String orderNo;
    String startLat;
    String startLng;
    String startAddr;

    //获取返回结果
    final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // A no-argument Handler created during construction is bound to the main thread's
            // looper, so results posted from createOrder's thread are handled on the UI thread.
            switch (msg.what) {
                case 0:
                    LoadingDialogHelper.dismissLoading();
                    ToastUtil.showToastRes(context, R.string.httpErrorLog, 1000);
                    break;
                case 4096:
                    // longitude, latitude and address come from BaseLocActivity; if either
                    // coordinate is still exactly 0.0, the message is dropped and no order is sent
                    // until the driver taps again.
                    if (longitude != 0.0 && latitude != 0.0) {
                        handler.sendEmptyMessage(4097);
                    }
                    break;
                case 4097:
                    LoadingDialogHelper.showLoading(context, true);
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            createOrder(userPhone, longitude, latitude, address);
                        }
                    }).start();
                    break;
                case 4098:
                    LoadingDialogHelper.dismissLoading();
                        // commit writes synchronously, so the order is stored before
                        // WaittingActivity starts; isDriverOrder is set true for orders made on
                        // this screen.
                        orderEditor.putString("OrderNo", orderNo);
                        orderEditor.putString("StartLat", startLat);
                        orderEditor.putString("StartLng", startLng);
                        orderEditor.putString("StartAddr", startAddr);
                        orderEditor.putBoolean("isDriverOrder", true);
                        orderEditor.putString("Userphone", userPhone);
                        orderEditor.commit();
                        Intent intent = new Intent(NewOrderActivity.this, WaittingActivity.class);
                        // The driverSelf extra is set true, and finish takes this screen off the
                        // back stack.
                        intent.putExtra("driverSelf", true);
                        startActivity(intent);
                        finish();
                    break;

                case 4099:
                    LoadingDialogHelper.dismissLoading();
                    ToastUtil.showToast(context, resultMsg, 1000);
                    break;
            }
        }
    };

    /**
     * 下单
     */
    private void createOrder(String phone, double lng, double lat, String address) {
        Map<String, Object> params = new HashMap<>();
        // TypeId 1, UserId 0, OrderNum 1 and PlatType 1 are literals sent with every order; only
        // DrivingId, the phone and the position vary.
        params.put("TypeId", 1);
        params.put("UserId", 0);
        // Integer.parseInt needs userId to hold digits; only IOException is caught below.
        params.put("DrivingId", Integer.parseInt(userId));
        params.put("OrderNum", 1);
        params.put("UserMobile", phone);
        params.put("sLng", lng);
        params.put("sLat", lat);
        params.put("sAddress", address);
        params.put("PlatType", 1);
        try {
            ApiResponse response = ApiClient.request("CreateOrder", params);
            resultMsg = response.getMessage();
            if (response.getCode() == 1) {
                // On code 1 the data is cast to JSONObject, and the order fields are stored before
                // 4098 is posted so the handler reads this reply's values.
                JSONObject jo = (JSONObject) response.getData();
                orderNo = jo.optString("OrderNo");
                startLat = jo.optString("StartLat");
                startLng = jo.optString("StartLng");
                startAddr = jo.optString("UserStartAddress");
                handler.sendEmptyMessage(4098);
            } else {
                handler.sendEmptyMessage(4099);
            }
        } catch (IOException e) {
            e.printStackTrace();
            handler.sendEmptyMessage(0);
        }
    }

    /**
     * Reads preferences and binds views. It must run after
     * setContentView, or findViewById returns null.
     */
    private void initViews() {
        this.context = this;
        userInfoPrefs = this.getSharedPreferences("userInfo", MODE_PRIVATE);
        userId = userInfoPrefs.getString("userId", "");
        isLocWork = userInfoPrefs.getBoolean("isLocWork", false);
        orderInfoPrefs = getSharedPreferences("orderInfo", MODE_PRIVATE);
        orderEditor = orderInfoPrefs.edit();
        ivBack = (ImageView) findViewById(R.id.back);
        ivBack.setOnClickListener(this);
        etPhone = (EditText) findViewById(R.id.et_phone);
        btnStartOrder = (Button) findViewById(R.id.StartOrder);
        btnStartOrder.setOnClickListener(this);
        tvPriceTable = (TextView) findViewById(R.id.priceTable);
        tvPriceTable.setOnClickListener(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_neworder);
        initViews();
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.StartOrder:
                // The trimmed number must be exactly 11 characters; a 10-character entry stops at
                // the toast inside the block, while an empty one skips to the toast after it.
                userPhone = etPhone.getText().toString().trim();
                boolean serviceRunning = ServiceUtil.isServiceRunning(this, "com.teltazo.tcgooutdriver.servers.MainTimeService");
                if (!TextUtils.isEmpty(userPhone)) {
                    if (userPhone.length() != 11) {
                        ToastUtil.showToast(this, "请输入正确的手机号", 1000);
                        return;
                    }
                    // When isLocWork is false, MainTimeService is started unless ServiceUtil
                    // reports it running, and setLocating(true) is called on every such tap.
                    if (!isLocWork) {
                        if (!serviceRunning) {
                            Intent intent = new Intent(this, MainTimeService.class);
                            startService(intent);
                        }
                        setLocating(true);
                    }
                    // The 500 ms delay gives the location a chance to arrive before 4096 checks
                    // the coordinates; a check still waiting from an earlier tap is replaced.
                    handler.removeMessages(4096);
                    handler.sendEmptyMessageDelayed(4096, 500);
                    return;
                }
                ToastUtil.showToast(context, "请输入客户手机号", 1000);
                break;
        }
    }
}
