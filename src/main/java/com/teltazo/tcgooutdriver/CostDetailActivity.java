/*
 * Shows the fare breakdown of the current order, parsed from JSON cached in the "orderInfo"
 * preferences under "DrivingData". It then lets the driver open a price table or confirm and go on
 * to payment. onCreate runs initViews before loadOrderData, because parsing writes into the views
 * and reads the cached JSON and order-type flag that initViews loads. The order total ends up in
 * totalMoney, which is written back to the same preferences when the driver confirms.
 */
package com.teltazo.tcgooutdriver;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.teltazo.tcgooutdriver.Base.BaseActivity;
import com.teltazo.tcgooutdriver.CustomView.StopTouchListView;
import com.teltazo.tcgooutdriver.adapter.CostDetailAdapter;
import com.teltazo.tcgooutdriver.bean.CostDetail;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CostDetailActivity extends BaseActivity implements View.OnClickListener {
    private List<CostDetail> orderDetails;// 费用明细
    private CostDetailAdapter adapter;
    private boolean orderGoOn;
    private TextView totalView;
    private StopTouchListView listView;
    private TextView totalMoneyView;// 实收费用
    private TextView priceTableView;// 价格表
    private TextView orderNumView;// 订单号
    private TextView orderStateView;// 订单类型
    private Button confirmButton;
    private ImageView backButton;
    private SharedPreferences orderPrefs;
    private SharedPreferences.Editor prefsEditor;
    /**
     * Read from preferences. It only picks which order-type label is shown.
     */
    private boolean driverOrder;
    /**
     * Taken from the launching intent. When true, onCreate closes the running DrivingActivity.
     */
    private boolean driverOver;
    private String drivingData;
    /**
     * Filled by loadOrderData and stored under "TotalMoney" on confirm. It stays null if parsing
     * fails or the JSON has no content.
     */
    private String totalMoney;
    private String orderNo;

    private void initViews() {
        orderGoOn = getIntent().getBooleanExtra("OrderGoOn", false);
        orderPrefs = getSharedPreferences("orderInfo", MODE_PRIVATE);
        prefsEditor = orderPrefs.edit();
        driverOrder = orderPrefs.getBoolean("isDriverOrder", false);
        driverOver = getIntent().getBooleanExtra("driverOver", false);
        drivingData = orderPrefs.getString("DrivingData", "");
        backButton = (ImageView) findViewById(R.id.back);
        backButton.setOnClickListener(this);
        totalView = (TextView) findViewById(R.id.total);
        listView = (StopTouchListView) findViewById(R.id.listview);
        totalMoneyView = (TextView) findViewById(R.id.tv_total);
        priceTableView = (TextView) findViewById(R.id.priceTable);
        priceTableView.setOnClickListener(this);
        orderNumView = (TextView) findViewById(R.id.orderNum);
        orderStateView = (TextView) findViewById(R.id.orderState);
        confirmButton = (Button) findViewById(R.id.orderConfirm);
        confirmButton.setOnClickListener(this);
    }

    private void loadOrderData() {
        orderDetails = new ArrayList<CostDetail>();
        try {
            // With the empty default, this constructor throws JSONException. The catch block then
            // skips the rest, so no adapter is set and the text views keep their layout values.
            JSONObject jsonObject = new JSONObject(drivingData);
            // An empty object such as "{}" skips both the detail list and the header fields. It
            // still falls through to the adapter setup with an empty list.
            if (jsonObject != null && jsonObject.length() > 0) {
                JSONArray jsonArray = jsonObject.optJSONArray("UserOrderDetail");
                if (jsonArray != null && jsonArray.length() > 0) {
                    // Each array entry becomes one CostDetail row, in array order.
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject object = jsonArray.optJSONObject(i);
                        CostDetail costDetail = new CostDetail(object);
                        orderDetails.add(costDetail);
                    }
                }

                JSONObject order = jsonObject.optJSONObject("UserOrder");
                orderNo = order.optString("OrderNo");
                totalMoney = order.optString("TotalMoney");
                // The same amount goes to both the summary total and the received-fee field.
                totalView.setText(totalMoney);
                totalMoneyView.setText(totalMoney);
                orderNumView.setText("订单号：" + orderNo);
                if (driverOrder) {
                    orderStateView.setText("订单类型：司机开单");
                }else{
                    orderStateView.setText("订单类型：用户呼叫");
                }
            }
            // Set after the length check, so a parsed but empty order still gets an empty list
            // rather than no adapter.
            adapter = new CostDetailAdapter(orderDetails, this);
            listView.setAdapter(adapter);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                this.finish();
                break;
            case R.id.priceTable:
                Intent fareIntent = new Intent(this, WebViewActivity.class);
                fareIntent.putExtra("status", 1);
                startActivity(fareIntent);
                break;
            // The total is saved to preferences before PayTypeActivity is started.
            case R.id.orderConfirm:
                prefsEditor.putString("TotalMoney", totalMoney);
                // commit writes synchronously, so the value is stored before the next activity
                // launches.
                prefsEditor.commit();
                Intent payIntent = new Intent(this, PayTypeActivity.class);
                startActivity(payIntent);
                // Finishing here removes the breakdown screen from the back stack, so back from
                // payment does not return to it.
                this.finish();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_costdetail);
        initViews();
        loadOrderData();
        // DrivingActivity.instance is a static reference. The null check covers the case where
        // that screen is no longer alive.
        if (driverOver)
            if (DrivingActivity.instance != null)
                DrivingActivity.instance.finish();
    }
}
