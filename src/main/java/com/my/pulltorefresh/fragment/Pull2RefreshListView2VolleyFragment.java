/*
 * Abstract list fragment that builds its own view tree and sends one Volley POST when the activity
 * is created and another on each pull. The view tree is a pull layout wrapping a
 * PullableListView2, with an empty-text view on top. The response is passed to
 * VolleyUtils.parseJson, and the branches then read VolleyUtils' static flag, msg and
 * dataBodyString. On success, subclass hooks turn the data body into rows that replace mDatas. If
 * the flag is "2", it logs in again once and retries through loginSuccess. Every response and
 * error that arrives while the fragment is attached updates the empty view and calls
 * refreshFinish.
 */
package com.my.pulltorefresh.fragment;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.belrobex.financial_management.activity.BaseFragment;
import com.belrobex.financial_management.application.ShareApplication;
import com.belrobex.financial_management.config.Configs;
import com.belrobex.financial_management.other.StringRequestSession;
import com.belrobex.financial_management.utils.ReLoginUtils;
import com.belrobex.financial_management.utils.Utils;
import com.belrobex.financial_management.utils.VolleyUtils;
import com.belrobex.financial_management.utils.Y;
import com.my.pulltorefresh.PullToRefreshLayout;
import com.my.pulltorefresh.pullableview.PullableListView2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 下拉刷新的列表Fragment：创建时和每次下拉刷新时请求接口inter，
 * 子类从返回的dataBody中取出数组、解析每一行、设置每一行的控件。
 */
public abstract class Pull2RefreshListView2VolleyFragment<T> extends BaseFragment implements
		PullToRefreshLayout.OnRefreshListener, ReLoginUtils.CallBack_ReLogin {

	/** 接口名 */
	protected String inter;
	/**
	 * type and key are only sent when the fragment has no arguments.
	 */
	protected String type;
	protected String key;

	/**
	 * The public views and adapter are created in onCreateView and are null before it runs.
	 */
	public PullToRefreshLayout pullToRefreshLayout;
	public PullableListView2 lv_center;
	/** 没有数据时显示 */
	public TextView tv_empty;
	public BaseAdapter adapter;
	/** 列表的数据 */
	protected List<T> mDatas = new ArrayList<T>();

	/** 本次加载已经重新登录的次数，每次加载最多重登一次 */
	private int reLoginCount = 0;

	/**
	 * inter may be null here; stringRequest then reads it from the "inter" argument.
	 */
	public Pull2RefreshListView2VolleyFragment(String inter, String type, String key) {
		this.inter = inter;
		this.type = type;
		this.key = key;
	}

	/** 从dataBody中取出列表的数组 */
	public abstract JSONArray parseDataFields(JSONObject json);

	/** 解析数组中的一行 */
	public abstract Object parseJson(JSONObject obj);

	/**
	 * 设置一行的控件
	 * 
	 * @return 返回null时使用viewHolder的View
	 */
	public abstract View getListItemview(ViewHolder viewHolder, View view, T item, int position, ViewGroup parent);

	/**
	 * 创建列表的adapter，每一行用itemLayoutId布局。子类重写时传入自己的布局。
	 */
	public void initAdapter(Context context, int itemLayoutId) {
		final Context mContext = context;
		final int layoutId = itemLayoutId;
		adapter = new BaseAdapter() {

			@Override
			public int getCount() {
				return mDatas.size();
			}

			@Override
			public Object getItem(int position) {
				return mDatas.get(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Reuses the holder of a recycled row that ViewHolder created, and inflates
				// layoutId otherwise.
				ViewHolder holder = ViewHolder.get(mContext, convertView, parent, layoutId);
				View view = getListItemview(holder, holder.getConvertView(), mDatas.get(position), position, parent);
				// A subclass may return its own view; returning null falls back to the holder's
				// row.
				return view != null ? view : holder.getConvertView();
			}
		};
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {
		Context context = getActivity();
		FrameLayout root = new FrameLayout(context);

		pullToRefreshLayout = new PullToRefreshLayout(context);
		pullToRefreshLayout.setOnRefreshListener(this);
		// The list reports whether it is at its top, which is what allows the layout to start a
		// pull.
		lv_center = new PullableListView2(context);
		pullToRefreshLayout.addView(lv_center, new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		root.addView(pullToRefreshLayout, new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		// 不可点击，盖在列表上面也不影响下拉
		tv_empty = new TextView(context);
		tv_empty.setText("暂无数据");
		tv_empty.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		tv_empty.setTextColor(Color.GRAY);
		tv_empty.setGravity(Gravity.CENTER);
		tv_empty.setVisibility(View.GONE);
		root.addView(tv_empty, new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		// 子类在onActivityCreated中使用lv_center和adapter，这里先创建好
		initAdapter(context, android.R.layout.simple_list_item_1);
		lv_center.setAdapter(adapter);
		return root;
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The first load runs once the activity is ready. Later loads come from onRefresh.
		loadData();
	}

	/** 下拉刷新 */
	@Override
	public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
		loadData();
	}

	/** 重新登录成功后再请求一次 */
	@Override
	public void loginSuccess() {
		// Retries without resetting reLoginCount, so if the retry also reports an expired session,
		// the message is shown instead of logging in again.
		stringRequest();
	}

	/** 一次新的加载 */
	protected void loadData() {
		// Each fresh load gets one re-login again.
		reLoginCount = 0;
		stringRequest();
	}

	/** 请求体：除了inter以外的参数 */
	private JSONObject getBody() {
		JSONObject body = new JSONObject();
		try {
			Bundle args = getArguments();
			if (args != null) {
				// Every argument except inter is sent as a string, and null becomes an empty
				// string: a Bundle {inter: "a", page: 2} gives {"page": "2"}.
				for (String k : args.keySet()) {
					if (!"inter".equals(k)) {
						Object value = args.get(k);
						body.put(k, value == null ? "" : String.valueOf(value));
					}
				}
			} else {
				// With no arguments, only type and key are sent, with null replaced by an empty
				// string.
				body.put("type", type == null ? "" : type);
				body.put("key", key == null ? "" : key);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return body;
	}

	@SuppressWarnings("unchecked")
	private void stringRequest() {
		// The argument is read only when the constructor gave no interface name.
		if (inter == null && getArguments() != null) {
			inter = getArguments().getString("inter");
		}
		HashMap<String, String> params = VolleyUtils.returnParams(getBody(), inter);
		// Copied right after returnParams, so the response handler parses with the key current at
		// send time, not whatever the shared field holds when the response arrives.
		final String keyfin = VolleyUtils.keyFinal;
		StringRequestSession stringRequest = new StringRequestSession(VolleyUtils.keyFinal,
				Request.Method.POST, Configs.BASE_SERVER_URL, params, new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						Y.y(inter + ":" + response);
						// A response that arrives after the fragment has detached is dropped
						// before any view is touched.
						if (getActivity() == null) {
							return;
						}
						// The branches below read VolleyUtils.flag, msg and dataBodyString after
						// this call.
						VolleyUtils.parseJson(response, keyfin);
						if (Configs.SUCCESS.equals(VolleyUtils.flag)) {
							// 替换成新的数据
							mDatas.clear();
							try {
								// mDatas was cleared first, so a null array or a body that fails
								// to parse leaves the list empty.
								JSONArray ja = parseDataFields(new JSONObject(VolleyUtils.dataBodyString));
								int length = ja == null ? 0 : ja.length();
								for (int i = 0; i < length; i++) {
									JSONObject obj = ja.optJSONObject(i);
									// Array entries that are not objects are skipped.
									if (obj == null) {
										continue;
									}
									// 某一行解析出错时跳过这一行
									try {
										// Because of erasure, the cast to T is not checked here; a
										// row of the wrong type only fails later, where the
										// subclass uses it as T.
										mDatas.add((T) parseJson(obj));
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
							// Notifies the adapter even when parsing failed, so the cleared list
							// is shown.
							adapter.notifyDataSetChanged();
						} else if ("2".equals(VolleyUtils.flag) && reLoginCount < 1) {
							// 登录过期，重新登录一次，成功后在loginSuccess中重新请求
							reLoginCount++;
							// The old rows stay in place while the re-login runs.
							ReLoginUtils.newInstance().reLogin(getActivity(),
									Pull2RefreshListView2VolleyFragment.this);
						} else if (!"".equals(VolleyUtils.msg)) {
							// Any other outcome shows the server's message if it has one.
							Utils.showToast(VolleyUtils.msg);
						}
						// Runs on every branch, including a pending re-login, so the refresh
						// header closes before the retry.
						showEmpty();
						pullToRefreshLayout.refreshFinish();
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Y.y(inter + " error:" + error);
						if (getActivity() == null) {
							return;
						}
						// Network errors keep the old rows; only the empty view and the header
						// change.
						showEmpty();
						pullToRefreshLayout.refreshFinish();
					}
				});
		// 8秒超时，不重试
		RetryPolicy retryPolicy = new DefaultRetryPolicy(8000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
		stringRequest.setRetryPolicy(retryPolicy);
		// The request is queued with inter as its tag.
		ShareApplication.getInstance().addToRequestQueue(stringRequest, inter);
	}

	/** 没有数据时显示“暂无数据” */
	private void showEmpty() {
		tv_empty.setVisibility(mDatas.isEmpty() ? View.VISIBLE : View.GONE);
	}
}
