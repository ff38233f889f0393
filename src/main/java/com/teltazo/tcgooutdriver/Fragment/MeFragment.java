/*
 * Shows the driver's profile and month earnings, opens detail screens, and logs out. The name,
 * number and avatar come once from the "userInfo" preferences. Each resume posts 8193, whose
 * thread calls "GetMonthMoney" and posts 8194 to fill the totals or 8195 to show the server
 * message. Logout starts in showConfirmDialog. If isLocWork is set, the chain is 12289
 * (CloseWork), 12290, 4097 (ExitApp), then 4098; otherwise it starts at 4097. 4098 wipes the
 * preferences, stops the time service and opens LoginActivity. Every network call runs on a new
 * thread and reports back only by message code, with 0 for an IOException.
 */
package com.teltazo.tcgooutdriver.Fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.squareup.picasso.Picasso;
import com.teltazo.tcgooutdriver.Base.ApiConfig;
import com.teltazo.tcgooutdriver.CustomView.CircleImageView;
import com.teltazo.tcgooutdriver.LoginActivity;
import com.teltazo.tcgooutdriver.MainActivity;
import com.teltazo.tcgooutdriver.Me.DriveScoreActivity;
import com.teltazo.tcgooutdriver.Me.EvaluateActivity;
import com.teltazo.tcgooutdriver.Me.HonorActivity;
import com.teltazo.tcgooutdriver.Me.RuleActivity;
import com.teltazo.tcgooutdriver.Me.UserInfo;
import com.teltazo.tcgooutdriver.MyApplication;
import com.teltazo.tcgooutdriver.R;
import com.teltazo.tcgooutdriver.WebViewActivity;
import com.teltazo.tcgooutdriver.dialog.LoadingDialogHelper;
import com.teltazo.tcgooutdriver.net.ApiClient;
import com.teltazo.tcgooutdriver.net.ApiResponse;
import com.teltazo.tcgooutdriver.util.DecimalFormatter;
import com.teltazo.tcgooutdriver.util.ServiceUtil;
import com.teltazo.tcgooutdriver.util.ToastUtil;
import com.teltazo.tcgooutdriver.servers.MainTimeService;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class MeFragment extends Fragment implements View.OnClickListener {
    View rootView;
    private CircleImageView userLogo;
    private TextView userName, userNum;
    private TextView monthMoneyView, totalIncomeView, monthOrderView, totalDriveView;
    private LinearLayout userLayout;
    private RelativeLayout honorLayout, driveScoreLayout, evaluateLayout, ruleLayout, aboutLayout;
    private RatingBar ratingBar;
    private TextView rankingView, driveScoreView;
    private Button quitButton;

    /**
     * Intent 用于组件的跳转
     */
    private Intent navigationIntent;

    /**
     * 本地存储对象
     */
    private SharedPreferences.Editor preferencesEditor;
    /**
     * The private "userInfo" store. The profile fields and isLocWork are read from it, and logout
     * clears it.
     */
    private SharedPreferences preferences;

    /**
     * 本地存储数据
     */
    private String drivingId;    //用户ID
    /**
     * Read once in initViews, so changes saved elsewhere show only after the view is created
     * again.
     */
    private String nickName, logUser, headImage;

    /**
     * JSON
     */
    private String totalIncome;
    /**
     * Set on the worker thread in loadMonthMoney and read by the 8194 branch.
     */
    private int orderCount, totalDriveCount;
    /**
     * Server messages kept by the worker threads so the matching failure branches can show them.
     */
    private String monthMoneyMessage, monthMoney, exitMessage, closeWorkMessage;

    private boolean isLocWork;
    /**
     * id-------->用于Jpush推送
     */
    private String id;
    /**
     * activity 对象
     */
    private MainActivity mainActivity;

    /**
     * Built with no Looper argument, so messages run on the thread that created the fragment.
     * Worker threads reach the views only by sending codes here.
     */
    final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case 0:
                    // Any IOException in the three requests ends here. It closes the loading
                    // dialog shown at confirm.
                    LoadingDialogHelper.dismissLoading();
                    ToastUtil.showToastRes(getActivity(), R.string.httpErrorLog, 1000);
                    break;
                case 12289:
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // Uses the coordinates kept in MyApplication, not ones held by this
                            // fragment.
                            closeWork(MyApplication.longitude, MyApplication.latitude);
                        }
                    }).start();
                    break;
                //下线成功 退出登录
                case 12290:
                    // Going offline worked, so the host is told and the exit request follows. The
                    // loading dialog stays up until 4098, 4099 or 0.
                    mainActivity.setLocating(false);
                    handler.sendEmptyMessage(4097);
                    break;
                //下线失败
                case 12291:
                    LoadingDialogHelper.dismissLoading();
                    ToastUtil.showToast(getActivity(), closeWorkMessage, 1000);
                    break;

                case 4097:
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            exitApp();
                        }
                    }).start();
                    break;

                case 4098:
                    LoadingDialogHelper.dismissLoading();
                    // Clears every key in "userInfo", including userId, and commit writes it at
                    // once.
                    preferencesEditor.clear();
                    preferencesEditor.commit();
                    // Checks the service by its full class name. It sends the stop broadcast first
                    // and then calls stopService.
                    if (ServiceUtil.isServiceRunning(getActivity(), "com.teltazo.tcgooutdriver.servers.MainTimeService")) {
                        stopTimeService();
                        getActivity().stopService(new Intent(getActivity(), MainTimeService.class));


                    }
                    Intent intent = new Intent(getActivity(), LoginActivity.class);
                    // Passes quit=true to LoginActivity.
                    intent.putExtra("quit", true);
                    getActivity().startActivity(intent);
                    break;

                case 4099:
                    LoadingDialogHelper.dismissLoading();
                    ToastUtil.showToast(getActivity(), exitMessage, 1000);
                    break;
                case 8193:
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            loadMonthMoney();
                        }
                    }).start();
                    break;

                case 8194:
                    // The money values stay as server strings until formatDecimal turns them into
                    // text here.
                    monthMoneyView.setText(DecimalFormatter.formatDecimal(monthMoney));
                    monthOrderView.setText(String.valueOf(orderCount));
                    totalIncomeView.setText("总收入：" + DecimalFormatter.formatDecimal(totalIncome) + "元");
                    totalDriveView.setText("总代驾：" + totalDriveCount + "次");
                    break;
                case 8195:
                    ToastUtil.showToast(getActivity(), monthMoneyMessage, 1000);
                    break;
            }
        }

        ;
    };

    /*
    下线
     */
    private void closeWork(double lng, double lat) {
        // Reports the user as offline at the given position; the server message is kept for both
        // outcomes.
        Map<String, Object> params = new HashMap<>();
        params.put("DrivingId", drivingId);
        params.put("Lng", lng);
        params.put("Lat", lat);
        try {
            ApiResponse result = ApiClient.request("CloseWork", params);
            closeWorkMessage = result.getMessage();
            if (result.getCode() == 1) {
                handler.sendEmptyMessage(12290);
            } else {
                handler.sendEmptyMessage(12291);

            }
        } catch (IOException e) {
            e.printStackTrace();
            handler.sendEmptyMessage(0);
        }

    }

    private void initViews(View rootView) {
        navigationIntent = new Intent();
        mainActivity = (MainActivity) getActivity();
        // MODE_PRIVATE is a static constant of Context, reached here through the activity
        // instance.
        preferences = getActivity().getSharedPreferences("userInfo", getActivity().MODE_PRIVATE);
        drivingId = preferences.getString("userId", "");
        nickName = preferences.getString("NickName", "");
        logUser = preferences.getString("LogUser", "");
        headImage = preferences.getString("headImg", "");
        preferencesEditor = preferences.edit();
        userLayout = (LinearLayout) rootView.findViewById(R.id.UserLayout);
        userLayout.setOnClickListener(this);
        userLogo = (CircleImageView) rootView.findViewById(R.id.UserLogo);
        userName = (TextView) rootView.findViewById(R.id.UserName);
        userNum = (TextView) rootView.findViewById(R.id.UserNum);
        monthMoneyView = (TextView) rootView.findViewById(R.id.monthMoney);
        totalIncomeView = (TextView) rootView.findViewById(R.id.monthTotal);
        monthOrderView = (TextView) rootView.findViewById(R.id.monthtime);
        totalDriveView = (TextView) rootView.findViewById(R.id.totalTime);
        honorLayout = (RelativeLayout) rootView.findViewById(R.id.honor);
        honorLayout.setOnClickListener(this);
        rankingView = (TextView) rootView.findViewById(R.id.ranking);

        driveScoreLayout = (RelativeLayout) rootView.findViewById(R.id.driveScore);
        driveScoreLayout.setOnClickListener(this);
        driveScoreView = (TextView) rootView.findViewById(R.id.tv_driveScore);
        evaluateLayout = (RelativeLayout) rootView.findViewById(R.id.pingjia);
        evaluateLayout.setOnClickListener(this);
        ruleLayout = (RelativeLayout) rootView.findViewById(R.id.xieyi);
        ruleLayout.setOnClickListener(this);
        aboutLayout = (RelativeLayout) rootView.findViewById(R.id.about);
        aboutLayout.setOnClickListener(this);
        ratingBar = (RatingBar) rootView.findViewById(R.id.rating_);
        quitButton = (Button) rootView.findViewById(R.id.quitlogin);
        quitButton.setOnClickListener(this);

    }

    /**
     * 显示确认对话框
     */
    private void showConfirmDialog(String message, int type) {
        // Type 1 goes offline and then exits, type 2 only exits; these are the two values onClick
        // passes. The loading dialog appears before the first message is posted.
        View dialogWindow = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_exit, null);

        final Dialog dialog = new AlertDialog.Builder(getActivity()).create();
        dialog.setCanceledOnTouchOutside(false);
        // The content is set after show() because the AlertDialog builds its window in show().
        dialog.show();
        dialog.getWindow().setContentView(dialogWindow);

        TextView content = (TextView) dialogWindow.findViewById(R.id.tv_content);
        content.setText(message);
        Button ensureButton = (Button) dialogWindow.findViewById(R.id.exit);
        ensureButton.setText("确认");
        Button cancelButton = (Button) dialogWindow.findViewById(R.id.cancel);
        ensureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shown before the request starts; the success, failure and error branches later
                // dismiss it.
                LoadingDialogHelper.showLoading(getActivity(), true);
                if (type == 1) {
                    handler.sendEmptyMessage(12289);

                } else if (type == 2) {
                    handler.sendEmptyMessage(4097);
                }
                dialog.dismiss();
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    private void exitApp() {
        Map<String, Object> params = new HashMap<>();
        params.put("DrivingId", drivingId);
        // TokenID carries the registration ID so the server can match this device; PlatType is
        // sent as 1.
        params.put("TokenID", id);
        params.put("PlatType", 1);
        try {
            ApiResponse response = ApiClient.request("ExitApp", params);
            exitMessage = response.getMessage();
            if (response.getCode() == 1) {
                handler.sendEmptyMessage(4098);
            } else {
                handler.sendEmptyMessage(4099);
            }
        } catch (IOException e) {
            e.printStackTrace();
            handler.sendEmptyMessage(0);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = LayoutInflater.from(getActivity())
                .inflate(R.layout.fragment_me, container, false);
        initViews(rootView);
        // Fetched once per view creation and used only by exitApp.
        id = JPushInterface.getRegistrationID(getActivity());
        userName.setText(nickName);
        userNum.setText(logUser);
        // Picasso shows touxiang while loading and also if the image fails.
        Picasso.with(getActivity()).load(ApiConfig.baseUrl + headImage).placeholder(R.mipmap.touxiang).error(R.mipmap.touxiang).into(userLogo);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Month figures are fetched again on every resume.
        handler.sendEmptyMessage(8193);
    }


    private void loadMonthMoney() {
        Map<String, Object> params = new HashMap<>();
        params.put("DrivingId", drivingId);
        try {
            ApiResponse response = ApiClient.request("GetMonthMoney", params);
            monthMoneyMessage = response.getMessage();
            if (response.getCode() == 1) {
                // optInt gives 0 and optString gives "" when a key is missing, so absent fields
                // show as zero or empty.
                JSONObject data = (JSONObject) response.getData();
                orderCount = data.optInt("OrderCount");
                monthMoney = data.optString("MonthGetMoney");
                totalDriveCount = data.optInt("AccountDriverValue");
                totalIncome = data.optString("AccountMoney");
                handler.sendEmptyMessage(8194);
            } else {
                handler.sendEmptyMessage(8195);
            }
        } catch (IOException e) {
            e.printStackTrace();
            handler.sendEmptyMessage(0);
        }
    }


    /*
    停止时间服务
     */
    public void stopTimeService() {
        // Sends a broadcast with action "clock_service_actoin" and method "stop". 4098 calls this
        // before stopService.
        Intent intent = new Intent();
        intent.setAction("clock_service_actoin");
        intent.putExtra("method", "stop");
        getActivity().sendBroadcast(intent);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.xieyi:
                navigationIntent.setClass(getActivity(), RuleActivity.class);
                startActivity(navigationIntent);
                break;
            case R.id.about://关于我们
                navigationIntent.setClass(getActivity(), WebViewActivity.class);
                navigationIntent.putExtra("status", 4);
                startActivity(navigationIntent);
                break;
            case R.id.driveScore:
                navigationIntent.setClass(getActivity(), DriveScoreActivity.class);
                startActivity(navigationIntent);
                break;
            case R.id.pingjia:
                navigationIntent.setClass(getActivity(), EvaluateActivity.class);
                startActivity(navigationIntent);
                break;
            case R.id.honor:
                navigationIntent.setClass(getActivity(), HonorActivity.class);
                startActivity(navigationIntent);
                break;
            case R.id.quitlogin:
                // Read at click time, so the dialog matches the stored flag at that moment.
                isLocWork = preferences.getBoolean("isLocWork", false);
                if (isLocWork) {
                    showConfirmDialog("检测到您未下线，是否下线并退出账号", 1);

                } else {
                    showConfirmDialog("确认退出", 2);
                }
                break;

            case R.id.UserLayout:
                navigationIntent.setClass(getActivity(), UserInfo.class);
                startActivity(navigationIntent);
                break;

        }
    }
}
