package com.teltazo.tcgooutdriver.dialog;

import android.content.Context;

public class LoadingDialogHelper {

	/**
	 * Holds only the most recently shown dialog; showing another closes it first.
	 */
	private static LoadingDialog dialog;

	public static void showLoading(Context context,Boolean cancelable){
		dismissLoading();
		dialog = new LoadingDialog(context);
		dialog.setCancelable(cancelable);
	    dialog.show(); 
	}	 
	
	public static void dismissLoading(){
	    if (dialog!=null&&dialog.isShowing()){
	         dialog.dismiss();
	    }
	}
}
