/*
 * Static helpers for Activities and views. They cover window status bar settings, soft keyboard
 * toggling, mobile number validation, toasts on the application context, package label and version
 * lookup, dp-to-pixel conversion and display size. Each method stands alone, and none of them keep
 * state.
 */
package com.belrobex.financial_management.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.belrobex.financial_management.application.ShareApplication;

import java.util.regex.Pattern;

public class Utils {

	/** 大陆手机号：11位，以1开头 */
	private static final Pattern MOBILE = Pattern.compile("^1\\d{10}$");

	/**
	 * 设置状态栏透明
	 */
	public static void setTranslucentStatus(Activity activity, boolean on) {
		Window window = activity.getWindow();
		if (on) {
			// FLAG_TRANSLUCENT_STATUS lets the window content draw underneath the status bar.
			window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		} else {
			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		}
	}

	/**
	 * 设置状态栏颜色
	 */
	public static void setStatusBarTintColor(Activity activity, int color) {
		// The color only takes effect while the window draws system bar backgrounds and
		// FLAG_TRANSLUCENT_STATUS is clear.
		activity.getWindow().setStatusBarColor(color);
	}

	/**
	 * close为true时隐藏软键盘，为false时为该view弹出软键盘
	 */
	public static void isCloseSoftInputMethod(Activity activity, View view, boolean close) {
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (close) {
			// Hiding only needs the view's window token, so any attached view in that window
			// works. Showing targets the view itself.
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		} else {
			imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
		}
	}

	public static boolean isMobileNO(String mobile) {
		// Returns false for null instead of throwing.
		return mobile != null && MOBILE.matcher(mobile).matches();
	}

	public static void showToast(String text) {
		// Using the application context lets code outside an Activity show a toast. The call must
		// come from a thread with a Looper, normally the main thread.
		Toast.makeText(ShareApplication.getInstance(), text, Toast.LENGTH_SHORT).show();
	}

	public static void showToastLong(String text) {
		Toast.makeText(ShareApplication.getInstance(), text, Toast.LENGTH_LONG).show();
	}

	public static String getAppName(Context context) {
		return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}

	/**
	 * versionName
	 */
	public static String getVersion(Context context) {
		PackageInfo info = getPackageInfo(context);
		// Returns an empty string when the package info cannot be read.
		return info == null ? "" : info.versionName;
	}

	/**
	 * versionCode，读取失败时为0
	 */
	public static int getVersionCode(Context context) {
		PackageInfo info = getPackageInfo(context);
		return info == null ? 0 : info.versionCode;
	}

	private static PackageInfo getPackageInfo(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public static int dip2px(Context context, float dpValue) {
		// Adding 0.5 before truncating rounds to the nearest pixel: 7dp at density 1.5 is 10.5 +
		// 0.5 = 11px.
		return (int) (dpValue * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	/**
	 * 布局的根View
	 */
	public static View getRootView(Activity activity) {
		// android.R.id.content is the frame that setContentView fills, so child 0 is the root of
		// the inflated layout. Before setContentView it is null.
		return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	public static int getScreenHeight(Context context) {
		return getDisplayMetrics(context).heightPixels;
	}

	public static int getScreenWidth(Context context) {
		return getDisplayMetrics(context).widthPixels;
	}

	private static DisplayMetrics getDisplayMetrics(Context context) {
		return context.getResources().getDisplayMetrics();
	}
}
