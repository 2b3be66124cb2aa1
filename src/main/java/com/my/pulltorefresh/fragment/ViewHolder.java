/*
 * Pairs each inflated list row with a holder stored in the row's tag. Recycled rows then skip
 * inflation, and repeated lookups by id come from a per-row cache instead of findViewById.
 */
package com.my.pulltorefresh.fragment;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * 通用的ViewHolder：持有一行的View（放在它的tag里复用），并缓存findViewById的结果
 */
public class ViewHolder {

	private final SparseArray<View> mViews = new SparseArray<View>();
	private final View mConvertView;

	private ViewHolder(Context context, ViewGroup parent, int layoutId) {
		// Inflates with the parent's layout params but without attaching the row to the parent;
		// the list attaches it.
		mConvertView = LayoutInflater.from(context).inflate(layoutId, parent, false);
		mConvertView.setTag(this);
	}

	/**
	 * convertView为空（或不是由ViewHolder创建的）时加载一行新的布局，否则复用它的ViewHolder
	 */
	public static ViewHolder get(Context context, View convertView, ViewGroup parent, int layoutId) {
		// Checks the tag's type, so a view whose tag holds anything else is replaced with a new
		// row instead of being cast.
		if (convertView == null || !(convertView.getTag() instanceof ViewHolder)) {
			return new ViewHolder(context, parent, layoutId);
		}
		return (ViewHolder) convertView.getTag();
	}

	/** 这一行的View */
	public View getConvertView() {
		return mConvertView;
	}

	/** 通过id取控件，找过的缓存起来 */
	public View getView(int viewId) {
		View view = mViews.get(viewId);
		if (view == null) {
			view = mConvertView.findViewById(viewId);
			// A missing id stores null, and null also means "not cached", so every call for that
			// id searches again.
			mViews.put(viewId, view);
		}
		return view;
	}

	/** 给TextView设置文字 */
	public ViewHolder setText(int viewId, String text) {
		((TextView) getView(viewId)).setText(text);
		// Returns the holder so that calls can be chained.
		return this;
	}
}
