/*
 * Shows the plain header screen for push state and sets its state line to on or off from the
 * launching intent's flag; a missing flag reads as off.
 */
package com.teltazo.tcgooutdriver.CheckState;

import android.os.Bundle;
import android.widget.TextView;

import com.teltazo.tcgooutdriver.Base.BaseActivity;

/**
 * Shows whether push works, from the boolean extra "isWork".
 */
public class CheckWorkActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView state = showSimpleScreen("推送状态");
        // "isWork" is true when the push client has a registration id.
        boolean isWork = getIntent().getBooleanExtra("isWork", false);
        state.setText(isWork ? "推送已开启" : "推送未开启");
    }
}
