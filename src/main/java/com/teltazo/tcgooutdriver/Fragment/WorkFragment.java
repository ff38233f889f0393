/*
 * Runs the driver's work screen: going on and off duty against the server, a duty clock, today's
 * income and order count, location and push status, and links to the recharge and order screens.
 * ApiClient calls (StartWork, CloseWork, GetDayMoney) run on new threads. Each stores the server
 * message in a field and posts a code to handler, which updates the views. The duty flag is kept
 * under isLocWork in the userInfo preferences so onResume can restore it. onCreateView binds the
 * views and registers the clock receiver, onStart reads the balance, and onResume restores the
 * state and reloads the income.
 */
package com.teltazo.tcgooutdriver.Fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.teltazo.tcgooutdriver.CheckState.CheckLocationActivity;
import com.teltazo.tcgooutdriver.CheckState.CheckWorkActivity;
import com.teltazo.tcgooutdriver.CompleteOrderActivity;
import com.teltazo.tcgooutdriver.MainActivity;
import com.teltazo.tcgooutdriver.More.ReChargeActivity;
import com.teltazo.tcgooutdriver.NewOrderActivity;
import com.teltazo.tcgooutdriver.R;
import com.teltazo.tcgooutdriver.net.ApiClient;
import com.teltazo.tcgooutdriver.net.ApiResponse;
import com.teltazo.tcgooutdriver.dialog.LoadingDialogHelper;
import com.teltazo.tcgooutdriver.servers.MainTimeService;
import com.teltazo.tcgooutdriver.util.DecimalFormatter;
import com.teltazo.tcgooutdriver.util.TimeUtil;
import com.teltazo.tcgooutdriver.util.ToastUtil;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class WorkFragment extends Fragment implements
        View.OnClickListener {
    View rootView;
    Intent intent;
    private TextView dropDownText, workStateText, timesText, todayIncomeText,
            orderNumText, locationAddrText;
    private LinearLayout reChargeLayout, gotoReChargeLayout;
    private ImageView refreshAddrView;
    private SharedPreferences userPrefs;
    private SharedPreferences.Editor prefsEditor;
    private RelativeLayout workStateLayout,checkLocationLayout,checkPushLayout,headLayout;
    private Button orderButton;
    private RadioButton locationCheckBox,pushCheckBox;
    /**
     * isWorkStarted decides what a tap on the work button does; isWorking mirrors the stored
     * isLocWork flag and sets the button look in updateWorkView. The handler's success cases set
     * both together.
     */
    private boolean isWorkStarted = false, isWorking;
    private String userId,noticeMoney,downMoney,driverMoney;
    /**
     * Elapsed duty time. It is static so the value outlives this fragment instance; initDayTimes
     * seeds it from preferences and timeReceiver formats it for display.
     */
    public static int workTimes = 0;
    private String userLng, userLat;
    private boolean locationOk,pushOk;
    private String registrationId;
    private int orderCount;
    private String dayMoney;
    private Intent broadcastIntent;
    private MainActivity mainActivity;
    private String startWorkMsg,closeWorkMsg,dayMoneyMsg;
    /**
     * Redraws the clock text from workTimes each time a broadcast with action com.tvgooutdriver
     * arrives. It ignores the intent's contents, so the text shows whatever workTimes holds at
     * that moment.
     */
    private BroadcastReceiver timeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            timesText.setText(TimeUtil.formatDuration(workTimes));
        }
    };
    /**
     * Codes group by task: 0x1xxx start work, 0x2xxx close work, 0x4xxx today's income, 0x0300 the
     * status check, and 0 any IOException. The x001 codes start the request on a new thread, x002
     * means the server returned code 1, and x003 means any other code, whose message is then
     * toasted.
     */
    final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {

                case 0:
                    // Closes the dialog of a start or close request; the clock that a start began
                    // stops while the driver is not on duty.
                    LoadingDialogHelper.dismissLoading();
                    if (!isWorkStarted) {
                        stopClockService();
                    }
                    // loadDayMoney also reports an IOException with code 0, so this same generic
                    // error toast covers a failed income fetch.
                    ToastUtil.showToastRes(getActivity(), R.string.httpErrorLog, 1000);
                    break;
                case 0x0300:
                    // Runs about one second after onStart or a refresh tap, which gives
                    // MainActivity time to locate. The coordinates are reread from preferences,
                    // and the location row counts as working only when MainActivity has a
                    // non-empty address description.
                    userLat = userPrefs.getString("userLat", "");
                    userLng = userPrefs.getString("userLng", "");
                    if (!TextUtils.isEmpty(mainActivity.locationDescription)) {
                        locationAddrText.setText(mainActivity.locationDescription);
                        locationCheckBox.setText("定位正常");
                        locationOk=true;
                        locationCheckBox.setChecked(true);
                    } else {
                        locationCheckBox.setText("定位不正常");
                        locationOk=false;
                        locationCheckBox.setChecked(false);
                    }
                    // Push counts as working when JPush returned a non-empty registration id in
                    // onCreateView; the id is not queried again here.
                    if (!TextUtils.isEmpty(registrationId)) {
                        pushCheckBox.setText("推送正常");
                        pushCheckBox.setChecked(true);
                        pushOk=true;
                    } else {
                        pushCheckBox.setText("推送不正常");
                        pushCheckBox.setChecked(false);
                        pushOk=false;
                    }
                    break;
                case 0x1001:
                    // The loading dialog is shown here, before the request thread starts, and each
                    // outcome code (0x1002, 0x1003, 0) dismisses it.
                    LoadingDialogHelper.showLoading(getActivity(), true);
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            startWork(userLng, userLat);
                        }
                    }).start();
                    break;
                case 0x1002:
                    LoadingDialogHelper.dismissLoading();
                    mainActivity.setLocating(true);
                    workStateLayout
                            .setBackgroundResource(R.mipmap.jieshugongzuo);
                    workStateText.setText("您正在工作");
                    // The flag and the stored isLocWork change only after the server accepts;
                    // isWorking is then reread so both fields match what restoreWorkState will
                    // later read.
                    isWorkStarted = true;
                    prefsEditor.putBoolean("isLocWork", true);
                    prefsEditor.commit();
                    isWorking = userPrefs.getBoolean("isLocWork", false);
                    break;
                case 0x1003:
                    LoadingDialogHelper.dismissLoading();
                    // The server refused, so the clock that onClick started before the request is
                    // stopped; the request thread set startWorkMsg before posting this code.
                    stopClockService();
                    ToastUtil.showToast(getActivity(), startWorkMsg, 1000);
                    break;
                case 0x2001:
                    LoadingDialogHelper.showLoading(getActivity(), true);
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            closeWork(userLng, userLat);
                        }
                    }).start();
                    break;
                case 0x2002:
                    LoadingDialogHelper.dismissLoading();
                    // The clock and MainActivity's locating stop only after CloseWork succeeds; on
                    // a refusal (0x2003) the driver stays on duty with the clock running.
                    stopClockService();
                    mainActivity.setLocating(false);
                    workStateLayout
                            .setBackgroundResource(R.mipmap.kaisgongzuo);
                    workStateText.setText("您尚未工作");
                    isWorkStarted = false;
                    prefsEditor.putBoolean("isLocWork", false);
                    prefsEditor.commit();
                    isWorking = userPrefs.getBoolean("isLocWork", false);
                    break;
                case 0x2003:
                    LoadingDialogHelper.dismissLoading();
                    ToastUtil.showToast(getActivity(), closeWorkMsg, 1000);
                    break;
                case 0x4001:
                    // Income is fetched without a loading dialog; the results arrive as 0x4002 or
                    // 0x4003.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            loadDayMoney();
                        }
                    }).start();
                    break;
                case 0x4002:
                    // The fetch thread wrote dayMoney and orderCount before it posted 0x4002.
                    todayIncomeText.setText(DecimalFormatter.formatDecimal(dayMoney));
                    orderNumText.setText(String.valueOf(orderCount));
                    break;
                case 0x4003:
                    ToastUtil.showToast(getActivity(), dayMoneyMsg, 1000);
                    break;
            }
        }
    };

    /**
     * Reads userId and the two balance limits (NoticMoney, DownMoney) from userInfo only here, so
     * later changes to those entries take effect only when the view is recreated. The cast
     * requires the host activity to be MainActivity.
     */
    private void initViews(View view) {
        mainActivity=(MainActivity) getActivity();
        userPrefs = getActivity().getSharedPreferences("userInfo",
                Context.MODE_PRIVATE);
        prefsEditor = userPrefs.edit();
        userId = userPrefs.getString("userId", "");
        noticeMoney=userPrefs.getString("NoticMoney","");
        downMoney=userPrefs.getString("DownMoney","");
        dropDownText = (TextView) view.findViewById(R.id.xiala);
        dropDownText.setOnClickListener(this);
        reChargeLayout = (LinearLayout) view.findViewById(R.id.toReCharge);
        reChargeLayout.setOnClickListener(this);
        workStateLayout = (RelativeLayout) view.findViewById(R.id.rela_workState);
        workStateLayout.setOnClickListener(this);
        headLayout=(RelativeLayout)view.findViewById(R.id.head);
        gotoReChargeLayout = (LinearLayout) view.findViewById(R.id.gotoReCharge);
        gotoReChargeLayout.setOnClickListener(this);
        workStateText = (TextView) view.findViewById(R.id.tv_workState);
        timesText = (TextView) view.findViewById(R.id.times);
        todayIncomeText = (TextView) view.findViewById(R.id.today_Income);
        orderNumText = (TextView) view.findViewById(R.id.orderNum);
        locationCheckBox = (RadioButton) view.findViewById(R.id.checkLocation);
        pushCheckBox = (RadioButton) view.findViewById(R.id.checkPush);
        checkLocationLayout=(RelativeLayout) view.findViewById(R.id.rela_checkLocation);
        checkLocationLayout.setOnClickListener(this);
        checkPushLayout=(RelativeLayout) view.findViewById(R.id.rela_checkPush);
        checkPushLayout.setOnClickListener(this);
        locationAddrText = (TextView) view.findViewById(R.id.LocationAddr);
        refreshAddrView = (ImageView) view.findViewById(R.id.refreshAddr);
        refreshAddrView.setOnClickListener(this);
        orderButton = (Button) view.findViewById(R.id.btn_Order);
        orderButton.setOnClickListener(this);
    }


    /**
     * Runs on a worker thread and sends the driver id and the last known coordinates to StartWork;
     * response code 1 means accepted. startWorkMsg is stored before the post so the handler can
     * toast it on a refusal. Only IOException is caught.
     */
    private void startWork(String lng, String lat) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("DrivingId", userId);
        params.put("Lng", lng);
        params.put("Lat", lat);
        try {
            ApiResponse response = ApiClient.request( "StartWork", params);
            startWorkMsg =response.getMessage();
            int status =response.getCode();
            if (status ==1) {
                handler.sendEmptyMessage(0x1002);
            } else {
                handler.sendEmptyMessage(0x1003);
            }
        } catch (IOException ex) {
            ex.printStackTrace();
            handler.sendEmptyMessage(0);
        }
    }

    /**
     * Drops a panel below headLayout, as wide as it and 200 pixels tall, with two rows that both
     * open CompleteOrderActivity: the complete row with OrderType 1 and the reply row with
     * OrderType 0. Each row closes the popup after launching.
     */
    private void showOrderPopup() {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_order, null);
        final PopupWindow popup = new PopupWindow(getActivity());
        popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popup.setContentView(view);
        popup.setAnimationStyle(R.style.PopupAnimation);
        popup.update();
        popup.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
        popup.setTouchable(true);
        //设置点击屏幕其它地方弹出框消失
        popup.setFocusable(true);
        popup.setOutsideTouchable(false);
        // headLayout's width is read when the popup opens, so the header must already be laid out.
        popup.setWidth(headLayout.getWidth());
        popup.setHeight(200);
        popup.showAsDropDown(headLayout);
        RelativeLayout completeLayout=(RelativeLayout)view.findViewById(R.id.complete);
        RelativeLayout replyLayout=(RelativeLayout)view.findViewById(R.id.reply);
        completeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent orderIntent=new Intent(getActivity(), CompleteOrderActivity.class);
                orderIntent.putExtra("OrderType",1);
                startActivity(orderIntent);
                popup.dismiss();
            }
        });
        replyLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent orderIntent=new Intent(getActivity(), CompleteOrderActivity.class);
                orderIntent.putExtra("OrderType",0);
                startActivity(orderIntent);
                popup.dismiss();
            }
        });

    }

    /**
     * Works like startWork but against CloseWork; its outcome codes are 0x2002, 0x2003 and 0.
     */
    private void closeWork(String lng, String lat) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("DrivingId", userId);
        params.put("Lng", lng);
        params.put("Lat", lat);
        try {
            ApiResponse response = ApiClient.request("CloseWork", params);
            closeWorkMsg =response.getMessage();
            int status =response.getCode();
            if (status ==1) {
                handler.sendEmptyMessage(0x2002);
            } else {
                handler.sendEmptyMessage(0x2003);
            }
        } catch (IOException ex) {
            ex.printStackTrace();
            handler.sendEmptyMessage(0);
        }
    }

    /**
     * Registers on the host activity; onDestroy unregisters this same receiver object.
     */
    private void registerTimeReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.tvgooutdriver");
        getActivity().registerReceiver(timeReceiver, filter);
    }

    /**
     * Called from onResume, so each return to the screen syncs with the stored isLocWork flag. On
     * duty it calls startService for MainTimeService again, which for a running service only
     * delivers another start command; off duty it sends the clock stop broadcast.
     */
    private void restoreWorkState() {
        isWorking = userPrefs.getBoolean("isLocWork", false);
        if (isWorking) {
            getActivity().startService(new Intent(getActivity(), MainTimeService.class));
            workStateLayout
                    .setBackgroundResource(R.mipmap.jieshugongzuo);
            isWorkStarted = true;
        } else {
            stopClockService();
            workStateLayout
                    .setBackgroundResource(R.mipmap.kaisgongzuo);
            isWorkStarted = false;
        }

    }

    /**
     * Sets the button state from three balances parsed from preference strings, with DriverMoney
     * read in onStart. Example: DriverMoney 50, DownMoney 10 and NoticMoney 100 give 50 > 10 and
     * 50 < 100, the middle branch, which enables both buttons and shows the recharge reminder.
     * Below 10 both buttons are disabled and only the go-to-recharge row shows; above 100 neither
     * recharge row shows.
     */
    private void updateWorkView(){
        double driveMoney=Double.parseDouble(driverMoney);
        double downLimit=Double.parseDouble(downMoney);
        double noticeLimit=Double.parseDouble(noticeMoney);
        if(driveMoney<downLimit){
            workStateLayout.setBackgroundResource(R.mipmap.qianfeipingbi);
            workStateText.setVisibility(View.GONE);
            gotoReChargeLayout.setVisibility(View.VISIBLE);
            reChargeLayout.setVisibility(View.GONE);
            orderButton.setBackgroundResource(R.drawable.button_onselete);
            workStateLayout.setClickable(false);
            orderButton.setClickable(false);
        }else if(driveMoney>downLimit&&driveMoney<noticeLimit){
            workStateText.setVisibility(View.VISIBLE);
            if(isWorking){
                workStateLayout.setBackgroundResource(R.mipmap.jieshugongzuo);
                workStateText.setText("您正在工作");
            }else{
                workStateLayout.setBackgroundResource(R.mipmap.kaisgongzuo);
                workStateText.setText("您尚未工作");
            }
            gotoReChargeLayout.setVisibility(View.GONE);
            reChargeLayout.setVisibility(View.VISIBLE);
            orderButton.setBackgroundResource(R.drawable.selete_red);
            workStateLayout.setClickable(true);
            orderButton.setClickable(true);
        }else if(driveMoney>noticeLimit){
            workStateText.setVisibility(View.VISIBLE);
            if(isWorking){
                workStateLayout.setBackgroundResource(R.mipmap.jieshugongzuo);
                workStateText.setText("您正在工作");
            }else{
                workStateLayout.setBackgroundResource(R.mipmap.kaisgongzuo);
                workStateText.setText("您尚未工作");
            }
            gotoReChargeLayout.setVisibility(View.GONE);
            reChargeLayout.setVisibility(View.GONE);
            orderButton.setBackgroundResource(R.drawable.selete_red);
            workStateLayout.setClickable(true);
            orderButton.setClickable(true);
        }
    }
    /**
     * Runs on a worker thread and asks GetDayMoney for today's figures. On code 1 the data object
     * is read with optInt and optString, so a missing OrderCount becomes 0 and a missing
     * DayGetMoney becomes an empty string, which is then passed to DecimalFormatter.
     */
    private void loadDayMoney(){
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("DrivingId", userId);
        try {
            ApiResponse response = ApiClient.request("GetDayMoney", params);
            dayMoneyMsg =response.getMessage();
            int status =response.getCode();
            if (status ==1) {
                JSONObject joData = (JSONObject)response.getData();
                orderCount= joData.optInt("OrderCount");
                dayMoney = joData.optString("DayGetMoney");
                handler.sendEmptyMessage(0x4002);
            } else {
                handler.sendEmptyMessage(0x4003);
            }
        } catch (IOException ex) {
            ex.printStackTrace();
            handler.sendEmptyMessage(0);
        }
    }
    /**
     * Keeps workTimes across restarts within one day. When a stored nowDay exists and
     * TimeUtil.daysFromToday returns 0, the saved mainTimes value is reloaded; otherwise the count
     * resets and mainTimes is removed. nowDay is then overwritten with today's value.
     */
    private void initDayTimes() {
        String nowDay = userPrefs.getString("nowDay", "");

        if (!TextUtils.isEmpty(nowDay)) {
            int dayOff = TimeUtil.daysFromToday(nowDay);
            if (dayOff == 0) {
                workTimes = userPrefs.getInt("mainTimes", 0);
            }else{
                workTimes=0;
                prefsEditor.remove("mainTimes");
                prefsEditor.commit();
            }
        } else {
            workTimes = 0;
        }
        Date date = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String now = sdf.format(date);
        // Characters 8 and 9 of the yyyy-MM-dd HH:mm:ss form are the two-digit day of the month,
        // so nowDay holds only that day, such as "07", with no month or year.
        String dayOfMonth=now.substring(8, 10);
        prefsEditor.putString("nowDay", dayOfMonth);
        prefsEditor.commit();
    }

    /**
     * Stops the clock by broadcast rather than stopService: it sends action clock_service_actoin
     * with extra method=stop, and whatever receiver handles that action does the stopping. It
     * needs an attached activity.
     */
    public void stopClockService() {
        broadcastIntent = new Intent();
        broadcastIntent.setAction("clock_service_actoin");
        broadcastIntent.putExtra("method", "stop");
        getActivity().sendBroadcast(broadcastIntent);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.xiala:
                showOrderPopup();
                break;
            case R.id.toReCharge:
                intent = new Intent(getActivity(), ReChargeActivity.class);
                startActivity(intent);
                break;
            case R.id.rela_workState:
                // The clock service is started before the server confirms StartWork; the loading
                // dialog covers the request, and a refusal or failure stops the clock again.
                if (!isWorkStarted) {
                    // The coordinates are reread from preferences only when MainActivity holds a
                    // non-zero fix; otherwise the values from the last status check are sent, or
                    // null if no check has run yet.
                    if (mainActivity.latitude != 0.0 && mainActivity.longitude != 0.0) {
                        userLat = userPrefs.getString("userLat", "");
                        userLng = userPrefs.getString("userLng", "");
                    }
                    getActivity().startService(new Intent(getActivity(), MainTimeService.class));
                    handler.sendEmptyMessage(0x1001);
                } else {
                    if (mainActivity.latitude != 0.0&& mainActivity.longitude != 0.0) {
                        userLat = userPrefs.getString("userLat", "");
                        userLng = userPrefs.getString("userLng", "");
                    }
                    handler.sendEmptyMessage(0x2001);
                }
                break;
            case R.id.gotoReCharge:
                intent = new Intent(getActivity(), ReChargeActivity.class);
                startActivity(intent);
                break;
            case R.id.rela_checkLocation:
                intent = new Intent(getActivity(), CheckLocationActivity.class);
                // locationOk and pushOk come from the last 0x0300 status check, so the check
                // screens get that result rather than a fresh one.
                intent.putExtra("isWork",locationOk);
                startActivity(intent);
                break;
            case R.id.rela_checkPush:
                intent = new Intent(getActivity(), CheckWorkActivity.class);
                intent.putExtra("isWork",pushOk);
                startActivity(intent);
                break;
            case R.id.refreshAddr:
                // Asks MainActivity to locate again, then reads the result one second later
                // through 0x0300.
                mainActivity.resumeLocation();
                locationAddrText.setText("正在定位");
                handler.sendEmptyMessageDelayed(0x0300,1000);
                break;
            case R.id.btn_Order:
                // A new order opens only while MainActivity reports currentState 0; any other
                // value shows the unfinished-order toast instead.
                if(mainActivity.currentState==0){
                    intent=new Intent(getActivity(), NewOrderActivity.class);
                    startActivity(intent);
                }else{
                    ToastUtil.showToast(getActivity(),"检测到您有未完成订单，暂不能开单",1000);
                }
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The JPush id is read once here. initViews must run before initDayTimes, which uses
        // prefsEditor, and the receiver registered here is released in onDestroy.
        rootView = LayoutInflater.from(getActivity()).inflate(
                R.layout.fragment_work, container, false);
        registrationId = JPushInterface.getRegistrationID(getActivity());
        initViews(rootView);
        initDayTimes();
        registerTimeReceiver();
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.tvgooutdriver");
        // Because unregistering waits until onDestroy, the receiver stays registered while the
        // fragment is stopped and keeps updating the clock text.
        getActivity().unregisterReceiver(timeReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        restoreWorkState();
        // restoreWorkState must run first because it reloads the isWorking flag that
        // updateWorkView reads. The clock text is redrawn at once rather than waiting for the next
        // broadcast.
        timesText.setText(TimeUtil.formatDuration(workTimes));
        updateWorkView();
        handler.sendEmptyMessage(0x4001);
    }

    @Override
    public void onStart() {
        super.onStart();
        // DriverMoney is reread on each start so that updateWorkView in the following onResume
        // sees the current balance; the delayed 0x0300 then fills in the status rows.
        driverMoney=userPrefs.getString("DriverMoney","");
        handler.sendEmptyMessageDelayed(0x0300,1000);
    }

}
