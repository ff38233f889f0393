/*
 * Logs a driver in through three background requests chained by a main-thread Handler: login, then
 * fetching driver status and pricing, then registering a Baidu trace entity. Each worker thread
 * stores its results in activity fields and posts a message code. The Handler reads those fields
 * and starts the next thread, or dismisses the loading dialog and shows a toast on failure. Only
 * after all three steps succeed does it commit the collected values to the "userInfo" preferences,
 * open MainActivity and finish. When started with a true "quit" extra, it also shuts down a
 * running MainActivity first.
 */
package com.teltazo.tcgooutdriver;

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

import cn.jpush.android.api.JPushInterface;

import com.teltazo.tcgooutdriver.Base.ApiConfig;
import com.teltazo.tcgooutdriver.Base.BaseActivity;
import com.teltazo.tcgooutdriver.Fragment.WorkFragment;
import com.teltazo.tcgooutdriver.net.ApiClient;
import com.teltazo.tcgooutdriver.net.ApiResponse;
import com.teltazo.tcgooutdriver.dialog.LoadingDialogHelper;
import com.teltazo.tcgooutdriver.servers.MainTimeService;
import com.teltazo.tcgooutdriver.util.ServiceUtil;
import com.teltazo.tcgooutdriver.util.ToastUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity {

    private ImageView userLogo;
    private EditText accountEdit, passwordEdit;
    private Button loginButton;

    /**
     * Opened in initViews; the same editor collects every value and commits them once, in the
     * final success branch.
     */
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;

    //请求登录 用户数据
    private String userId;//用户ID
    private String safety;//安全密码
    private String headImg;//头像
    private String realName;//真实姓名
    private String nickName;//昵称
    private String linkTel1;//联系电话1
    private String loginUser;//登录账号

    /**
     * Each holds the server message from the matching step and is read by the Handler when that
     * step fails; it may be empty, which the Handler replaces with a generic text for the first
     * two.
     */
    private String loginErrorMsg;
    private String focusErrorMsg;
    private String traceErrorMsg;

    //驾驶员状态 数据
    private boolean driverState;//驾驶员状态
    private int upTime, focusTime;//开工提醒时间间隔   //追踪时间间隔
    private String noticMoney, downMoney, driverMoney;
    private String orderNum;//当前订单号
    private int currentState;//主界面显示状态
    /**
     * Null when the response lacks "DrivingList"; it is stored later as the string "null" through
     * string concatenation.
     */
    JSONArray priceTable;//计价规则

    //标签页 司机信息
    private String drivingLicense;//驾照
    private String registrTime;//证件登记时间
    private int drivingAge;//驾龄
    private int accountDriverValue;
    /**
     * Filled by the click listener on the main thread just before the login message is posted,
     * then read by the login thread.
     */
    String account;
    String password;


    /**
     * Second step, run on a worker thread after login succeeds. It copies the "DrivingMenu" values
     * and the price list into fields, then posts 12289 so the Handler starts the trace step; a
     * non-1 code posts 8194, and an IOException posts 0.
     */
    private void fetchFocusTime(final String userId) {
        Map<String, Object> params = new HashMap<>();
        params.put("DrivingId", userId);
        try {
            ApiResponse response = ApiClient.request("GetFocusTime", params);

            focusErrorMsg = response.getMessage();
            if (response.getCode() == 1) {//获取驾驶员状态成功
                JSONObject data = (JSONObject) response.getData();
                JSONObject drivingMenu = data.optJSONObject("DrivingMenu");
                priceTable = data.optJSONArray("DrivingList");
                upTime = drivingMenu.optInt("UpTime");
                focusTime = drivingMenu.optInt("FocusTime");
                noticMoney = drivingMenu.optString("NoticMoney");
                downMoney = drivingMenu.optString("DownMoney");
                driverMoney = drivingMenu.optString("DriverMoney");
                currentState = drivingMenu.optInt("CurrentState");
                orderNum = drivingMenu.optString("OrderNum");
                driverState = drivingMenu.optBoolean("DriverState");
                // Posted only after every field above is assigned, because the Handler reads them
                // in later steps without fetching them again.
                handler.sendEmptyMessage(12289);

            } else {//获取驾驶员状态失败
                handler.sendEmptyMessage(8194);
            }
        } catch (IOException e) {
            e.printStackTrace();
            handler.sendEmptyMessage(0);
        }
    }

    /**
     * JPush registration ID read at click time and sent to the server as "TokenID".
     */
    String registrationId;

    /**
     * First step, run on a worker thread. A code of 1 copies the profile fields from the response
     * and posts 4097, which starts fetchFocusTime with the returned ID. Any other code posts 4098,
     * which toasts loginErrorMsg.
     */
    private void login(String Account, String Password, String TokenID) {
        try {
            Map<String, Object> params = new HashMap<>();
            params.put("Account", Account);
            params.put("Password", Password);
            params.put("TokenID", TokenID);
            params.put("Plat", 1);
            ApiResponse response = ApiClient.request("Login", params);

            loginErrorMsg = response.getMessage();
            if (response.getCode() == 1) {//获取登录信息成功
                JSONObject data = (JSONObject) response.getData();
                userId = data.optString("ID");
                safety = data.optString("Safety");
                headImg = data.optString("Img1");
                realName = data.optString("RealNmae");
                nickName = data.optString("NickName");
                linkTel1 = data.optString("LinkTel1");
                loginUser = data.optString("LoginUser");
                drivingLicense = data.optString("DrivingLicense");
                drivingAge = data.optInt("DrivingAge");
                accountDriverValue = data.optInt("AccountDriverValue");
                registrTime = data.optString("RegistrTime");
                handler.sendEmptyMessage(4097);

            } else {//用户登录失败
                handler.sendEmptyMessage(4098);
            }
        } catch (IOException e) {
            e.printStackTrace();
            handler.sendEmptyMessage(0);
        }
    }

    /**
     * Must run before the click listener is attached in onCreate, since it assigns loginButton and
     * the preference editor used on success.
     */
    private void initViews() {
        prefs = getSharedPreferences("userInfo", MODE_PRIVATE);
        prefsEditor = prefs.edit();
        userLogo = (ImageView) findViewById(R.id.UserLogo);//登录头像
        accountEdit = (EditText) findViewById(R.id.Account);//账号输入
        passwordEdit = (EditText) findViewById(R.id.password);//账号密码
        loginButton = (Button) findViewById(R.id.btn_login);//登录按钮
    }

    /**
     * 在百度轨迹服务中添加 entity
     */
    private void addTraceEntity() {
        // Third step: registers an entity with the Baidu trace service, using the key, service ID
        // and fingerprint from ApiConfig.
        Map<String, Object> params = new HashMap<>();
        params.put("ak", ApiConfig.mapApiKey);
        params.put("service_id", ApiConfig.traceServiceId);//服务id
        // Joins the account and real name, e.g. LoginUser "d01" and RealName "X" give "d01_X"; a
        // missing value from optString becomes an empty part, e.g. "d01_".
        params.put("entity_name", loginUser + "_" + realName);//entity标识
        params.put("mcode", ApiConfig.certFingerprint);//安全码
        params.put("<column-key>", "");//自定义字段

        try {
            ApiResponse response = ApiClient.requestUrl("http://api.map.baidu.com/trace/v2/entity/add", params);

            // The response data is cast to String, so the toast in case 8195 shows whatever text
            // that data holds.
            traceErrorMsg = (String) response.getData();
            // Both 0 and 3005 count as success, so a code of 3005 from this endpoint still lets
            // the login finish.
            if (response.getCode() == 0 || response.getCode() == 3005) {//添加entity成功
                handler.sendEmptyMessage(8193);
            } else {//添加entity失败
                handler.sendEmptyMessage(8195);
            }

        } catch (IOException e) {
            e.printStackTrace();
            handler.sendEmptyMessage(0);
        }
    }

    /**
     * Created during activity construction, so messages run on the main thread, where the dialog
     * and toasts are shown and the next worker thread is started.
     */
    final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                // Network calls are made only on threads created here, never on the main thread.
                case 4097://登录成功
                    //获取驾驶员状态
                    Thread focusTimeThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            fetchFocusTime(userId);
                        }
                    });
                    focusTimeThread.start();
                    break;
                case 4098://登录错误
                    // Every failure branch dismisses the loading dialog shown by 4096, so no path
                    // leaves it on screen.
                    LoadingDialogHelper.dismissLoading();
                    if (!TextUtils.isEmpty(loginErrorMsg)) {
                        ToastUtil.showToast(LoginActivity.this, loginErrorMsg, 1000);
                    } else {
                        ToastUtil.showToast(LoginActivity.this, "数据异常，请稍后重试", 1000);
                    }
                    break;
                case 12289://获取驾驶员状态成功
                    //添加轨迹entity
                    Thread traceEntityThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            addTraceEntity();
                        }
                    });
                    traceEntityThread.start();
                    break;
                case 8194://获取驾驶员状态时服务器返回错误
                    LoadingDialogHelper.dismissLoading();
                    if (!TextUtils.isEmpty(focusErrorMsg)) {
                        ToastUtil.showToast(LoginActivity.this, focusErrorMsg, 1000);
                    } else {
                        ToastUtil.showToast(LoginActivity.this, "数据异常，请稍后重试", 1000);
                    }
                    break;
                case 8193://添加entity成功
                    LoadingDialogHelper.dismissLoading();
                    // Reached only after all three requests succeed, so every field written here
                    // has been set by this login.
                    prefsEditor.putString("LogUser", loginUser);//记录用户登陆账号
                    prefsEditor.putString("userId", userId);//用户ID
                    prefsEditor.putInt("UpTime", upTime);//开工提醒时间间隔
                    prefsEditor.putInt("Focustime", focusTime);//追踪时间间隔
                    prefsEditor.putString("priceTable", priceTable + "");//计价规则
                    prefsEditor.putString("DownMoney", downMoney);
                    prefsEditor.putString("DriverMoney", driverMoney);
                    prefsEditor.putString("NoticMoney", noticMoney);

                    //标签页 司机信息
                    prefsEditor.putString("RealName", realName);//真实姓名
                    prefsEditor.putString("DrivingLicense", drivingLicense);//驾照
                    prefsEditor.putString("RegistrTime", registrTime);//证件登记时间
                    prefsEditor.putInt("DrivingAge", drivingAge);//驾龄
                    prefsEditor.putInt("AccountDriverValue", accountDriverValue);
                    prefsEditor.putString("headImg", headImg);//头像
                    prefsEditor.putString("NickName", nickName);//昵称
                    prefsEditor.putBoolean("isLocWork", driverState);//是否工作中
                    // commit writes synchronously, so the saved values are on disk before
                    // MainActivity is started.
                    prefsEditor.commit();

                    Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                    // These two values are passed as extras and are not stored in preferences.
                    intent.putExtra("CurrentState", currentState);//当前状态
                    intent.putExtra("OrderNum", orderNum);//当前订单号
                    startActivity(intent);
                    // Finishing removes the login screen, so going back from MainActivity does not
                    // return here.
                    finish();
                    break;
                case 8195://添加entity失败
                    LoadingDialogHelper.dismissLoading();
                    ToastUtil.showToast(LoginActivity.this, traceErrorMsg, 1000);
                    break;
                case 0://请求错误
                    LoadingDialogHelper.dismissLoading();
                    ToastUtil.showToastRes(LoginActivity.this, R.string.httpErrorLog, 1000);
                    break;
                // Sent by the click listener; it shows the loading dialog and starts the login
                // thread with the account, password and registration ID captured at click time.
                case 4096://请求登录
                    LoadingDialogHelper.showLoading(LoginActivity.this, true);
                    Thread logThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            login(account, password, registrationId);
                        }
                    });
                    logThread.start();
                    break;
            }
        }

    };//handler end

    private boolean quitFlag;//退出标识符

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        initViews();
        // True when this screen is opened to log out. In that case a running MainActivity is
        // closed, its timer service is stopped if running, and the work counter is reset to 0.
        quitFlag = getIntent().getBooleanExtra("quit", false);
        if (quitFlag) {
            boolean isStartedMainService = ServiceUtil.isServiceRunning(this, "com.teltazo.tcgooutdriver.servers.MainTimeService");
            if (MainActivity.instance != null) {
                // The service is stopped only inside this branch, so if MainActivity.instance is
                // null a running MainTimeService is left alone.
                if (isStartedMainService) {
                    //存在计时服务，先关闭
                    stopService(new Intent(LoginActivity.this, MainTimeService.class));
                }
                MainActivity.instance.finish();
                WorkFragment.workTimes = 0;
            }
        }
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no network, a toast is shown and nothing is sent.
                boolean isConnection = isNetworkAvailable();
                if (!isConnection) {//网络已断开连接
                    LoadingDialogHelper.dismissLoading();
                    ToastUtil.showToast(LoginActivity.this, "未检测到网络", 1000);
                } else {//请求登录
                    account = accountEdit.getText().toString().trim();
                    password = passwordEdit.getText().toString().trim();
                    // If either trimmed field is empty, the click does nothing and shows no
                    // message.
                    if (!TextUtils.isEmpty(account) && !TextUtils.isEmpty(password)) {
                        registrationId = JPushInterface.getRegistrationID(LoginActivity.this);
                        handler.sendEmptyMessage(4096);
                    }
                }
            }
        });
    }
}
