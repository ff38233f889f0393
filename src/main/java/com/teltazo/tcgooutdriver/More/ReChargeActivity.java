/*
 * Opens the plain header screen titled for recharge; back closes it and its state line is left
 * unset.
 */
package com.teltazo.tcgooutdriver.More;

import android.os.Bundle;

import com.teltazo.tcgooutdriver.Base.BaseActivity;

/**
 * The recharge screen: header and back only.
 */
public class ReChargeActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showSimpleScreen("充值");
    }
}
