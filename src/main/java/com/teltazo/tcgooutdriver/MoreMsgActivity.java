/*
 * Collects the closing details of an order — plate number, car series, a three-way mileage rating
 * and free notes — and sends them to SubmitOrderMessage with the order number taken from the
 * intent. The submit button checks the input, shows a loading dialog and runs the request on a new
 * thread, which reports back through handler. On success the whole orderInfo preference file is
 * cleared and the screen closes; otherwise the dialog is dismissed and a message is shown.
 */
package com.teltazo.tcgooutdriver;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;

import com.teltazo.tcgooutdriver.Base.BaseActivity;
import com.teltazo.tcgooutdriver.net.ApiClient;
import com.teltazo.tcgooutdriver.net.ApiResponse;
import com.teltazo.tcgooutdriver.dialog.LoadingDialogHelper;
import com.teltazo.tcgooutdriver.util.ToastUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * 提交订单补充信息页面
 */
public class MoreMsgActivity extends BaseActivity {

	private ImageView backImage;
	private EditText carNumEdit, carsEdit, otherMsgEdit;
	private RadioGroup mileageGroup;
	private Button submitButton;
	private String orderNo,userId,responseMessage;
	private SharedPreferences userPrefs;
	private SharedPreferences orderPrefs;
	private SharedPreferences.Editor orderPrefsEditor;
	/**
	 * Sent as DistanceRight: 1, 2 or 3 for the right, more and little buttons. It starts at 1, so
	 * an untouched group still sends a value.
	 */
	private int distanceRight = 1;

	/**
	 * Every case dismisses the loading dialog shown by the submit click.
	 */
	final Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				case 4097:
					LoadingDialogHelper.dismissLoading();
					// clear() removes every key in orderInfo, including OrderNo and the values
					// MainActivity stored on resume.
					orderPrefsEditor.clear();
					orderPrefsEditor.commit();		
					finish();	
					break;
				case 4098:
					LoadingDialogHelper.dismissLoading();
					ToastUtil.showToast(MoreMsgActivity.this,responseMessage, 1000);
					break;
				// 网络请求失败
				case 0:
					LoadingDialogHelper.dismissLoading();
					ToastUtil.showToastRes(MoreMsgActivity.this,R.string.httpErrorLog, 1000);
					break;

			}
		}
	};
	
	/**
	 * Runs on a worker thread. responseMessage is set before either outcome so the 4098 case can
	 * show the server's text; otherMsg may be empty.
	 */
	private void submitOrderMessage(String cardNum,String cards,int distanceRight,String otherMsg) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("DrivingId", userId);
		params.put("OrderNum", orderNo);
		params.put("CardNumber", cardNum);
		params.put("CardLine", cards);
		params.put("DistanceRight", distanceRight);
		params.put("OrderCloseDesc", otherMsg);
		try {
			ApiResponse response = ApiClient.request(
					"SubmitOrderMessage", params);
			responseMessage = response.getMessage();
			if (response.getCode() == 1) {
				handler.sendEmptyMessage(4097);
			} else {
				handler.sendEmptyMessage(4098);
			}
		} catch (IOException e) {
			e.printStackTrace();
			handler.sendEmptyMessage(0);
		}

	}

	private void initViews() {
		// OrderNo comes from the launching intent and is null if the extra is absent.
		orderNo = this.getIntent().getStringExtra("OrderNo");
		userPrefs = getSharedPreferences("userInfo", MODE_PRIVATE);
		userId = userPrefs.getString("userId", "");
		orderPrefs = getSharedPreferences("orderInfo", MODE_PRIVATE);
		orderPrefsEditor = orderPrefs.edit();
		backImage = (ImageView) findViewById(R.id.back);
		carNumEdit = (EditText) findViewById(R.id.carNum);
		carsEdit = (EditText) findViewById(R.id.cars);
		otherMsgEdit = (EditText) findViewById(R.id.otherMsg);
		mileageGroup = (RadioGroup) findViewById(R.id.mileage);
		submitButton = (Button) findViewById(R.id.submitMsg);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_message_add);
		initViews();
		mileageGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// A checked id other than these three leaves distanceRight unchanged.
				switch (checkedId) {
				case R.id.right:
					distanceRight = 1;
					break;
				case R.id.more:
					distanceRight = 2;
					break;
				case R.id.little:
					distanceRight = 3;
					break;
				}
			}
		});
		
		submitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Input is trimmed, so a field of only spaces counts as empty; plate and car
				// series are required, while notes are optional.
				final String carNum = carNumEdit.getText().toString().trim();
				final String cars = carsEdit.getText().toString().trim();
				final String otherMsg = otherMsgEdit.getText().toString().trim();			
				if (TextUtils.isEmpty(carNum)) {
					ToastUtil.showToast(MoreMsgActivity.this, "请输入车牌号",1000);
				} else if (TextUtils.isEmpty(cars)) {
					ToastUtil.showToast(MoreMsgActivity.this, "请输入车系",1000);
				} else {
					LoadingDialogHelper.showLoading(MoreMsgActivity.this, true);
					new Thread(new Runnable(){
						public void run(){
							// distanceRight is the field's value when the thread runs, not a copy
							// taken at click time.
							submitOrderMessage(carNum,cars,distanceRight,otherMsg);
						}
					}).start();		
				} 
			}
		});
	}

}
