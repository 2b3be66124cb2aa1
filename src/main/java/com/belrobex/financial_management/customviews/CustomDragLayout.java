package com.belrobex.financial_management.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * 侧滑菜单容器。第一个子View是菜单（在下面），第二个子View是主界面（在上面）。
 * 打开时主界面向右移动菜单的宽度，关闭时回到原位。
 */
public class CustomDragLayout extends FrameLayout {

	/** 拖动中、打开、关闭 */
	public enum Status {
		Drag, Open, Close
	}

	/** 打开、关闭、拖动的回调 */
	public interface DragListener {
		void onOpen();

		void onClose();

		/** percent: 0 关闭 ~ 1 打开 */
		void onDrag(float percent);
	}

	private View mMenu;
	private View mMain;
	/** 主界面可以向右移动的距离 */
	private int mRange;
	/** 主界面当前向右移动的距离 */
	private int mMainLeft;
	private Status mStatus = Status.Close;
	/** 是否允许在主界面上横向拖动打开/关闭菜单 */
	private boolean mInterceptTouch = true;
	private DragListener mDragListener;

	private int mTouchSlop;
	private float mDownX, mDownY, mLastX;
	private boolean mDragging;

	public CustomDragLayout(Context context) {
		this(context, null);
	}

	public CustomDragLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public CustomDragLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		if (getChildCount() >= 2) {
			mMenu = getChildAt(0);
			mMain = getChildAt(1);
			// 主界面需要知道拖动容器的状态（打开时点击主界面即关闭）
			if (mMain instanceof CustomLinearLayoutForSliding) {
				((CustomLinearLayoutForSliding) mMain).setDragLayout(this);
			}
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (mMain == null) {
			return;
		}
		mRange = computeRange();
		if (mStatus == Status.Open) {
			mMainLeft = mRange;
		} else if (mStatus == Status.Close) {
			mMainLeft = 0;
		} else {
			mMainLeft = Math.min(mMainLeft, mRange);
		}
		// super.onLayout 把主界面放回了原位，这里再移到当前位置
		mMain.offsetLeftAndRight(mMainLeft);
	}

	/** 菜单的宽度；菜单和容器一样宽时只移动容器宽度的60%，这样主界面还能点到 */
	private int computeRange() {
		int width = getWidth();
		int menuWidth = mMenu == null ? 0 : mMenu.getMeasuredWidth();
		if (menuWidth <= 0 || menuWidth >= width) {
			return (int) (width * 0.6f);
		}
		return menuWidth;
	}

	public Status getStatus() {
		return mStatus;
	}

	public void setDragListener(DragListener dragListener) {
		mDragListener = dragListener;
	}

	public void setInterceptTouch(boolean interceptTouch) {
		mInterceptTouch = interceptTouch;
	}

	/** 打开菜单 */
	public void open() {
		mDragging = false;
		moveTo(mRange);
		setStatus(Status.Open);
	}

	/** 关闭菜单 */
	public void close() {
		mDragging = false;
		moveTo(0);
		setStatus(Status.Close);
	}

	private void moveTo(int left) {
		left = Math.max(0, Math.min(left, mRange));
		if (mMain != null) {
			mMain.offsetLeftAndRight(left - mMainLeft);
		}
		mMainLeft = left;
		if (mDragListener != null && mRange > 0) {
			mDragListener.onDrag((float) left / mRange);
		}
	}

	private void setStatus(Status status) {
		Status last = mStatus;
		mStatus = status;
		if (last == status || mDragListener == null) {
			return;
		}
		if (status == Status.Open) {
			mDragListener.onOpen();
		} else if (status == Status.Close) {
			mDragListener.onClose();
		}
	}

	/** 横向移动超过touchSlop，且方向能打开或关闭时开始拖动 */
	private boolean canStartDrag(MotionEvent ev) {
		if (!mInterceptTouch || mMain == null || mRange <= 0) {
			return false;
		}
		// 只在主界面上拖动
		if (mDownX < mMain.getLeft()) {
			return false;
		}
		float dx = ev.getX() - mDownX;
		float dy = ev.getY() - mDownY;
		if (Math.abs(dx) <= mTouchSlop || Math.abs(dx) <= Math.abs(dy)) {
			return false;
		}
		return dx > 0 ? mMainLeft < mRange : mMainLeft > 0;
	}

	private void startDrag(float x) {
		mDragging = true;
		mLastX = x;
		if (getParent() != null) {
			getParent().requestDisallowInterceptTouchEvent(true);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = ev.getX();
			mDownY = ev.getY();
			mDragging = false;
			break;
		case MotionEvent.ACTION_MOVE:
			if (!mDragging && canStartDrag(ev)) {
				startDrag(ev.getX());
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mDragging = false;
			break;
		}
		return mDragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		float x = ev.getX();
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// 子View没有消费时到这里，在主界面上按下才继续接收事件
			mDownX = x;
			mDownY = ev.getY();
			mDragging = false;
			return mInterceptTouch && mMain != null && x >= mMain.getLeft();
		case MotionEvent.ACTION_MOVE:
			if (!mDragging) {
				if (!canStartDrag(ev)) {
					return true;
				}
				startDrag(x);
			}
			int dx = (int) (x - mLastX);
			mLastX += dx;
			if (dx != 0) {
				moveTo(mMainLeft + dx);
				setStatus(Status.Drag);
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (mDragging) {
				// 松手：过半就打开，否则关闭
				if (mMainLeft > mRange / 2) {
					open();
				} else {
					close();
				}
			}
			mDragging = false;
			return true;
		}
		return true;
	}
}
