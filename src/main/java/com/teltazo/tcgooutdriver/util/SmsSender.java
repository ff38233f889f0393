/*
 * Sends one text message through the default SmsManager and asks for sent and delivery reports.
 */
package com.teltazo.tcgooutdriver.util;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.telephony.SmsManager;

public class SmsSender {

	public static void sendSms(Context context, String mobile, String text) {
		// Each report is a PendingIntent that starts an activity for its action string, with
		// request code and flags both 0.
		PendingIntent mPI = PendingIntent.getActivity(context, 0, new Intent(
				"sms_sent"), 0);

		PendingIntent mDeliverPI = PendingIntent.getActivity(context, 0,
				new Intent("sms_delivered"), 0);

		SmsManager smsMgr = SmsManager.getDefault();
		smsMgr.sendTextMessage(mobile, null, text, mPI, mDeliverPI);

	}
}
