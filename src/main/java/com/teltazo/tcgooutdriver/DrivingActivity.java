/*
 * Runs the driving phase of an order: it keeps a driving timer and a wait timer that the driver
 * switches on, reports the trip to the Baidu trace service, and at the end submits the order and
 * hands off to the cost details screen. onCreate must call initViews first, because that sets
 * context and entityName, and then builds the Trace and LBSTraceClient that the listener setup,
 * interval and protocol settings and startTracking all use. While tracking, one Timer posts a
 * distance query every 10 seconds and refreshes the display every 2 seconds. The distance callback
 * writes distance and fare into the orderInfo preferences, and the refresh reads them back. The
 * wait timer also saves its seconds there, so a resumed order restores its wait time, wait fee and
 * start time.
 */
package com.teltazo.tcgooutdriver;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.CoordinateConverter;
import com.baidu.trace.LBSTraceClient;
import com.baidu.trace.LocationMode;
import com.baidu.trace.OnEntityListener;
import com.baidu.trace.OnStartTraceListener;
import com.baidu.trace.OnStopTraceListener;
import com.baidu.trace.OnTrackListener;
import com.baidu.trace.Trace;
import com.baidu.trace.TraceLocation;
import com.teltazo.tcgooutdriver.Base.ApiConfig;
import com.teltazo.tcgooutdriver.Base.BaseActivity;
import com.teltazo.tcgooutdriver.CustomView.MyChronometer;
import com.teltazo.tcgooutdriver.net.ApiClient;
import com.teltazo.tcgooutdriver.net.ApiResponse;
import com.teltazo.tcgooutdriver.dialog.LoadingDialogHelper;
import com.teltazo.tcgooutdriver.servers.MonitorService;
import com.teltazo.tcgooutdriver.servers.TrackReceiver;
import com.teltazo.tcgooutdriver.util.DateUtil;
import com.teltazo.tcgooutdriver.util.DecimalFormatter;
import com.teltazo.tcgooutdriver.util.FeeCalculator;
import com.teltazo.tcgooutdriver.util.TimeUtil;
import com.teltazo.tcgooutdriver.util.ToastUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Several threads touch this screen: the Timer thread runs refreshFeeDisplay and posts handler
 * messages, a plain Thread runs submitOrder, and LocationThread issues location queries; view
 * changes go through runOnUiThread or the handler.
 */
public class DrivingActivity extends BaseActivity implements View.OnClickListener {
    private Context context;// 上下文
    private String logUser, userId, realName, userPhone, orderNo;// 登入账号，登入返回的用户id，真实姓名，用户手机号，订单号
    /**
     * When orderGoOn is true, startTracking reuses the saved DrivingStartTime instead of taking a
     * new one. entityReady switches LocationThread from real-time queries to entity list queries;
     * the handler sets it on failure codes and clears it after a successful submit.
     */
    private boolean orderGoOn = false, entityReady = false;// 是否继续进行行程,实体标识
    private double waitFee = 0.00, payMoney = 0.00;// 等待费用，支付费用
    /**
     * Static, so it is shared across instances and refers to whichever screen last ran initViews.
     */
    public static DrivingActivity instance;// 对象引用实体
    /**
     * waitFeeSnapshot is the value sent as WaitMoney on submit; it is updated together with
     * waitFee at startup and on every wait tick.
     */
    private double drivenDistance = 0.00, waitFeeSnapshot;// 行驶距离,等待费用
    /**
     * price is read from orderInfo Driveprice, 0 if absent. waitLong is only filled at submission,
     * in the units TimeUtil.parseDuration returns, with the free 15 minutes removed.
     */
    private int price, waitLong = 0;// 单价,等待时长
    private SharedPreferences userPrefs, orderPrefs;// 共享数据
    private SharedPreferences.Editor orderEditor;// 共享编辑
    private Intent intent;// 意图
    // =====任务计时参数
    private int savedWaitSeconds = 0, drivingSeconds = 0;// 等待秒,驾驶秒
    private TextView waiterNameView, destinationView, navigatorView, distanceView, costView;// 用户的名字,目的地,导航,距离,费用
    private MyChronometer drivingTimer, waitTimer; // 驾驶和等待时间计时器（Chronometer）
    private ImageView callWaiterButton;// 司机提供的call phone 的 button
    private RadioButton waitRadio;// 等待单选框
    private Button drivingButton;// 是否开始驾驶,默认不开始
    // 获取百度轨迹追踪的相关数据
    private String entityName; // 轨迹服务的实体名（登录账号_真实姓名）
    //====百度地图服务轨迹追踪模块
    protected OnStartTraceListener startTraceListener = null; // 开启轨迹服务监听器
    protected OnStopTraceListener stopTraceListener = null; // 停止轨迹服务监听器
    private OnEntityListener entityListener = null; // entity监听器（在此收集该entity的地理位置信息）
    protected OnTrackListener trackListener = null; // 查询历史轨迹、行驶里程事件监听器
    /**
     * Static, so points added by handleLocation outlive a single instance of this screen.
     */
    private static List<LatLng> trackPoints = new ArrayList<>(); // 标记点集合在地图上绘制行驶轨迹
    protected static boolean drawTrack = true; // 是否绘制行驶轨迹
    // 广播接收器是否已注册
    private boolean receiverRegistered = false;
    // 点亮屏幕或关闭屏幕时需要用到
    public static PowerManager powerManager = null; // 电源管理
    public static PowerManager.WakeLock wakeLock = null; // 设备长时间保持唤醒
    /**
     * Unix seconds bounding each distance query; endTime is set to the current time just before
     * each query.
     */
    private int startTime = 0, endTime = 0; // 开始时间，结束时间
    /**
     * A cancelled java.util.Timer rejects new tasks, so scheduling on this field only works before
     * the submit path or onDestroy cancels it.
     */
    private Timer timer = new Timer();// 刷新订单时间
    /**
     * Written by submitOrder before it posts 0x1005, whose case shows it as a toast.
     */
    private String lastMessage;// 接受返回Message
    /**
     * Holds the SubmitOrder data on success; the 0x1003 case saves its text as DrivingData in
     * orderInfo.
     */
    private JSONObject resultJson; // 提交订单接口请求返回的json结果
    // 百度轨迹追踪服务
    private Trace trace = null; // 轨迹配置核心类
    private LBSTraceClient traceClient = null; // 轨迹追踪核心服务类
    /**
     * gatherInterval also sets LocationThread's sleep between queries; packInterval also sets the
     * activity cutoff in queryEntityList.
     */
    private int gatherInterval = 10; // 设置位置采集周期(单位:秒)
    private int packInterval = 20; // 打包回传周期(单位:秒)
    private Intent monitorServiceIntent = null; // 司机端轨迹监控服务
    protected LocationThread locationThread = null; // 定位查询线程
    /**
     * Registration is tracked by receiverRegistered, so the success path and onDestroy each
     * unregister only while that flag is set.
     */
    private TrackReceiver trackReceiver = new TrackReceiver();// 轨迹服务广播接收器


    // 提交订单接口：OrderNum 订单号，WaitLong 等候时长，WaitMoney 等候费用，PayMoney 支付金额，DrivingId 司机id，
    // AccountDistance 行驶距离
    private void submitOrder(String OrderNum, int WaitLong, double WaitMoney, double AccountDistance, double PayMoney,
                             int PayType, double eLng, double eLat, String eAddress) {
        // Called on a background thread started by the 0x1002 case, because ApiClient.request runs
        // synchronously and can throw IOException; results go back only through handler messages.
        // The anonymous HashMap subclass has no serialVersionUID, hence the serial warning
        // suppression.
        @SuppressWarnings("serial")
        Map<String, Object> params = new HashMap<String, Object>() {
            {
                // userId comes from userInfo in initViews and is "" when that key is absent.
                put("DrivingId", userId);// 用户ID
                put("OrderNum", OrderNum);// 订单编号;
                put("WaitLong", WaitLong);// 等候时长
                put("WaitMoney", WaitMoney);// 等候费用
                put("AccountDistance", AccountDistance);// 行驶里程
                // PayMoney is the distance fare alone; the wait fee is sent separately as
                // WaitMoney.
                put("PayMoney", PayMoney);// 应收金额
                put("PayType", PayType);// 支付方式
                // eLng, eLat and eAddress are the end point; the caller passes MyApplication's
                // current longitude, latitude and address.
                put("eLng",eLng);
                put("eLat",eLat);
                put("eAddress",eAddress);
            }
        };
        try {
            ApiResponse response = ApiClient.request("SubmitOrder", params);
            lastMessage = response.getMessage();
            // Status 1 means success and posts 0x1003 with the data kept in resultJson. Any other
            // status posts 0x1005, which closes the loading dialog and toasts the server message.
            if (response.getCode() == 1) {
                // The success data must be a JSONObject. It is stored before 0x1003 is posted
                // because that case reads resultJson when it runs.
                resultJson = (JSONObject) response.getData();
                handler.sendEmptyMessage(0x1003);
            } else {
                handler.sendEmptyMessage(0x1005);
            }
        } catch (IOException e1) {
            e1.printStackTrace();
            // An I/O failure posts 0, which sets entityReady, and 0x1005 with the network error.
            handler.sendEmptyMessage(0);
            lastMessage = getString(R.string.httpErrorLog);
            // lastMessage is assigned before 0x1005 is posted, so the toast shows the network
            // error text.
            handler.sendEmptyMessage(0x1005);
        }
    }

    // 弹出电话Dialog,提供电话服务
    private void showCallDialog(String title, final String content) {
        // dialog_call must contain tv_title, tv_content, cancel and call, since each is looked up
        // and used without a null check.
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_call, null);
        final Dialog dialog = new AlertDialog.Builder(context).create();
        dialog.setCanceledOnTouchOutside(false);// 非dialog区域不可dismiss
        dialog.show();
        // The custom view is installed on the window after show(), once AlertDialog has built its
        // own content, so the custom layout replaces it.
        Window window = dialog.getWindow();
        window.setContentView(view);
        TextView tv_title = (TextView) view.findViewById(R.id.tv_title);
        TextView tv_content = (TextView) view.findViewById(R.id.tv_content);
        Button cancel = (Button) view.findViewById(R.id.cancel);// 取消按钮
        Button call = (Button) view.findViewById(R.id.call);// 确定按钮
        tv_title.setText(title);
        tv_content.setText(content);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        call.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // content is both the text shown and the number dialed; ACTION_CALL places the
                // call directly instead of opening the dialer.
                Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + content));
                startActivity(callIntent);
                dialog.dismiss();
            }
        });
    }

    // 初始化控件
    private void initViews() {
        intent = this.getIntent();
        context = this;
        instance = this;
        // A missing extra counts as a new trip.
        orderGoOn = getIntent().getBooleanExtra("OrderGoOn", false);// 设置标识位
        userPrefs = getSharedPreferences("userInfo", Context.MODE_PRIVATE);
        userId = userPrefs.getString("userId", "");
        realName = userPrefs.getString("RealName", "");
        logUser = userPrefs.getString("LogUser", "");
        // Joins logUser and realName with an underscore, e.g. "d1" and "R" give "d1_R"; the Trace,
        // distance queries and entity list queries all use this name, so it must match the name
        // the trip was recorded under.
        entityName = logUser + "_" + realName; // 实体名设置
        orderPrefs = getSharedPreferences("orderInfo", Context.MODE_PRIVATE);
        orderEditor = orderPrefs.edit();
        // 保存的时间
        savedWaitSeconds = orderPrefs.getInt("times", 0);
        // Restores the wait fee from saved seconds minus 900 free seconds; e.g. 1,200 saved
        // seconds pass 300 to calcTimeFee, while 600 pass -300, so a resumed order shows its
        // earlier fee right away.
        waitFee = FeeCalculator.calcTimeFee(savedWaitSeconds - 900);
        waitFeeSnapshot = waitFee;
        orderNo = orderPrefs.getString("OrderNo", "");
        userPhone = orderPrefs.getString("Userphone", "");
        price = orderPrefs.getInt("Driveprice", 0);// 单价
        // 初始化控件
        waiterNameView = (TextView) findViewById(R.id.waitterName);
        callWaiterButton = (ImageView) findViewById(R.id.callWaitter);
        callWaiterButton.setOnClickListener(this);
        destinationView = (TextView) findViewById(R.id.destiantion);
        navigatorView = (TextView) findViewById(R.id.navigator);// 导航栏查看
        distanceView = (TextView) findViewById(R.id.driving_distance);
        costView = (TextView) findViewById(R.id.cost);
        drivingTimer = (MyChronometer) findViewById(R.id.driverTime);// 初始化
        drivingTimer.setText("00:00:00");
        waitTimer = (MyChronometer) findViewById(R.id.waitTime);
        // The wait timer shows the restored wait time, while the driving timer always starts from
        // zero.
        waitTimer.setText(TimeUtil.formatDuration(savedWaitSeconds));
        waitRadio = (RadioButton) findViewById(R.id.radio_wait);
        waitRadio.setOnClickListener(this);// 等待按钮
        drivingButton = (Button) findViewById(R.id.btn_drivering);// 是否开车
        drivingButton.setOnClickListener(this);// 驾驶按钮
    }

    // ==========百度轨迹追踪服务接口====
    // 轨迹追踪相关工作开始
    private void startTracking() {
        // startTrace passes startTraceListener, so initTraceListeners must run before this;
        // onCreate keeps that order.
        startTrace();// 开轨迹服务
        // A resumed order reuses the saved start so distance queries cover the whole trip; if the
        // key is missing, the start defaults to 1, so the query window begins at second 1 of the
        // epoch.
        if (orderGoOn) {
            // 如果订单继续执行则从orderInfo文件中的DrivingStartTime获得开始时间戳
            startTime = orderPrefs.getInt("DrivingStartTime", 1);
        } else {
            // A new trip starts now in whole seconds, e.g. 5,000,123 ms becomes 5,000.
            startTime = (int) (System.currentTimeMillis() / 1000);// 起始时间戳(秒)
            // 将开始当前任务单的时间戳起始点保存到orderInfo文件中
            orderEditor.putInt("DrivingStartTime", startTime);
            // commit writes synchronously, so the start time is on disk before tracking continues.
            orderEditor.commit();
        }
        // 点亮屏幕时需要用到: PowerManager(电源管理)
        if (!receiverRegistered) {
            // PowerManager and the wake lock are static, so they are created once and reused by
            // later instances.
            if (powerManager == null) {
                powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            }
            if (wakeLock == null) {
                wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "track upload");// 设置设备休眠后，CPU持续唤醒
            }

            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            filter.addAction(Intent.ACTION_SCREEN_ON);
            filter.addAction("com.baidu.trace.action.GPS_STATUS");
            // The receiver gets screen on and off events and the trace SDK's GPS status broadcast;
            // the flag set next prevents a second registration.
            registerReceiver(trackReceiver, filter);
            receiverRegistered = true;
            // 将定时倒计时任务延迟后，每隔一段时间执行一次
            timer.schedule(new TimerTask() {
                // 定时查询行驶里程
                @Override
                public void run() {
                    // This task only posts 0x1001, so the distance query itself is issued from the
                    // handler's thread.
                    handler.sendEmptyMessage(0x1001);
                }
            }, 0, 1000 * 10);
            // 更改视图显示界面
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Runs on the Timer thread; refreshFeeDisplay reads preferences there and
                    // switches to the UI thread for the views. Both tasks start with no delay.
                    refreshFeeDisplay();
                }
            }, 0, 2000);
        }
    }

    // 开始任务计时
    private void startDrivingTimer() {
        // Each tick adds one second and redraws. The listener is set once and survives stop and
        // start, so resuming driving continues from drivingSeconds.
        drivingTimer.setOnChronometerTickListener(new MyChronometer.OnTickListener() {
            @Override
            public void onTick(MyChronometer chronometer) {
                drivingSeconds++;// 驾驶秒累加
                drivingTimer.setText(TimeUtil.formatDuration(drivingSeconds));
            }
        });
        drivingTimer.start();
    }

    // 初始化轨迹服务监听器
    private void initTraceListeners() {
        // The null checks mean each listener is built only once per instance.
        if (startTraceListener == null) {
            initStartTraceListener();
        }
        if (stopTraceListener == null) {
            initStopTraceListener();
        }
        if (entityListener == null) {
            initEntityListener();
        }
        if (trackListener == null) {
            initTrackListener();
        }
    }

    // ======设置采集周期和打包周期
    private void setGatherInterval() {
        // Needs traceClient to exist, which onCreate creates before calling this.
        traceClient.setInterval(gatherInterval, packInterval);
    }

    // 开启轨迹服务和监控服务
    private void startTrace() {
        // The static flags are set before the service starts, so a later call sees it as running
        // and does not start another copy.
        traceClient.startTrace(trace, startTraceListener);
        // 启动监控服务
        if (!MonitorService.isRunning) {
            MonitorService.keepAlive = true;
            MonitorService.isRunning = true;
            startMonitorService();
        }
    }

    // 停止监控服务和轨迹服务
    private void stopTrace() {
        // Clearing the static flags lets a later startTrace start the monitor service again.
        MonitorService.keepAlive = false;
        MonitorService.isRunning = false;

        traceClient.stopTrace(trace, stopTraceListener);
        // The intent is null when this instance never started the service because it was already
        // running, and then stopService is skipped.
        if (monitorServiceIntent != null) {
            stopService(monitorServiceIntent);
        }
    }

    // 创建handler的前提是此线程中已经调用looper.prepare()
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The handler is created in a field initializer on the main thread, so it uses the
            // main Looper and every case runs on the UI thread whichever thread posted. Codes -1
            // and 0x1 from the trace listeners fall to default and are dropped.
            int index = msg.what;
            switch (index) {
                // 请求失败
                case 0:
                // These failure codes switch LocationThread to entity list queries through
                // entityReady; the text sent with code 0 is not read.
                case 10006:
                case 10008:
                case 10009:
                    entityReady = true;
                    break;
                // Arrives every 10 seconds from the Timer. The query spans startTime to now with
                // the denoise, vacuate and map-match options, and its answer lands in
                // onQueryDistanceCallback.
                case 0x1001:
                    endTime = (int) (System.currentTimeMillis() / 1000);
                    queryDistance(0x1, "need_denoise=1,need_vacuate=1,need_mapmatch=1", startTime, endTime);
                    break;
                // Posted by the finish dialog's confirm. It fires one last distance query but
                // submits the values already on screen; that query's answer can still update the
                // preferences after the submit starts.
                case 0x1002:
                    endTime = (int) (System.currentTimeMillis() / 1000);
                    // 为行驶距离计费做铺垫
                    queryDistance(0x1, "need_denoise=1,need_vacuate=1,need_mapmatch=1", startTime, endTime);
                    // 读取等待时间
                    waitLong = TimeUtil.parseDuration(waitTimer.getText().toString().trim());
                    // 减去15分钟免费等候时间
                    waitLong = waitLong - TimeUtil.parseDuration("00:15:00");
                    // e.g. 10 minutes of waiting minus 15 minutes is negative, so 0 is sent.
                    if (waitLong < 0) {
                        waitLong = 0;
                    }
                    // The distance comes from the distance text, which refreshFeeDisplay fills
                    // from saved drivedistance, normalized by formatDecimal; parseDouble throws if
                    // that text is not numeric.
                    drivenDistance = Double.parseDouble(DecimalFormatter.formatDecimal(distanceView.getText().toString().trim()));
                    // Distance fare only; the wait fee goes separately as waitFeeSnapshot.
                    payMoney = FeeCalculator.calcStepFee(drivenDistance,price,20);
                    // Cancelling stops further distance queries and display refreshes, so the
                    // submitted values stay fixed.
                    timer.cancel();// 中断计时器
                    // The loading dialog stays up until 0x1003 or 0x1005 dismisses it.
                    LoadingDialogHelper.showLoading(context, true);
                    // 子线程提交订单
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // Runs off the main thread because submitOrder waits on the request.
                            submitOrder(
                                    orderNo, waitLong, waitFeeSnapshot, drivenDistance, payMoney, 0,MyApplication.longitude,MyApplication.latitude,MyApplication.currentAddress);
                        }
                    }).start();
                    break;
                // 提交订单成功
                case 0x1003:
                    // Success path: stop tracing, drop the receiver, save the result, open
                    // CostDetailActivity with driverOver set and close this screen.
                    stopTrace();// 停止轨迹服务
                    // 注销时撤销广播接收
                    if (receiverRegistered) {
                        // An exception from unregistering is swallowed; the flag then stays true
                        // and onDestroy tries again.
                        try {
                            context.unregisterReceiver(trackReceiver);
                            receiverRegistered = false;
                        } catch (Exception e) {
                        }
                    }
                    LoadingDialogHelper.dismissLoading();
                    entityReady = false;// 实体标识为否
                    // 本轮任务单结束将驾驶数据暂存到orderInfo文件中
                    orderEditor.putString("DrivingData", resultJson + "");
                    // resultJson + "" stores its JSON text, or "null" if the data was null.
                    orderEditor.commit();
                    // 跳转到费用详情界面
                    Intent intent = new Intent(context, CostDetailActivity.class);
                    intent.putExtra("driverOver", true);
                    startActivity(intent);
                    finish();
                    break;
                // 提交订单失败
                case 0x1005:
                    // Failure leaves the screen open, so confirming again reruns 0x1002; the
                    // second timer.cancel has no effect.
                    LoadingDialogHelper.dismissLoading();
                    ToastUtil.showToast(context, lastMessage, 1000);
                    break;
                default:
                    break;
            }
        }
    };

    // 查询行驶里程
    private void queryDistance(int gpsProcessType, String processOption, int startTime, int endTime) {
        // Passes the service id from ApiConfig, the entity name and the "driving" mode; the window
        // is in Unix seconds and the answer goes to trackListener.
        traceClient.queryDistance(ApiConfig.traceServiceId, entityName, gpsProcessType, processOption, "driving",
                startTime, endTime, trackListener);
    }

    // 初始化查询轨迹、行驶里程事件监听器-行驶距离初始化
    private void initTrackListener() {
        trackListener = new OnTrackListener() {

            // 查询行驶里程回调
            @Override
            public void onQueryDistanceCallback(String arg0) {
                try {
                    JSONObject distanceResult = new JSONObject(arg0);
                    // Only status 0 updates the preferences; any other status leaves them as they
                    // were.
                    if (distanceResult != null && distanceResult.has("status")
                            && distanceResult.getInt("status") == 0) {
                        Log.e("++++++", distanceResult + "");
                        // The reported distance is divided by 1000, e.g. 12,345 becomes 12.345.
                        drivenDistance = distanceResult.getDouble("distance") / 1000.00;
                        float originDistance = orderPrefs.getFloat("drivedistance", 0);
                        // 新里程不小于已保存里程时才更新保存的里程，否则按已保存里程计费
                        if (drivenDistance >= originDistance) {
                            // The saved distance only grows: saved 5.2 and new 4.8 keep 5.2 and
                            // price the fare from 5.2, while new 6.0 replaces it and prices 6.0.
                            orderEditor.putFloat("drivedistance", (float) drivenDistance);
                            payMoney = FeeCalculator.calcStepFee(drivenDistance,price,20);
                        } else {
                            payMoney = FeeCalculator.calcStepFee(originDistance,price,20);
                        }
                        // driveMoney is written in both branches, and refreshFeeDisplay adds the
                        // wait fee to it.
                        orderEditor.putFloat("driveMoney", (float) payMoney);
                        orderEditor.commit();
                    }
                } catch (JSONException e) {
                    // A parse failure is reported as code 0, which sets entityReady.
                    handler.obtainMessage(0, "queryDistance回调消息 : " + arg0).sendToTarget();
                }
            }

            // 查询历史轨迹回调
            @Override
            public void onQueryHistoryTrackCallback(String arg0) {
                super.onQueryHistoryTrackCallback(arg0);
            }

            // 请求失败
            @Override
            public void onRequestFailedCallback(String arg0) {
                // Reported as code 0 as well, switching LocationThread to entity list queries.
                handler.obtainMessage(0, "track请求失败回调接口消息 : " + arg0).sendToTarget();
            }

            // 设置轨迹属性回调
            @Override
            public Map<String, String> onTrackAttrCallback() {
                System.out.println("onTrackAttrCallback");
                return null;
            }

        };
    }

    // 初始化开启轨迹服务监听器
    private void initStartTraceListener() {
        startTraceListener = new OnStartTraceListener() {
            // 开始轨迹服务回调
            @Override
            public void onTraceCallback(int status, String message) {
            }

            // 轨迹服务推送接口
            @Override
            public void onTracePushCallback(byte arg0, String arg1) {
                // Types 0x03 and 0x04 carry a fence alarm JSON with monitored_person, action, time
                // and fence_id; other types are passed on as raw text. All of them go out as code
                // -1, which the handler drops.
                if (0x03 == arg0 || 0x04 == arg0) {
                    try {
                        JSONObject alarmObj = new JSONObject(arg1);
                        // 围栏警告
                        if (alarmObj != null) {
                            String monitoredPerson = alarmObj.getString("monitored_person");
                            // action 1 reads as entering; any other value reads as leaving.
                            String action = alarmObj.getInt("action") == 1 ? "进入" : "离开";
                            // time is a Unix seconds value formatted by DateUtil.
                            String time = DateUtil.formatTimestamp(alarmObj.getInt("time"));
                            long fenceId = alarmObj.getLong("fence_id");
                            handler.obtainMessage(-1, "监控对象[" + monitoredPerson + "]于" + time + " [" + action + "]["
                                    + fenceId + "号]围栏").sendToTarget();
                        }
                    } catch (JSONException e) {
                        // A malformed alarm falls back to the raw push text.
                        handler.obtainMessage(-1, "轨迹服务推送接口消息 [消息类型 : " + arg0 + "，消息内容 : " + arg1 + "]")
                                .sendToTarget();
                    }
                } else {
                    handler.obtainMessage(-1, "轨迹服务推送接口消息 [消息类型 : " + arg0 + "，消息内容 : " + arg1 + "]").sendToTarget();
                }
            }

        };
    }

    // 初始化停止轨迹服务监听器
    private void initStopTraceListener() {
        /**
         * 停止轨迹服务回调接口
         */
        stopTraceListener = new OnStopTraceListener() {
            // 轨迹服务停止成功
            @Override
            public void onStopTraceSuccess() {
                // 0x1 reaches the handler's default case. The location thread is then stopped and
                // the client destroyed, so this instance cannot trace again.
                handler.obtainMessage(0x1, "停止轨迹服务成功").sendToTarget();
                toggleLocationThread(false);
                traceClient.onDestroy();
            }

            // 轨迹服务停止失败
            @Override
            public void onStopTraceFailed(int arg0, String arg1) {
                // On failure only the location thread is stopped; the client is left alive.
                toggleLocationThread(false);
            }

        };
    }

    // 初始化entity标识监听器：创建时检查经纬度信息
    private void initEntityListener() {
        entityListener = new OnEntityListener() {

            @Override
            public void onAddEntityCallback(String arg0) {
            }

            @Override
            public void onQueryEntityListCallback(String message) {
                // The location keeps its constructed values when the status is not 0 or the list
                // is empty, and is still passed to handleLocation.
                TraceLocation location = new TraceLocation();
                try {
                    JSONObject entityList = new JSONObject(message);
                    if (entityList != null && entityList.has("status") && entityList.getInt("status") == 0) {
                        if (entityList.has("size")) {
                            int size = entityList.getInt("size");
                            if (size > 0) {
                                // Only the first entity is used; queryEntityList filters by
                                // entityName, so this is the driver's own entity.
                                JSONArray entities = entityList.getJSONArray("entities");
                                JSONObject entity = entities.getJSONObject(0);
                                JSONObject real_pointObj = entity.getJSONObject("realtime_point");
                                // location数组：经度, 纬度
                                JSONArray real_location = real_pointObj.getJSONArray("location");
                                // The array order is longitude, then latitude, e.g. [116.4, 39.9]
                                // gives longitude 116.4.
                                location.setLongitude(real_location.getDouble(0));
                                location.setLatitude(real_location.getDouble(1));
                            }
                        }
                    }
                } catch (JSONException e) {
                    // Bad JSON posts code 0, which sets entityReady, and returns before
                    // handleLocation.
                    handler.obtainMessage(0, "解析entityList回调消息失败").sendToTarget();
                    return;
                }

                handleLocation(location);
            }

            @Override
            public void onReceiveLocation(TraceLocation location) {
                // Real-time results take the same path as entity list results.
                handleLocation(location);
            }

            @Override
            public void onRequestFailedCallback(String message) {
            }

        };
    }

    /**
     * A thread with its own Looper that issues one location query per pass, chosen by entityReady,
     * and sleeps gatherInterval seconds between passes until running goes false.
     */
    protected class LocationThread extends Thread {

        /**
         * Cleared by toggleLocationThread(false); the loop checks it once per pass, so stopping
         * can take up to one sleep.
         */
        protected boolean running = true;

        @Override
        public void run() {
            // Looper.loop only runs after the while loop ends.
            Looper.prepare();
            while(running) {
                // entity就绪后查询实体列表，否则查询实时位置
                if (entityReady) {
                    queryEntityList();
                } else {
                    queryRealtimeLocation();
                }

                try {
                    // 10 seconds with the default gatherInterval; an interrupt only prints a line
                    // and the loop continues.
                    Thread.sleep(gatherInterval * 1000);
                } catch (InterruptedException e) {
                    System.out.println("线程休眠失败");
                }
            }
            Looper.loop();
        }

    }

    // 处理实时定位相关回调消息
    protected void handleLocation(TraceLocation location) {
        // Points are recorded only while a location thread is running; otherwise the callback is
        // ignored.
        if (null != locationThread && locationThread.running) {
            double latitude = location.getLatitude();
            double longitude = location.getLongitude();
            // Both coordinates within 1e-6 of zero count as no point, e.g. a location left at its
            // constructed values.
            if (Math.abs(latitude - 0.0) < 1e-6 && Math.abs(longitude - 0.0) < 1e-6) {
                handler.obtainMessage(-1, "当前查询无轨迹点").sendToTarget();
            } else {
                // GPS坐标需转换为百度坐标
                LatLng latLng = new LatLng(latitude, longitude);
                // Coordinate type 1 is converted from GPS to Baidu coordinates before it is
                // stored; other types are stored as they are.
                if (1 == location.getCoordType()) {
                    CoordinateConverter converter = new CoordinateConverter();
                    converter.from(CoordinateConverter.CoordType.GPS);
                    converter.coord(latLng);
                    latLng = converter.convert();
                }
                // 添加到轨迹点集合中
                trackPoints.add(latLng);
                if (drawTrack) {
                }
            }// end else
        }// end if
    }

    // 启动或停止定位线程
    protected void toggleLocationThread(boolean activated) {
        // Created lazily. Once stopped, the reference is dropped, so the next activation builds a
        // new thread, since a Thread cannot be started twice.
        if (null == locationThread) {
            locationThread = new LocationThread();
        }
        locationThread.running = activated;
        if (locationThread.running) {
            if (!locationThread.isAlive()) {
                locationThread.start();
            }
        } else {
            // Nulling the field also makes handleLocation ignore later callbacks.
            locationThread = null;
        }
    }

    // 实时定位（查询实体当前位置）
    private void queryRealtimeLocation() {
        // The answer arrives through entityListener.
        traceClient.queryRealtimeLoc(ApiConfig.traceServiceId, entityListener);
    }

    // 查询最近活跃的实体列表
    private void queryEntityList() {
        // The cutoff is now minus packInterval, e.g. 5,000 minus 20 gives 4,980, so only entities
        // that reported within one pack period are listed.
        int activeTime = (int) (System.currentTimeMillis() / 1000 - packInterval);
        traceClient.queryEntityList(ApiConfig.traceServiceId, entityName, "", 0, activeTime, 10,
                1, entityListener);
    }

    // 设置上传协议类型
    protected void configureProtocol() {
        traceClient.setProtocolType(0);
    }

    // 启动轨迹监控服务
    public void startMonitorService() {
        // The intent is kept so stopTrace can stop the same service.
        monitorServiceIntent = new Intent(context, MonitorService.class);
        startService(monitorServiceIntent);
    }

    // 刷新控件界面
    private void refreshFeeDisplay() {
        // Read on the calling Timer thread and captured as finals for the Runnable; only the view
        // updates run on the UI thread.
        final float distance = orderPrefs.getFloat("drivedistance", (float) 0.00);
        final float money = orderPrefs.getFloat("driveMoney", (float) 0.00);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                distanceView.setText(DecimalFormatter.formatDecimal(distance));
                distanceView.invalidate();// 强制立即刷新
                // Cost shown is the saved distance fare plus the current waitFee, e.g. 30.5 and
                // 2.0 give 32.5 before formatting.
                costView.setText(DecimalFormatter.formatDecimal(money + waitFee));
                costView.invalidate();// 强制立即刷新
            }
        });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // 当点击拨打电话按钮时，弹出电话对话框
            case R.id.callWaitter:
                if (TextUtils.isEmpty(userPhone)) {
                    ToastUtil.showToast(context, "未获取到用户手机号", 1000);
                } else {
                    showCallDialog("电话", userPhone);
                }
                break;
            // 等待按钮,计时器开始运行
            case R.id.radio_wait:
                // A RadioButton click leaves it checked, so this branch runs on each click;
                // unchecking it here lets the next click enter again. It pauses driving and starts
                // waiting.
                if (waitRadio.isChecked()) {
                    waitRadio.setChecked(false);
                    drivingTimer.stop();// 停止
                    // The drive fare is read once when waiting begins. Each tick shows it plus the
                    // wait fee, while refreshFeeDisplay repaints every 2 seconds from the saved
                    // values.
                    final float driveMoney = orderPrefs.getFloat("driveMoney", (float) 0.00);
                    waitTimer.setOnChronometerTickListener(new MyChronometer.OnTickListener() {
                        @Override
                        public void onTick(MyChronometer chronometer) {
                            // One tick is one second, e.g. at 901 seconds calcTimeFee receives 1.
                            savedWaitSeconds++;
                            waitTimer.setText(TimeUtil.formatDuration(savedWaitSeconds));
                            // 15分钟内不计费,等待费用需要个时间相关，驾驶费用需要和里程相关,若在15分钟之内，不算等候时间计费；
                            waitFee = FeeCalculator.calcTimeFee(savedWaitSeconds - 900);
                            waitFeeSnapshot = waitFee;
                            double PayMoney = driveMoney + waitFeeSnapshot;
                            costView.setText(DecimalFormatter.formatDecimal(PayMoney));
                            // Committed on every tick, so a restarted screen resumes the wait
                            // count from here.
                            orderEditor.putInt("times", savedWaitSeconds);
                            orderEditor.commit();
                        }
                    });
                    waitTimer.start();
                    // This label is what the driving button checks to choose between resuming and
                    // finishing.
                    drivingButton.setText("开车");
                }
                break;
            // 开车，停止等待计时
            case R.id.btn_drivering:
                // The label holds the state: "开车" means waiting and resumes driving, any other
                // label asks to finish.
                if (drivingButton.getText().toString().equals("开车")) {
                    waitTimer.stop();
                    drivingTimer.start();
                    // Rechecking the radio restores the state it had before the wait click
                    // unchecked it.
                    waitRadio.setChecked(true);
                    drivingButton.setText("结束服务");
                } else {
                    // Finishing only asks for confirmation; the submit starts from the dialog.
                    showFinishDialog();
                }
                break;
        }
    }

    // 行程结束，弹出Dialog确定提交订单
    private void showFinishDialog() {
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_exit, null);
        final Dialog dialog = new AlertDialog.Builder(context).create();
        dialog.setCanceledOnTouchOutside(false);// 非dialog区域不可dismiss
        dialog.show();
        Window window = dialog.getWindow();
        // Same approach as showCallDialog; dialog_exit must contain tv_content, exit and cancel.
        window.setContentView(view);
        TextView content = (TextView) view.findViewById(R.id.tv_content);
        Button btnExit = (Button) view.findViewById(R.id.exit);
        Button btnExitNo = (Button) view.findViewById(R.id.cancel);
        content.setText("确认报单？");
        btnExit.setText("确认");
        btnExit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts the submit sequence on the handler's thread.
                handler.sendEmptyMessage(0x1002);
                dialog.dismiss();
            }
        });
        btnExitNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }


    // 启动activity
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_drivering);
        // initViews comes first because it sets the context and entityName that the Trace built
        // next uses.
        initViews();
        trace = new Trace(context, ApiConfig.traceServiceId, entityName, 2);
        // The client gets the application context, so it is not bound to this screen's context.
        traceClient = new LBSTraceClient(getApplicationContext());
        // 高精度定位模式
        traceClient.setLocationMode(LocationMode.High_Accuracy);
        // The driving timer starts at once, so timing begins when the screen opens.
        startDrivingTimer();// 设置任务计时器
        initTraceListeners();// 初始化百度轨迹追踪监听器
        setGatherInterval();// 设置位置采集和打包周期
        configureProtocol();// 设置上传回传协议
        // Last, because it needs the trace, traceClient and startTraceListener set up above.
        startTracking();// 开始轨迹服务
    }

    // 销毁activity
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The periodic tasks and the receiver end with this screen; a new one starts its own.
        timer.cancel();
        if (receiverRegistered) {
            unregisterReceiver(trackReceiver);
            receiverRegistered = false;
        }
        if (null != handler) {
            handler = null;
        }
    }

    // 返回键无效
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning false without calling super skips Activity's default key handling for every
        // key, and that is how the back key is blocked.
        return false;
    }

}
