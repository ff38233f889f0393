/*
 * Shows one order's detail, fetched from the "GetOrderDetail" API with the driver id from
 * preferences and the OrderNo extra. Each onStart sends 4097 to the handler, which shows a loading
 * dialog and runs loadOrderDetail on a new thread. That method stores the parsed values in fields
 * and posts 4098, 4099 or 0. The handler then dismisses the loading dialog and either fills the
 * views or shows a toast. The call button opens a confirm dialog that phones the number from the
 * last load.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.teltazo.tcgooutdriver.Base.BaseActivity;
import com.teltazo.tcgooutdriver.CustomView.StopTouchListView;
import com.teltazo.tcgooutdriver.adapter.OrderDetailAdapter;
import com.teltazo.tcgooutdriver.net.ApiClient;
import com.teltazo.tcgooutdriver.net.ApiResponse;
import com.teltazo.tcgooutdriver.dialog.LoadingDialogHelper;
import com.teltazo.tcgooutdriver.bean.OrderDetail;
import com.teltazo.tcgooutdriver.util.ToastUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class CompleteOrderDetailActivity extends BaseActivity{

    // 返回按钮
    private ImageView backButton;
    // 当前状态
    private TextView statusText;
    // 详单列表
    private StopTouchListView detailListView;
    // 适配器
    private OrderDetailAdapter detailAdapter;
    // 总价
    private TextView totalText;
    // 订单号
    private TextView orderNoText;
    // 订单类型
    private TextView orderTypeText;
    // 支付方式
    private TextView payTypeText;
    // 联系人
    private TextView userNameText;
    // 联系人电话
    private String userPhone;
    // 呼叫
    private ImageView callButton;

    // 订单类型
    private int orderType;
    // 订单号
    private String orderNo;
    // 车长ID
    private String driverId;
    // 订单细节
    private List<OrderDetail> orderDetails;
    //获取共享参数对象
    private SharedPreferences userPrefs;
    // 当前上下文
    private Context context;
    // 订单状态
    private String orderStatus;
    // 总价
    private String totalMoney;
    // 支付方式
    private String payTypeDesc;
    // 订单来源类型
    private int typeId;
    // 错误提示
    private String errorMessage;

    /**
     * Runs on the UI thread. The worker thread only sets fields and sends codes, and this handler
     * reads those fields back to update views.
     */
    final Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {

                // 网络异常
                case 0:
                    // Code 0 is sent only when the request throws IOException.
                    LoadingDialogHelper.dismissLoading();
                    ToastUtil.showToastRes(context, R.string.httpErrorLog, 1000);
                    break;

                // 加载数据
                case 4097:
                    // The loading dialog shown here is dismissed by whichever of 0, 4098 or 4099
                    // comes back.
                    LoadingDialogHelper.showLoading(context,true);
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            loadOrderDetail();
                        }
                    }).start();
                    break;

                // 获取到数据
                case 4098:
                    LoadingDialogHelper.dismissLoading();
                    statusText.setText(orderStatus);
                    totalText.setText(totalMoney + "元");
                    orderNoText.setText("订单号：" + orderNo);

                    // typeId 1 is an order opened by the driver, and 2 is a call from the user.
                    // Any other value leaves the text as the layout sets it.
                    if (typeId == 1){
                        orderTypeText.setText("订单类型：司机开单");
                    } else if (typeId == 2) {
                        orderTypeText.setText("订单类型：用户呼叫");
                    }

                    payTypeText.setText("支付方式：" + payTypeDesc);
                    detailAdapter.setOrders(orderDetails);
                    // The adapter is bound again on each load, so a reload from onStart replaces
                    // the rows with the new list.
                    detailListView.setAdapter(detailAdapter);
                    break;

                // 接口返回错误
                case 4099:
                    LoadingDialogHelper.dismissLoading();
                    ToastUtil.showToast(context, errorMessage, 1000);
                    break;

            }
        }
    };


    /**
     * 获取订单详情
     */
    private void loadOrderDetail() {

        Map<String, Object> params = new HashMap<String, Object>();

        // The driver id is sent as the string read from preferences, under the key DrivingId.
        params.put("DrivingId", driverId);
        params.put("OrderNum", orderNo);

        try {
            ApiResponse response = ApiClient.request( "GetOrderDetail", params);
            // The message is saved before the code check, so the 4099 toast can show the server's
            // own error text.
            errorMessage = response.getMessage();

            if (response.getCode() == 1) {

                // A new list is built for each load, so rows from an earlier load are never added
                // twice.
                orderDetails = new ArrayList<OrderDetail>();
                JSONObject data = (JSONObject)response.getData();

                JSONObject userOrder = data.optJSONObject("UserOrder");
                // optString returns an empty string for a missing field. The call button treats an
                // empty phone as "no phone" and shows a toast.
                userPhone = userOrder.optString("UserTell");
                orderStatus = userOrder.optString("OrderStatusDesc");
                totalMoney = userOrder.optString("TotalMoney");
                payTypeDesc = userOrder.optString("PayTypeDesc");
                typeId = userOrder.optInt("TypeID");

                JSONArray orderDetailArray = data.optJSONArray("UserOrderDetail");
                // If the array is missing or empty, orderDetails stays empty and the list shows no
                // rows.
                if(orderDetailArray != null && orderDetailArray.length() > 0) {

                    for (int i = 0; i < orderDetailArray.length(); i++) {
                        JSONObject orderDetailObject = orderDetailArray.optJSONObject(i);
                        OrderDetail orderDetail = new OrderDetail(orderDetailObject);
                        orderDetails.add(orderDetail);
                    }
                }

                handler.sendEmptyMessage(4098);
            } else {
                handler.sendEmptyMessage(4099);
            }

        } catch (IOException e) {
            e.printStackTrace();
            handler.sendEmptyMessage(0);
        }

    }

    /**
     * 显示拨打电话窗口
     */
    private void showCallDialog(String title, final String content) {

        // 加载布局
        View dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_call, null);

        // 创建弹窗
        final Dialog dialog = new AlertDialog.Builder(context).create();
        // Touching outside does not close the dialog. The cancel and call buttons both dismiss it.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        // 设置弹窗内容
        Window dialogWindow = dialog.getWindow();
        // The custom layout is set on the window after show(), so it replaces the dialog's default
        // content.
        dialogWindow.setContentView(dialogView);

        // 控件
        TextView titleText = (TextView) dialogView.findViewById(R.id.tv_title);
        TextView contentText = (TextView) dialogView.findViewById(R.id.tv_content);
        Button cancelBtn = (Button) dialogView.findViewById(R.id.cancel);
        Button callBtn = (Button) dialogView.findViewById(R.id.call);

        titleText.setText(title);
        contentText.setText(content);

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        callBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // ACTION_CALL places the call directly, not through the dialer, and needs the
                // CALL_PHONE permission.
                Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + content) );
                startActivity(intent);
                dialog.dismiss();
            }
        });

    }
    /**
     * 初始化视图
     */
    private void initViews() {

        context = this;
        orderType = getIntent().getIntExtra("OrderType", -1);
        orderNo = getIntent().getStringExtra("OrderNo");

        userPrefs = getSharedPreferences("userInfo", Context.MODE_PRIVATE);
        // The driver id stays a string here. It is an empty string if no user id is stored.
        driverId = userPrefs.getString("userId", "");

        backButton = (ImageView) findViewById(R.id.back);
        statusText = (TextView) findViewById(R.id.orderState);
        detailListView = (StopTouchListView) findViewById(R.id.listview);

        totalText = (TextView) findViewById(R.id.total);
        orderNoText = (TextView) findViewById(R.id.orderNum);
        orderTypeText = (TextView) findViewById(R.id.orderType);
        payTypeText = (TextView) findViewById(R.id.payType);
        userNameText = (TextView) findViewById(R.id.userName);
        callButton = (ImageView) findViewById(R.id.call);

        detailAdapter = new OrderDetailAdapter(this);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_completeorderdetail);
        initViews();
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        callButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                 // isEmpty covers both null, before the first load finishes, and an empty string
                 // from a missing UserTell field.
                 if (TextUtils.isEmpty(userPhone)){

                     ToastUtil.showToast(context,"未获取用户电话",
                             1000);

                 } else {
                     showCallDialog("呼叫", userPhone);
                 }
            }
        });

    }

    @Override
    protected void onStart() {
        super.onStart();
        // onStart runs on first display and on each return to this screen, so the detail is
        // fetched again every time.
        handler.sendEmptyMessage(4097);
    }
}
