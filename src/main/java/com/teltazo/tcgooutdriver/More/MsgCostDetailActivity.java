/*
 * Shows the driver's money records as a paged list plus four figures: available, wait-check and
 * assure fees and a total. Loading runs on background threads: loadFirstPage and loadNextPage call
 * fetchCostList, which requests GetUserMoneyList for the current pageIndex and also stores the fee
 * strings from the same response. Each loader reports its outcome to messageHandler as a message
 * code. The handler then fills or extends the adapter and parses the fee strings into the figures.
 * onStart triggers a first-page load, pull-to-refresh repeats it after 2 seconds, and reaching the
 * list end loads the next page after the same delay.
 */
package com.teltazo.tcgooutdriver.More;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.teltazo.tcgooutdriver.Base.BaseActivity;
import com.teltazo.tcgooutdriver.CustomView.RefreshLayout;
import com.teltazo.tcgooutdriver.R;
import com.teltazo.tcgooutdriver.adapter.MsgCostDetailAdapter;
import com.teltazo.tcgooutdriver.bean.CostDetailItem;
import com.teltazo.tcgooutdriver.net.ApiClient;
import com.teltazo.tcgooutdriver.net.ApiResponse;
import com.teltazo.tcgooutdriver.util.DecimalFormatter;
import com.teltazo.tcgooutdriver.util.ToastUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MsgCostDetailActivity extends BaseActivity implements View.OnClickListener{
    private ImageView backButton ;
    private TextView cashButton ;
    private TextView totalView ;
    private TextView canToCashView ;
    private TextView cashingView ;
    private TextView cashBailView ;
    private RefreshLayout refreshLayout;
    private ListView listView ;
    /**
     * All rows shown so far; replaced on each first-page load and extended with pageList on later
     * pages, and it is the list the adapter is given.
     */
    private List<CostDetailItem> costList ;
    /**
     * Rows of the most recent next-page fetch only; it starts empty so it is not null before the
     * first next-page load.
     */
    private List<CostDetailItem> pageList = new ArrayList<>() ;
    private MsgCostDetailAdapter adapter ;
    /**
     * 1-based page number sent as PageIndex; loadFirstPage resets it to 1, and the handler treats
     * 1 as a fresh list rather than an append.
     */
    private int pageIndex = 1;
    private String userId ;
    private SharedPreferences preferences ;
    private Calendar calendar ;
    private Date date;
    /**
     * Raw fee strings from the last successful response, written on a loader thread and parsed by
     * the handler on code 0x1001.
     */
    private String availableFeesText ;
    private String assureFeesText ;
    private String waitCheckFeesText ;
    /**
     * Parsed amounts start at 0 and keep their previous value whenever the response gives an empty
     * or "null" string for them.
     */
    double totalMoney ;
    double availableMoney ;
    double assureMoney ;
    double waitCheckMoney ;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_msgcostdetail);
        initViews() ;
    }

    private void initViews(){
        // The user id comes from the private userInfo preferences; when it is absent, an empty
        // string is sent as DriverId.
        preferences = getSharedPreferences("userInfo",MODE_PRIVATE);
        userId = preferences.getString("userId","");
        backButton = (ImageView)findViewById(R.id.back);
        backButton.setOnClickListener(this);
        cashButton = (TextView)findViewById(R.id.ToCash);
        cashButton.setOnClickListener(this);
        totalView = (TextView)findViewById(R.id.total);
        canToCashView = (TextView)findViewById(R.id.canToCash);
        cashingView = (TextView)findViewById(R.id.Cashing);
        cashBailView = (TextView)findViewById(R.id.cashBail);
        refreshLayout = (RefreshLayout)findViewById(R.id.swipe_refresh);
        listView = (ListView)findViewById(R.id.listview) ;
        adapter = new MsgCostDetailAdapter(MsgCostDetailActivity.this);

        calendar = Calendar.getInstance(Locale.CHINA);
        date = new Date();
        refreshLayout.setColorSchemeResources(R.color.red);
        // Pull-to-refresh waits 2000 ms, then starts a first-page load; notify and
        // setRefreshing(false) run as soon as the thread starts, so the new rows arrive later
        // through messageHandler.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                refreshLayout.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        loadFirstPage();
                        // 更新数据
                        // 更新界面
                        adapter.notifyDataSetChanged();
                        refreshLayout.setRefreshing(false);
                    }

                }, 2000);
            }
        });

        // Load-more at the list end works the same way with loadNextPage and clears the loading
        // indicator after the same 2000 ms delay.
        refreshLayout.setOnLoadListener(new RefreshLayout.OnLoadListener() {

            @Override
            public void onLoad() {
                refreshLayout.postDelayed(new Runnable() {

                    @Override
                    public void run() {

                        loadNextPage();
                        // 更新数据
                        // 更新界面
                        adapter.notifyDataSetChanged();
                        refreshLayout.setLoading(false);
                    }

                }, 2000);
            }

        });

    }

    private void loadFirstPage (){
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Reset before fetching so the request asks for page 1, and so the handler, seeing
                // pageIndex 1, replaces the list instead of appending to it.
                pageIndex = 1 ;
                try {
                    costList = fetchCostList() ;
                    // A non-empty page sends 0x1001 with the row count in arg1; an empty list,
                    // including the one returned for a non-1 response code, sends 0x1002.
                    if(costList != null && costList.size() > 0 ){
                        Message msg = new Message();
                        msg.arg1 = costList.size();
                        msg.what = 0x1001;
                        messageHandler.sendMessage(msg);
                    }else{
                        messageHandler.sendEmptyMessage(0x1002);
                    }
                } catch (Exception e) {
                    // Any exception, network, JSON or other, sends 0x1003 for the network toast;
                    // costList keeps its previous value because the assignment never completed.
                    e.printStackTrace();
                    Log.e("ErrOr",""+e);
                    messageHandler.sendEmptyMessage(0x1003);
                }
            }

        }).start();


    }

    /**
     * Advances the page before fetching, so the first call after page 1 requests PageIndex 2.
     * Results go to pageList, where 0x1001 appends them and 0x1004 reports no more rows.
     * An exception shows 0x1003, and the failed page is asked for again on the next load.
     */
    private void loadNextPage(){
        new Thread(new Runnable() {

            @Override
            public void run() {
                pageIndex++;
                try {
                    pageList = fetchCostList() ;
                    if(pageList != null && pageList.size() > 0 ){
                        Message msg = new Message();
                        msg.arg1 = costList.size();
                        msg.what = 0x1001;
                        messageHandler.sendMessage(msg);
                    }else{
                        messageHandler.sendEmptyMessage(0x1004);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    pageIndex--;
                    messageHandler.sendEmptyMessage(0x1003);
                }
            }
        }).start();

    }
    /**
     * Blocking network call, so it runs only on the loader threads. It sends DriverId, the current
     * pageIndex and a fixed PageSize of 10; for example, pageIndex 3 asks for the third page of 10
     * rows.
     */
    private List<CostDetailItem> fetchCostList() throws IOException,JSONException{
        List<CostDetailItem> list = new ArrayList<CostDetailItem>();
        Map<String,Object> params = new HashMap<>();
        params.put("DriverId",userId);
        params.put("PageIndex",pageIndex);
        params.put("PageSize",10);
        ApiResponse response = ApiClient.request("GetUserMoneyList",params);
        // Only code 1 is parsed; any other code yields an empty list, which the callers report as
        // no data (0x1002) or end of list (0x1004).
        if(response.getCode() == 1){
            JSONObject jsonObject = (JSONObject)response.getData();
            JSONArray jsonArray = jsonObject.optJSONArray("list");
            // Each element of list becomes one CostDetailItem, in server order; a missing or empty
            // array leaves the list empty, but the fees below are still read.
            if(jsonArray != null && jsonArray.length() > 0){
                for (int i = 0;i < jsonArray.length();i++){
                    JSONObject obj = jsonArray.getJSONObject(i);
                    CostDetailItem costItem = new CostDetailItem(obj);
                    list.add(costItem);
                }
            }
            // Fee strings are taken from DriverUser on every successful page, so later pages
            // refresh the balances too; optString gives an empty string for a missing key, which
            // the handler skips.
            JSONObject driverUser = jsonObject.optJSONObject("DriverUser");
            availableFeesText = driverUser.optString("AvailableFees");
            assureFeesText = driverUser.optString("AssureFees");
            waitCheckFeesText = driverUser.optString("WaitCheckFees");


        }
        return list;
    }
    //Handler:
    final Handler messageHandler = new Handler(){
        // The handler is a field created with the activity on the main thread, so its cases run
        // there and may touch views; the loader threads only send codes to it.
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // 0x1000 comes from onStart and starts a first-page load.
                case 0x1000:
                    loadFirstPage();
                    break;
                case 0x1001:
                    // Page 1 installs the adapter on the list view; later pages append pageList to
                    // costList and refresh the adapter already in place.
                    if (pageIndex == 1) {
                        adapter.setCosts(costList);
                        listView.setAdapter(adapter);
                    } else {
                        costList.addAll(pageList);
                        adapter.setCosts(costList);

                        adapter.notifyDataSetChanged();

                    }
                    if(!TextUtils.isEmpty(availableFeesText) && !availableFeesText.equals("null")){
                        availableMoney = Double.parseDouble(availableFeesText);//可提现金额
                    }
                    if(!TextUtils.isEmpty(assureFeesText) && !assureFeesText.equals("null")){
                        assureMoney = Double.parseDouble(assureFeesText);//保证金
                    }
                    if(!TextUtils.isEmpty(waitCheckFeesText) && !waitCheckFeesText.equals("null")){
                        waitCheckMoney = Double.parseDouble(waitCheckFeesText);//提现中金额
                    }
                    // The total adds only the available and assure amounts, while the wait-check
                    // amount is shown separately; for example, "12.5" and "3" give 15.5.
                    totalMoney = availableMoney +assureMoney ;
                    canToCashView.setText(DecimalFormatter.formatDecimal(availableMoney));
                    cashingView.setText(DecimalFormatter.formatDecimal(waitCheckMoney));
                    cashBailView.setText(DecimalFormatter.formatDecimal(assureMoney));
                    totalView.setText(DecimalFormatter.formatDecimal(totalMoney));

                    break;
                // No rows on the first page: the adapter gets the empty list and a toast reports
                // that nothing matched.
                case 0x1002:
                    adapter.setCosts(costList);
                    adapter.notifyDataSetChanged();
                    ToastUtil.showToast(MsgCostDetailActivity.this, "没有符合条件的数据", 1000);
                    break;
                case 0x1003:
                    ToastUtil.showToast(MsgCostDetailActivity.this, "请检查网络！", 1000);
                    break;
                // No rows on a later page: the list stays as it is, pageIndex is not stepped back,
                // and a shorter toast marks the end.
                case 0x1004:
                    adapter.setCosts(costList);
                    adapter.notifyDataSetChanged();
                    ToastUtil.showToast(MsgCostDetailActivity.this, "到底了！", 500);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Back closes the screen; ToCash opens GetCashActivity on top of this one.
     */
    @Override
    public void onClick(View v) {

        switch (v.getId()){
            case R.id.back :
                finish();
                break;
            case R.id.ToCash :
                Intent intent = new Intent(MsgCostDetailActivity.this , GetCashActivity.class);
                startActivity(intent);
                break;
            default:
                break;
        }
    }
    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, including a return from GetCashActivity, so page 1 and the balances
        // are reloaded through the handler each time.
        messageHandler.sendEmptyMessage(0x1000);
    }
}
