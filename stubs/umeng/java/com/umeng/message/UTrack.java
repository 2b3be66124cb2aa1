/*
 * Stand-in for the umeng push SDK's UTrack: the tracking service can't be reached, so each
 * tracked message is written to the Android log (tag "UTrack") instead of being sent.
 */
package com.umeng.message;

import android.content.Context;
import android.util.Log;

import com.umeng.message.entity.UMessage;

public class UTrack {

	private static UTrack instance;

	public static synchronized UTrack getInstance(Context context) {
		if (instance == null) {
			instance = new UTrack();
		}
		return instance;
	}

	public void trackMsgClick(UMessage message) {
		Log.i("UTrack", "click: " + message.title);
	}

	public void trackMsgDismissed(UMessage message) {
		Log.i("UTrack", "dismissed: " + message.title);
	}
}
