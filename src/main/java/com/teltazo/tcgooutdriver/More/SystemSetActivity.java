/*
 * Opens the plain header screen titled for system settings; back closes it and its state line is
 * left unset.
 */
package com.teltazo.tcgooutdriver.More;

import android.os.Bundle;

import com.teltazo.tcgooutdriver.Base.BaseActivity;

/**
 * The system settings screen: header and back only.
 */
public class SystemSetActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showSimpleScreen("系统设置");
    }
}
