/*
 * Lists the driver's orders in pages of 10, loaded from the "GetDriverOrderList" API, with
 * pull-to-refresh and load-more. Worker threads call fetchOrderList and post a result code to the
 * handler, and the handler does all adapter and view work. refreshOrders resets to page 1 and
 * replaces orderList. loadMoreOrders moves to the next page and puts its rows in moreOrderList,
 * which the handler appends to orderList. A tapped order opens an in-progress page chosen by its
 * status when orderType is 0, and the detail page otherwise. The list reloads on create and on
 * every restart.
 */
package com.teltazo.tcgooutdriver;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.teltazo.tcgooutdriver.Base.BaseActivity;
import com.teltazo.tcgooutdriver.CustomView.RefreshLayout;
import com.teltazo.tcgooutdriver.adapter.CompleteOrderAdapter;
import com.teltazo.tcgooutdriver.net.ApiClient;
import com.teltazo.tcgooutdriver.net.ApiResponse;
import com.teltazo.tcgooutdriver.bean.DriverOrder;
import com.teltazo.tcgooutdriver.util.ToastUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class CompleteOrderActivity extends BaseActivity {

    // 返回按钮
    private ImageView backButton;
    // 标题栏
    private TextView titleText;

    // 列表刷新
    private RefreshLayout swipeRefreshLayout;
    // 订单列表
    private ListView orderListView;

    /**
     * This is the list the adapter shows, and item clicks index into it by position. A refresh
     * replaces it, and the handler appends each extra page to it.
     */
    private List<DriverOrder> orderList;

    /**
     * Holds only the latest page from loadMoreOrders, until the handler appends it to orderList.
     */
    private List<DriverOrder> moreOrderList = new ArrayList<DriverOrder>();

    private CompleteOrderAdapter orderAdapter;
    // 当前上下文
    private Context context;

    private SharedPreferences userPrefs;
    // 当前车长Id
    private int driverId;
    // 获取订单类型 0 未报单，其他 已报单
    private int orderType;

    /**
     * The "orderInfo" preferences pass the chosen order number to the in-progress order pages,
     * instead of an Intent extra.
     */
    private SharedPreferences orderPrefs;

    private SharedPreferences.Editor orderPrefsEditor;

    /**
     * A 1-based page number sent as PageIndex. A refresh sets it to 1 and each load-more raises it
     * before fetching, so after a refresh and two loads it is 3.
     */
    private int pageIndex = 1;

    /**
     * The Handler is built while the activity is constructed, so handleMessage runs on the UI
     * thread. The worker threads only send codes here.
     */
    final Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {

                // 加载初始数据
                case 4096:
                    refreshOrders();
                    break;

                // 获取到数据
                case 4097:
                    // 如果是加载第一页
                    if (pageIndex == 1) {
                        // On page 1 a new adapter binding shows the fresh list in place of the old
                        // rows.
                        orderAdapter.setOrders(orderList);
                        orderListView.setAdapter(orderAdapter);
                    } else {
                        //加入原来的数据
                        orderList.addAll(moreOrderList);
                        orderAdapter.setOrders(orderList);
                        orderAdapter.notifyDataSetChanged();
                    }
                    break;

                // 没有数据
                case 4098:
                    // On an empty first page orderList is the empty list from fetchOrderList, so
                    // this clears any rows shown before.
                    orderAdapter.setOrders(orderList);
                    orderAdapter.notifyDataSetChanged();
                    ToastUtil.showToast(context, "没有符合条件的数据", 1000);
                    break;

                // 网络错误
                case 4099:
                    ToastUtil.showToast(context, "请检查网络！", 1000);
                    break;

                // 没有更多数据
                case 4100:
                    // No more pages: the rows already shown stay as they are.
                    orderAdapter.setOrders(orderList);
                    orderAdapter.notifyDataSetChanged();
                    ToastUtil.showToast(context, "到底了！", 500);
                    break;

            }
        }
    };

    /**
     * 打开订单页面
     *
     * @param status 订单状态
     * @param orderNo 订单号
     */
    private void openOrderPage(int status, String orderNo) {
        Intent intent = new Intent();
        // The status picks which in-progress page opens: 3, 5, 7, 8 and 9 each map to one page
        // class.
        if (status == 3) {
            intent.setClass(CompleteOrderActivity.this, PushNewOrderActivity.class);
        } else if (status == 5) {
            intent.setClass(CompleteOrderActivity.this, OrderInPlaceActivity.class);
        } else if (status == 7) {
            intent.setClass(CompleteOrderActivity.this, WaittingActivity.class);
        } else if (status == 8) {
            intent.setClass(CompleteOrderActivity.this, DrivingActivity.class);
        } else if (status == 9) {
            intent.setClass(CompleteOrderActivity.this, CostDetailActivity.class);
        }
        // OrderGoOn tells the opened page it is resuming an existing order.
        intent.putExtra("OrderGoOn", true);
        orderPrefsEditor.putString("OrderNo", orderNo);
        // commit writes synchronously, so the order number is stored before the next page starts
        // and reads it.
        orderPrefsEditor.commit();
        startActivity(intent);
    }

    /**
     * 初始化控件
     */
    private void initViews() {


        context = this;

        orderPrefs = getSharedPreferences( "orderInfo", Context.MODE_PRIVATE);
        orderPrefsEditor = orderPrefs.edit();
        // 获取订单类型
        orderType = getIntent().getIntExtra("OrderType", -1);
        // 获取用户个人信息
        userPrefs = getSharedPreferences( "userInfo", Context.MODE_PRIVATE);
        // 当前车长Id
        driverId = Integer.parseInt(userPrefs.getString("userId", ""));

        backButton = (ImageView) findViewById(R.id.back);
        titleText=(TextView) findViewById(R.id.tv_head);
        swipeRefreshLayout = (RefreshLayout) findViewById(R.id.swipe_refresh);
        orderListView = (ListView) findViewById(R.id.listview);
        orderAdapter = new CompleteOrderAdapter(this);

        swipeRefreshLayout.setColorSchemeResources(R.color.red);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
            // After a 2000 ms delay the refresh thread is started and the spinner is hidden at
            // once. The rows change later, when the handler gets the result.
            swipeRefreshLayout.postDelayed(new Runnable(){
                @Override
                public void run() {
                    refreshOrders();
                    orderAdapter.notifyDataSetChanged();
                    swipeRefreshLayout.setRefreshing(false);
                }
            }, 2000);
            }
        });
        //设置加载更多监听器
        swipeRefreshLayout.setOnLoadListener(new RefreshLayout.OnLoadListener() {
            @Override
            public void onLoad() {
                // Same pattern as refresh: loadMoreOrders only starts a thread, and the handler
                // appends the rows when that thread finishes.
                swipeRefreshLayout.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        loadMoreOrders();
                        orderAdapter.notifyDataSetChanged();
                        swipeRefreshLayout.setLoading(false);
                    }
                }, 2000);
            }
        });
    }

    /**
     * 刷新数据
     */
    private void refreshOrders() {
        // ApiClient.request blocks on network IO, so the fetch runs on a new thread instead of the
        // UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // pageIndex is reset before fetching so the request asks for page 1 and the
                // handler takes its replace path.
                pageIndex = 1;
                try {
                    orderList = fetchOrderList();
                    //如果有数据，则发送handler消息并存入数据对象
                    if (orderList != null && orderList.size() > 0) {
                        Message msg = new Message();
                        msg.arg1 = orderList.size();
                        msg.what = 4097;
                        handler.sendMessage(msg);
                    } else {
                        // A null or empty list sends 4098, which shows the "no data" toast.
                        handler.sendEmptyMessage(4098);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any exception, not only IOException, is reported as a network error.
                    handler.sendEmptyMessage(4099);
                }

            }
        }).start();
    }

    /**
     * 加载更多数据
     */
    private void loadMoreOrders() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // pageIndex is raised before fetching, so after a refresh (page 1) this request
                // asks for page 2.
                pageIndex++;
                try {
                    moreOrderList = fetchOrderList();
                    //如果有数据，则发送handler消息并存入数据对象
                    if (moreOrderList != null && moreOrderList.size() > 0) {
                        Message msg = new Message();
                        msg.arg1 = orderList.size();
                        msg.what = 4097;
                        handler.sendMessage(msg);
                    } else {
                        // An empty page sends 4100, which shows the "end of list" toast and leaves
                        // the rows as they are.
                        handler.sendEmptyMessage(4100);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // The page that failed is asked for again on the next load.
                    pageIndex--;
                    handler.sendEmptyMessage(4099);
                }

            }
        }).start();
    }


    /**
     * 获取订单列表
     * @return 返回订单列表
     */
    private List<DriverOrder> fetchOrderList() throws IOException{

        // The result is empty when the response code is not 1 or the "list" array is missing.
        // Callers then report "no data", not an error.
        List<DriverOrder> driverOrderList = new ArrayList<DriverOrder>();

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("DriverId", driverId);
        params.put("OrderType", orderType);
        params.put("PageIndex", pageIndex);
        // The page size is fixed at 10 rows per request.
        params.put("PageSize", 10);

        ApiResponse response = ApiClient.request("GetDriverOrderList", params);

        if (response.getCode() == 1){

            // Assumes data is a JSON object that holds a "list" array of order objects.
            JSONObject data = (JSONObject)response.getData();
            JSONArray orderListArray = data.optJSONArray("list");
            if (orderListArray != null && orderListArray.length() > 0) {
                for (int i = 0; i < orderListArray.length(); i++) {
                    JSONObject order = orderListArray.optJSONObject(i);
                    // Each JSON object is wrapped in a DriverOrder, which supplies the status and
                    // orderNo used on click.
                    DriverOrder driverOrder = new DriverOrder(order);
                    driverOrderList.add(driverOrder);
                }
            }
        }

        return driverOrderList;

    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_completeorder);
        // 初始化控件
        initViews();

        // orderType 0 means unreported orders, and any other value means reported orders.
        if (orderType == 0) {
            titleText.setText("未报订单");
        } else {
            titleText.setText("已报订单");
        }

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        orderListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Unreported orders resume their in-progress page. Reported orders open the detail
                // page, which gets both OrderType and OrderNo as extras.
                if (orderType == 0) {
                    openOrderPage(orderList.get(position).status, orderList.get(position).orderNo);
                } else {
                    Intent intent = new Intent(CompleteOrderActivity.this, CompleteOrderDetailActivity.class);
                    intent.putExtra("OrderType", orderType);
                    intent.putExtra("OrderNo", orderList.get(position).orderNo);
                    startActivity(intent);
                }


            }

        });
        // Sends 4096 so the handler starts refreshOrders once the listeners are set up.
        handler.sendEmptyMessage(4096);

    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Coming back to this screen refreshes from page 1, so orders changed on other pages show
        // up.
        handler.sendEmptyMessage(4096);
    }


}
