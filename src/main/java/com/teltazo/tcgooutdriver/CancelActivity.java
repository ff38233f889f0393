/*
 * Shows a dialog-style screen when a push arrives about an order, plays the default notification
 * sound, and sets its text and buttons from the "type" extra. Type 14 (cancelled) and type 12
 * (paid) each get their own labels. For those two types the second button first closes the other
 * open order screens through their static instance fields, then opens the complaint page or the
 * order detail page. Each button finishes this activity as its last step.
 */
package com.teltazo.tcgooutdriver;

import android.app.Activity;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.teltazo.tcgooutdriver.More.ComplainActivity;

public class CancelActivity extends Activity {
    // 推送类型
    private int pushType;
    // 订单号
    private String orderNo;
    // 提示内容
    private TextView contentText;
    // 确认按钮
    private Button exitButton;
    // 投诉/查看详情按钮
    private Button cancelButton;

    /**
     * One Intent is shared by the button handlers, and its target class is set only when a button
     * is tapped.
     */
    private Intent nextIntent;

    /**
     * 初始化控件
     */
    private void initViews() {

        nextIntent = new Intent();
        // If the extra is missing the type defaults to 0. No branch matches 0, so the labels stay
        // as the layout defines them and both buttons only close this screen.
        pushType = getIntent().getIntExtra("type", 0);
        orderNo = getIntent().getStringExtra("orderNo");

        contentText = (TextView) findViewById(R.id.tv_content);
        exitButton = (Button) findViewById(R.id.exit);
        cancelButton = (Button) findViewById(R.id.cancel);


    }

    /** 结束其他订单页面 */
    private void finishOtherActivities() {
        // Each page's static instance is checked for null before finish is called, because that
        // page may not be open.
        if (PushNewOrderActivity.instance != null) {
            PushNewOrderActivity.instance.finish();
        }
        if (OrderInPlaceActivity.instance != null) {
            OrderInPlaceActivity.instance.finish();
        }
        if (WaittingActivity.instance != null) {
            WaittingActivity.instance.finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 设置布局
        setContentView(R.layout.dialog_exit);
        // 初始化控件
        initViews();

        // 播放通知提示音
        Uri uri = RingtoneManager
                .getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        Ringtone r = RingtoneManager.getRingtone(
                getApplicationContext(), uri);
        r.play();

        // 14：订单已取消，12：订单已付款
        if (pushType == 14) {
            contentText.setText("当前订单已被用户取消");
            exitButton.setText("确认");
            cancelButton.setText("投诉用户");
        } else if (pushType == 12) {
            contentText.setText("订单已被用户付款");
            exitButton.setText("确认");
            cancelButton.setText("查看详情");

        }


        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               // Only a cancelled order closes the other order pages on confirm. For a paid order
               // only this dialog closes.
               if (pushType == 14){
                   finishOtherActivities();
               }

                finish();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               if (pushType == 14){
                   // 关闭订单相关页面
                   finishOtherActivities();

                   nextIntent.setClass(CancelActivity.this, ComplainActivity.class);
                   startActivity(nextIntent);

               } else if (pushType == 12){
                   // 关闭订单相关页面
                   finishOtherActivities();
                   // 跳转获取详情页面
                   nextIntent.setClass(CancelActivity.this, CompleteOrderDetailActivity.class);
                   // The key "OrderNo" is the one CompleteOrderDetailActivity reads to find the
                   // order.
                   nextIntent.putExtra("OrderNo", orderNo);
                   startActivity(nextIntent);
               }

                finish();
            }
        });
    }

}
