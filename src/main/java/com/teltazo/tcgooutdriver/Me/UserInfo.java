/*
 * Displays the signed-in driver's profile from values cached in the "userInfo" SharedPreferences,
 * with no network request. initViews reads every value into fields and looks up the views.
 * bindData then writes those fields into the views, so it must run after initViews. The back
 * button closes the screen.
 */
package com.teltazo.tcgooutdriver.Me;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.teltazo.tcgooutdriver.Base.ApiConfig;
import com.teltazo.tcgooutdriver.Base.BaseActivity;
import com.teltazo.tcgooutdriver.CustomView.CircleImageView;
import com.teltazo.tcgooutdriver.R;

public class UserInfo extends BaseActivity {

    private ImageView backView ;
    private CircleImageView userLogo ;
    private TextView userNameView ;
    private TextView userNumView ;
    private TextView workCityView ;
    private TextView driveAgeView ;
    private TextView driveNumView ;
    private TextView startTimeView ;
    private TextView driveCardNumView ;
    private Context context ;

    /**
     * Private preferences file "userInfo"; the keys read below must match the ones it was written
     * with.
     */
    private SharedPreferences prefs ;
    private String realName ;
    private String loginUser ;
    private String drivingLicense ;
    private String registerTime ;
    private int drivingAge ;
    private int accountDriverValue ;
    private String headImgPath ;
    private String userId ;
    private String safeKey ;

    private void initViews(){
        context = UserInfo.this ;
        prefs = getSharedPreferences("userInfo" ,Context.MODE_PRIVATE) ;
        // String values default to "" and integer values to -1 when a key is missing.
        userId = prefs.getString("userId" ,"") ;
        safeKey = prefs.getString("SafeKey" ,"") ;
        realName = prefs.getString("RealName" ,"") ;
        loginUser = prefs.getString("LogUser" ,"") ;
        // A missing DrivingAge or AccountDriverValue keeps -1, and bindData prints it as the text
        // "-1".
        drivingAge = prefs.getInt("DrivingAge" ,-1) ;
        accountDriverValue = prefs.getInt("AccountDriverValue" ,-1) ;
        registerTime = prefs.getString("RegistrTime" ,"") ;
        drivingLicense = prefs.getString("DrivingLicense" ,"") ;
        headImgPath = prefs.getString("headImg" ,"") ;
        backView = (ImageView) findViewById(R.id.back);
        userLogo = (CircleImageView) findViewById(R.id.userlogo);
        userNameView = (TextView) findViewById(R.id.userName);
        userNumView = (TextView) findViewById(R.id.userNum);
        workCityView = (TextView) findViewById(R.id.workcity);
        driveAgeView = (TextView) findViewById(R.id.driveAge);
        driveNumView = (TextView) findViewById(R.id.driveNum);
        startTimeView = (TextView) findViewById(R.id.startTime);
        driveCardNumView = (TextView) findViewById(R.id.driveCardNum);
    }

    private void bindData(){
        // The URL is baseUrl plus the stored relative path; both the placeholder and the error
        // image are the default avatar drawable.
        Picasso.with(context).load(ApiConfig.baseUrl + headImgPath)
                .error(R.mipmap.touxiang)
                .placeholder(R.mipmap.touxiang).into(userLogo) ;
        userNameView.setText(realName);
        userNumView.setText(loginUser);
        // String.valueOf is required here, because setText(int) would treat the number as a string
        // resource id.
        driveAgeView.setText(String.valueOf(drivingAge));
        driveNumView.setText(String.valueOf(accountDriverValue));
        // show only the date part of the registration time
        startTimeView.setText(registerTime.length() >= 10 ? registerTime.substring(0 ,10) : registerTime);
        driveCardNumView.setText(drivingLicense);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_userinfo);
        initViews();
        // Must follow initViews, which fills the fields and views that bindData reads.
        bindData();
        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
