/*
 * Keeps at most one non-cancelable progress dialog for the whole app. Every show and dismiss is
 * posted to the main looper, so calls from any thread run on the main thread in the order they
 * were made. The static dialog field is only touched there.
 */
package com.belrobex.financial_management.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * 唯一的模态进度框。可在任意线程调用，显示和关闭都在主线程执行
 */
public class CustomProgressDialogUtils {

	private static final Handler handler = new Handler(Looper.getMainLooper());
	private static ProgressDialog dialog;

	public static void showProcessDialog(final Context context, final String message) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				// Closes any earlier dialog first, so a second show replaces the first dialog
				// instead of stacking on top of it.
				dismiss();
				dialog = new ProgressDialog(context);
				dialog.setMessage(message);
				dialog.setCancelable(false);
				try {
					dialog.show();
				} catch (Exception e) {
					// 所属Activity已关闭
					e.printStackTrace();
					// Clearing the field stops a later dismiss from acting on a dialog that never
					// appeared.
					dialog = null;
				}
			}
		});
	}

	public static void dismissProcessDialog() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				dismiss();
			}
		});
	}

	private static void dismiss() {
		if (dialog != null) {
			try {
				dialog.dismiss();
			} catch (Exception e) {
				e.printStackTrace();
			}
			dialog = null;
		}
	}
}
