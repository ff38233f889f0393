/*
 * Inflates the honour screen and looks up its ranking and count views. It sets no text on them, so
 * they show what the layout defines. The back button, the only view given a listener, closes the
 * screen.
 */
package com.teltazo.tcgooutdriver.Me;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.teltazo.tcgooutdriver.Base.BaseActivity;
import com.teltazo.tcgooutdriver.R;

public class HonorActivity extends BaseActivity {

    private ImageView backView ;
    private ImageView helpView ;
    private TextView rankingView ;
    private TextView rankingTextView ;
    private TextView speedView ;
    private TextView fiveStarView ;
    private TextView successView ;
    private TextView timesView ;
    private TextView badTimesView ;
    private TextView ranking1View ;
    private TextView ranking2View ;

    /**
     * Lookups only, with no data binding or listeners; onCreate attaches the back handler
     * afterwards.
     */
    private void initViews(){
        backView = (ImageView) findViewById(R.id.back);
        helpView = (ImageView) findViewById(R.id.help);
        rankingView = (TextView) findViewById(R.id.ranking);
        rankingTextView = (TextView) findViewById(R.id.tv_ranking);
        speedView = (TextView) findViewById(R.id.speed);
        fiveStarView = (TextView) findViewById(R.id.fiveStar);
        successView = (TextView) findViewById(R.id.success);
        timesView = (TextView) findViewById(R.id.times);
        badTimesView = (TextView) findViewById(R.id.badtimes);
        ranking1View = (TextView) findViewById(R.id.ranking1);
        ranking2View = (TextView) findViewById(R.id.ranking2);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_honor);
        initViews();
        // The help view and the text views stay without click handlers.
        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
