/*
 * Shows recommended financial products as swipeable pages. Product JSON is read from the
 * preference key recommendProducts, and each entry becomes a ListItem plus a
 * Fragment_RecommendTemp page, which a ViewPager shows through GuideFragmentPagerAdapter. initData
 * builds the pages from the cached string when the view is first created, while
 * stringRequestRecommend posts to the server, rewrites that cache and rebuilds the pages from the
 * response. When there is nothing to show, relative_hide is made visible, and a tap on it,
 * onResume or a successful re-login starts a new request. Each page change tells an optional
 * CallBackIntercept whether to intercept touches, and calls initHandler on the selected page.
 */
package com.my.pulltorefresh.fragment_part;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.my.pulltorefresh.fragment.ListItem;
import com.belrobex.financial_management.R;
import com.belrobex.financial_management.adapter.GuideFragmentPagerAdapter;
import com.belrobex.financial_management.application.ShareApplication;
import com.belrobex.financial_management.config.Configs;
import com.belrobex.financial_management.other.StringRequestSession;
import com.belrobex.financial_management.utils.CustomProgressDialogUtils;
import com.belrobex.financial_management.utils.PreferencesHelper;
import com.belrobex.financial_management.utils.ReLoginUtils;
import com.belrobex.financial_management.utils.Utils;
import com.belrobex.financial_management.utils.VolleyUtils;
import com.belrobex.financial_management.utils.Y;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as the click listener for relative_hide and as the ReLoginUtils callback, so a completed
 * re-login can call loginSuccess and repeat the fetch.
 */
public class Fragment_Recommend extends Fragment implements View.OnClickListener, ReLoginUtils.CallBack_ReLogin {
	/**
	 * Wrapper returned from onCreateView. A new one is created on every call, while the inflated
	 * view inside it is kept.
	 */
	LinearLayout myContainer;
	ViewPager viewPager;
	/**
	 * Inflated once, on the first onCreateView, and reused by later calls, so initView and
	 * initData run only for that first inflation.
	 */
	View view;
	Context mContext;
	/**
	 * Parsed items. Index i matches page i in listFragment, because both lists are appended in the
	 * same loop.
	 */
	ArrayList<ListItem> list;
	ArrayList<Fragment> listFragment;
	/**
	 * Placeholder shown whenever no pages could be built. It stays hidden while pages exist.
	 */
	RelativeLayout relative_hide;
	GuideFragmentPagerAdapter adapter2;
	/**
	 * Null until setCallBack is called; page-change code checks for null before using it.
	 */
	CallBackIntercept mCallBack;

	private int count = 0;// 重新登录尝试次数

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// Kept for initView and the request code. The reuse branch of onCreateView calls
		// getActivity() directly.
		mContext = getActivity();
	}

	@Override
	public void onDetach() {
		super.onDetach();
		try {
			// Clears the support Fragment's private child manager field by reflection once the
			// fragment is detached, so that the next getChildFragmentManager call builds a new
			// one. If the field is missing or cannot be accessed, the exception is swallowed and
			// nothing changes.
			Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
			childFragmentManager.setAccessible(true);
			childFragmentManager.set(this, null);
		} catch (NoSuchFieldException e) {
		} catch (IllegalAccessException e) {
		}

	}

	@SuppressLint("InflateParams")
	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

		// 以 null 为 root 实例化布局，不依附于 Fragment 的容器
		if (view == null) {
			myContainer = new LinearLayout(mContext);
			view = inflater.inflate(R.layout.fragment_recommend, null);
			// Forces the page to be at least as tall and wide as the default display, as read from
			// WindowManager.
			view.setMinimumHeight(((WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE))
					.getDefaultDisplay().getHeight());

			view.setMinimumWidth(((WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE))
					.getDefaultDisplay().getWidth());
			initView(view);
			initData();

			myContainer.addView(view);

		} else {
			// Removing the kept view from its old wrapper is required: a View can have only one
			// parent, so addView on the new wrapper would throw if the view were still attached.
			myContainer.removeAllViews();
			myContainer = new LinearLayout(getActivity());
			myContainer.addView(view);
		}

		return myContainer;
	}

	/**
	 * Builds the pages from the product list cached in preferences. An empty string means nothing
	 * is cached, and relative_hide is shown so a tap can fetch it. This parsing is repeated in
	 * stringRequestRecommend; the two must stay in step.
	 */
	private void initData() {
		// PreferencesHelper.getString is compared with the empty string, which
		// stringRequestRecommend stores when the server sends no product array.
		if (!"".equals(PreferencesHelper.getString("recommendProducts"))) {
			try {

				// Malformed cached JSON throws here and lands in the outer catch, which shows
				// relative_hide instead of pages.
				JSONArray recommendProducts = new JSONArray(PreferencesHelper.getString("recommendProducts"));
				if (recommendProducts != null) {
					relative_hide.setVisibility(View.GONE);
					JSONObject jsonObject;
					list = new ArrayList<ListItem>();
					listFragment = new ArrayList<Fragment>();
					int len = recommendProducts.length();

					for (int i = 0; i < len; i++) {
						jsonObject = recommendProducts.optJSONObject(i);
						String icon_bank = "";
						try {
							// If an entry has no bank object, jBank is null and the call below
							// throws. The catch leaves icon_bank as "", so the item still gets
							// built.
							JSONObject jBank = jsonObject.optJSONObject("bank");
							icon_bank = Configs.BASE_IMAGE_URL + jBank.optString("logoLarge", "");

						} catch (Exception e) {
							e.printStackTrace();
						}
						String cover_bank = Configs.BASE_IMAGE_URL + jsonObject.optString("imgUrl", "");
						String id = jsonObject.optString("id", "");
						String title = jsonObject.optString("introduction", "");// 描述
						String name = jsonObject.optString("productName", "");
						String raise_num = jsonObject.optString("raisedPeopleAmt", "");
						String monetary = jsonObject.optString("raisedMoneyAmt", "");
						String maturity_yield = jsonObject.optString("expectedAnnualRate", "");
						String maturity_date = jsonObject.optString("expireDate", "");
						String maturity_duration = jsonObject.optString("benefitStartMills", "");
						String bank_name = jsonObject.optString("raiseCompany", "");
						String bank_id = jsonObject.optString("bankId", "");
						String raiseState = jsonObject.optString("raiseStatus", "");
						String target_amount = jsonObject.optString("raiseTotalAmt", "");
						String string1 = jsonObject.optString("raiseCompany", "");// 发行方
						String string2 = jsonObject.optString("currency", "");// 币种
						String string3 = jsonObject.optString("interest", "");// 预期收益率
						String string4 = jsonObject.optString("benefitStartDate", "");// 计息起期
						String string5 = jsonObject.optString("expireDate", "");// 计息止期
						String string6 = jsonObject.optString("investmentType", "");// 投资种类
						String string7 = jsonObject.optString("interestTypeExplain", "");// 预期收益率形式解释
						String string3Type = jsonObject.optString("interestType", "");// 预期收益率形式
						String string3wan = jsonObject.optString("string3wan", "");
						String notice = jsonObject.optString("purchaseInfo", "");
						String period = jsonObject.optString("survivorPeriod", "");

						ListItem item = new ListItem();
						item.icon_bank = icon_bank;
						item.cover_bank = cover_bank;
						item.id = id;
						item.title = title;
						item.name = name;
						item.maturity_yield = maturity_yield;
						item.monetary = monetary;
						item.maturity_date = maturity_date;
						item.period = period;
						long remainingMillis;
						try {

							// benefitStartMills is treated as epoch milliseconds. A time at or
							// before now gives "0天". An empty or non-numeric value throws
							// NumberFormatException and also gives "0天".
							if (Long.parseLong(maturity_duration) <= System.currentTimeMillis()) {
								item.maturity_duration = "0天";
							} else {
								Y.y("maturity_duration大于当前时间");
								remainingMillis = (Long.parseLong(maturity_duration) - System.currentTimeMillis());
								// Rounds partial days up. For example, 129,600,000 ms ahead is 1.5
								// days, and Math.ceil gives "2天".
								item.maturity_duration = (int) Math.ceil(remainingMillis / 1000.0d / 60.0d / 60.0d / 24.0d) + "天";
							}
						} catch (NumberFormatException e) {
							Y.y("解析时间异常" + item.maturity_duration);
							item.maturity_duration = "0天";
						}

						item.bank_name = bank_name;
						item.bank_id = bank_id;
						item.raiseState = raiseState;
						item.target_amount = target_amount;
						item.raise_num = raise_num;
						item.string1 = string1;
						// A literal "null" text from the JSON is turned into an empty string
						// before the code mappings below are checked.
						item.string5 = "null".equals(string5) ? "" : string5;
						item.string6 = "null".equals(string6) ? "" : string6;
						// Code "20" is shown as 人民币; any other currency value is passed through
						// unchanged.
						if ("20".equals(string2)) {
							item.string2 = "人民币";
						} else {
							item.string2 = string2;
						}

						// Checks the raw string5, so the codes 31–33 become labels while any other
						// value keeps the value set just above.
						if ("31".equals(string5)) {
							item.string5 = "保本保收益";
						} else if ("32".equals(string5)) {
							item.string5 = "保本浮动收益";
						} else if ("33".equals(string5)) {
							item.string5 = "非保本浮动收益";
						}
						if ("41".equals(string6)) {
							item.string6 = "基金管理运作";
						} else if ("42".equals(string6)) {
							item.string6 = "资产管理";
						} else if ("43".equals(string6)) {
							item.string6 = "资源投资";
						} else if ("44".equals(string6)) {
							item.string6 = "企业管理和企业顾问";
						} else if ("45".equals(string6)) {
							item.string6 = "投资银行业务";
						}
						try {
							// Type "101" divides by 10000 and any other type divides by 100. For
							// example, interest "450" gives "0.045" for type 101 and "4.5"
							// otherwise. Text that does not parse is kept as it is.
							double tmp = Double.parseDouble(string3);

							if (string3Type.equals("101")) {
								item.string3 = tmp / 10000d + "";
							} else {
								item.string3 = tmp / 100d + "";
							}
						} catch (Exception e) {
							e.printStackTrace();
							item.string3 = string3;
						}

						item.string3Type = string3Type;
						item.string7 = string7;
						item.string4 = string4;
						item.notice = notice;

						list.add(item);
						Y.y("推荐add:" + i);
						// Each page receives its item, its index and the total count.
						Fragment_RecommendTemp fragment = Fragment_RecommendTemp.newInstance(item, i, len);
						listFragment.add(fragment);
						Y.y("推荐add_end:" + i);

					}
					// An empty array leaves no pages, so the placeholder is shown again instead of
					// an empty pager.
					if (listFragment.size() <= 0) {
						relative_hide.setVisibility(View.VISIBLE);
					} else {
						// Uses the child fragment manager because the pages are nested inside this
						// fragment.
						adapter2 = new GuideFragmentPagerAdapter(getChildFragmentManager(), listFragment);
						viewPager.setAdapter(adapter2);

					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				Y.y("初始化正常完成e:" + e.getMessage());
				relative_hide.setVisibility(View.VISIBLE);
			}
		} else {
			relative_hide.setVisibility(View.VISIBLE);
		}
	}

	private void setLinstener() {

		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				// For positions below the list size, only position 0 passes this test. A logged-in
				// user on that first page lets the host intercept touches; every other case tells
				// it not to.
				if (position % listFragment.size() == 0) {
					if (mCallBack != null) {// 如果滑动到初始view且已经登录则给fragmentmine拦截事件
						if (PreferencesHelper.getBoolean("logined")) {
							mCallBack.setInterceptTouch(true);
						} else {
							mCallBack.setInterceptTouch(false);
						}
					}

				} else {
					if (mCallBack != null) {
						mCallBack.setInterceptTouch(false);
					}
				}
				Y.y("setLinstener");
				// The cast holds because both builders add only Fragment_RecommendTemp pages. The
				// call asks the newly selected page to start its handler.
				Fragment_RecommendTemp fragment = ((Fragment_RecommendTemp) listFragment.get(position));
				fragment.initHandler();

			}

			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {

			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}

		});

	}

	private void initView(View view) {

		viewPager = (ViewPager) view.findViewById(R.id.viewPager);
		// Keeps one page on each side of the current one alive.
		viewPager.setOffscreenPageLimit(1); // 设置预加载
		relative_hide = (RelativeLayout) view.findViewById(R.id.relative_hide);
		relative_hide.setOnClickListener(this);
		viewPager.setMinimumHeight(Utils.getScreenHeight(mContext));
		viewPager.setMinimumWidth(Utils.getScreenWidth(mContext));
		// Needs viewPager to be assigned already, which is why it runs last here.
		setLinstener();
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {

		case R.id.relative_hide:

			// A tap starts a fetch only when the cache is empty or no pages exist. A tap while
			// pages are present does nothing.
			if ("".equals(PreferencesHelper.getString("recommendProducts")) || listFragment == null
					|| listFragment.size() <= 0) {
				stringRequestRecommend();
			}

			break;
		default:
			break;
		}
	}

	/**
	 * 获取推荐产品
	 */
	private void stringRequestRecommend() {

		CustomProgressDialogUtils.showProcessDialog(mContext, "正在获取推荐理财。。");
		JSONObject jsonObject = new JSONObject();
		// Sends an empty JSON body, keyed with Configs.splash, through VolleyUtils.returnParams.
		HashMap<String, String> params = VolleyUtils.returnParams(jsonObject, Configs.splash, true);
		// Copies the static key now, so that the response listener decrypts with the key this
		// request was built with, even if the shared field changes before the reply arrives.
		final String keyfin = VolleyUtils.keyFinal;
		StringRequestSession stringRequest = new StringRequestSession(VolleyUtils.keyFinal, Request.Method.POST,
				Configs.BASE_SERVER_URL, params, new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						Y.y("stringRequestRecommend:" + response);
						// Clears isNeed on both success and error, so a refresh forced by onResume
						// runs once per set flag.
						PreferencesHelper.putBoolean("isNeed", false);// 恢复状态
						CustomProgressDialogUtils.dismissProcessDialog();
						// Fills the static VolleyUtils.flag, dataBodyString and msg fields that
						// are read right after this call.
						VolleyUtils.parseJson(response, keyfin);
						JSONObject jsonObject;
						if (Configs.SUCCESS.equals(VolleyUtils.flag)) {
							String appVersion = VolleyUtils.optString(VolleyUtils.dataBodyString,
									"appVersion");
							String imgUrl = VolleyUtils.optString(VolleyUtils.dataBodyString, "bootPage");
							JSONArray recommendProducts = VolleyUtils
									.optJSONArray(VolleyUtils.dataBodyString, "recommendProducts");
							// Caches the array text, or "" when it is missing, so that initData
							// can rebuild the same pages the next time the view is created.
							PreferencesHelper.putString("recommendProducts", recommendProducts == null ? "" : recommendProducts.toString());
							PreferencesHelper.putString("appVersion", appVersion);
							PreferencesHelper.putString("imgUrl", imgUrl);
							// When the array is missing, the cache is emptied but the current
							// pages and placeholder are left as they are.
							if (recommendProducts != null) {
								relative_hide.setVisibility(View.GONE);
								list = new ArrayList<ListItem>();
								listFragment = new ArrayList<Fragment>();
								int len = recommendProducts.length();
								for (int i = 0; i < len; i++) {

									jsonObject = recommendProducts.optJSONObject(i);
									String icon_bank = "";
									try {
										JSONObject jBank = jsonObject.optJSONObject("bank");
										icon_bank = Configs.BASE_IMAGE_URL + jBank.optString("logoLarge", "");

									} catch (Exception e) {
										e.printStackTrace();
									}
									String cover_bank = Configs.BASE_IMAGE_URL
											+ jsonObject.optString("imgUrl", "");
									String id = jsonObject.optString("id", "");
									String title = jsonObject.optString("introduction", "");// 描述
									String name = jsonObject.optString("productName", "");
									String raise_num = jsonObject.optString("raisedPeopleAmt", "");
									String monetary = jsonObject.optString("raisedMoneyAmt", "");
									String maturity_yield = jsonObject.optString("expectedAnnualRate", "");
									String maturity_date = jsonObject.optString("expireDate", "");
									String maturity_duration = jsonObject.optString("benefitStartMills", "");
									String bank_name = jsonObject.optString("raiseCompany", "");
									String bank_id = jsonObject.optString("bankId", "");
									String raiseState = jsonObject.optString("raiseStatus", "");
									String target_amount = jsonObject.optString("raiseTotalAmt", "");
									String string1 = jsonObject.optString("raiseCompany", "");// 发行方
									String string2 = jsonObject.optString("currency", "");// 币种
									String string3 = jsonObject.optString("interest", "");// 预期收益率
									String string4 = jsonObject.optString("benefitStartDate", "");// 计息起期
									String string5 = jsonObject.optString("expireDate", "");// 计息止期
									String string6 = jsonObject.optString("investmentType", "");// 投资种类
									String notice = jsonObject.optString("purchaseInfo", "");
									String string7 = jsonObject.optString("interestTypeExplain", "");// 预期收益率形式解释
									String string3Type = jsonObject.optString("interestType", "");// 预期收益率形式
									String string3wan = jsonObject.optString("string3wan", "");
									String period = jsonObject.optString("survivorPeriod", "");

									ListItem item = new ListItem();
									item.icon_bank = icon_bank;
									item.cover_bank = cover_bank;
									item.id = id;
									item.title = title;
									item.name = name;
									item.maturity_yield = maturity_yield;
									item.monetary = monetary;
									item.maturity_date = maturity_date;
									item.period = period;

									long remainingMillis;
									try {

										if (Long.parseLong(maturity_duration) <= System.currentTimeMillis()) {
											item.maturity_duration = "0天";
										} else {
											Y.y("maturity_duration大于当前时间");
											remainingMillis = (Long.parseLong(maturity_duration) - System.currentTimeMillis());
											// Logs the whole days left using integer division,
											// whereas the stored value below rounds up.
											Y.y("时间间隔:" + remainingMillis / 1000 / 60 / 60 / 24);
											item.maturity_duration =
													(int) Math.ceil(remainingMillis / 1000.0d / 60.0d / 60.0d / 24.0d) + "天";
										}
									} catch (NumberFormatException e) {
										Y.y("解析时间异常" + item.maturity_duration);
										item.maturity_duration = "0天";
									}

									item.bank_name = bank_name;
									item.bank_id = bank_id;
									item.raiseState = raiseState;
									item.target_amount = target_amount;
									item.raise_num = raise_num;
									item.string1 = string1;
									item.string5 = "null".equals(string5) ? "" : string5;
									item.string6 = "null".equals(string6) ? "" : string6;
									if ("20".equals(string2)) {
										item.string2 = "人民币";
									} else {
										item.string2 = string2;
									}
									if ("31".equals(string5)) {
										item.string5 = "保本保收益";
									} else if ("32".equals(string5)) {
										item.string5 = "保本浮动收益";
									} else if ("33".equals(string5)) {
										item.string5 = "非保本浮动收益";
									}
									if ("41".equals(string6)) {
										item.string6 = "基金管理运作";
									} else if ("42".equals(string6)) {
										item.string6 = "资产管理";
									} else if ("43".equals(string6)) {
										item.string6 = "资源投资";
									} else if ("44".equals(string6)) {
										item.string6 = "企业管理和企业顾问";
									} else if ("45".equals(string6)) {
										item.string6 = "投资银行业务";
									}
									try {
										double tmp = Double.parseDouble(string3);
										if (string3Type.equals("101")) {
											item.string3 = tmp / 10000d + "";
										} else {
											item.string3 = tmp / 100d + "";
										}
									} catch (Exception e) {
										e.printStackTrace();
										item.string3 = string3;
									}
									item.string3Type = string3Type;
									item.string7 = string7;
									item.string4 = string4;
									item.notice = notice;

									list.add(item);
									Fragment_RecommendTemp fragment = Fragment_RecommendTemp.newInstance(item, i,
											len);

									listFragment.add(fragment);

								}
								if (listFragment.size() <= 0) {
									relative_hide.setVisibility(View.VISIBLE);
								} else {
									adapter2 = new GuideFragmentPagerAdapter(getChildFragmentManager(), listFragment);
									viewPager.setAdapter(adapter2);

								}
							}

						} else {
							relative_hide.setVisibility(View.VISIBLE);
							// Flag "2" triggers a re-login. count rises on each such reply, so
							// only the first two lead to reLogin and its toast; later ones just
							// show the placeholder.
							if (VolleyUtils.flag.equals("2")) {

								count++;
								if (count <= 2) {
									ReLoginUtils.newInstance().reLogin(mContext, Fragment_Recommend.this);
									Utils.showToast(VolleyUtils.msg);
								}
								return;
							}
						}

					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						PreferencesHelper.putBoolean("isNeed", false);// 恢复状态
						CustomProgressDialogUtils.dismissProcessDialog();
						relative_hide.setVisibility(View.VISIBLE);

						Utils.showToast("访问服务出错啦,呜呜!");
					}
				});
		// 8-second timeout with zero retries, so one slow reply goes straight to onErrorResponse.
		RetryPolicy retryPolicy = new DefaultRetryPolicy(8000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
		stringRequest.setRetryPolicy(retryPolicy);
		// Tagged with Configs.splash when added to the application's request queue.
		ShareApplication.getInstance().addToRequestQueue(stringRequest, Configs.splash);
	}

	@Override
	public void onResume() {
		super.onResume();
		// The two checks are independent, so with an empty cache and isNeed set, both can trigger
		// and two requests are sent.
		if ("".equals(PreferencesHelper.getString("recommendProducts")) || listFragment == null
				|| listFragment.size() <= 0) {
			stringRequestRecommend();
		}
		if (PreferencesHelper.getBoolean("isNeed")) {
			stringRequestRecommend();
		}
	}

	/**
	 * Lets the host receive the touch-intercept decisions made on page changes.
	 */
	public void setCallBack(CallBackIntercept mCallBack) {
		this.mCallBack = mCallBack;
	}

	public interface CallBackIntercept {
		public void setInterceptTouch(boolean isIntercept);
	}

	@Override
	public void loginSuccess() {
		stringRequestRecommend();
	}
}
