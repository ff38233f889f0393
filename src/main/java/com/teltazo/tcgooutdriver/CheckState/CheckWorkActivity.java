package com.teltazo.tcgooutdriver.CheckState;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.teltazo.tcgooutdriver.Base.BaseActivity;
import com.teltazo.tcgooutdriver.R;

/**
 * Shows whether push works, from the boolean extra "isWork".
 */
public class CheckWorkActivity extends BaseActivity {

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
        ((TextView) findViewById(R.id.tv_head)).setText("推送状态");
        // "isWork" is true when the push client has a registration id.
        boolean isWork = getIntent().getBooleanExtra("isWork", false);
        ((TextView) findViewById(R.id.tv_state)).setText(isWork ? "推送已开启" : "推送未开启");
    }
}
