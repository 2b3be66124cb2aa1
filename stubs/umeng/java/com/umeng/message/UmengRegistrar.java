/*
 * Stand-in for the umeng push SDK's UmengRegistrar. The push service can't be reached, so the
 * registration id (the app's deviceToken) is made here: one random id per install, kept in the
 * app's private preferences.
 */
package com.umeng.message;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class UmengRegistrar {

	public static synchronized String getRegistrationId(Context context) {
		SharedPreferences preferences = context.getSharedPreferences("umeng_push", Context.MODE_PRIVATE);
		String id = preferences.getString("registration_id", "");
		if ("".equals(id)) {
			id = UUID.randomUUID().toString().replace("-", "");
			preferences.edit().putString("registration_id", id).commit();
		}
		return id;
	}
}
