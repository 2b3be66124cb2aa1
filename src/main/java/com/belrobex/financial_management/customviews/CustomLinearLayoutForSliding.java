/*
 * A layout that blocks its children while the linked drag layout is open, and closes that drag
 * layout when a tap lifts.
 */
package com.belrobex.financial_management.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

/**
 * 拖动页面的主界面最外层的容器。
 * 当拖动页面处于打开状态时，此容器里所有的控件都不可用。点击这个容器即可切换到拖动页面的关闭状态
 */
public class CustomLinearLayoutForSliding extends LinearLayout {

	/**
	 * Must be set through setDragLayout before any touch reaches this view; both touch methods
	 * read it without a null check.
	 */
	private CustomDragLayout dl;

	public CustomLinearLayoutForSliding(Context context) {
		super(context);

	}

	public CustomLinearLayoutForSliding(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setDragLayout(CustomDragLayout dl) {
		this.dl = dl;
	}

	/**
	 * Taking every event while the drag layout is open keeps the children from getting touches, so
	 * the events go to onTouchEvent below.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		if (dl.getStatus() != CustomDragLayout.Status.Close) {
			return true;
		}
		return super.onInterceptTouchEvent(event);
	}

	/**
	 * While open, it returns true for every action so the gesture stays with this view, and it
	 * closes only on ACTION_UP. A drag that starts here therefore closes the panel once, when the
	 * finger lifts.
	 */
	@Override
	public boolean onTouchEvent(final MotionEvent event) {
		boolean flag = true;
		if (dl.getStatus() != CustomDragLayout.Status.Close) {
			if (event.getAction() == MotionEvent.ACTION_UP) {
				dl.close();
			}
		} else {
			flag = super.onTouchEvent(event);
		}
		return flag;
	}


}
