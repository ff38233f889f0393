/*
 * Runs a tick counter as a started service. Each start command restarts the chronometer, and each
 * tick increments the static WorkFragment.workTimes, sends the tick broadcast and saves the count
 * as "mainTimes" in the "userInfo" preferences. A receiver registered in onCreate for
 * "clock_service_actoin" pauses, resumes or stops the count, and onDestroy stops the chronometer
 * and unregisters that receiver.
 */
package com.teltazo.tcgooutdriver.servers;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.IBinder;

import com.teltazo.tcgooutdriver.CustomView.MyChronometer;
import com.teltazo.tcgooutdriver.Fragment.WorkFragment;

public class MainTimeService extends Service {

	private MyChronometer chronometer;
	/**
	 * 计时每跳一次就发送一次的广播
	 */
	private Intent tickIntent;

	private SharedPreferences userPrefs;
	private SharedPreferences.Editor prefsEditor;

	private boolean running = true;

	@Override
	public IBinder onBind(Intent intent) {
		throw new UnsupportedOperationException("Not yet implemented");
	}
	// 开始计时
	private void startTiming() {

		tickIntent = new Intent("com.tvgooutdriver");

		// Stopping first means a repeated start command re-runs this setup from a stopped
		// chronometer before the tick listener is set again.
		chronometer.stop();

		chronometer
				.setOnChronometerTickListener(new MyChronometer.OnTickListener() {

					@Override
					public void onTick(MyChronometer chronometer) {

						WorkFragment.workTimes++;

						sendBroadcast(tickIntent);
						
						prefsEditor.putInt("mainTimes",
								WorkFragment.workTimes);
						// commit writes synchronously on every tick, so the stored "mainTimes"
						// matches the in-memory count after each tick.
						prefsEditor.commit();

					}
				});

		chronometer.start();

	}

	@Override
	public void onCreate() {
		chronometer = new MyChronometer(this);

		/**
		 * 1、在这里创建一个IntentFilter实例 2、调用addAction()方法将每一个动作放进去
		 */
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("clock_service_actoin");

		userPrefs = getSharedPreferences("userInfo", MODE_PRIVATE);
		prefsEditor = userPrefs.edit();

		// Registered here and unregistered in onDestroy, so the receiver lives exactly as long as
		// the service.
		super.registerReceiver(controlReceiver, intentFilter);

	}

	@Override
	public void onDestroy() {
		chronometer.stop();
		super.unregisterReceiver(controlReceiver);
	}
	/**
	 * 接收控制广播：pause 暂停计时，continue 继续计时，stop 停止计时并结束服务
	 */
	private BroadcastReceiver controlReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			String method = intent.getStringExtra("method");
			switch (method) {
			case "pause":// 暂停计时
				chronometer.stop();
				running = false;
				break;
			case "continue":
				running = true;
				chronometer.start();
				break;
			case "stop":
				chronometer.stop();
				running = false;
				stopSelf();
				break;
			}
		}
	};

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		startTiming();

		// START_STICKY lets the system recreate the service after it is killed, which calls
		// onStartCommand and therefore startTiming again.
		return START_STICKY;
	}

}
