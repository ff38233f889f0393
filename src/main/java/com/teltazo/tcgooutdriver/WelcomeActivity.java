/*
 * Splash screen that decides where the app goes on launch, one second after onCreate, based on the
 * credentials stored in userInfo. With neither a user id nor a safety key it opens LoginActivity.
 * With either one and a network, it calls GetFocusTime on a worker thread, saves the returned
 * settings and price table to userInfo, and opens MainActivity with the current order state.
 * Without a network it opens MainActivity at once. Every path finishes this screen, including the
 * error paths, which show a toast first.
 */
package com.teltazo.tcgooutdriver;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.teltazo.tcgooutdriver.Base.BaseActivity;
import com.teltazo.tcgooutdriver.net.ApiClient;
import com.teltazo.tcgooutdriver.net.ApiResponse;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class WelcomeActivity extends BaseActivity {
    private SharedPreferences users;
    private String userId;
    private String safetyKey;
    private Intent intent;
    private SharedPreferences.Editor editor;
    private int UpTime;
    private int Focustime;
    /**
     * The price-table array from the response, saved as text so that other screens can parse it.
     */
    JSONArray priceTable;
    private String errorMessage;
    private String NoticMoney;
    private String DownMoney;
    private String DriverMoney;
    private boolean DriverState;
    /**
     * CurrentState and OrderNum are not saved; they are passed to MainActivity only as intent
     * extras.
     */
    private int CurrentState;
    private String OrderNum;

    /**
     * Runs on the main thread. fetchFocusTime only fills fields and then posts 4098, 4099 or 0
     * here.
     */
    final Handler handler =  new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:// 如果出现服务器断开连接或者连接不上事件执行
                    Toast.makeText(WelcomeActivity.this, R.string.httpErrorLog, 1000).show();
                    WelcomeActivity.this.finish();
                    break;

                case 4096:
                    checkLoginAndNavigate();
                    break;

                case 4097:
                    //执行GetFocusTime接口
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            fetchFocusTime(userId);
                        }
                    }).start();
                    break;

                case 4098:// 保存配置并跳转到主页
                    editor.putInt("UpTime", UpTime);
                    editor.putInt("Focustime", Focustime);
                    // String concatenation stores the array's JSON text, or the text "null" when
                    // the response had no DrivingList.
                    editor.putString("priceTable",priceTable + "");
                    editor.putString("DownMoney",DownMoney);
                    editor.putString("DriverMoney",DriverMoney);
                    editor.putString("NoticMoney",NoticMoney);
                    editor.putBoolean("isLocWork",DriverState);
                    editor.commit();
                    // Reuses the intent created in readPreferences and sets its target here.
                    intent.setClass(WelcomeActivity.this, MainActivity.class);
                    intent.putExtra("first",100);
                    intent.putExtra("CurrentState",CurrentState);
                    intent.putExtra("OrderNum",OrderNum);
                    startActivity(intent);
                    WelcomeActivity.this.finish();
                    break;

                case 4099:// 接口请求失败时的提示
                    Toast.makeText(WelcomeActivity.this, errorMessage, 1000).show();
                    WelcomeActivity.this.finish();
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Worker-thread call. The message is stored before the code check so that 4099 can show it. On
     * code 1 every setting is read from DrivingMenu with opt getters, which give 0, an empty
     * string or false for absent keys, and then 4098 saves them on the main thread.
     */
    private void fetchFocusTime(String id) {
        Map<String,Object> params = new HashMap<>();
        params.put("DrivingId",id);
        ApiResponse response = null;
        try {
            response = ApiClient.request("GetFocusTime",params);
            errorMessage = response.getMessage();
            if(response.getCode() == 1){
                JSONObject jsonObject = (JSONObject) response.getData();
                JSONObject DrivingMenu = jsonObject.optJSONObject("DrivingMenu");
                priceTable = jsonObject.optJSONArray("DrivingList");
                UpTime = DrivingMenu.optInt("UpTime");
                Focustime  = DrivingMenu.optInt("FocusTime");
                NoticMoney = DrivingMenu.optString("NoticMoney");
                DownMoney = DrivingMenu.optString("DownMoney");
                DriverMoney = DrivingMenu.optString("DriverMoney");
                CurrentState = DrivingMenu.optInt("CurrentState");
                OrderNum = DrivingMenu.optString("OrderNum");
                DriverState = DrivingMenu.optBoolean("DriverState");
                handler.sendEmptyMessage(4098);
            }else{
                handler.sendEmptyMessage(4099);
            }
        } catch (IOException e) {
            e.printStackTrace();
            handler.sendEmptyMessage(0);
        }
    }

    /**
     * Must run before the delayed 4096 arrives, because the handler relies on the intent, editor,
     * userId and safetyKey set here.
     */
    private void readPreferences (){
        intent = new Intent();
        users = getSharedPreferences("userInfo",MODE_PRIVATE);
        editor = users.edit();
        userId = users.getString("userId", "");
        safetyKey = users.getString("SafetyKey", "");
    }

    private void checkLoginAndNavigate() {
        // Login is shown only when both values are empty; either value on its own is treated as
        // signed in.
        if ((TextUtils.isEmpty(userId))
                && TextUtils.isEmpty(safetyKey)) {//当无账号信息的时候跳转登录页面
            intent.setClass(this, LoginActivity.class);
            intent.putExtra("Activity",1);
            startActivity(intent);
            this.finish();
        } else if(isNetworkAvailable()){//有账号信息的时候 先请求接口数据
            handler.sendEmptyMessage(4097);
        }else{
            // The offline path saves no settings and passes no CurrentState or OrderNum.
            intent.setClass(this, MainActivity.class);
            intent.putExtra("first", 100);
            startActivity(intent);
            this.finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);
        readPreferences();
        // The one-second delay keeps the splash layout visible before navigation; onDestroy
        // removes this message if the screen closes first.
        handler.sendEmptyMessageDelayed(4096,1000);
    }
    @Override
    protected void onPause() {
        super.onPause();
        JPushInterface.onPause(this);
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Left before the second passed: no screen opens after it.
        handler.removeMessages(4096);
    }
    @Override
    protected void onResume() {
        super.onResume();
        JPushInterface.onResume(this);
    }
}
