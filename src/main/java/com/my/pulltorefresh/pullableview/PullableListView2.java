/*
 * A ListView that tells the pull layout whether it is at its top or bottom, and has a one-line
 * footer for loading more. Loading starts from a click on the footer, or when scrolling stops with
 * the last position visible. It sets mLoading and calls the listener, and the footer keeps its
 * loading text until finishLoading. The more-data and footer-visible flags gate both triggers and
 * choose the footer text.
 */
package com.my.pulltorefresh.pullableview;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

/**
 * 可以下拉刷新的ListView，底部有一个“加载更多”的footer
 */
public class PullableListView2 extends ListView implements Pullable {

	/** 加载更多的回调 */
	public interface OnLoadListener {
		void onLoad(PullableListView2 pullableListView2);
	}

	private OnLoadListener mOnLoadListener;
	/** footer的外层，TextView隐藏时高度为0 */
	private LinearLayout mFooter;
	private TextView mLoadMoreView;

	/**
	 * Read by canPullDown; false stops the pull layout from ever starting a pull.
	 */
	private boolean mCanPullDown = true;
	private boolean mCanPullUp = true;
	/** 滑动到底部时自动加载 */
	private boolean mAutoLoad = true;
	/**
	 * Set by the owner after each load. false blocks loading and shows the no-more text.
	 */
	private boolean mHasMoreData = true;
	/**
	 * false hides the footer text and also blocks loading.
	 */
	private boolean mLoadmoreVisible = true;
	/**
	 * Blocks a second onLoad until finishLoading.
	 */
	private boolean mLoading = false;

	private String mLoadMoreText = "点击加载更多";
	private String mLoadMoreTextNoMore = "没有更多数据了";
	private String mLoadingText = "正在加载...";

	public PullableListView2(Context context) {
		this(context, null);
	}

	public PullableListView2(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.listViewStyle);
	}

	public PullableListView2(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initFooter(context);
		setOnScrollListener(new OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// 停止滑动时到了底部就自动加载
				if (scrollState == SCROLL_STATE_IDLE && mAutoLoad && reachBottom()) {
					load();
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		});
	}

	private void initFooter(Context context) {
		int padding = (int) (12 * context.getResources().getDisplayMetrics().density + 0.5f);
		mFooter = new LinearLayout(context);
		mFooter.setOrientation(LinearLayout.VERTICAL);
		mLoadMoreView = new TextView(context);
		mLoadMoreView.setGravity(Gravity.CENTER);
		mLoadMoreView.setPadding(padding, padding, padding, padding);
		mLoadMoreView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		mLoadMoreView.setTextColor(Color.GRAY);
		mLoadMoreView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mHasMoreData) {
					load();
				}
			}
		});
		mFooter.addView(mLoadMoreView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT));
		// The footer row cannot be selected as a list item; clicks go to the TextView.
		addFooterView(mFooter, null, false);
		// Sets the initial footer text and visibility.
		updateFooter();
	}

	private boolean reachBottom() {
		// getCount includes the footer, so it is at least 1 and being at the bottom means the
		// footer row is visible.
		return getCount() > 0 && getLastVisiblePosition() == getCount() - 1;
	}

	/** 开始加载：正在加载、没有更多数据或footer隐藏时不加载 */
	private void load() {
		if (mLoading || !mHasMoreData || !mLoadmoreVisible || mOnLoadListener == null) {
			return;
		}
		mLoading = true;
		// Shows the loading text before calling the listener, so a listener that finishes
		// synchronously still leaves the correct text.
		updateFooter();
		mOnLoadListener.onLoad(this);
	}

	private void updateFooter() {
		if (mLoading) {
			mLoadMoreView.setText(mLoadingText);
		} else {
			mLoadMoreView.setText(mHasMoreData ? mLoadMoreText : mLoadMoreTextNoMore);
		}
		// GONE collapses the TextView, which leaves the outer footer layout with no height.
		mLoadMoreView.setVisibility(mLoadmoreVisible ? View.VISIBLE : View.GONE);
	}

	/** 加载完成 */
	public void finishLoading() {
		mLoading = false;
		updateFooter();
	}

	public void setOnLoadListener(OnLoadListener listener) {
		mOnLoadListener = listener;
	}

	public void setLoadMoreBackgroundColor(int color) {
		mLoadMoreView.setBackgroundColor(color);
	}

	public void setLoadMoreText(String text) {
		mLoadMoreText = text;
		updateFooter();
	}

	public void setLoadMoreTextNoMore(String text) {
		mLoadMoreTextNoMore = text;
		updateFooter();
	}

	public void setLoadMoreTextColor(int color) {
		mLoadMoreView.setTextColor(color);
	}

	/** 单位sp */
	public void setLoadMoreTextSize(int size) {
		mLoadMoreView.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
	}

	public void setCanPullUp(boolean canPullUp) {
		mCanPullUp = canPullUp;
	}

	public void setCanPullDown(boolean canPullDown) {
		mCanPullDown = canPullDown;
	}

	public void setAutoLoad(boolean autoLoad) {
		mAutoLoad = autoLoad;
	}

	/** 是否还有更多数据，决定footer显示哪个文字 */
	public void setHasMoreData(boolean hasMoreData) {
		mHasMoreData = hasMoreData;
		updateFooter();
	}

	public void setLoadmoreVisible(boolean visible) {
		mLoadmoreVisible = visible;
		updateFooter();
	}

	@Override
	public boolean canPullDown() {
		if (!mCanPullDown) {
			return false;
		}
		// A list that has not been laid out yet counts as at its top. getCount includes the
		// footer, so in practice the child-count check is what triggers this branch. Otherwise the
		// first position must be showing with its top at or below the list's top edge.
		if (getCount() == 0 || getChildCount() == 0) {
			// 没有item
			return true;
		}
		// 第一个item完全显示
		return getFirstVisiblePosition() == 0 && getChildAt(0).getTop() >= 0;
	}

	@Override
	public boolean canPullUp() {
		if (!mCanPullUp) {
			return false;
		}
		if (getCount() == 0 || getChildCount() == 0) {
			return true;
		}
		// 最后一个item完全显示
		if (getLastVisiblePosition() == getCount() - 1) {
			// getChildAt counts only visible children, so the position is converted to a child
			// index: if positions 10 to 14 are visible, position 14 is child 4.
			View last = getChildAt(getLastVisiblePosition() - getFirstVisiblePosition());
			// A bottom within the measured height means the last row is fully visible.
			return last != null && last.getBottom() <= getMeasuredHeight();
		}
		return false;
	}
}
