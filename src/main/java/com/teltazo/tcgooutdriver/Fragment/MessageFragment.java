/*
 * Switches between three message tabs: a tap checks that radio button and shows its underline, and
 * clears the other two. The "all" tab is selected when the view is created. The list view is given
 * a MessageAdapter built with the host activity.
 */
package com.teltazo.tcgooutdriver.Fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.teltazo.tcgooutdriver.CustomView.RefreshLayout;
import com.teltazo.tcgooutdriver.R;
import com.teltazo.tcgooutdriver.adapter.MessageAdapter;

public class MessageFragment extends Fragment implements View.OnClickListener{
	/**
	 * 视图
	 */
	View rootView;
	private ListView listView;
	private MessageAdapter messageAdapter;
	private RefreshLayout refreshLayout;

	private RadioButton allRadio,firstMsgRadio,secondMsgRadio;

	private TextView allLine,firstMsgLine,secondMsgLine;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_message, container, false);
		initViews(rootView);

		selectAllTab();
		return rootView;
	}

	/**
	 * Same state as tapping "all"; called once after initViews has found the views.
	 */
	private void selectAllTab(){
		allRadio.setChecked(true);
		allLine.setVisibility(View.VISIBLE);
		firstMsgRadio.setChecked(false);
		firstMsgLine.setVisibility(View.INVISIBLE);
		secondMsgRadio.setChecked(false);
		secondMsgLine.setVisibility(View.INVISIBLE);
	}
	
	private void initViews(View rootView){
		allRadio = (RadioButton)rootView.findViewById(R.id.all);
		allRadio.setOnClickListener(this);
		allLine = (TextView)rootView.findViewById(R.id.line_all);
		
		firstMsgRadio = (RadioButton)rootView.findViewById(R.id.msg1);
		firstMsgRadio.setOnClickListener(this);
		firstMsgLine = (TextView)rootView.findViewById(R.id.line_msg1);
		
		secondMsgRadio = (RadioButton)rootView.findViewById(R.id.msg2);
		secondMsgRadio.setOnClickListener(this);
		secondMsgLine = (TextView)rootView.findViewById(R.id.line_msg2);
		
		refreshLayout = (RefreshLayout)rootView.findViewById(R.id.refresh);
		listView = (ListView)rootView.findViewById(R.id.listview);
		// Built with the host activity as context and attached to the list once per view creation.
		messageAdapter = new MessageAdapter(getActivity());
		listView.setAdapter(messageAdapter);
	}

	@Override
	public void onClick(View v) {
		// Each case sets all three buttons and lines, so exactly one tab shows as selected. A new
		// tab needs a line in every case.
		switch (v.getId()) {
		case R.id.all:
			allRadio.setChecked(true);
			allLine.setVisibility(View.VISIBLE);
			
			firstMsgRadio.setChecked(false);
			firstMsgLine.setVisibility(View.INVISIBLE);
			
			secondMsgRadio.setChecked(false);
			secondMsgLine.setVisibility(View.INVISIBLE);
			
			break;
		case R.id.msg1:
			allRadio.setChecked(false);
			allLine.setVisibility(View.INVISIBLE);
			
			firstMsgRadio.setChecked(true);
			firstMsgLine.setVisibility(View.VISIBLE);
			
			secondMsgRadio.setChecked(false);
			secondMsgLine.setVisibility(View.INVISIBLE);
			
			break;
		case R.id.msg2:
			allRadio.setChecked(false);
			allLine.setVisibility(View.INVISIBLE);
			
			firstMsgRadio.setChecked(false);
			firstMsgLine.setVisibility(View.INVISIBLE);
			
			secondMsgRadio.setChecked(true);
			secondMsgLine.setVisibility(View.VISIBLE);
			
			break;
		}
	}
}
