/*
 * Turns a vertical drag on a content child that is at its top into a refresh request.
 * onInterceptTouchEvent decides when a drag becomes a pull and then takes the gesture away from
 * the child. onTouchEvent converts finger movement into a pull distance, and moveTo shifts every
 * child by the change in that distance. mState moves from INIT through PULL or RELEASE_TO_REFRESH
 * to REFRESHING, DONE and back to INIT. A pull that was far enough when released stays open at
 * header height until refreshFinish posts the delayed collapse.
 */
package com.my.pulltorefresh;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.my.pulltorefresh.pullableview.Pullable;

/**
 * 下拉刷新的布局：上面一个头部（内容文字 + 状态文字），下面一个实现了Pullable的子View。
 * 子View可以下拉时，向下拖动把子View和头部一起拉下来；拉过头部的高度松手就刷新，否则弹回。
 * 刷新结束由使用者调用 refreshFinish()。
 */
public class PullToRefreshLayout extends FrameLayout {

	/** 刷新的回调 */
	public interface OnRefreshListener {
		void onRefresh(PullToRefreshLayout pullToRefreshLayout);
	}

	/** 初始状态 */
	private static final int INIT = 0;
	/** 正在下拉，还没到刷新的距离 */
	private static final int PULL = 1;
	/** 松手即刷新 */
	private static final int RELEASE_TO_REFRESH = 2;
	/** 正在刷新 */
	private static final int REFRESHING = 3;
	/** 刷新完成，显示完成文字 */
	private static final int DONE = 4;

	/** 手指移动距离和下拉距离的比例 */
	private static final float RATIO = 0.5f;
	/** 弹回的时间 */
	private static final int BACK_DURATION = 200;
	/** 刷新完成文字显示的时间 */
	private static final int DONE_DELAY = 1000;

	/**
	 * Only REFRESHING blocks a new pull. A pull can also start from DONE, or during a collapse
	 * back to INIT.
	 */
	private int mState = INIT;
	private OnRefreshListener mListener;

	private LinearLayout mHeadView;
	private TextView tv_content;
	private TextView tv_state;
	private String mPullDownContentText = "下拉刷新";
	private String mPullDownStateText = "刷新成功";

	/** 当前下拉的距离 */
	private float mPullDownY;
	/** 子View当前向下移动的像素 */
	private int mOffset;

	/**
	 * The minimum downward travel, in pixels, before a drag counts as a pull.
	 */
	private int mTouchSlop;
	/**
	 * Touch-down position and last seen Y, all in this layout's coordinates.
	 */
	private float mDownX, mDownY, mLastY;
	/**
	 * True from startPull until release or the next ACTION_DOWN. While it is true, the layout
	 * intercepts the gesture from the child.
	 */
	private boolean mPulling;
	/**
	 * Only one bounce runs at a time; starting a new one cancels the old one.
	 */
	private ValueAnimator mAnimator;

	/**
	 * Posted by refreshFinish. It is removed when a new pull starts or the view detaches, so the
	 * header never collapses under a finger.
	 */
	private final Runnable mHideRunnable = new Runnable() {

		@Override
		public void run() {
			// Sets INIT before animating so that a new pull can start during the collapse.
			mState = INIT;
			animateTo(0);
		}
	};

	public PullToRefreshLayout(Context context) {
		this(context, null);
	}

	public PullToRefreshLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		initHeadView(context);
	}

	private void initHeadView(Context context) {
		// Converts 15dp to pixels with the same +0.5 rounding used by dip2px.
		int padding = (int) (15 * context.getResources().getDisplayMetrics().density + 0.5f);
		mHeadView = new LinearLayout(context);
		mHeadView.setOrientation(LinearLayout.VERTICAL);
		mHeadView.setGravity(Gravity.CENTER);
		mHeadView.setPadding(0, padding, 0, padding);
		mHeadView.setBackgroundColor(Color.parseColor("#eeeeee"));

		tv_content = new TextView(context);
		tv_content.setTextColor(Color.parseColor("#999999"));
		tv_content.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		tv_content.setText(mPullDownContentText);
		tv_state = new TextView(context);
		tv_state.setTextColor(Color.parseColor("#999999"));
		tv_state.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
		mHeadView.addView(tv_content, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT));
		mHeadView.addView(tv_state, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT));
		// Index 0 makes the header the first child, so the content child comes after it in child
		// order.
		addView(mHeadView, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		mListener = listener;
	}

	/** 下拉时头部显示的文字 */
	public void setPullDownContentText(String text) {
		mPullDownContentText = text;
		tv_content.setText(text);
	}

	/** 刷新完成时显示的文字 */
	public void setPullDownStateText(String text) {
		mPullDownStateText = text;
		// Only updates the visible text while in DONE. Otherwise the new text shows at the next
		// refreshFinish.
		if (mState == DONE) {
			tv_state.setText(text);
		}
	}

	public void setHeadViewBackgroundColor(int color) {
		mHeadView.setBackgroundColor(color);
	}

	/** 单位sp */
	public void setPullDownContentTextSize(int size) {
		tv_content.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
	}

	/** 单位sp */
	public void setPullDownStateTextSize(int size) {
		tv_state.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
	}

	/**
	 * 刷新结束：显示完成文字，过一会儿收起头部。不在刷新时什么也不做。
	 */
	public void refreshFinish() {
		// Does nothing when no refresh is running, for example when a load finishes that the user
		// never pulled to start.
		if (mState != REFRESHING) {
			return;
		}
		mState = DONE;
		tv_state.setText(mPullDownStateText);
		// Removing the pending collapse first means only one is ever queued.
		removeCallbacks(mHideRunnable);
		postDelayed(mHideRunnable, DONE_DELAY);
	}

	/** 头部下面的子View */
	private Pullable getPullableView() {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			// Returns the first non-header child that implements Pullable. If there is none it
			// returns null, and canStartPull then refuses every pull.
			if (child != mHeadView && child instanceof Pullable) {
				return (Pullable) child;
			}
		}
		return null;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// 头部在子View的上面，一起向下移动mOffset
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child == mHeadView) {
				// The header sits a full header height above the content and moves with it. At
				// offset 0 it is just above the top edge; when the offset equals the header
				// height, its top is at 0.
				child.offsetTopAndBottom(mOffset - child.getMeasuredHeight());
			} else {
				child.offsetTopAndBottom(mOffset);
			}
		}
	}

	/** 移动到下拉距离y */
	private void moveTo(float y) {
		// Clamps the pull to the range 0 to the layout height: with a height of 800, y = -5 gives
		// 0 and y = 900 gives 800.
		mPullDownY = Math.max(0, Math.min(y, getMeasuredHeight()));
		int offset = (int) mPullDownY;
		// offsetTopAndBottom adds to the current position, so children are moved by the change,
		// not to an absolute value. The fractional part stays in mPullDownY but is truncated for
		// drawing.
		int dy = offset - mOffset;
		mOffset = offset;
		if (dy != 0) {
			for (int i = 0; i < getChildCount(); i++) {
				getChildAt(i).offsetTopAndBottom(dy);
			}
			invalidate();
		}
	}

	/** 弹回到下拉距离target */
	private void animateTo(float target) {
		if (mAnimator != null) {
			mAnimator.cancel();
		}
		// Starts from the current distance, so a bounce that interrupts another one continues from
		// where the first stopped.
		mAnimator = ValueAnimator.ofFloat(mPullDownY, target);
		mAnimator.setDuration(BACK_DURATION);
		mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				// Each frame goes through moveTo, so animated values are clamped in the same way
				// as finger movement.
				moveTo((Float) animation.getAnimatedValue());
			}
		});
		mAnimator.start();
	}

	private boolean canStartPull(MotionEvent ev) {
		if (mState == REFRESHING) {
			return false;
		}
		// A pull needs downward movement beyond the touch slop, with vertical travel at least
		// equal to horizontal. With a slop of 16, dy 20 and dx 25 is rejected, while dy 20 and dx
		// 10 passes on to the child check.
		float dy = ev.getY() - mDownY;
		if (dy <= mTouchSlop || Math.abs(ev.getX() - mDownX) > dy) {
			return false;
		}
		Pullable pullable = getPullableView();
		// The child decides whether it is at its top.
		return pullable != null && pullable.canPullDown();
	}

	private void startPull(float y) {
		mPulling = true;
		mLastY = y;
		// 正在弹回或显示完成文字时，从当前位置继续拉
		removeCallbacks(mHideRunnable);
		if (mAnimator != null) {
			mAnimator.cancel();
		}
		// The state goes back to PULL even when a pull resumes from DONE. updatePullState then
		// sets the state text on the first move.
		mState = PULL;
		tv_content.setText(mPullDownContentText);
		if (getParent() != null) {
			// Stops a scrolling parent from taking the gesture once the pull has started.
			getParent().requestDisallowInterceptTouchEvent(true);
		}
	}

	private void updatePullState() {
		// The threshold is the header's measured height: with a 120px header, 119px of pull keeps
		// PULL and 120px switches to RELEASE_TO_REFRESH.
		if (mPullDownY >= mHeadView.getMeasuredHeight()) {
			mState = RELEASE_TO_REFRESH;
			tv_state.setText("松开立即刷新");
		} else {
			mState = PULL;
			tv_state.setText("下拉可以刷新");
		}
	}

	/** 松手：拉够了就刷新，否则弹回 */
	private void release() {
		mPulling = false;
		if (mState == RELEASE_TO_REFRESH) {
			mState = REFRESHING;
			tv_state.setText("正在刷新...");
			// Settles at header height so the header stays fully visible while the refresh runs.
			animateTo(mHeadView.getMeasuredHeight());
			if (mListener != null) {
				// The listener is called synchronously on the touch path. It must eventually lead
				// to refreshFinish, or the header stays open.
				mListener.onRefresh(this);
			}
		} else {
			mState = INIT;
			animateTo(0);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = ev.getX();
			mDownY = ev.getY();
			// Each new gesture starts in the not-pulling state, even if the previous gesture never
			// delivered UP.
			mPulling = false;
			break;
		case MotionEvent.ACTION_MOVE:
			if (!mPulling && canStartPull(ev)) {
				startPull(ev.getY());
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mPulling = false;
			break;
		}
		// Returning true sends ACTION_CANCEL to the child, and the rest of the gesture comes to
		// onTouchEvent.
		return mPulling;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		float y = ev.getY();
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// 子View没有消费按下事件时也要能下拉
			mDownX = ev.getX();
			mDownY = y;
			mPulling = false;
			// Claiming DOWN is what lets MOVE events arrive here.
			return true;
		case MotionEvent.ACTION_MOVE:
			if (!mPulling) {
				if (!canStartPull(ev)) {
					return true;
				}
				startPull(y);
			}
			// Finger motion counts at RATIO: 40px of finger movement adds 20px of pull, and moving
			// back up reduces it.
			moveTo(mPullDownY + (y - mLastY) * RATIO);
			mLastY = y;
			// Recomputed on every move, so dragging back below the header height returns to PULL.
			updatePullState();
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (mPulling) {
				// release uses the last state set by updatePullState to choose between refreshing
				// and bouncing back.
				release();
			}
			return true;
		}
		return true;
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Cancels the pending collapse and any bounce, so neither runs on a detached view.
		removeCallbacks(mHideRunnable);
		if (mAnimator != null) {
			mAnimator.cancel();
		}
		// 不在刷新时直接收起头部
		if (mState != REFRESHING) {
			// A refresh that is still running keeps its state and offset, so refreshFinish can
			// still close it later.
			mState = INIT;
			moveTo(0);
		}
	}
}
