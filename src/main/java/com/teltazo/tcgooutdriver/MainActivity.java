/*
 * Hosts the driver's five-tab home screen and, on each start, checks with the server whether an
 * order was left unfinished. Network calls run on plain background threads and report back by
 * sending numbered messages to handler, which runs on the thread that created the activity and
 * does all UI work. The result fields (responseMessage, currentState, orderNum and the order
 * details) are written before each message is sent, so the handler can read them. The resume path
 * is onStart, queryCurrentState, a confirm dialog, loadOrderDetail, then a screen chosen by
 * currentState, with the order saved to the orderInfo preferences. Leaving while isLocWork is set
 * goes through closeWork before the process ends.
 */
package com.teltazo.tcgooutdriver;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.teltazo.tcgooutdriver.Base.BaseLocActivity;
import com.teltazo.tcgooutdriver.CustomView.NoScrollViewPager;
import com.teltazo.tcgooutdriver.adapter.MainPagerAdapter;
import com.teltazo.tcgooutdriver.net.ApiClient;
import com.teltazo.tcgooutdriver.net.ApiResponse;
import com.teltazo.tcgooutdriver.dialog.LoadingDialogHelper;
import com.teltazo.tcgooutdriver.model.PriceItem;
import com.teltazo.tcgooutdriver.servers.MainTimeService;
import com.teltazo.tcgooutdriver.util.ServiceUtil;
import com.teltazo.tcgooutdriver.util.TimeUtil;
import com.teltazo.tcgooutdriver.util.ToastUtil;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends BaseLocActivity implements View.OnClickListener {

	/**
	 * Cached copy of the isLocWork preference, re-read in onCreate, onStart and on each back press
	 * rather than trusted between them.
	 */
	private boolean locWorking;
	private SharedPreferences userPrefs;
	private SharedPreferences.Editor userPrefsEditor;
	/**
	 * Intent extra "first", 0 when absent; only the value 100 lets onCreate restore locating from
	 * isLocWork.
	 */
	private int firstLaunchFlag;
	private RadioButton messageTab, mapTab, meTab, moreTab, workTab;
	/**
	 * Set in initViews so other screens can reach the activity; it holds the most recently
	 * created instance.
	 */
	public static MainActivity instance = null;
	private NoScrollViewPager viewPager;
	private String userId;

	/**
	 * Filled by worker threads and read by handler after the matching message; priceTableJson is
	 * the raw priceTable preference that loadPriceTable parses.
	 */
	private String priceTableJson,responseMessage,orderNum,userPhone,deliveryTime,waitLong,driverMoney,orderDetailMessage;
	/**
	 * Price bands in the JSON order; getDrivePrice relies on that order because the last matching
	 * band wins.
	 */
	private List<PriceItem> priceList = new ArrayList<PriceItem>();
	/**
	 * Order state from GetFocusTime; 0 or less shows no resume dialog, and 5, 7, 8 and 9 each pick
	 * a screen in the 12290 case.
	 */
	public int currentState;
	/**
	 * TypeID of the resumed order; 1 stores isDriverOrder as true, any other value false.
	 */
	private int typeId;
	private SharedPreferences orderPrefs;
	private SharedPreferences.Editor orderPrefsEditor;
	
	/**
	 * Created on the activity's construction thread, so messages from the worker threads are
	 * handled there; each case either starts the next worker thread or shows a result.
	 */
	final Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			
				// 查询当前状态
				case 8193:
					// ApiClient.request runs on this new thread rather than on the handler's
					// thread.
					new Thread(new Runnable() {
						public void run() {
							queryCurrentState(userId);
						}
					}).start();
					break;
				// 收车
				case 4097:
					new Thread(new Runnable() {
						public void run() {
							// longitude and latitude are read when the thread runs, so the
							// position current at that moment is sent.
							closeWork(longitude,latitude);
						}
					}).start();
					break;
				case 4098:
					// Stops MainTimeService only when it is found running by its full class name;
					// this string must match the class if the class is moved or renamed.
					if (ServiceUtil.isServiceRunning(MainActivity.this,
							"com.teltazo.tcgooutdriver.servers.MainTimeService")) {
						Intent intent = new Intent(MainActivity.this,
								MainTimeService.class);
						MainActivity.this.stopService(intent);
					}
					setLocating(false);
					// Clears isLocWork so the next launch does not restore locating in onCreate,
					// and back presses use the double-press exit.
					userPrefsEditor.putBoolean("isLocWork", false);
					userPrefsEditor.commit();
					setLocating(false);
					MainActivity.this.finish();
					// Ends the whole process after finishing, taking any other activities and the
					// worker threads with it.
					System.exit(0);
					break;
				case 8195:
					// DriverMoney is stored on every successful check, whether or not a dialog
					// follows.
					userPrefsEditor.putString("DriverMoney", driverMoney);
					userPrefsEditor.commit();
					if (currentState > 0) {	
						showResumeOrderDialog();
					}
					break;
				case 8194:
					// Shows the server's text for a non-1 code from GetFocusTime or CloseWork;
					// both write responseMessage before sending 8194.
					ToastUtil.showToast(MainActivity.this, responseMessage,
							1000);
					break;
				// 继续未完成订单
				case 12289:
					// Dismissed in the 12290 or 12291 case once loadOrderDetail has an answer.
					LoadingDialogHelper.showLoading(MainActivity.this, true);
					new Thread(new Runnable() {
						public void run() {
							loadOrderDetail();
						}
					}).start();
					break;
				case 12290:
					LoadingDialogHelper.dismissLoading();
					// Locating and MainTimeService are started again before the order screen
					// opens.
					setLocating(true);
					startService(new Intent(MainActivity.this,
							MainTimeService.class));
					Intent resumeIntent = new Intent();
					// Example: currentState 7 opens WaittingActivity, while 6 sets no class at
					// all.
					if (currentState == 5) {
						resumeIntent.setClass(MainActivity.this,
								OrderInPlaceActivity.class);
					} else if (currentState == 7) {
						resumeIntent.setClass(MainActivity.this,
								WaittingActivity.class);
					} else if (currentState == 8) {
						// Only the state-8 screen gets a Driveprice, looked up from the price
						// table by the order's time of day.
						orderPrefsEditor.putInt("Driveprice", getDrivePrice(deliveryTime));
						orderPrefsEditor.commit();
						resumeIntent.setClass(MainActivity.this, DrivingActivity.class);
					} else if (currentState == 9) {
						resumeIntent.setClass(MainActivity.this, CostDetailActivity.class);
					}
					resumeIntent.putExtra("OrderGoOn", true);
					// These keys are written for every state, including states with no screen,
					// before the component check below.
					orderPrefsEditor.putString("OrderNo", orderNum);
					if (typeId == 1) {
						orderPrefsEditor.putBoolean("isDriverOrder", true);
					} else {
						orderPrefsEditor.putBoolean("isDriverOrder", false);
					}
					orderPrefsEditor.putString("Userphone", userPhone);	
					// Stored as epoch seconds, or 0 when DeliveryTime is missing or unparseable.
					orderPrefsEditor.putInt("DrivingStartTime", parseTimeToSeconds(deliveryTime));			
					orderPrefsEditor.commit();
					// Another state has no screen to open.
					if (resumeIntent.getComponent() != null) {
						startActivity(resumeIntent);
					}
					break;
				case 12291:
					LoadingDialogHelper.dismissLoading();
					ToastUtil.showToast(MainActivity.this, orderDetailMessage,
							1000);
					break;
				// 网络请求失败
				case 0:
					// Any IOException from the three worker methods ends up here.
					ToastUtil.showToastRes(MainActivity.this,
							R.string.httpErrorLog, 1000);
					break;

			}
		}
	};

	/**
	 * Asks the server to end the shift at the given position. Only code 1 leads to 4098. Another
	 * code (8194) or an IOException (0) leaves the driver working and shows why.
	 */
	private void closeWork(double longitude, double latitude) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("DrivingId", userId);
		params.put("Lng", longitude);
		params.put("Lat", latitude);

		try {
			ApiResponse response = ApiClient.request(
					"CloseWork", params);
			if (response.getCode() == 1) {
				handler.sendEmptyMessage(4098);
			} else {
				responseMessage = response.getMessage();
				handler.sendEmptyMessage(8194);
			}
		} catch (IOException e) {
			e.printStackTrace();
			handler.sendEmptyMessage(0);
		}
	}

	/**
	 * Copies CurrentState, OrderNum and DriverMoney out of the DrivingMenu object before sending
	 * 8195; optInt gives 0 when CurrentState is absent, so no dialog follows. responseMessage is
	 * set for both outcomes so that 8194 can show it.
	 */
	private void queryCurrentState(String userId) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("DrivingId", userId);
		try {
			ApiResponse response = ApiClient.request(
					"GetFocusTime", params);
			responseMessage = response.getMessage();
			if (response.getCode() == 1) {
				JSONObject rJsonObject = (JSONObject) response.getData();
				JSONObject drivingMenu = rJsonObject.optJSONObject("DrivingMenu");
				currentState = drivingMenu.optInt("CurrentState");
				orderNum = drivingMenu.optString("OrderNum");
				driverMoney = drivingMenu.optString("DriverMoney");
				handler.sendEmptyMessage(8195);
			} else {
				handler.sendEmptyMessage(8194);
			}
		} catch (IOException e) {
			e.printStackTrace();
			handler.sendEmptyMessage(0);
		}
	}


	/**
	 * Parses "yyyy.MM.dd HH:mm:ss" to epoch seconds, as DrivingActivity reads DrivingStartTime.
	 * Null, the text "null" or an unparseable value returns 0.
	 */
	private int parseTimeToSeconds(String  time) {
		int date = 0;
		if (time != null && !time.equals("null")) {
			Calendar calendar = Calendar.getInstance();
			try {
				// Parsing uses the device's default time zone, so the same text gives different
				// seconds on devices set to different zones.
				calendar.setTime(new SimpleDateFormat("yyyy.MM.dd HH:mm:ss")
						.parse(time));
				date = (int) (calendar.getTimeInMillis() / 1000);
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		return date;

	}
	
	//按时间段从价格表中取对应价格，取最后一个匹配项
	private int getDrivePrice(String deliveryTime) {
		// Characters 11 to 18 of a "yyyy.MM.dd HH:mm:ss" value give "HH:mm:ss", so a present value
		// needs at least 19 characters; a missing value falls back to the current clock time.
		String time = ""; 
		if (deliveryTime != null && !deliveryTime.equals("null")) {
			time = deliveryTime.substring(11, 19);
		} else {
			SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss");
			time = dateFormat.format(new Date(System.currentTimeMillis()));
		}
		int price = 0;
		for (int i = 0; i < priceList.size(); i++) {
			PriceItem item = priceList.get(i);
			// Band ends are stored without seconds, so ":00" is added before comparing through
			// TimeUtil.parseDuration, and both ends are inclusive. Example: at 22:30:00, with
			// bands 22:00–23:59 at 50 then 22:30–23:00 at 60, both match and 60 is returned; with
			// no match the price is 0.
			String startTime = item.startTime + ":00";
			String endTime = item.endTime + ":00";
			if (TimeUtil.parseDuration(time) >= TimeUtil
					.parseDuration(startTime)
					&& TimeUtil.parseDuration(time) <= TimeUtil.parseDuration(endTime)) {
				price = item.price;
			}
		}
		return price;
	}

	/**
	 * Reads the stored userId and price table and opens both preference editors before any handler
	 * case can use them. Page 2 is selected last, after the listener is set, so the work tab gets
	 * checked.
	 */
	private void initViews() {
		firstLaunchFlag = this.getIntent().getIntExtra("first", 0);
		userPrefs = getSharedPreferences("userInfo", MODE_PRIVATE);
		userId = userPrefs.getString("userId", "");
		userPrefsEditor = userPrefs.edit();
		priceTableJson = userPrefs.getString("priceTable", "");
		orderPrefs = getSharedPreferences("orderInfo", MODE_PRIVATE);
		orderPrefsEditor = orderPrefs.edit();
		viewPager = (NoScrollViewPager) findViewById(R.id.ViewLayout);
		viewPager.setNoScroll(true);
		messageTab = (RadioButton) findViewById(R.id.message);
		messageTab.setOnClickListener(this);
		mapTab = (RadioButton) findViewById(R.id.map);
		mapTab.setOnClickListener(this);
		workTab = (RadioButton) findViewById(R.id.work);
		workTab.setOnClickListener(this);
		meTab = (RadioButton) findViewById(R.id.me);
		meTab.setOnClickListener(this);
		moreTab = (RadioButton) findViewById(R.id.more);
		moreTab.setOnClickListener(this);
		instance = this;
		MainPagerAdapter pagerAdapter = new MainPagerAdapter(getSupportFragmentManager());
		viewPager.setAdapter(pagerAdapter);
		initPageChangeListener();
		viewPager.setCurrentItem(2);

	}

	/**
	 * Keeps the radio tabs in step with the page: indexes 0 to 4 check message, map, work, me and
	 * more, the same order that onClick uses.
	 */
	private void initPageChangeListener() {
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int arg0) {
				switch (arg0) {
				case 0:
					messageTab.setChecked(true);
					break;
				case 1:
					mapTab.setChecked(true);
					break;
				case 2:
					workTab.setChecked(true);
					break;
				case 3:
					meTab.setChecked(true);
					break;
				case 4:
					moreTab.setChecked(true);
					break;
				default:
					break;
				}
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {

			}

			@Override
			public void onPageScrollStateChanged(int arg0) {

			}
		});
	}

	/**
	 * Reuses the dialog_exit layout with its exit button relabelled as "continue"; touches outside
	 * are ignored. setContentView must follow show(), otherwise AlertDialog installs its own
	 * content over the view when it is first shown.
	 */
	private void showResumeOrderDialog() {
		View dialogView = LayoutInflater.from(this).inflate(
				R.layout.dialog_exit, null);
		final Dialog dialog = new AlertDialog.Builder(this).create();
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
		dialog.getWindow().setContentView(dialogView);
		TextView dialogText = (TextView) dialogView
				.findViewById(R.id.tv_content);
		Button deleteButton = (Button) dialogView.findViewById(R.id.exit);
		Button noButton = (Button) dialogView.findViewById(R.id.cancel);
		dialogText.setText("您有未完成订单，是否继续？");
		deleteButton.setText("继续订单");
		deleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				handler.sendEmptyMessage(12289);
				dialog.dismiss();
			}
		});
		noButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.dismiss();
			}
		});
	}

	/**
	 * Needs orderNum from the earlier GetFocusTime call. Fills the phone, DeliveryTime, TypeID and
	 * WaitLong fields for the 12290 case, or sends 12291 with the server's message.
	 */
	private void loadOrderDetail() {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("DrivingId", userId);
		params.put("OrderNum", orderNum);
		try {
			ApiResponse response = ApiClient.request(
					"GetOrderDetail2", params);
			orderDetailMessage = response.getMessage();
			if (response.getCode() == 1) {
				JSONObject responseJsonObject = (JSONObject) response.getData();
				userPhone = responseJsonObject.optString("UserTell");		
				deliveryTime = responseJsonObject.optString("DeliveryTime");
				typeId = responseJsonObject.optInt("TypeID");
				waitLong = responseJsonObject.optString("WaitLong");
				handler.sendEmptyMessage(12290);
			} else {
				handler.sendEmptyMessage(12291);
			}
		} catch (IOException e) {
			e.printStackTrace();
			handler.sendEmptyMessage(0);
		}

	}

	/**
	 * An empty or malformed priceTable preference throws JSONException, which is caught here; the
	 * list then stays empty, so getDrivePrice returns 0.
	 */
	private void loadPriceTable() {
		try {
			JSONArray jsonArray = new JSONArray(priceTableJson);
			if (jsonArray != null && jsonArray.length() > 0) {
				int length = jsonArray.length();
				for (int i = 0; i < length; i++) {
					JSONObject jsonObject = jsonArray.optJSONObject(i);
					PriceItem item = new PriceItem(jsonObject);
					priceList.add(item);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.message:
			viewPager.setCurrentItem(0);
			break;
		case R.id.map:
			viewPager.setCurrentItem(1);
			break;
		case R.id.work:
			viewPager.setCurrentItem(2);
			break;
		case R.id.me:
			viewPager.setCurrentItem(3);
			break;
		case R.id.more:
			viewPager.setCurrentItem(4);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		initViews();
		locWorking = userPrefs.getBoolean("isLocWork", false);
		// Locating is restored only when the launcher passed first=100 and the driver was still
		// marked as working.
		if (firstLaunchFlag == 100 && locWorking) {
			setLocating(locWorking);
		}
		loadPriceTable();
	}

	/**
	 * Time of the last back press that showed the exit toast; the start value 0 makes the first
	 * press always show it.
	 */
	long lastBackPressTime = 0;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean isHandleBackPress = false;
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			locWorking = userPrefs.getBoolean("isLocWork", false);
			if (locWorking) {

				View dialogView = LayoutInflater.from(this).inflate(
						R.layout.dialog_exit, null);
				final Dialog dialog = new AlertDialog.Builder(this).create();
				dialog.setCanceledOnTouchOutside(false);
				dialog.show();
				dialog.getWindow().setContentView(dialogView);
				Button deleteButton = (Button) dialogView
						.findViewById(R.id.exit);
				Button noButton = (Button) dialogView.findViewById(R.id.cancel);
				deleteButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						handler.sendEmptyMessage(4097);
						dialog.dismiss();
					}
				});
				noButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						dialog.dismiss();
					}
				});
			} else {
				if (System.currentTimeMillis() - lastBackPressTime > 2000) {
					Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_LONG).show();
					lastBackPressTime = System.currentTimeMillis();
				} else {
					finish();
					System.exit(0);
				}

			}
			isHandleBackPress = true;

		} else {
			// Other keys, and back key-up, go to the default handling.
			isHandleBackPress = super.onKeyDown(keyCode, event);
		}
		return isHandleBackPress;
	}

	@Override
	protected void onStart() {
		super.onStart();
		locWorking = userPrefs.getBoolean("isLocWork", false);
		// Runs the unfinished-order check each time the activity starts, so returning from another
		// screen can prompt again.
		handler.sendEmptyMessage(8193);
	}

}
