/*
 * Shows the plain header screen for location state and sets its state line to on or off from the
 * launching intent's flag; a missing flag reads as off.
 */
package com.teltazo.tcgooutdriver.CheckState;

import android.os.Bundle;
import android.widget.TextView;

import com.teltazo.tcgooutdriver.Base.BaseActivity;

/**
 * Shows whether location works, from the boolean extra "isWork".
 */
public class CheckLocationActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView state = showSimpleScreen("定位状态");
        // "isWork" is true when the work screen has a location address.
        boolean isWork = getIntent().getBooleanExtra("isWork", false);
        state.setText(isWork ? "定位已开启" : "定位未开启");
    }
}
