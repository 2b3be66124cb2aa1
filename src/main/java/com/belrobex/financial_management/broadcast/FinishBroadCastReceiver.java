package com.belrobex.financial_management.broadcast;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class FinishBroadCastReceiver extends BroadcastReceiver {
	/**
	 * Closes the activity that received the broadcast. The receiving context must be an Activity;
	 * any other context makes the cast throw ClassCastException.
	 */
	@Override
	public void onReceive(final Context context, final Intent intent) {
		((Activity) context).finish();
	}
}
