/*
 * Shows messages through one shared Toast, reusing it for each message by swapping its text and
 * duration.
 */
package com.teltazo.tcgooutdriver.util;

import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

public class ToastUtil {
	private static Toast toast;

	public static void showToast(Context context, String info, int length) {
		if (toast == null) {
			// The application context: the shared toast outlives any one screen.
			toast = Toast.makeText(context.getApplicationContext(), info, length);
		} else {
			toast.setText(info);
			toast.setDuration(length);
		}
		toast.show();
	}

	public static void showCenteredToast(Context context, String info,
			int length) {
		if (toast == null) {
			toast = Toast.makeText(context.getApplicationContext(), info, length);
		} else {
			toast.setText(info);
			toast.setDuration(length);
		}

		// Gravity is set on the shared toast and nothing resets it, so later showToast calls also
		// appear centered.
		toast.setGravity(Gravity.CENTER, 0, 0);

		toast.show();
	}

	public static void showToastRes(Context context, int resourceid, int length) {
		// Resolves the string resource, then hands off to showToast.
		String res = context.getString(resourceid);
		showToast(context, res, length);
	}	
}
