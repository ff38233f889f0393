/*
 * A wait dialog with its own style and layout; its background is partly see-through and touches
 * outside it do not close it.
 */
package com.teltazo.tcgooutdriver.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.LinearLayout;

import com.teltazo.tcgooutdriver.R;

//自定义等待dialog
public class LoadingDialog extends Dialog {

	public LoadingDialog(Context context) {
		super(context, R.style.loadingDialogStyle);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_loading);
		// findViewById finds this view only after setContentView has inflated the layout.
		LinearLayout linearLayout = (LinearLayout) this
				.findViewById(R.id.LinearLayout);
		linearLayout.getBackground().setAlpha(210);//透明度0~255 透明到不透明
		
		setCanceledOnTouchOutside(false);
	}
}
