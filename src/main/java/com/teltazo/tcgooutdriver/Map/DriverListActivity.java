/*
 * Lists the drivers passed in as a JSON array string in the "data" intent extra. Each onStart
 * parses that text into Driver objects, hands them to DriverListAdapter and shows either the list
 * or an empty-state view. Tapping a row opens DriverDetailActivity with that driver's id and
 * distance. The "map" button only closes this screen.
 */
package com.teltazo.tcgooutdriver.Map;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.teltazo.tcgooutdriver.Base.BaseActivity;
import com.teltazo.tcgooutdriver.CustomView.RefreshLayout;
import com.teltazo.tcgooutdriver.R;
import com.teltazo.tcgooutdriver.adapter.DriverListAdapter;
import com.teltazo.tcgooutdriver.bean.Driver;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DriverListActivity extends BaseActivity {

    private Context context ;
    private JSONArray driverArray ;
    /**
     * Raw JSON array text from the intent; it is parsed again on every onStart.
     */
    private String dataJson ;
    private TextView mapButton ;
    private RefreshLayout refreshLayout ;
    private ListView driverListView ;
    private TextView noDriverView ;
    private DriverListAdapter adapter ;
    /**
     * Row positions index into this list, so the item click handler relies on it being the same
     * list given to the adapter.
     */
    private List<Driver> drivers ;

    private void initViews(){
        context = this ;
        dataJson = getIntent().getStringExtra("data") ;
        mapButton = (TextView) findViewById(R.id.map);
        noDriverView = (TextView) findViewById(R.id.noDriver);
        refreshLayout = (RefreshLayout) findViewById(R.id.refreshLayout);
        driverListView = (ListView) findViewById(R.id.listview);
        // Created here but attached to the ListView only once at least one driver has been parsed.
        adapter = new DriverListAdapter(this) ;
    }

    /**
     * Toggles between refreshLayout and noDriverView. A JSONException leaves both views as they
     * already were.
     */
    private void loadDrivers(){
        // An empty extra, the literal text "null" and an empty array count as no drivers.
        if(TextUtils.isEmpty(dataJson) || String.valueOf(dataJson).equals("null")){
            refreshLayout.setVisibility(View.GONE) ;
            noDriverView.setVisibility(View.VISIBLE) ;
        }else{
            try {
                driverArray = new JSONArray(dataJson) ;
                if(driverArray != null && driverArray.length() > 0){
                    refreshLayout.setVisibility(View.VISIBLE) ;
                    noDriverView.setVisibility(View.GONE) ;
                    // A new list is built on each call, so repeated onStart calls replace the rows
                    // instead of appending duplicates.
                    drivers = new ArrayList<Driver>();
                    for (int i=0 ;i<driverArray.length() ;i++){
                        // optJSONObject returns null for an element that is not an object, and
                        // that null is passed to Driver as is.
                        JSONObject jsonObject = driverArray.optJSONObject(i) ;
                        Driver driver = new Driver(jsonObject) ;
                        drivers.add(driver);
                    }
                    adapter.setDrivers(drivers);
                    driverListView.setAdapter(adapter);
                }else{
                    refreshLayout.setVisibility(View.GONE) ;
                    noDriverView.setVisibility(View.VISIBLE) ;
                }
            }catch (JSONException e){
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_driverlist);
        initViews();
        mapButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        driverListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(DriverListActivity.this ,DriverDetailActivity.class) ;
                // position indexes drivers directly; the same list was given to the adapter in
                // loadDrivers.
                intent.putExtra("driverid" ,drivers.get(position).driverId) ;
                intent.putExtra("distance" ,drivers.get(position).distance) ;
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Reparses the same intent text each time the screen starts; there is no network reload
        // here.
        loadDrivers();
    }
}
