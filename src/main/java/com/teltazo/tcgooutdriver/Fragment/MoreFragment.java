/*
 * Builds the driver's menu screen: onCreateView inflates fragment_more, and initViews makes this
 * fragment the single click listener for eight row layouts. onClick picks the action by view id.
 * Six rows open an activity through the shared intent field. The two phone rows open
 * showCallDialog with a title and a number read from text views in the same layout, and that
 * dialog places the call itself when confirmed.
 */
package com.teltazo.tcgooutdriver.Fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.teltazo.tcgooutdriver.More.ComplainActivity;
import com.teltazo.tcgooutdriver.More.GetOrderSetActivity;
import com.teltazo.tcgooutdriver.More.MsgCostDetailActivity;
import com.teltazo.tcgooutdriver.More.ReChargeActivity;
import com.teltazo.tcgooutdriver.More.SystemSetActivity;
import com.teltazo.tcgooutdriver.R;
import com.teltazo.tcgooutdriver.WebViewActivity;

/**
 * 我的
 */
public class MoreFragment extends Fragment implements
        View.OnClickListener {
    View rootView;
    private SharedPreferences userPrefs;
    private RelativeLayout rechargeLayout, msgCostDetailLayout, priceTableLayout,
            complainLayout, callCopLayout, driverHotLineLayout, orderSettingLayout,systemSettingLayout;
    /**
     * One Intent object serves every navigation click; onClick points it at a new class with
     * setClass before each startActivity.
     */
    private Intent intent;
    private TextView callCopTitle,hotlineTitle,callCopText,driverHotLineText;

    /**
     * Must run on the inflated fragment_more view while the fragment is attached, because it calls
     * getActivity() and uses each findViewById result at once; an id missing from the layout would
     * throw here.
     */
    private void initViews(View view) {
        intent = new Intent();
        userPrefs = getActivity()
                .getSharedPreferences("userInfo",
                        Context.MODE_PRIVATE);
        rechargeLayout = (RelativeLayout) view.findViewById(R.id.recharge);
        rechargeLayout.setOnClickListener(this);
        msgCostDetailLayout = (RelativeLayout) view.findViewById(R.id.msgCostDetail);
        msgCostDetailLayout.setOnClickListener(this);
        priceTableLayout = (RelativeLayout) view.findViewById(R.id.priceTable);
        priceTableLayout.setOnClickListener(this);
        complainLayout = (RelativeLayout) view.findViewById(R.id.complain);
        complainLayout.setOnClickListener(this);
        callCopLayout = (RelativeLayout) view.findViewById(R.id.callCop);
        callCopLayout.setOnClickListener(this);
        driverHotLineLayout = (RelativeLayout) view.findViewById(R.id.driverHotLine);
        driverHotLineLayout.setOnClickListener(this);
        orderSettingLayout = (RelativeLayout) view.findViewById(R.id.OrderSetting);
        orderSettingLayout.setOnClickListener(this);
        systemSettingLayout=(RelativeLayout) view.findViewById(R.id.systemSetting);
        systemSettingLayout.setOnClickListener(this);
        // These four views are only read, by onClick, to supply the dialog title and the phone
        // number for the two phone rows.
        callCopTitle= (TextView) view.findViewById(R.id.title_callCop);
        hotlineTitle=(TextView) view.findViewById(R.id.title_hotline);
        callCopText= (TextView) view.findViewById(R.id.tv_callCop);
        driverHotLineText= (TextView) view.findViewById(R.id.tv_driverHotLine);
    }

    /**
     * 拨打电话的弹出框
     */
    private void showCallDialog(String alertTitle, final String alertContent) {
        View view = LayoutInflater.from(getActivity()).inflate(
                R.layout.dialog_call, null);
        final Dialog dialog = new AlertDialog.Builder(getActivity()).create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        // The custom layout is attached after show() because an AlertDialog fills its window with
        // its own content when first shown, which would replace a view set earlier.
        dialog.getWindow().setContentView(view);
        TextView title=(TextView) view.findViewById(R.id.tv_title);
        TextView content=(TextView) view.findViewById(R.id.tv_content);
        Button callBtn=(Button) view.findViewById(R.id.call);
        Button cancelBtn=(Button) view.findViewById(R.id.cancel);
        title.setText(alertTitle);
        content.setText(alertContent);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        callBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The raw action string is ACTION_CALL, which dials at once instead of opening the
                // dialer; Android places such a call only when the app holds the CALL_PHONE
                // permission.
                Intent intent = new Intent(
                        "android.intent.action.CALL",
                        Uri.parse("tel:" + alertContent));
                startActivity(intent);
                dialog.dismiss();
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.priceTable:
                intent.setClass(getActivity(), WebViewActivity.class);
                // This is the only row that adds an extra, status 1, to the launch.
                intent.putExtra("status", 1);
                startActivity(intent);
                break;
            case R.id.complain:
                intent.setClass(getActivity(), ComplainActivity.class);
                startActivity(intent);
                break;
            case R.id.recharge:
                intent.setClass(getActivity(), ReChargeActivity.class);
                startActivity(intent);
                break;
            case R.id.msgCostDetail:
                intent.setClass(getActivity(), MsgCostDetailActivity.class);
                startActivity(intent);
                break;
            case R.id.callCop:
                // The title and number come from the layout's text views, trimmed, so changing the
                // number shown in the layout changes the number dialed.
                showCallDialog(callCopTitle.getText().toString().trim(),callCopText.getText().toString().trim());
                break;
            case R.id.driverHotLine:
                showCallDialog(hotlineTitle.getText().toString().trim(),driverHotLineText.getText().toString().trim());
                break;
            case R.id.OrderSetting:
                intent.setClass(getActivity(), GetOrderSetActivity.class);
                startActivity(intent);
                break;
            case R.id.systemSetting:
                intent.setClass(getActivity(), SystemSetActivity.class);
                startActivity(intent);
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with attachToRoot false because the fragment manager adds the returned view to
        // the container; initViews runs before the return so the listeners are in place when the
        // view appears.
        rootView = LayoutInflater.from(getActivity()).inflate(
                R.layout.fragment_more, container, false);
        initViews(rootView);
        return rootView;
    }
}
