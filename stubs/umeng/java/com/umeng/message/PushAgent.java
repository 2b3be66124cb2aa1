/*
 * Stand-in for the umeng push SDK's PushAgent. Enabling answers the callback at once with this
 * install's registration id; no push connection is made.
 */
package com.umeng.message;

import android.content.Context;

public class PushAgent {

	private Context context;

	private PushAgent(Context context) {
		this.context = context.getApplicationContext();
	}

	/**
	 * Each call builds a new agent in this stub, while the SDK hands back one shared instance.
	 */
	public static PushAgent getInstance(Context context) {
		return new PushAgent(context);
	}

	public void onAppStart() {
	}

	public void enable() {
	}

	public void enable(IUmengRegisterCallback callback) {
		callback.onRegistered(UmengRegistrar.getRegistrationId(context));
	}
}
