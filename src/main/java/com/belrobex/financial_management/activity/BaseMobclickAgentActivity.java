/*
 * Reports each screen to Umeng analytics under the name from getPageName, starting the page on
 * resume and ending it on pause, and logs each touch that reaches the activity.
 */
package com.belrobex.financial_management.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.MotionEvent;

import com.belrobex.financial_management.utils.Y;
import com.umeng.analytics.MobclickAgent;

public abstract class BaseMobclickAgentActivity extends Activity {

	public abstract String getPageName();
	
	private String tag;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// getPageName is read once, after super.onCreate, and cached for the onResume and onPause
		// reports.
		tag = getPageName();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(tag);
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(tag);
		MobclickAgent.onPause(this);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		Y.y("onTouchEvent:");
		return super.onTouchEvent(event);
	}
}
