/*
 * Lets the driver settle the current order by cash or online payment, using order and driver
 * details read from shared preferences. Checking a radio option opens a confirm dialog, and
 * confirming runs the "PayOrder" request on a worker thread. The worker stores the response data
 * and message in fields, then signals messageHandler with a code that the main thread handles. On
 * success the receipt is texted to the stored customer phone and MoreMsgActivity opens for the
 * order; on failure or an I/O error a toast is shown. When the isDriverOrder flag is set, the
 * online option is greyed out and made unclickable.
 */
package com.teltazo.tcgooutdriver;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.teltazo.tcgooutdriver.Base.BaseActivity;
import com.teltazo.tcgooutdriver.dialog.LoadingDialogHelper;
import com.teltazo.tcgooutdriver.net.ApiClient;
import com.teltazo.tcgooutdriver.net.ApiResponse;
import com.teltazo.tcgooutdriver.util.SmsSender;
import com.teltazo.tcgooutdriver.util.ToastUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/** 支付方式
 */
public class PayTypeActivity extends BaseActivity {
	private ImageView backButton;
	private RadioGroup payTypeGroup;
	private RadioButton cashButton,onLineButton;
	private TextView stateText;
	private String orderNo,payReceipt,userPhone,payMessage,totalMoney;
	private boolean driverOrder,orderGoOn;
	/**
	 * Written by the worker thread before it sends its message, and read by the handler on the
	 * main thread.
	 */
	private Object payResponseData;
	private SharedPreferences orderPrefs;
	private SharedPreferences userPrefs;
	private String driverId;
	/**
	 * Codes: 4097 payment succeeded, 4098 server refused, 0 I/O error; each first dismisses the
	 * loading dialog shown by the confirm click.
	 */
	final Handler messageHandler =new Handler(){
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch(msg.what){
			
			case 4097://支付成功
				LoadingDialogHelper.dismissLoading();
				// The receipt is texted only when the response carries data and a customer phone
				// number was stored.
				if(payResponseData != null){
					payReceipt = (String) payResponseData;					
					if(!TextUtils.isEmpty(userPhone)){
						SmsSender.sendSms(PayTypeActivity.this, userPhone, payReceipt);
					}					
				}
				Intent intent = new Intent(PayTypeActivity.this,MoreMsgActivity.class);
				intent.putExtra("OrderNo", orderNo);
				startActivity(intent);
				finish();
				break;
			case 4098://支付失败
				LoadingDialogHelper.dismissLoading();
				ToastUtil.showToast(PayTypeActivity.this, payMessage,1000);
				break;
			case 0://网络出错
				LoadingDialogHelper.dismissLoading();
				ToastUtil.showToastRes(PayTypeActivity.this, R.string.httpErrorLog, 1000);
				break;

			default:
				break;

			}
		};
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activitty_paytype);
		initViews();
		Drawable drawableTop = getResources().getDrawable(R.mipmap.shouji_no);
		// initViews must run first, since it loads driverOrder and the views used here.
		if(driverOrder == true){//司机接单时不能选择在线支付
			stateText.setVisibility(View.VISIBLE);
			// Unclickable, so a tap can no longer check the online option and open its dialog.
			onLineButton.setClickable(false);
			onLineButton.setBackgroundColor(getResources().getColor(R.color.grays));
			onLineButton.setCompoundDrawablesWithIntrinsicBounds(null, drawableTop, null, null);
			onLineButton.setTextColor(getResources().getColor(R.color.white));
		}else{
			stateText.setVisibility(View.GONE);
		}
		payTypeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// clearCheck after either dialog button fires this listener with -1, which matches
				// neither case, so no dialog reopens.
				switch(checkedId){
				case R.id.cash:
					if(cashButton.isChecked()){
						//现金支付
						showPayDialog(2,"确认支付方式","您确定已收到"+totalMoney+"元");
					}
					break;
				case R.id.onLine://在线支付
					if(onLineButton.isChecked()){
						showPayDialog(1,"在线支付","用户支付成功后，系统会有消息提示您，代驾费将直接进入到您的信息费账户");						
					}
					break;
				}
			}
		});
	}
	
	/**
	 * payPlat is sent as PayPlat: 1 for online, 2 for cash. The dialog cannot be cancelled, so
	 * only its two buttons close it.
	 */
	private void showPayDialog(final int payPlat,String title,String content){
		RelativeLayout relativeLayout = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.dialog_paytype, null);	
		final Dialog dialog = new AlertDialog.Builder(this).create();
		dialog.setCancelable(false);
		dialog.show();
		// The custom layout is set after show(), when the dialog's window content exists, so it
		// replaces the default alert content.
		dialog.getWindow().setContentView(relativeLayout);
		TextView tv_title = (TextView) relativeLayout.findViewById(R.id.tv_title);
		TextView tv_content = (TextView) relativeLayout.findViewById(R.id.tv_content);
		Button payButton = (Button) relativeLayout.findViewById(R.id.sure);
		Button cancelButton = (Button) relativeLayout.findViewById(R.id.cancel);
		
		tv_title.setText(title);
		tv_content.setText(content);
		payButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//确定支付
				LoadingDialogHelper.showLoading(PayTypeActivity.this, true);
				// The network call runs off the main thread, and its result returns through
				// messageHandler.
				new Thread(new Runnable() {
					
					@Override
					public void run() {
						requestPay(payPlat);
					}
				}).start();
				dialog.dismiss();
				// Unchecking lets the driver pick the same option again later.
				payTypeGroup.clearCheck();
			}
		});
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				payTypeGroup.clearCheck();
			}
		});
	}
		
	//支付方式
	private void requestPay(int payPlat){
		String serviceApi = "PayOrder";
		Map<String, Object> queryParams = new HashMap<String, Object>();
		queryParams.put("DrivingId", driverId);//司机Id
		queryParams.put("OrderNum",orderNo);//当前订单号
		queryParams.put("PayPlat", payPlat);//支付平台（1，在线支付；2，现金）

		try {
			ApiResponse response = ApiClient.request(serviceApi, queryParams);
			payResponseData = response.getData();
			payMessage = response.getMessage();
			// Only code 1 counts as paid; any other code shows the server's message.
			if(response.getCode()== 1)//支付成功
			{
				messageHandler.sendEmptyMessage(4097);
			}
			else//支付失败
			{
				messageHandler.sendEmptyMessage(4098);
			}
		} catch (IOException e) {
			e.printStackTrace();
			messageHandler.sendEmptyMessage(0);
		}

	}
	
	/**
	 * Missing preference values become empty strings or false, so an empty order number or driver
	 * id is sent as it is.
	 */
	private void initViews() {
		orderGoOn = getIntent().getBooleanExtra("OrderGoOn", false);
		orderPrefs = getSharedPreferences("orderInfo", MODE_PRIVATE);
		orderNo = orderPrefs.getString("OrderNo", "");
		userPhone = orderPrefs.getString("Userphone", "");
		totalMoney = orderPrefs.getString("TotalMoney","");
		driverOrder = orderPrefs.getBoolean("isDriverOrder", false);
		
		userPrefs = getSharedPreferences("userInfo", MODE_PRIVATE);
		driverId = userPrefs.getString("userId", "");
		backButton = (ImageView) findViewById(R.id.back);		
		payTypeGroup = (RadioGroup) findViewById(R.id.radio_payType);
		cashButton = (RadioButton) findViewById(R.id.cash);
		onLineButton = (RadioButton) findViewById(R.id.onLine);
		stateText = (TextView) findViewById(R.id.tv_state);
	}

}
