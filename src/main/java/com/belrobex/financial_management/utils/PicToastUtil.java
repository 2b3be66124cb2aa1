/*
 * Shows a short Toast whose view is a black horizontal strip holding a 20dp icon and white text,
 * placed by gravity and a vertical offset. Every view is built with the application context.
 */
package com.belrobex.financial_management.utils;

import android.content.Context;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belrobex.financial_management.R;

/**
 * 带小图标的Toast
 */
public class PicToastUtil {

	public static void showPicToast(Context context, String text) {
		// Centres the toast on screen with no offset.
		showPicToast(context, text, Gravity.CENTER, 0);
	}

	public static void showPicToast(Context context, String text, int gravity, int yOffset) {
		// Using the application context means the toast never holds a reference to an Activity
		// that may close before the toast hides.
		Context appContext = context.getApplicationContext();
		Toast toast = Toast.makeText(appContext, text, Toast.LENGTH_SHORT);
		LinearLayout layout = new LinearLayout(appContext);
		layout.setGravity(Gravity.CENTER_VERTICAL);
		// Sets 10dp of padding around the strip and between icon and text. At density 2.0 this
		// rounds to 20px.
		int padding = Utils.dip2px(appContext, 10);
		layout.setPadding(padding, padding, padding, padding);
		layout.setBackgroundColor(appContext.getResources().getColor(R.color.black));
		ImageView imageView = new ImageView(appContext);
		imageView.setImageResource(R.drawable.icon);
		int size = Utils.dip2px(appContext, 20);
		layout.addView(imageView, new LinearLayout.LayoutParams(size, size));
		TextView textView = new TextView(appContext);
		textView.setText(text);
		textView.setTextColor(appContext.getResources().getColor(R.color.white));
		textView.setPadding(padding, 0, 0, 0);
		layout.addView(textView);
		toast.setView(layout);
		// The horizontal offset is always 0, so only the vertical position can be shifted.
		toast.setGravity(gravity, 0, yOffset);
		toast.show();
	}
}
