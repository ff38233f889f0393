/*
 * Shows a pushed new order to the driver with a notification sound and a 60-second countdown, and
 * lets the driver accept or refuse it. A single handler drives everything: code 0 ticks the
 * countdown, and 4097 and 8193 start the refuse and accept requests on worker threads. Workers
 * report back through post() with 4098/4099 (refuse answered), 8194/8195 (accept answered) or 1
 * (network error). When the countdown reaches zero the order is refused automatically. A
 * successful accept texts the customer remark, saves the order to preferences and opens
 * OrderInPlaceActivity, and onDestroy nulls the handler so that late worker replies are dropped.
 */
package com.teltazo.tcgooutdriver;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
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
import android.widget.LinearLayout;
import android.widget.TextView;

import com.teltazo.tcgooutdriver.Base.BaseLocActivity;
import com.teltazo.tcgooutdriver.dialog.LoadingDialogHelper;
import com.teltazo.tcgooutdriver.net.ApiClient;
import com.teltazo.tcgooutdriver.net.ApiResponse;
import com.teltazo.tcgooutdriver.util.ToastUtil;
import com.teltazo.tcgooutdriver.util.SmsSender;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/** 接单推送给司机的离规定时间
 */
public class PushNewOrderActivity extends BaseLocActivity implements View.OnClickListener {

	/**
	 * Set in initViews to the latest created instance; nothing here clears it.
	 */
	public static PushNewOrderActivity instance;
	private Context context;
	private ImageView backButton;
	private Button getOrderButton;
	private TextView countdownText,refuseText,userStateLabel,userStateText;
	private LinearLayout bottomLayout;
	private String orderNo,driverId;
	/**
	 * Seconds left; each code-0 tick subtracts one.
	 */
	private int countdown = 60;
	private SharedPreferences orderPrefs;
	private String refuseMessage,receiveMessage,userTel,remark;
	private SharedPreferences.Editor orderEditor;
	private SharedPreferences userPrefs;
	private JSONObject orderJson;
	private Handler handler = new Handler(){				
		public void handleMessage(final Message msg) {
			switch(msg.what){
			case 0://倒计时
				// Example: with countdown at 1, decrementCountdown returns 0, shows the toast and
				// queues a refuse, and no further tick is scheduled, so the text stays at "0s". If
				// that auto-refuse hits a network error, restartCountdown's tick finds countdown
				// at 0 and stops.
				if(countdown > 0){
					countdownText.setText(decrementCountdown()+"s");
					handler.sendEmptyMessageDelayed(0, 1000);
				}
				break;
			case 1://网络出错
				LoadingDialogHelper.dismissLoading();
				ToastUtil.showToast(context, "网络连接失败，请稍后重试", 1000);
				// Shared by both requests, so a failed refuse also re-enables the accept button
				// and keeps counting.
				restartCountdown();
				break;
			case 4097://拒单
				LoadingDialogHelper.showLoading(context, true);
				new Thread(new Runnable() {
					@Override
					public void run() {
						refuseOrder(orderNo,longitude,latitude);
					}
				}).start();				
				break;			
			case 4098://拒单成功
				LoadingDialogHelper.dismissLoading();
				finish();
				break;
			case 4099:
				LoadingDialogHelper.dismissLoading();
				// The server turned down the refusal; only its message is shown, and the order
				// screen stays.
				ToastUtil.showToast(context, refuseMessage, 1000);
				break;
			//接单
			case 8193:
				// The countdown and the button wait for the answer, so the order is not refused
				// or taken twice meanwhile.
				handler.removeMessages(0);
				getOrderButton.setClickable(false);
				LoadingDialogHelper.showLoading(context, true);
				new Thread(new Runnable() {					
					@Override
					public void run() {
						receiveOrder(orderNo,longitude,latitude);
					}
				}).start();
				break;			
			case 8194://接单成功
				LoadingDialogHelper.dismissLoading();
				if(!TextUtils.isEmpty(userTel) && !TextUtils.isEmpty(remark))
					SmsSender.sendSms(context, userTel, remark);
				// isDriverOrder false marks the order as a pushed one, which PayTypeActivity reads
				// to allow online payment.
				orderEditor.putString("OrderNo", orderNo);	
				orderEditor.putBoolean("isDriverOrder", false);
				// Saves the accepted order's JSON text for later screens.
				orderEditor.putString("orderInfo", orderJson+"");
				// commit writes synchronously, so the next activity reads the saved values.
				orderEditor.commit();
				Intent intent = new Intent(PushNewOrderActivity.this,OrderInPlaceActivity.class);
				startActivity(intent);			
				finish();
				break;
			case 8195://接单失败
				LoadingDialogHelper.dismissLoading();
				ToastUtil.showToast(context, receiveMessage, 1000);
				restartCountdown();
				break;
			default:
				break;
			}
		};
	};

	/**
	 * Confirming queues the same refuse message (4097) that the countdown uses; cancelling only
	 * closes the dialog.
	 */
	private void showRefuseDialog(String message) {
		View view = LayoutInflater.from(context).inflate(
				R.layout.dialog_exit, null);
		final Dialog dialog = new AlertDialog.Builder(context).create();
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
		dialog.getWindow().setContentView(view);
		TextView text = (TextView) view.findViewById(R.id.tv_content);
		Button sureButton = (Button) view.findViewById(R.id.exit);
		Button cancelButton = (Button) view.findViewById(R.id.cancel);
		text.setText(message);
		sureButton.setText("确认");
		sureButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				handler.sendEmptyMessage(4097);			
				dialog.dismiss();
			}
		});
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.dismiss();
			}
		});
	}

	/** Gives a worker thread's answer to the handler, unless onDestroy has dropped it. */
	private void post(int what) {
		// Reads the field once, so the null check and the send use the same reference even if
		// onDestroy clears the field meanwhile.
		Handler current = handler;
		if (current != null) {
			current.sendEmptyMessage(what);
		}
	}

	/** Goes on counting down after a failed accept, unless the countdown still runs. */
	private void restartCountdown() {
		getOrderButton.setClickable(true);
		// Checking for a pending tick keeps two ticks from running at once, which would count down
		// two seconds per second.
		if (!handler.hasMessages(0)) {
			handler.sendEmptyMessageDelayed(0, 1000);
		}
	}

	//拒绝订单
	private void refuseOrder(String orderNum, double lng, double lat) {
		String serviceApi = "RefuseOrder";//拒绝订单接口

		Map<String, Object> queryParams = new HashMap<String, Object>();
		queryParams.put("DrivingId", driverId);//司机Id
		queryParams.put("OrderNum", orderNum);//当前订单号
		// The coordinates come from the activity's longitude and latitude at the moment the worker
		// runs.
		queryParams.put("Lng",lng);//返回经度
		queryParams.put("Lat",lat);//返回纬度

		try {
			ApiResponse response = ApiClient.request(serviceApi, queryParams);
			refuseMessage = response.getMessage();
			int code = response.getCode();
			
			if(code == 1)//成功
			{
				post(4098);
			}
			else//失败
			{
				post(4099);
			}
			
		} catch (IOException e) {
			e.printStackTrace();
			post(1);
		}

	}
	
	//接单
	private void receiveOrder(String orderNum, double lng, double lat){
		String serviceApi = "ReceiveWork";//接单接口
		
		Map<String, Object> queryParams = new HashMap<String, Object>();
		queryParams.put("DrivingId", driverId);//司机Id
		queryParams.put("OrderNum", orderNum);//当前订单号
		queryParams.put("Lng",lng);//返回经度
		queryParams.put("Lat",lat);//返回纬度
		
		try {
			ApiResponse response = ApiClient.request(serviceApi, queryParams);
			receiveMessage = response.getMessage();
			int code = response.getCode();
			
			if(code == 1)//成功
			{
				// optString returns an empty string for a missing key, so a missing UserTell or
				// Remark2 skips the SMS in case 8194.
				orderJson = (JSONObject) response.getData();
				userTel = orderJson.optString("UserTell");
				remark = orderJson.optString("Remark2");
				post(8194);
			}
			else//失败
			{
				post(8195);
			}
			
		} catch (IOException e) {
			e.printStackTrace();
			post(1);
		}
		
	}
	private void initViews() {
		instance = this;
		context = this;
		userPrefs = getSharedPreferences("userInfo", MODE_PRIVATE);
		driverId = userPrefs.getString("userId", "");
		orderPrefs = getSharedPreferences("orderInfo", MODE_PRIVATE);
		orderEditor = orderPrefs.edit();
		orderNo = orderPrefs.getString("OrderNo", "");
		backButton = (ImageView) findViewById(R.id.back);	
		refuseText = (TextView) findViewById(R.id.refuse);
		refuseText.setOnClickListener(this);
		userStateLabel = (TextView) findViewById(R.id.tv_userState);
		countdownText = (TextView) findViewById(R.id.getTimes);
		userStateText = (TextView) findViewById(R.id.userState);
		getOrderButton = (Button) findViewById(R.id.getOrder);
		getOrderButton.setOnClickListener(this);
		bottomLayout = (LinearLayout) findViewById(R.id.bottom);
		// Alpha ranges 0 to 255, so 90 leaves the bottom background mostly transparent.
		bottomLayout.getBackground().setAlpha(90);
		// Starts the countdown; each tick schedules the next one.
		handler.sendEmptyMessageDelayed(0, 1000);
	}

	private int decrementCountdown() {		
		countdown--;
		if(countdown == 0)
		{
			ToastUtil.showCenteredToast(this, "规定时间内未接单，该订单已取消", 1000);
			handler.sendEmptyMessage(4097);
		}
		return countdown;
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.refuse:
			showRefuseDialog("确定要拒绝该订单");
			break;
		case R.id.getOrder:
			handler.sendEmptyMessage(8193);
			break;
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_push_neworder);
		initViews();
		Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notification);
		// Plays the default notification sound once, to announce the new order.
		r.play();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Every key press is reported unhandled, and the superclass's key handling is skipped.
		return false;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// With the field null, post() discards worker replies that arrive after the screen is
		// gone.
		if(handler != null){
			handler.removeMessages(0);
			handler.removeMessages(4097);
			handler.removeMessages(8193);
			handler.removeMessages(8194);
			handler = null;
		}
		
	}
}
