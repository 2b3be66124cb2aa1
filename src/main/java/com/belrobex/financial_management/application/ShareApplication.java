package com.belrobex.financial_management.application;

import android.app.Activity;
import android.app.Application;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.NoCache;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 应用入口：保存当前实例、已打开的Activity列表和唯一的Volley请求队列
 */
public class ShareApplication extends Application {

	public static ShareApplication share;

	/** 已打开的Activity */
	private List<Activity> activityList = new ArrayList<Activity>();

	private RequestQueue requestQueue;

	public static ShareApplication getInstance() {
		return share;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		share = this;
		// One network thread sends the requests in the order they were queued, so a request
		// repeated right after a re-login reaches the server after that login.
		requestQueue = new RequestQueue(new NoCache(), new BasicNetwork(new HurlStack()), 1);
		requestQueue.start();
	}

	public void addActivity(Activity activity) {
		activityList.add(activity);
	}

	public void removeActivity(Activity activity) {
		activityList.remove(activity);
	}

	/**
	 * 移除该类的所有实例，关闭由调用者发广播完成
	 */
	public void removeActivity(Class<?> cls) {
		Iterator<Activity> iterator = activityList.iterator();
		while (iterator.hasNext()) {
			if (iterator.next().getClass().equals(cls)) {
				iterator.remove();
			}
		}
	}

	public boolean hasActivity(Class<?> cls) {
		for (Activity activity : activityList) {
			if (activity.getClass().equals(cls)) {
				return true;
			}
		}
		return false;
	}

	public <T> void addToRequestQueue(Request<T> request, String tag) {
		request.setTag(tag);
		requestQueue.add(request);
	}
}
