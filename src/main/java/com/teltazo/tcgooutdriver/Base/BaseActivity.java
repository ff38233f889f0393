/*
 * Gives the app's screens two shared helpers: a network check, and a one-call setup for the plain
 * header layout that the check and settings screens all reuse.
 */
package com.teltazo.tcgooutdriver.Base;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.teltazo.tcgooutdriver.R;

/**
 * Base of the app's screens.
 */
public class BaseActivity extends FragmentActivity {

    /** True when the device has a connected network. */
    public boolean isNetworkAvailable() {
        ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service or no active network both count as offline instead of
        // throwing.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Shows the plain screen of the app's header, titled, with back closing it; returns the
     * screen's state line.
     */
    protected TextView showSimpleScreen(String title) {
        // The layout must be set before the lookups below, or findViewById finds nothing.
        setContentView(R.layout.activity_simple);
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ((TextView) findViewById(R.id.tv_head)).setText(title);
        // Callers fill this line themselves; screens that ignore it leave whatever text the layout
        // gives it.
        return (TextView) findViewById(R.id.tv_state);
    }
}
