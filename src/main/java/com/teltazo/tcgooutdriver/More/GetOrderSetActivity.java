/*
 * Order-settings screen with a back arrow and two switch buttons, one for taking orders and one
 * for going offline. onCreate inflates the layout, looks up the three views, attaches a change
 * listener to the order switch and makes the back arrow close the activity.
 */
package com.teltazo.tcgooutdriver.More;

import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;

import com.teltazo.tcgooutdriver.Base.BaseActivity;
import com.teltazo.tcgooutdriver.R;
import com.teltazo.tcgooutdriver.SwitchButton.SwitchButton;

public class GetOrderSetActivity extends BaseActivity{
    private SwitchButton getOrderSwitch ;
    private SwitchButton offlineSwitch ;
    private ImageView backButton ;
    private void initViews(){
        backButton = (ImageView)findViewById(R.id.back) ;
        getOrderSwitch = (SwitchButton)findViewById(R.id.getOrder);
        offlineSwitch = (SwitchButton)findViewById(R.id.offline);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ordersetting);
        // Must follow setContentView, because the lookups in initViews search the layout that it
        // inflates.
        initViews();
        getOrderSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

            }
        });
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }
}
