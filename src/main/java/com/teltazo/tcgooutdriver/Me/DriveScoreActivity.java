/*
 * Inflates the driving-score screen, looks up its views and attaches a DriveScoreAdapter to the
 * list. Only the back button gets a click handler, and it closes the screen.
 */
package com.teltazo.tcgooutdriver.Me;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.teltazo.tcgooutdriver.Base.BaseActivity;
import com.teltazo.tcgooutdriver.R;
import com.teltazo.tcgooutdriver.adapter.DriveScoreAdapter;

public class DriveScoreActivity extends BaseActivity {

    private ImageView backView ;
    private ImageView helpView ;
    private TextView scoreView ;
    private TextView cancelView ;
    private TextView refuseView ;
    private TextView complainView ;
    private ListView listView ;
    private DriveScoreAdapter adapter ;

    private void initViews(){
        backView = (ImageView) findViewById(R.id.back);
        helpView = (ImageView) findViewById(R.id.help);
        scoreView = (TextView) findViewById(R.id.tv_score);
        cancelView = (TextView) findViewById(R.id.cancel);
        refuseView = (TextView) findViewById(R.id.refuse);
        complainView = (TextView) findViewById(R.id.complain);
        listView = (ListView) findViewById(R.id.listview);
        // The adapter is attached in initViews itself, with no data passed to it in this class.
        adapter = new DriveScoreAdapter(this) ;
        listView.setAdapter(adapter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_drivescore);
        initViews();
        // No text is set and no other listeners are added here, so the score and count views show
        // what the layout defines.
        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
