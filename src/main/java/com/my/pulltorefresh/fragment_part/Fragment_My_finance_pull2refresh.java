/*
 * Shows the user's purchased financial products in a pull-to-refresh list. parseDataFields picks
 * the "myProducts" array out of a response object, and parseJson turns each element into a
 * ListItem. getListItemview then binds each ListItem to a listitem_my_finance row, replacing empty
 * fields with fallback text. onActivityCreated sets up the list for pull-down refresh only.
 * onResume and onPause bracket analytics page tracking under the same page name.
 */
package com.my.pulltorefresh.fragment_part;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.my.pulltorefresh.fragment.ListItem;
import com.my.pulltorefresh.fragment.Pull2RefreshListView2VolleyFragment;
import com.my.pulltorefresh.fragment.ViewHolder;
import com.my.pulltorefresh.pullableview.PullableListView2;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.belrobex.financial_management.R;
import com.belrobex.financial_management.config.Configs;
import com.belrobex.financial_management.utils.ImageLoaderUtils_nostra13;
import com.belrobex.financial_management.utils.Utils;
import com.belrobex.financial_management.utils.Y;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 用户投资的理财产品
 * 
 */
public class Fragment_My_finance_pull2refresh extends
		Pull2RefreshListView2VolleyFragment<ListItem> implements PullableListView2.OnLoadListener {

	ImageLoader imageLoader;
	private Context mContext;
	/**
	 * Created in onCreate and used by getListItemview for both row images. Rows must not bind
	 * before onCreate has run.
	 */
	ImageLoader imageLoader2;// nostra13

	/**
	 * @param userId
	 * @param type
	 *            后台接口使用
	 * @param key
	 *            用于请求后台接口时，识别不同接口之用
	 * */
	public static synchronized Fragment_My_finance_pull2refresh newInstance(
			String totalUrl, String userId, String type, String key) {
		// The values go to the constructor and are also stored in the arguments bundle under
		// "inter", "userId", "type" and "key". userId reaches only the bundle, because the
		// constructor takes no user id.
		final Fragment_My_finance_pull2refresh pcf = new Fragment_My_finance_pull2refresh(
				totalUrl, type, key);
		final Bundle args = new Bundle();
		args.putString("inter", totalUrl);
		args.putString("userId", userId);
		args.putString("type", type);
		args.putString("key", key);
		pcf.setArguments(args);
		return pcf;
	}

	public Fragment_My_finance_pull2refresh(String totalUrl, String type,
			String key) {
		super(totalUrl, type, key);
	}

	/** 系统重建时使用，接口名等从arguments中取 */
	public Fragment_My_finance_pull2refresh() {
		// Passes null for URL, type and key. Nothing in this class reads the arguments bundle
		// back.
		super(null, null, null);
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Registers this fragment so onLoad runs when the list asks for more data.
		lv_center.setOnLoadListener(this);
		lv_center.setLoadMoreBackgroundColor(getResources().getColor(
				R.color.default_text_blue));
		lv_center.setLoadMoreTextNoMore("你妹的，没有数据了!");
		lv_center.setLoadMoreText("点我查看更多");
		lv_center.setLoadMoreTextColor(getResources().getColor(R.color.white));
		lv_center.setLoadMoreTextSize(16);
		// Pull-up and auto-load are off, hasMoreData is false and the load-more footer is hidden.
		// Together these leave pull-down refresh as the only way to reload.
		lv_center.setCanPullUp(false);
		lv_center.setCanPullDown(true);
		lv_center.setAutoLoad(false);
		lv_center.setHasMoreData(false);
		lv_center.setLoadmoreVisible(false);
		// 设置 下拉 刷新时的界面提示
		pullToRefreshLayout.setPullDownContentText("下拉刷新数据");
		pullToRefreshLayout.setPullDownStateText("刷新成功");
		pullToRefreshLayout.setHeadViewBackgroundColor(getResources().getColor(R.color.black));
		pullToRefreshLayout.setPullDownContentTextSize(16);
		pullToRefreshLayout.setPullDownStateTextSize(12);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = getActivity();
		// Runs before the view exists, so the loader is ready by the time getListItemview binds
		// rows.
		imageLoader2 = ImageLoaderUtils_nostra13.initImageLoader(getActivity());
	}

	@Override
	public void onResume() {
		super.onResume();
		// The page name must match the one in onPause so analytics can pair start and end.
		MobclickAgent.onPageStart("Fragment_My_finance_pull2refresh");
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("Fragment_My_finance_pull2refresh");
	}

	/**
	 * 从父类获得JSONObject，由子类根据自身需求取 子数组部分
	 * */
	@Override
	public JSONArray parseDataFields(JSONObject json) {
		// optJSONArray gives null when "myProducts" is missing or is not an array.
		return json.optJSONArray("myProducts");
	}

	/***
	 * 从父类获得 JSONArray中的一行，由子类自身按需要解析并返回之
	 * */
	@Override
	public Object parseJson(JSONObject obj) {
		// Missing string keys, and those of a missing product, bank card or bank, become ""
		// through optString; getListItemview turns "" into fallback text.
		ListItem nl = new ListItem();
		//理财产品
		JSONObject objProduct = obj.optJSONObject("product");
		if (objProduct == null) {
			objProduct = new JSONObject();
		}
		//银行卡
		JSONObject objBankCard = obj.optJSONObject("bankCard");
		// Reads the bank from bankCard.bank. If either level is missing, an empty object is used,
		// so bank_name and bank_id come out as "".
		JSONObject objBank = objBankCard == null ? null : objBankCard.optJSONObject("bank");
		if (objBank == null) {
			objBank = new JSONObject();
		}
		//理财产品银行信息
		JSONObject objBank2 = objProduct.optJSONObject("bank");
		if (objBank2 == null) {
			objBank2 = new JSONObject();
		}

		nl.id = obj.optString("id", "");// 我的理财产品 id
		nl.title = objProduct.optString("productName", "");// 产品名称
		// The image base URL is always prepended. With no "logoLarge", icon_bank is just the base
		// URL, not "", so the row's image fallback applies rather than an empty-string check.
		nl.icon_bank = Configs.BASE_IMAGE_URL + objBank2.optString("logoLarge", "");// 银行logo
		nl.cover_bank = Configs.BASE_IMAGE_URL + objProduct.optString("imgUrl", "");// 介绍图
		nl.maturity_yield = objProduct.optString("expectedAnnualRate", "");// 预期年化收益率
		nl.monetary = obj.optString("purchaseAmount", "");// 购买金额
		nl.maturity_date = objProduct.optString("expireDate", "");// 到期日期
		nl.maturity_duration = objProduct.optString("survivorPeriod", "");// 投资期限
		nl.bank_name = objBank.optString("name", "");// 银行名称
		nl.bank_id = objBank.optString("id", "");// 银行id
		// The card number comes from the top-level "bankAccount", not from the bankCard object.
		nl.bankCode = obj.optString("bankAccount", "");// 银行卡号

		nl.benefitAmount = obj.optString("benefitAmount", "");
		// Logs the raw benefit amount for each parsed row.
		Y.y("benefitAmount:" + nl.benefitAmount);
		return nl;
	}

	@Override
	public void initAdapter(Context context, int itemLayoutId) {
		// Both parameters are ignored. The host activity and R.layout.listitem_my_finance are
		// always used.
		super.initAdapter(getActivity(), R.layout.listitem_my_finance);
	}

	/**
	 * getListItemview中可以方便设置 listview的子项view中的控件的属性值。
	 * 
	 * @return 这里直接返回null。
	 */
	@Override
	public View getListItemview(ViewHolder viewHolder, View view,
			final ListItem nl, final int position, ViewGroup parent) {
		try {
			// split(";")[0] keeps the first of several URLs; for example, base + "a.png;b.png"
			// loads base + "a.png". Any exception during the image load is swallowed so that text
			// binding still runs.
			imageLoader2.displayImage(nl.icon_bank.split(";")[0],
					(ImageView) viewHolder.getView(R.id.iv_bank_icon),
					ImageLoaderUtils_nostra13.getFadeOptions(
							R.drawable.bg_default_listitem2,
							R.drawable.bg_default_listitem2,
							R.drawable.bg_default_listitem2));
		} catch (Exception e) {
		}
		try {
			imageLoader2.displayImage(nl.cover_bank.split(";")[0],
					(ImageView) viewHolder.getView(R.id.iv_bank_cover),
					ImageLoaderUtils_nostra13.getFadeOptions(
							R.drawable.bg_default_listitem1,
							R.drawable.bg_default_listitem1,
							R.drawable.bg_default_listitem1));
		} catch (Exception e) {
		}
		String name = "";
		// Positions 0 to 9 get Chinese numeral labels. Later rows use the one-based number, so
		// position 12 shows "产品13".
		switch (position) {
		case 0:
			name = "产品一";
			break;
		case 1:
			name = "产品二";
			break;
		case 2:
			name = "产品三";
			break;
		case 3:
			name = "产品四";
			break;
		case 4:
			name = "产品五";
			break;
		case 5:
			name = "产品六";
			break;
		case 6:
			name = "产品七";
			break;
		case 7:
			name = "产品八";
			break;
		case 8:
			name = "产品九";
			break;
		case 9:
			name = "产品十";
			break;
		default:
			name = "产品" + (position + 1);
			break;
		}
		viewHolder.setText(R.id.tv_type, name);
		viewHolder.setText(R.id.tv_title, nl.title);

		try {
			// An empty benefitAmount shows "0元". Any other value is shown as is with "元" appended,
			// for example "35.5" shows "35.5元".
			viewHolder.setText(R.id.tv_maturity_yield,
					"".equals(nl.benefitAmount) ? 0 + "元"
							: nl.benefitAmount + "元");
		} catch (NumberFormatException e) {
			e.printStackTrace();
			viewHolder.setText(R.id.tv_maturity_yield, 0 + "元");
		}
		// Each text field below replaces "" with fixed fallback text.
		viewHolder.setText(R.id.tv_monetary, "".equals(nl.monetary) ? 0 + "元"
				: nl.monetary + "元");
		viewHolder.setText(R.id.tv_maturity_date,
				"".equals(nl.maturity_date) ? "2020/01/01" : nl.maturity_date);
		// The unit "天" is appended only when a duration exists, so "90" shows "90天" while an empty
		// value shows a bare "0".
		viewHolder.setText(R.id.tv_maturity_duration,
				"".equals(nl.maturity_duration) ? 0 + "" : nl.maturity_duration
						+ "天");
		viewHolder.setText(R.id.tv_bank_name, "".equals(nl.bank_name) ? "银行未知"
				: nl.bank_name);
		viewHolder.setText(R.id.tv_bank_id, "".equals(nl.bankCode) ? "卡号未知"
				: nl.bankCode);

		return null;
	}

	/**
	 * 显示预订确认框
	 * 
	 */
	private void showDialogOrder(int balance, int pricePerHour) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(
				getActivity());

		final View view = LayoutInflater.from(getActivity()).inflate(
				R.layout.inflater_order, null);

		TextView tv_title = (TextView) view.findViewById(R.id.tv_title);
		TextView tv_subcribe = (TextView) view.findViewById(R.id.tv_subcribe);
		TextView tv_recharge = (TextView) view.findViewById(R.id.tv_recharge);
		TextView tv_content = (TextView) view.findViewById(R.id.tv_content);

		int hour = 0;
		try {
			hour = balance / pricePerHour;
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (pricePerHour <= 0) {
			hour = 0;
		}
		String hou = hour + "";
		SpannableString spannableString = new SpannableString("你的余额只够预订"
				+ hou + "个小时的车位,\n是否继续？");
		spannableString.setSpan(
				new ForegroundColorSpan(getResources().getColor(
						R.color.color_main_title)), 8, 11 + hou.length(),
				Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
		tv_content.setText(spannableString);

		builder.setView(view);

		final AlertDialog dialog = builder.create();
		tv_subcribe.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		tv_recharge.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Utils.showToast("充值");
				dialog.dismiss();
			}
		});
		dialog.show();
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
			}
		});
	}

	@Override
	public void onLoad(PullableListView2 pullableListView2) {
		// Ends the footer's loading state first, then redraws rows from the adapter's current
		// data.
		lv_center.finishLoading();
		adapter.notifyDataSetChanged();
		// Once the list reports 30 or more entries, more data is switched off. Since hasMoreData
		// is already false from onActivityCreated, this keeps it off.
		if (lv_center.getCount() >= 30) {
			lv_center.setHasMoreData(false);// 不加载更多数据
			return;
		}
	}
}
