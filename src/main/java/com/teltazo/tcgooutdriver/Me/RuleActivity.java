/*
 * Menu of two rule entries. The activity itself is the click listener for the back button and for
 * both entries, and it dispatches by view id. Each entry opens WebViewActivity and tells the
 * entries apart with an integer "status" extra: 2 or 3.
 */
package com.teltazo.tcgooutdriver.Me;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.teltazo.tcgooutdriver.Base.BaseActivity;
import com.teltazo.tcgooutdriver.R;
import com.teltazo.tcgooutdriver.WebViewActivity;

public class RuleActivity extends BaseActivity implements View.OnClickListener {

    private Context context ;
    /**
     * A single Intent is reused for both entries. Each click resets the target class and
     * overwrites the "status" extra, since putExtra replaces the value stored under the same key.
     */
    private Intent intent ;

    private ImageView backView ;
    private RelativeLayout userRuleView ;
    private RelativeLayout technologyRuleView ;

    private void initViews(){
        context = this ;
        intent = new Intent() ;
        backView = (ImageView) findViewById(R.id.back);
        backView.setOnClickListener(this);
        userRuleView = (RelativeLayout) findViewById(R.id.userRule);
        userRuleView.setOnClickListener(this);
        technologyRuleView = (RelativeLayout) findViewById(R.id.technologyRule);
        technologyRuleView.setOnClickListener(this);
    }

    /**
     * Shared handler for the three views registered in initViews, told apart by their ids.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.back :
                finish();
                break ;
            case R.id.userRule:
                intent.setClass(context ,WebViewActivity.class) ;
                // The user-rule entry sends status 2.
                intent.putExtra("status" ,2) ;
                startActivity(intent);
                break ;
            case R.id.technologyRule:
                intent.setClass(context ,WebViewActivity.class) ;
                // The technology-rule entry sends status 3, on the same reused Intent.
                intent.putExtra("status" ,3) ;
                startActivity(intent);
                break ;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rule);
        initViews();
    }
}
