/*
 * Shows one of four fixed web pages with a matching title, chosen by the integer status extra. Any
 * other value, including the default -1 when the extra is absent, leaves the title unchanged and
 * loads nothing. JavaScript is enabled, pages are laid out in a single column and zoomed out to
 * fit, and the back image finishes the screen.
 */
package com.teltazo.tcgooutdriver;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.teltazo.tcgooutdriver.Base.BaseActivity;

public class WebViewActivity extends BaseActivity{

    private ImageView back;
    private WebView webView;
    private int status;
    private TextView titleView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pricetable);
        status = getIntent().getIntExtra("status", -1);
        back = (ImageView) findViewById(R.id.back);
        webView = (WebView) findViewById(R.id.webview);
        titleView = (TextView) findViewById(R.id.title);
        // Status values: 1 is the price table, 2 the usage rules and driving service agreement, 3
        // the information technology service agreement, and 4 the about page.
        if (status == 1){
            titleView.setText("价格表");
            webView.loadUrl("http://app.example/apipage/pricelist.html");//pricetable
        }else if (status ==2){
            titleView.setText("使用规则和代驾服务协议");
            webView.loadUrl("http://app.example/apipage/driverule.html");//driverule
        }else if (status ==3){
            titleView.setText("信息技术服务协议");
            webView.loadUrl("http://app.example/apipage/techrule.html");//techrule
        }else if (status ==4){
            titleView.setText("关于");
            webView.loadUrl("http://app.example/apipage/aboutme.html");
        }
        WebSettings webSettings=webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        webSettings.setLoadWithOverviewMode(true);


        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }
}
