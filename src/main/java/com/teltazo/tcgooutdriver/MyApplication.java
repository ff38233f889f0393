/*
 * Initialises the push service, the map SDK and a high-accuracy trace client once per process, and
 * creates a handler that shows string messages as toasts. It also holds static latitude, longitude
 * and address values that any class can read or write.
 */
package com.teltazo.tcgooutdriver;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapView;
import com.baidu.trace.LBSTraceClient;
import com.baidu.trace.LocationMode;

import java.lang.ref.WeakReference;

public class MyApplication extends Application{
	/**
	 * Static, so one copy is shared across the process; they start at 0.0 and an empty string.
	 */
	public static double latitude = 0.0;
	public static double longitude = 0.0;
	public static String currentAddress = "";

	private Context appContext = null;
	private LBSTraceClient traceClient = null;
	private int traceServiceId = 0;
	private int serviceType = 2;
	
	private MapView mapView = null;
	private BaiduMap baiduMap = null;
	
	private ToastHandler messageHandler = null; 
	
	
	@Override
	public void onCreate() {
		super.onCreate();		
		JPushInterface.init(MyApplication.this); //初始化极光推送
		appContext = getApplicationContext();
		SDKInitializer.initialize(this);
		traceClient = new LBSTraceClient(appContext);
		traceClient.setLocationMode(LocationMode.High_Accuracy); // 设置定位模式
		// Created on the main thread in onCreate, so its toasts are shown there, whichever thread
		// sends the message.
		messageHandler = new ToastHandler(this);
	}

	/**
	 * Shows msg.obj, which must be a String, as a short toast using the application context. The
	 * application is held through a WeakReference, so the handler itself does not keep it
	 * reachable.
	 */
	static class ToastHandler extends Handler {
		

		WeakReference<MyApplication> appRef;

		ToastHandler(MyApplication application) {
			appRef = new WeakReference<MyApplication>(application);
		}

		@Override
		public void handleMessage(Message msg) {
			Toast.makeText(appRef.get().appContext, (String) msg.obj,
					Toast.LENGTH_SHORT).show();
		}
	}

}
