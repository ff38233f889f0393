/*
 * Shows one driver's profile, fetched from the server by driver id, and lets the user phone that
 * driver. onCreate inflates the layout and wires the back and call buttons. Each onStart posts
 * message 4097 to the handler, which shows a loading dialog and runs loadDriverDetail on a new
 * thread. That thread makes a blocking "GetDriverDetail" request, stores the reply in fields and
 * posts 4098, 4099 or 0 back. The handler then runs on the main thread, closes the dialog, and
 * either fills the views or shows a toast. The detail fields are the state handed from the worker
 * thread to the handler.
 */
package com.teltazo.tcgooutdriver.Map;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.teltazo.tcgooutdriver.Base.ApiConfig;
import com.teltazo.tcgooutdriver.Base.BaseActivity;
import com.teltazo.tcgooutdriver.CustomView.CircleImageView;
import com.teltazo.tcgooutdriver.R;
import com.teltazo.tcgooutdriver.net.ApiClient;
import com.teltazo.tcgooutdriver.net.ApiResponse;
import com.teltazo.tcgooutdriver.dialog.LoadingDialogHelper;
import com.teltazo.tcgooutdriver.util.ToastUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class DriverDetailActivity extends BaseActivity {

    private ImageView backView ;
    private CircleImageView driverLogo ;
    private TextView driverNameView ;
    private TextView distanceView ;
    private RatingBar ratingBar ;
    private TextView driveNumView ;
    private TextView driveAgeView ;
    private Button callButton ;

    private Context context ;
    /**
     * Taken from the launching intent and shown as is, never from the server reply.
     */
    private String distance ;
    /**
     * Defaults to 0 when the "driverid" extra is absent, and 0 is still sent as the request id.
     */
    private int driverId ;

    /**
     * This field and the next seven are written by loadDriverDetail on the worker thread and read
     * by the handler on the main thread only after the matching message arrives.
     */
    private String headImgPath ;
    private String linkTel ;
    private String nickName ;
    private String loginUser ;
    private int assessValue ;
    private int accountDriverValue ;
    private int drivingAge ;
    private String resultMsg ;

    /**
     * content is both the text shown in the dialog and the number dialled, so the caller passes
     * the phone number here.
     */
    private void showCallDialog(String title ,String content){
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_call ,null) ;
        final Dialog dialog = new AlertDialog.Builder(context).create() ;
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        // The custom layout is put into the dialog's window after show(), replacing the default
        // AlertDialog content; the views below are then found in that inflated layout.
        dialog.getWindow().setContentView(view);
        TextView titleView = (TextView) view.findViewById(R.id.tv_title);
        TextView contentView = (TextView) view.findViewById(R.id.tv_content);
        Button cancelButton = (Button) view.findViewById(R.id.cancel);
        Button callBtn = (Button) view.findViewById(R.id.call);
        titleView.setText(title);
        contentView.setText(content);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        callBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_CALL dials straight away rather than opening the dialler, which Android
                // permits only with the CALL_PHONE permission.
                Intent intent = new Intent(Intent.ACTION_CALL , Uri.parse("tel:"+content)) ;
                startActivity(intent);
                dialog.dismiss();
            }
        });
    }

    private void initViews(){
        // Must run before loadDriverDetail, which sends driverId; onCreate calls this before
        // onStart can post 4097.
        driverId = getIntent().getIntExtra("driverid" ,0) ;
        distance = getIntent().getStringExtra("distance") ;
        // The dialog code and the handler use this context, so it has to be set before either
        // runs.
        context = this ;
        backView = (ImageView) findViewById(R.id.back);
        driverLogo = (CircleImageView) findViewById(R.id.driverLogo);
        driverNameView = (TextView) findViewById(R.id.driverName);
        distanceView = (TextView) findViewById(R.id.distance);
        ratingBar = (RatingBar) findViewById(R.id.pingjia);
        driveNumView = (TextView) findViewById(R.id.driveNum);
        driveAgeView = (TextView) findViewById(R.id.driveAge);
        callButton = (Button) findViewById(R.id.callHim);
    }

    /**
     * Runs off the main thread and blocks on the request. A reply with code 1 is stored in the
     * fields and signalled with 4098, any other code with 4099, and an IOException with 0.
     */
    private void loadDriverDetail(){
        Map<String ,Object> values = new HashMap<String ,Object>();
        values.put("DrivingId" ,driverId) ;
        try{
            ApiResponse response = ApiClient.request("GetDriverDetail" ,values) ;
            // The message is kept for every reply so that case 4099 can show the server's reason.
            resultMsg = response.getMessage() ;
            if(response.getCode() == 1){
                // optString gives "" and optInt gives 0 for missing keys, so absent values show as
                // blank text or zero rather than failing.
                JSONObject jsonObject = (JSONObject) response.getData() ;
                nickName = jsonObject.optString("NickName") ;
                loginUser = jsonObject.optString("LoginUser") ;
                assessValue = jsonObject.optInt("AssessValue") ;
                accountDriverValue = jsonObject.optInt("AccountDriverValue") ;
                drivingAge = jsonObject.optInt("DrivingAge") ;
                headImgPath = jsonObject.optString("Img1") ;
                linkTel = jsonObject.optString("LinkTel1") ;
                // All fields are assigned before the message is sent, so the handler never sees a
                // half-filled reply.
                handler.sendEmptyMessage(4098) ;
            }else{
                handler.sendEmptyMessage(4099) ;
            }
        }catch (IOException e){
            e.printStackTrace();
            handler.sendEmptyMessage(0) ;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_driverdetail);
        initViews();
        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        callButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the number loaded from the server, so calling before the details arrive
                // uses whatever linkTel holds at that moment.
                showCallDialog("电话" ,linkTel);
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Posted from onStart rather than onCreate, so the details reload whenever the screen
        // becomes visible again, for example after returning from a call.
        handler.sendEmptyMessage(4097) ;
    }

    // 4097: show loading and fetch details in the background; 4098: details loaded, fill the views;
    // 4099: refused, and 0: network error, each shown after the loading dialog closes
    final Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch(msg.what){
                case 4097:
                    // The dialog is shown on the main thread before the worker starts, so every
                    // result case can dismiss it.
                    LoadingDialogHelper.showLoading(context ,true);
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            loadDriverDetail();
                        }
                    }).start();
                    break ;
                case 4098:
                    LoadingDialogHelper.dismissLoading();
                    // The avatar URL is ApiConfig.baseUrl plus the relative path from the reply;
                    // the placeholder and the error image are the same drawable, so a failed load
                    // keeps the default picture.
                    Picasso.with(context).load(ApiConfig.baseUrl+headImgPath).placeholder(R.mipmap.touxiang)
                            .error(R.mipmap.touxiang).into(driverLogo);
                    // The nickname and the login user are joined by a carriage return in one
                    // TextView.
                    driverNameView.setText(nickName+"\r"+loginUser);
                    distanceView.setText("距离"+distance+"公里");
                    // The integer score is used directly as the star count, so a value of 4 shows
                    // four stars.
                    ratingBar.setRating(assessValue);
                    driveNumView.setText(accountDriverValue+"次");
                    driveAgeView.setText(drivingAge+"年");
                    break ;
                case 4099:
                    LoadingDialogHelper.dismissLoading();
                    ToastUtil.showToast(context ,resultMsg ,1000);
                    break ;
                case 0:
                    LoadingDialogHelper.dismissLoading();
                    ToastUtil.showToastRes(context ,R.string.httpErrorLog ,1000);
                    break ;
            }
        }
    } ;
}
