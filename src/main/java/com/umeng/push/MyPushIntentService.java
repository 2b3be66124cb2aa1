/*
 * Receives push messages from the Umeng SDK, logs their contents and reports each one to UTrack.
 * Every other lifecycle hook only logs its name before handing off to the base class.
 */
package com.umeng.push;

import android.content.Context;
import android.content.Intent;

import com.belrobex.financial_management.utils.Y;
import com.umeng.common.message.Log;
import com.umeng.message.UTrack;
import com.umeng.message.UmengBaseIntentService;
import com.umeng.message.entity.UMessage;

import org.json.JSONObject;

/**
 * 远程推送服务
 */
public class MyPushIntentService extends UmengBaseIntentService {

	/**
	 * Full class name, used as the log tag when a message cannot be handled.
	 */
	private static final String TAG = MyPushIntentService.class.getName();
	
    public MyPushIntentService() {
    	Y.y("MyPushIntentService_构造");
	}

	@Override
    protected void onMessage(Context context, Intent intent) {
		Y.y("MyPushIntentService_1");
        // The base class handles the intent first; the work below only logs and reports.
        super.onMessage(context, intent);
        try {
            // The "body" extra carries the message as a JSON string, from which UMessage is built;
            // a malformed body ends in the catch below.
            String message = intent.getStringExtra("body");
            UMessage msg = new UMessage(new JSONObject(message));
            Y.y("message=" + message);
            Y.y("custom=" + msg.custom);
            Y.y("title=" + msg.title);
            Y.y("text=" + msg.text);
            // mode is fixed to true, so every received message is recorded as a click.
            boolean mode = true;
            if (mode) {
                UTrack.getInstance(getApplicationContext()).trackMsgClick(msg);
            } else {
                UTrack.getInstance(getApplicationContext()).trackMsgDismissed(msg);
            }
        } catch (Exception e) {
            // Parse and tracking errors are logged under TAG rather than rethrown.
            Log.e(TAG, e.getMessage());
        }
    }

    @Override
    public Class<?> callAgooMessageReceiver() {
    	Y.y("callAgooMessageReceiver");
        return super.callAgooMessageReceiver();
    }

    @Override
    public Class<?> callAgooElectionReceiver() {
    	Y.y("callAgooElectionReceiver");
        return super.callAgooElectionReceiver();
    }

    @Override
    protected void onError(Context context, String errorId) {
    	Y.y("onError");
        super.onError(context, errorId);
    }

    @Override
    protected void onRegistered(Context context, String registrationId) {
    	Y.y("onRegistered");
        super.onRegistered(context, registrationId);

    }

    @Override
    protected void onUnregistered(Context context, String registrationId) {
    	Y.y("onUnregistered");
        super.onUnregistered(context, registrationId);
    }

    @Override
    protected boolean shouldProcessMessage(Context context, Intent intent) {
    	Y.y("shouldProcessMessage");
        // Returns the base decision unchanged; the override only adds a log line.
        return super.shouldProcessMessage(context, intent);
    }

}
