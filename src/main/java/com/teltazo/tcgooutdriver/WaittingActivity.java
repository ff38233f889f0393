/*
 * Runs the screen where a driver waits for the customer before a trip. A fifteen-minute countdown
 * runs first, and when it reaches zero an overtime clock counts up and shows a time fee. Both
 * clocks are saved to the orderInfo preferences on every tick, so onCreate can restore them when
 * the intent marks the order as resumed. Tapping start finds a price, works out the seconds
 * waited, and sends the start-drive request on a worker thread. Cancel asks for confirmation and
 * then sends the cancel request. Worker threads report back only by posting codes to the handler,
 * which updates the views and either opens DrivingActivity or finishes.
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
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.teltazo.tcgooutdriver.Base.BaseLocActivity;
import com.teltazo.tcgooutdriver.CustomView.MyChronometer;
import com.teltazo.tcgooutdriver.net.ApiClient;
import com.teltazo.tcgooutdriver.net.ApiResponse;
import com.teltazo.tcgooutdriver.dialog.LoadingDialogHelper;
import com.teltazo.tcgooutdriver.model.PriceItem;
import com.teltazo.tcgooutdriver.util.DecimalFormatter;
import com.teltazo.tcgooutdriver.util.FeeCalculator;
import com.teltazo.tcgooutdriver.util.SmsSender;
import com.teltazo.tcgooutdriver.util.TimeUtil;
import com.teltazo.tcgooutdriver.util.ToastUtil;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WaittingActivity extends BaseLocActivity implements View.OnClickListener{
    /**
     * Set to the current screen in initViews.
     */
    public static WaittingActivity instance;

    private TextView message;
    private TextView waitterName;
    private ImageView callWaitter;
    private TextView destination;
    private TextView addDestination;
    private MyChronometer waitCountDown;
    private MyChronometer outTime;
    private TextView tvTotal;
    private Button btnDriver;
    private TextView orderCancel;
    /**
     * Remaining countdown seconds, which calculateTimes reads back from the countdown's displayed
     * text; 0 means the wait ran out and overtime applies.
     */
    private int waitMiss;
    private SharedPreferences users;
    private String userId;
    private SharedPreferences ourOrder;
    private SharedPreferences.Editor ourOrderEditor;
    private String OrderNo;
    private String userPhone;
    private boolean OrderGoOn;
    /**
     * -1 means no waiting time has been worked out yet. calculateTimes replaces it with the
     * seconds waited, and the handler saves that value as times when the drive starts.
     */
    private int times = -1;
    private Context context;
    private String cancelMessage;
    private String smsContent;
    /**
     * Written by startDrive on a worker thread and read by the handler after the post; on success
     * it is cast to String and used as the SMS text.
     */
    private Object startDriveData;
    private String startDriveMessage;
    private String priceTableJson;
    //超时时间/秒
    int s = 0;
    //默认等待时间/秒
    int waitTime = 900;
    private boolean driverSelf = false;
    private List<PriceItem> priceTable = new ArrayList<>();
    /**
     * 0 means no price has been chosen. findCurrentPrice fills it from the price table, and once
     * it is positive later taps of start skip the table.
     */
    private int price = 0;


    /**
     * Runs on the main thread: the worker threads only set fields such as startDriveData,
     * startDriveMessage and cancelMessage, then post a code here, so the views are touched only
     * from this handler.
     */
    final Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
                case 0:// 网络请求失败
                    LoadingDialogHelper.dismissLoading();
                    ToastUtil.showToastRes(context, R.string.httpErrorLog,1000);
                    break;

                case 4097://调用倒计时方法
                    // onCreate posts this code once, after waitTime and s may already have been
                    // restored from orderInfo.
                    waitCountDown.setOnChronometerTickListener(new MyChronometer.OnTickListener() {
                        @Override
                        public void onTick(MyChronometer chronometer) {
                            // Each tick takes one second off waitTime and saves it, so a restart
                            // resumes from the last saved value. Example: a resumed order saved
                            // with waiting_waitmiss 0 and waiting_outTime 120 goes to the else
                            // branch on the first tick, which stops the countdown and continues
                            // overtime from s = 120.
                            if (waitTime > 0) {
                                waitTime--;
                                ourOrderEditor.putInt("waiting_waitmiss", waitTime);
                                ourOrderEditor.commit();
                                waitCountDown.setText(TimeUtil.formatDuration(waitTime));
                            }else if (waitTime <= 0) {
                                waitTime = 0;
                                ourOrderEditor.putInt("waiting_waitmiss", waitTime);
                                ourOrderEditor.commit();
                                waitCountDown.setText(TimeUtil.formatDuration(waitTime));
                                waitCountDown.stop();
                                startOvertime();
                            }
                        }
                    });
                    waitCountDown.start();
                    break;

                case 8193:// 开启线程调用开始代驾接口
                    // The loading dialog shown here is dismissed by code 8194, 8195 or 0,
                    // whichever startDrive posts.
                    LoadingDialogHelper.showLoading(context,true);
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // The request must stay off the main thread. longitude and latitude
                            // are the location fields of the base class, read at the moment the
                            // thread runs.
                            startDrive(OrderNo,longitude,latitude);
                        }
                    }).start();
                    break;

                case 8194:// 开始代驾接口成功
                    LoadingDialogHelper.dismissLoading();
                    // An SMS goes out only when the response carried data and the customer's phone
                    // number is known.
                    if(startDriveData != null){
                        smsContent = (String)startDriveData;
                        //发送短信与客户
                        if (!TextUtils.isEmpty(userPhone)){
                            SmsSender.sendSms(context, userPhone, smsContent);
                        }
                    }
                    // In one editor, a later remove supersedes the pending put for the same key,
                    // so after commit both saved clocks are gone and a later resume starts from
                    // defaults.
                    ourOrderEditor.putInt("waiting_waitmiss", 0);
                    ourOrderEditor.remove("waiting_waitmiss");
                    ourOrderEditor.putInt("waiting_outTime", 0);
                    ourOrderEditor.remove("waiting_outTime");
                    // times and Driveprice are saved to orderInfo before DrivingActivity opens.
                    ourOrderEditor.putInt("times",times);
                    ourOrderEditor.putInt("Driveprice",price);
                    ourOrderEditor.commit();
                    Intent intent = new Intent(WaittingActivity.this,DrivingActivity.class);
                    startActivity(intent);
                    // Finishing means the waiting screen is not kept beneath DrivingActivity.
                    finish();
                    break;

                // startDriveMessage is the server message for a non-success code. The order stays in the
                // waiting state.
                case 8195:// 打开开始代驾接口错误弹出的message
                    LoadingDialogHelper.dismissLoading();
                    ToastUtil.showToast(context,startDriveMessage,1000);
                    break;

                case 12289:// 开启线程调用取消订单接口
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            cancelOrder(OrderNo,longitude,latitude);
                        }
                    }).start();
                    break;

                case 12290://打开取消订单接口成功出发的操作
                    // clear wipes every key in orderInfo, including OrderNo and the saved clocks,
                    // so there is nothing left to resume.
                    ourOrderEditor.clear();
                    ourOrderEditor.commit();
                    finish();
                    break;

                case 12291://打开取消订单接口错误弹出的message
                    ToastUtil.showToast(context,cancelMessage,1000);
                    break;

                // calculateTimes always sets times to 0 or more from the two clocks, so the start
                // request goes out once a price is known. With no price, loadPriceTable reads the
                // table and posts this code again only if a row matches the current time.
                case 16385:// 有价格时开始代驾，否则先读取价格表
                    if (price > 0){
                        calculateTimes();
                        if (times > -1){
                            handler.sendEmptyMessage(8193);
                        }
                    }else{
                        loadPriceTable();
                    }
                    break;

                default:
                    break;
            }
        }
    };



    /**
     * Only the confirm button posts 12289, which starts cancelOrder on a worker thread. The other
     * button just closes the dialog, and touching outside does nothing.
     */
    private void showCancelOrderDialog(String ext) {



        //弹出对话框

        LayoutInflater inflater = LayoutInflater.from(context);

        View view = inflater.inflate(R.layout.dialog_exit, null);

        final Dialog dialog = new AlertDialog.Builder(context).create();

        dialog.setCanceledOnTouchOutside(false);

        dialog.show();



        // The content view is replaced only after show(), because the alert dialog builds its own
        // layout when it is first shown and would otherwise overwrite this view.
        dialog.getWindow().setContentView(view);

        TextView tv_content = (TextView) view.findViewById(R.id.tv_content);

        Button exit = (Button) view.findViewById(R.id.exit);

        Button cancel = (Button) view.findViewById(R.id.cancel);



        //分别设置标题内容

        tv_content.setText(ext);

        exit.setText("确认");

        exit.setOnClickListener(new View.OnClickListener() {

            @Override

            public void onClick(View view) {
                //执行取消订单接口

                handler.sendEmptyMessage(12289);
                dialog.dismiss();

            }

        });

        cancel.setOnClickListener(new View.OnClickListener() {

            @Override

            public void onClick(View view) {
                dialog.dismiss();
            }

        });

    }

    //开始代驾接口请求
    private void startDrive(String orderNum, double lon, double lat) {
        // Runs on the worker thread started by code 8193. Data and message are stored before the
        // code is checked, so the handler can read them after the post. Code 1 posts 8194, any
        // other code posts 8195, and an IOException posts 0.
        Map<String,Object> params = new HashMap<>();
        params.put("DrivingId",userId);
        params.put("OrderNum",orderNum);
        params.put("Lng",lon);
        params.put("Lat",lat);
        ApiResponse response = null;
        try {
            response = ApiClient.request("StartDrive",params);
            startDriveData = response.getData();
            startDriveMessage = response.getMessage();
            if(response.getCode() == 1){
                handler.sendEmptyMessage(8194);
            }else{
                handler.sendEmptyMessage(8195);
            }
        } catch (IOException e) {
            e.printStackTrace();
            handler.sendEmptyMessage(0);
        }
    }

    //乘客电话拨打
    private void showCallDialog(String title, final String phone) {

        //弹出对话框
        LayoutInflater inflater = LayoutInflater.from(context);
        // Shows the customer's number with cancel and call buttons; touching outside does not
        // close it.
        View view = inflater.inflate(R.layout.dialog_call, null);
        final Dialog dialog = new AlertDialog.Builder(context).create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();

        dialog.getWindow().setContentView(view);

        TextView titleText = (TextView) view.findViewById(R.id.tv_title);
        TextView number = (TextView) view.findViewById(R.id.tv_content);
        Button cancel = (Button) view.findViewById(R.id.cancel);
        Button call = (Button) view.findViewById(R.id.call);

        //分别设置内容
        titleText.setText(title);
        number.setText(phone);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        call.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // ACTION_CALL places the call directly instead of opening the dialer, and it needs
                // the CALL_PHONE permission.
                Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phone));
                startActivity(intent);
                dialog.dismiss();
            }
        });
    }

    /**
     * Same pattern as startDrive: 1 means cancelled (12290), another code shows cancelMessage (12291),
     * an IOException posts 0.
     */
    private void cancelOrder(String orderNum, double lon, double lat) {
        Map<String,Object> params = new HashMap<>();
        params.put("DrivingId",userId);
        params.put("OrderNum",orderNum);
        params.put("Lng",lon);
        params.put("Lat",lat);
        ApiResponse response = null;
        try {
            response = ApiClient.request("CancelOrder",params);
            cancelMessage = response.getMessage();
            if(response.getCode() == 1){
                handler.sendEmptyMessage(12290);
            }else{
                handler.sendEmptyMessage(12291);
            }
        } catch (IOException e) {
            e.printStackTrace();
            handler.sendEmptyMessage(0);
        }
    }

    /**
     * Must run before anything else in onCreate, because the handler, the dialogs and both
     * requests use context, the order fields and the views set here. Missing preferences fall back
     * to empty strings, which onClick checks for the phone number.
     */
    private void initViews() {
        instance = this;
        context = this;
        OrderGoOn = getIntent().getBooleanExtra("OrderGoOn", false);
        driverSelf = getIntent().getBooleanExtra("driverSelf", false);
        //用户基本信息
        users = getSharedPreferences("userInfo", MODE_PRIVATE);
        //获取司机ID
        userId = users.getString("userId", "");
        // Raw JSON text of the price table. It is parsed only when start is tapped while no price
        // is set.
        priceTableJson = users.getString("priceTable", "");
        //订单信息
        ourOrder = getSharedPreferences("orderInfo", MODE_PRIVATE);
        ourOrderEditor = ourOrder.edit();
        //获取订单号
        OrderNo = ourOrder.getString("OrderNo", "");
        //获取用户手机号
        userPhone = ourOrder.getString("Userphone", "");
        //页面修改的东西
        message = (TextView) findViewById(R.id.message);

        orderCancel = (TextView) findViewById(R.id.OrderCancel);
        orderCancel.setOnClickListener(this);

        waitterName = (TextView) findViewById(R.id.waitterName);

        callWaitter = (ImageView) findViewById(R.id.callWaitter);
        callWaitter.setOnClickListener(this);

        destination = (TextView) findViewById(R.id.Destination);

        addDestination = (TextView) findViewById(R.id.addDestination);

        waitCountDown = (MyChronometer) findViewById(R.id.waitCountDown);
        outTime = (MyChronometer) findViewById(R.id.outTime);

        tvTotal = (TextView) findViewById(R.id.tv_total);

        btnDriver = (Button) findViewById(R.id.btn_driver);
        btnDriver.setOnClickListener(this);

        waitCountDown.setText(TimeUtil.formatDuration(waitTime));
        outTime.setText(TimeUtil.formatDuration(s));
    }

    /**
     * Counts up from s, which may be a restored value, and saves s on each tick so a restart
     * continues from there.
     */
    private void startOvertime() {
        outTime.setOnChronometerTickListener(new MyChronometer.OnTickListener() {

            @Override
            public void onTick(MyChronometer chronometer) {
                s++;
                outTime.setText(TimeUtil.formatDuration(s));
                // The total shown is the fee FeeCalculator gives for s overtime seconds, so it
                // changes only during overtime.
                tvTotal.setText(DecimalFormatter.formatDecimal(FeeCalculator.calcTimeFee(s)));
                //超时时间/秒
                ourOrderEditor.putInt("waiting_outTime",s);
                ourOrderEditor.commit();
            }
        });
        outTime.start();

    }

    /**
     * Works out the seconds waited so far and stops the countdown, so the value cannot change
     * while the request is running.
     */
    private void calculateTimes() {
        waitCountDown.stop();
        waitMiss = TimeUtil.parseDuration(waitCountDown.getText().toString().trim());
        if(waitMiss == 0){
            // Example: with the countdown at zero and 120 seconds of overtime, times = 120 + 900 =
            // 1020. With 600 seconds still left, times = 900 - 600 = 300.
            times = TimeUtil.parseDuration(outTime.getText().toString().trim()) +900;
        }else{
            times = 900 - waitMiss;
        }

    }

    /**
     * An empty or malformed stored table throws a JSONException, which is caught. priceTable is
     * then empty, and findCurrentPrice still runs.
     */
    private void loadPriceTable() {
        // Cleared first so that repeated taps on start do not append duplicate rows.
        priceTable.clear();
        JSONArray jsonArray = null;
        try {
            jsonArray = new JSONArray(priceTableJson);
            if (jsonArray != null && jsonArray.length() > 0){
                for (int i = 0;i< jsonArray.length();i++){
                    JSONObject obj = jsonArray.optJSONObject(i);
                    PriceItem item = new PriceItem(obj);
                    priceTable.add(item);
                }
            }
        }catch (JSONException e){
            e.printStackTrace();
        }
        findCurrentPrice();
    }

    /**
     * Runs on the main thread from loadPriceTable, comparing the wall-clock time as seconds with
     * each row's bounds.
     */
    private void findCurrentPrice() {
        String timeNow = new SimpleDateFormat("HH:mm:ss").format(new Date(System.currentTimeMillis()));
        for (int i =0; i < priceTable.size(); i++){
            PriceItem item = priceTable.get(i);
            // Row times are given as hours and minutes, so ":00" is appended to make them parse
            // the same way as the HH:mm:ss clock.
            String startTime = item.startTime + ":00";
            String endTime = item.endTime + ":00";
            // Both bounds are inclusive, and a later matching row overwrites an earlier one.
            // Example: at 21:30:00, a row from 21:00 to 23:59 matches.
            if (TimeUtil.parseDuration(timeNow) >= TimeUtil.parseDuration(startTime)
                    && TimeUtil.parseDuration(timeNow) <= TimeUtil.parseDuration(endTime)){
                price = item.price;
            }
        }
        // With a price found, code 16385 now takes its price branch and starts the drive.
        // Otherwise a toast is shown and no request is sent.
        if (price > 0) {
            handler.sendEmptyMessage(16385);
        } else {
            ToastUtil.showToast(context, "未找到当前时段的价格", 1000);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            //获客拨打电话
            case R.id.callWaitter:
                if (TextUtils.isEmpty(userPhone)){
                    ToastUtil.showToast(context,"未获取到用户手机号",1000);
                }else{
                    showCallDialog("电话", userPhone);
                }
                break;
            //取消订单
            case R.id.OrderCancel:
                showCancelOrderDialog("确认取消该订单？");
                break;
            //开始代驾
            case R.id.btn_driver:
                // Start goes through code 16385 so that the price check always happens before the
                // request.
                handler.sendEmptyMessage(16385);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_waitting);
        initViews();
        if (OrderGoOn){
            //读取等待时间
            waitTime = ourOrder.getInt("waiting_waitmiss", 0);
            //读取超时时间
            s = ourOrder.getInt("waiting_outTime", 0);
            // Both clocks at 0 means nothing was saved or the keys were removed, so the full
            // 900-second wait starts again. A zero wait with saved overtime instead goes straight
            // back to overtime on the first tick.
            if (waitTime == 0 && s ==0){
                waitTime = 900;
            }
            outTime.setText(TimeUtil.formatDuration(s));
            waitCountDown.setText(TimeUtil.formatDuration(waitTime));
        }
        handler.sendEmptyMessage(4097);//开启倒计时
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returns false for every key without calling the superclass, so the default key handling
        // in Activity.onKeyDown does not run on this screen.
        return false;
    }

}
