/*
 * Shows an evaluation screen whose list is filled by loadEvaluations. That method builds eight
 * EvaluateItem objects in code, each with rating 4 and the same date and content, and binds them
 * through EvaluateAdapter. onCreate must call initViews before loadEvaluations, because the
 * adapter and ListView it uses are set up there. The back button closes the screen; the score,
 * count and progress views are only looked up.
 */
package com.teltazo.tcgooutdriver.Me;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;

import com.teltazo.tcgooutdriver.Base.BaseActivity;
import com.teltazo.tcgooutdriver.CustomView.RefreshLayout;
import com.teltazo.tcgooutdriver.R;
import com.teltazo.tcgooutdriver.adapter.EvaluateAdapter;
import com.teltazo.tcgooutdriver.bean.EvaluateItem;

import java.util.ArrayList;
import java.util.List;

public class EvaluateActivity extends BaseActivity {


    private ProgressBar oneBar  ;
    private ImageView backView ;
    private RefreshLayout refreshLayout ;
    private ListView listView ;
    /**
     * Built by loadEvaluations and handed to the adapter.
     */
    private List<EvaluateItem> evaluations ;
    private EvaluateAdapter adapter ;

    private TextView scoreView ;
    private TextView numView ;
    private RatingBar totalRatingBar ;
    private ProgressBar fiveBar ;
    private ProgressBar fourBar ;
    private ProgressBar threeBar ;
    private ProgressBar twoBar ;

    /**
     * Creates the adapter but does not attach it, because loadEvaluations attaches it after the
     * data is set.
     */
    private void initViews(){
        backView = (ImageView) findViewById(R.id.back);
        refreshLayout = (RefreshLayout) findViewById(R.id.refresh);
        listView = (ListView) findViewById(R.id.listview);
        scoreView = (TextView) findViewById(R.id.tv_score);
        numView = (TextView) findViewById(R.id.num);
        totalRatingBar = (RatingBar) findViewById(R.id.rating_total);
        fiveBar = (ProgressBar) findViewById(R.id.progress_five);
        fourBar = (ProgressBar) findViewById(R.id.progress_four);
        threeBar = (ProgressBar) findViewById(R.id.progress_three);
        twoBar = (ProgressBar) findViewById(R.id.progress_two);
        oneBar = (ProgressBar) findViewById(R.id.progress_one);
        adapter = new EvaluateAdapter(this) ;
    }

    /**
     * Builds a new list on each call, so calling it again replaces the rows rather than adding to
     * them.
     */
    private void loadEvaluations(){
        evaluations = new ArrayList<EvaluateItem>() ;
        // Each item gets its rating, date and content through setters, and then the item is added
        // in order.
        EvaluateItem item1 = new EvaluateItem() ;
        item1.setRating(4);
        item1.setDate("2017-1-10");
        item1.setContent("非常满意");
        evaluations.add(item1);
        EvaluateItem item2 = new EvaluateItem() ;
        item2.setRating(4);
        item2.setDate("2017-1-10");
        item2.setContent("非常满意");
        evaluations.add(item2);
        EvaluateItem item3 = new EvaluateItem() ;
        item3.setRating(4);
        item3.setDate("2017-1-10");
        item3.setContent("非常满意");
        evaluations.add(item3);
        EvaluateItem item4 = new EvaluateItem() ;
        item4.setRating(4);
        item4.setDate("2017-1-10");
        item4.setContent("非常满意");
        evaluations.add(item4);
        EvaluateItem item5 = new EvaluateItem() ;
        item5.setRating(4);
        item5.setDate("2017-1-10");
        item5.setContent("非常满意");
        evaluations.add(item5);
        EvaluateItem item6 = new EvaluateItem() ;
        item6.setRating(4);
        item6.setDate("2017-1-10");
        item6.setContent("非常满意");
        evaluations.add(item6);
        EvaluateItem item7 = new EvaluateItem() ;
        item7.setRating(4);
        item7.setDate("2017-1-10");
        item7.setContent("非常满意");
        evaluations.add(item7);
        EvaluateItem item8 = new EvaluateItem() ;
        item8.setRating(4);
        item8.setDate("2017-1-10");
        item8.setContent("非常满意");
        evaluations.add(item8);
        // The data is given to the adapter before setAdapter, so the first layout already sees all
        // eight rows.
        adapter.setEvaluations(evaluations);
        listView.setAdapter(adapter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_evaluate);
        initViews();
        // Relies on initViews having run; otherwise adapter and listView would still be null here.
        loadEvaluations();
        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
