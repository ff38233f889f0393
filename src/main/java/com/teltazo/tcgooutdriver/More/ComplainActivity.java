/*
 * Opens the plain header screen titled for complaints; back closes it and its state line is left
 * unset.
 */
package com.teltazo.tcgooutdriver.More;

import android.os.Bundle;

import com.teltazo.tcgooutdriver.Base.BaseActivity;

/**
 * The complaint screen: header and back only.
 */
public class ComplainActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showSimpleScreen("投诉");
    }
}
