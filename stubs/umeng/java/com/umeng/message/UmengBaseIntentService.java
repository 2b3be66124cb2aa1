/*
 * Stand-in for the umeng push SDK's base intent service: for each incoming intent (the message
 * JSON in its "body" extra) it asks shouldProcessMessage, then hands it to onMessage.
 */
package com.umeng.message;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class UmengBaseIntentService extends IntentService {

	public UmengBaseIntentService() {
		super("UmengBaseIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null && shouldProcessMessage(this, intent)) {
			onMessage(this, intent);
		}
	}

	protected boolean shouldProcessMessage(Context context, Intent intent) {
		return intent.hasExtra("body");
	}

	protected void onMessage(Context context, Intent intent) {
	}

	protected void onError(Context context, String errorId) {
	}

	protected void onRegistered(Context context, String registrationId) {
	}

	protected void onUnregistered(Context context, String registrationId) {
	}

	public Class<?> callAgooMessageReceiver() {
		return null;
	}

	public Class<?> callAgooElectionReceiver() {
		return null;
	}
}
