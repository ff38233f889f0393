package com.teltazo.tcgooutdriver.CheckState;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.teltazo.tcgooutdriver.Base.BaseActivity;
import com.teltazo.tcgooutdriver.R;

/**
 * Shows whether location works, from the boolean extra "isWork".
 */
public class CheckLocationActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_simple);
        ImageView backButton = (ImageView) findViewById(R.id.back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ((TextView) findViewById(R.id.tv_head)).setText("定位状态");
        // "isWork" is true when the work screen has a location address.
        boolean isWork = getIntent().getBooleanExtra("isWork", false);
        ((TextView) findViewById(R.id.tv_state)).setText(isWork ? "定位已开启" : "定位未开启");
    }
}
