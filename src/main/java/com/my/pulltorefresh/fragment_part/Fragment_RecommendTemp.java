/*
 * Shows one recommended finance product as a full-screen card built from a serialized ListItem
 * passed through the fragment arguments. onCreateView inflates the layout once, and initData fills
 * it with names, amounts, rates, page dots and a buy button. For items whose string3Type is not
 * "101", onResume starts a HandlerThread whose runnable counts the rate up every 100 ms. Each tick
 * goes to CycleHandler, then setCycle formats it, and the main handler writes it into
 * tv_maturity_yield. onPause and onDestroy set the exit flag and quit that thread, and the next
 * onResume starts a fresh one from zero.
 */
package com.my.pulltorefresh.fragment_part;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.support.annotation.Nullable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.my.pulltorefresh.fragment.ListItem;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.belrobex.financial_management.R;
import com.belrobex.financial_management.activity.BaseFragment;
import com.belrobex.financial_management.activity.LoginActivity;
import com.belrobex.financial_management.activity.PurchaseActivity;
import com.belrobex.financial_management.utils.ImageLoaderUtils_nostra13;
import com.belrobex.financial_management.utils.PreferencesHelper;
import com.belrobex.financial_management.utils.Utils;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

public class Fragment_RecommendTemp extends BaseFragment {

	static Fragment_RecommendTemp newInstance;

	/**
	 * Set from getActivity() in onCreate; the click listener casts it to Activity for transitions.
	 */
	Context mContext;
	ListItem item;
	int position, size;
	/**
	 * Written by initData and, for non-"101" items, repeatedly by the animation through the main
	 * handler.
	 */
	TextView	tv_maturity_yield;
	View view;
	LinearLayout myContainer;
	ImageLoader imageLoader2;
	/**初始化Handler，HandlerThread*/
	CycleHandler cycleHandler;
	HandlerThread mHandlerThread;
	/**
	 * Message codes for the main handler: fail shows the unknown-rate text, success shows the
	 * SpannableString in msg.obj.
	 */
	final int fail = 501;
	final int success = 502;

	/**主要用于监听状态消息*/
	Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
            case fail:
            	tv_maturity_yield.setText("预期利率未知");
                break;
            case success:
            	try {
					// The cast fails for any obj that is not a SpannableString, and the catch then
					// falls back to the unknown-rate text.
					SpannableString ss = (SpannableString) msg.obj;
					tv_maturity_yield.setText(ss);
				} catch (Exception e) {
					e.printStackTrace();
					tv_maturity_yield.setText("预期利率未知");
				}
            	break;
            default:
                break;
            }
		};
	};

	/**
	 * Runs on mHandlerThread's looper; message 100 carries a formatted rate string and hands it to
	 * setCycle off the main thread.
	 */
	class CycleHandler extends Handler {

		public CycleHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 100:
				String cycle = (String) msg.obj;
				setCycle(cycle);
				break;

			default:
				break;
			}
		}
	}

	/**
	 * Shared stop flag: once true, any already-posted run does nothing and the tick chain ends.
	 */
	boolean exit = false;
	/**
	 * Current animated value in percent units, starting at 0 and reset on each resume.
	 */
	private double tempDouble = 0;

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		isVisible();
		super.setUserVisibleHint(false);
	}

	/**
	 * One animation tick, run on mHandlerThread; each tick that is still below the target reposts
	 * itself 100 ms later.
	 */
	Runnable run = new Runnable() {

		@Override
		public void run() {
			if (!exit) {
				try {// 将字符串转换成double 如果异常需要捕获
					double rate = Double.parseDouble(item.string3);
					// Counts up from 0 in steps of rate toward rate*100, one step per 100 ms, so
					// about 100 ticks. For string3 "0.065" the target is 6.5 and the texts go
					// 0.00, 0.07, 0.13 and so on. Each value is sent before it is incremented.
					if (tempDouble < rate * 100) {
						// Locale.US keeps "." as the decimal separator, which Double.parseDouble
						// in setCycle requires.
						DecimalFormat df = (DecimalFormat) NumberFormat.getInstance(Locale.US);
						df.applyPattern("0.00");
						Message message = cycleHandler.obtainMessage();
						message.what = 100;
						message.obj = df.format(tempDouble);
						cycleHandler.sendMessage(message);
						cycleHandler.postDelayed(run, 100);
						tempDouble += rate;
					} else {
						DecimalFormat df = (DecimalFormat) NumberFormat.getInstance(Locale.US);
						df.applyPattern("0.00");
						Message message = cycleHandler.obtainMessage();
						message.what = 100;
						message.obj = df.format(rate * 100);
						cycleHandler.sendMessage(message);
						tempDouble = rate * 100;
						exit = true;
					}
				} catch (NumberFormatException e) {
					e.printStackTrace();
					exit = true;
					Message mess = handler.obtainMessage();
					mess.what = fail;
					mess.obj = "预期利率未知";
					handler.sendMessage(mess);
				}
			}
		}
	};

	/**
	 * Packs the item, this card's index and the total card count into the arguments, which
	 * onCreate reads back.
	 */
	public static Fragment_RecommendTemp newInstance(ListItem item, int position, int size) {
		Fragment_RecommendTemp fragment = new Fragment_RecommendTemp();
		Bundle bundle = new Bundle();
		bundle.putSerializable("item", item);
		bundle.putInt("position", position);
		bundle.putInt("size", size);
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = getActivity();
		// The loader returned here displays both bank images in initData.
		imageLoader2=ImageLoaderUtils_nostra13.initImageLoader(mContext);
		Bundle arguments = getArguments();
		item = (ListItem) arguments.get("item");
		position = arguments.getInt("position");
		size = arguments.getInt("size");
	}
	/**初始化Handler，HandlerThread*/
	public void initHandler() {
		if (!item.string3Type.equals("101")) {
			exit = false;
			tempDouble = 0;
			mHandlerThread = new HandlerThread("mHandlerThread", Process.THREAD_PRIORITY_DEFAULT);
			mHandlerThread.start();
			cycleHandler = new CycleHandler(mHandlerThread.getLooper());
			cycleHandler.post(run);
		}
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		// The inflated view is kept across view recreation, so initData runs only once per
		// fragment instance.
		if (view == null) {
			myContainer = new LinearLayout(mContext);
			view = inflater.inflate(R.layout.listitem_recommend, null);
			// Minimum size is the whole display, so each card fills the screen.
			view.setMinimumHeight(((WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getHeight());
			view.setMinimumWidth(((WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getWidth());
			initData();
			myContainer.addView(view);
		} else {
			// Detaches the cached view from its previous container; a View can have only one
			// parent, and addView would otherwise throw IllegalStateException.
			myContainer.removeAllViews();
			myContainer = new LinearLayout(getActivity());
			myContainer.addView(view);
		}
		return myContainer;
	}
	/**根据解析数据填充界面*/
	private void initData() {

		TextView tv_string7_1 = (TextView) view.findViewById(R.id.tv_string7_1);
		TextView tv_string7_2 = (TextView) view.findViewById(R.id.tv_string7_2);
		ImageView iv_bank_icon = (ImageView) view.findViewById(R.id.iv_bank_icon);
		ImageView iv_bank_cover = (ImageView) view.findViewById(R.id.iv_bank_cover);
		TextView tv_raise_state = (TextView) view.findViewById(R.id.tv_raise_state);
		TextView tv_target_amount = (TextView) view.findViewById(R.id.tv_target_amount);
		tv_maturity_yield = (TextView) view.findViewById(R.id.tv_maturity_yield);
		TextView tv_monetary = (TextView) view.findViewById(R.id.tv_monetary);
		TextView tv_raise_num = (TextView) view.findViewById(R.id.tv_raise_num);
		TextView tv_maturity_duration = (TextView) view.findViewById(R.id.tv_maturity_duration);
		TextView tv_ensure = (TextView) view.findViewById(R.id.tv_ensure);
		TextView tv_name = (TextView) view.findViewById(R.id.tv_name);
		TextView tv_bank_title = (TextView) view.findViewById(R.id.tv_bank_title);
		TextView tv_1 = (TextView) view.findViewById(R.id.tv_1);
		TextView tv_2 = (TextView) view.findViewById(R.id.tv_2);
		TextView tv_3 = (TextView) view.findViewById(R.id.tv_3);
		TextView tv_4 = (TextView) view.findViewById(R.id.tv_4);
		TextView tv_5 = (TextView) view.findViewById(R.id.tv_5);
		TextView tv_6 = (TextView) view.findViewById(R.id.tv_6);
		TextView tv_notice = (TextView) view.findViewById(R.id.tv_notice);
		ProgressBar pb = (ProgressBar) view.findViewById(R.id.pb);
		LinearLayout linear_dot = (LinearLayout) view.findViewById(R.id.linear_dot);
		// A stored "true" for isAndroidHide hides the buy button; any other value, including none,
		// shows it.
		if("true".equals(PreferencesHelper.getString("isAndroidHide"))){
		  tv_ensure.setVisibility(View.GONE);
		}else{
		  tv_ensure.setVisibility(View.VISIBLE);
		}
		
		if (item.string3Type.equals("101") ) {
			tv_string7_1.setText("预期日息");
			tv_string7_2.setText("预期日息");
		} else {
			tv_string7_1.setText("预期年化收益率");
			tv_string7_2.setText("预期年化收益率");
		}
		try {
			// Only the first ";"-separated URL is shown; any exception, such as a null field, is
			// swallowed and the view keeps its current image.
			imageLoader2.displayImage(item.icon_bank.split(";")[0], iv_bank_icon, ImageLoaderUtils_nostra13.getFadeOptions(R.drawable.bg_default_listitem2, R.drawable.bg_default_listitem2, R.drawable.bg_default_listitem2));
		} catch (Exception e) {
		}
		try {
			imageLoader2.displayImage(item.cover_bank.split(";")[0], iv_bank_cover, ImageLoaderUtils_nostra13.getFadeOptions(R.drawable.bg_default_listitem1, R.drawable.bg_default_listitem1,R.drawable.bg_default_listitem1));
		} catch (Exception e) {
		}
		try {
			int monetaryInt = Integer.parseInt(item.monetary);
			int target_amountInt = Integer.parseInt(item.target_amount);
			// Integer percent of the target raised, capped at 100: 300 of 1000 gives 30. A zero
			// target gives 0.
			pb.setProgress(target_amountInt == 0 ? 0 : (int) Math.min(100, (long) monetaryInt * 100 / target_amountInt));
		} catch (NumberFormatException e) {
			e.printStackTrace();
			pb.setProgress(0);
		}

		tv_name.setText("".equals(item.name) ? "理财名称未知" : item.name);
		tv_bank_title.setText("".equals(item.title) ? "理财类型未知" : item.title);
		// Period is appended unchecked, with "天" (days) as the unit.
		tv_raise_state.setText("产品期限:"+item.period+"天");
		tv_target_amount.setText("".equals(item.target_amount) ? "筹集总数未知" : "目标筹集金额" + item.target_amount + "元");
		// For "101" items, a non-empty string7 is shown verbatim in small text; otherwise string3
		// is multiplied by 10000, so "0.0005" gives "5.0%%".
		if (item.string3Type.equals("101") ) {
			try {
				if(!"".equals(item.string7)){
					tv_maturity_yield.setText(item.string7);
					tv_maturity_yield.setTextSize(12f);
				}else{
					if (!"".equals(item.string3)) {
						double rate = Double.parseDouble(item.string3);
						DecimalFormat df = (DecimalFormat) NumberFormat.getInstance();
						df.applyPattern("0.0");
						String rateText = df.format(rate * 10000);
						SpannableString ss = new SpannableString(rateText + "%%");
						// The 20 px size span covers only the suffix after the number, from
						// rateText.length() to the end.
						ss.setSpan(new AbsoluteSizeSpan(20), rateText.length(), ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						tv_maturity_yield.setText(ss);
					}
				}
			} catch (NumberFormatException e) {
				// When parsing fails, the raw string3 is shown, or the unknown-rate text if it is
				// empty.
				tv_maturity_yield.setText("".equals(item.string3) ? "预期利率未知" : item.string3);//日息
			}
		} else {
			try {
				if (!"".equals(item.string3)) {
					// For other types string3 is a fraction shown as a percent: "0.065" gives
					// "6.50%". An empty string3 leaves the layout's text; onResume's animation
					// later overwrites it.
					double rate = Double.parseDouble(item.string3);
					DecimalFormat df = (DecimalFormat) NumberFormat.getInstance();
					df.applyPattern("0.00");
					String rateText = df.format(rate * 100);// 预期利率
					SpannableString ss = new SpannableString(rateText + "%");
					ss.setSpan(new AbsoluteSizeSpan(20), rateText.length(), ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					tv_maturity_yield.setText(ss);
				}
			} catch (NumberFormatException e) {
				tv_maturity_yield.setText("".equals(item.string3) ? "预期利率未知" : item.string3);
			}
		}
		tv_monetary.setText("".equals(item.monetary) ? "已筹金额未知" : item.monetary + "元");
		tv_raise_num.setText("".equals(item.raise_num) ? "购买人数未知" : item.raise_num + "份");
		tv_maturity_duration.setText("".equals(item.maturity_duration) ? "剩余时间未知" : item.maturity_duration);
		tv_1.setText("".equals(item.string1) ? "" : item.string1);
		tv_2.setText("".equals(item.string2) ? "" : item.string2);
		// tv_3 repeats the rate in plain text, using two decimals where the "101" headline uses
		// one.
		if (item.string3Type.equals("101") ) {
			if(!"".equals(item.string7)){
				tv_3.setText(item.string7);
				tv_3.setTextSize(10f);
			}else{
				try {
					DecimalFormat df = (DecimalFormat) NumberFormat.getInstance();
					df.applyPattern("0.00");
					double rate=Double.parseDouble(item.string3);
					String rateText=df.format(10000*rate);
					// An empty string3 fails parsing here and sets tv_3 to "" in the catch.
					tv_3.setText(rateText+"%%");
				} catch (NumberFormatException e) {
					e.printStackTrace();
					tv_3.setText("".equals(item.string3) ? "" : item.string3);//日息
				}
			}
		} else {
			try {
				if(!"".equals(item.string3)){
					double rate=Double.parseDouble(item.string3);
					DecimalFormat df = (DecimalFormat) NumberFormat.getInstance();
					df.applyPattern("0.00");
					String rateText=df.format(rate*100);// 预期利率
					tv_3.setText(rateText+"%");
				}
			} catch (NumberFormatException e) {
				tv_3.setText("".equals(item.string3) ? "" : item.string3+"%");
			}
		}
		tv_4.setText("".equals(item.string4) ? "" : item.string4);
		tv_5.setText("".equals(item.string5) ? "" : item.string5);
		tv_6.setText("".equals(item.string6) ? "" : item.string6);
		tv_notice.setText("".equals(item.notice) ? "" : item.notice);
		if("true".equals(PreferencesHelper.getString("isAndroidHide"))){
			  tv_notice.setVisibility(View.GONE);
		}else{
		      tv_notice.setVisibility(View.VISIBLE);
		}

		tv_ensure.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Both the logged-in flag and a non-empty user id are needed; otherwise the login
				// screen opens.
				if (PreferencesHelper.getBoolean("logined") && !"".equals(PreferencesHelper.getString("userid"))) {
					// Only raiseState "21" opens the purchase screen with this item; "22" and "23"
					// only show a toast, and any other state does nothing.
					if ("21".equals(item.raiseState)) {
						Intent intentPurchase = new Intent(mContext, PurchaseActivity.class);
						intentPurchase.putExtra("item", item);
						mContext.startActivity(intentPurchase);
						((Activity) mContext).overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
					} else if ("22".equals(item.raiseState)) {
						Utils.showToast("筹集已结束");
					} else if ("23".equals(item.raiseState)) {
						Utils.showToast("筹集即将发行,敬请期待");
					}
				} else {
					Intent intentLogin = new Intent(mContext, LoginActivity.class);
					mContext.startActivity(intentLogin);
					((Activity) mContext).overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
				}
			}
		});
		initDots(linear_dot);
		updateDot(linear_dot,position);
	}

	/**
	 * Adds size equal 6 dp dots; each dot after the first gets a 5 px left gap, so they sit in a
	 * row.
	 */
	private void initDots(LinearLayout linear_dot) {
		for (int i = 0; i < size; i++) {
			View view = new View(mContext);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(Utils.dip2px(mContext, 6f), Utils.dip2px(mContext, 6f));
			if (i != 0) {
				params.leftMargin = 5;
			}
			params.bottomMargin = 5;
			view.setLayoutParams(params);
			view.setBackgroundResource(R.drawable.selector_dot);
			linear_dot.addView(view);
		}
	}

	/**
	 * Enables only the dot at this card's index; an index outside 0..size-1 leaves every dot
	 * disabled.
	 */
	private void updateDot(LinearLayout linear_dot, int position) {
		int childCount = linear_dot.getChildCount();
		for (int i = 0; i < childCount; i++) {
			linear_dot.getChildAt(i).setEnabled(i == position);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		exit = true;
		try {
			// mHandlerThread is null for "101" items, and the resulting exception is caught here.
			mHandlerThread.quit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		exit = true;
		// onResume starts a new thread, so this one ends here with its queued ticks.
		if (mHandlerThread != null) {
			mHandlerThread.quit();
		}
	}

	@Override
    public void onResume() {
        super.onResume();
        exit = false;
        tempDouble = 0;
		try {
			initHandler();
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
	/**更新UI*/
	private void setCycle(String cycle) {
		try {
			// An empty string sends nothing, so the display keeps its previous value.
			if(!"".equals(cycle)){
				double value=Double.parseDouble(cycle);
				DecimalFormat df = (DecimalFormat) NumberFormat.getInstance();
				df.applyPattern("0.00"); 
				String valueText=df.format(value);
				SpannableString ss = new SpannableString(valueText+"%");
				ss.setSpan(new AbsoluteSizeSpan(20), valueText.length(), ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				Message mess = handler.obtainMessage();
				mess.what = success;
				mess.obj = ss;
				handler.sendMessage(mess);
			}
		} catch (Exception e) {
			Message mess = handler.obtainMessage();
			mess.what = fail;
			mess.obj = "预期利率未知";
			handler.sendMessage(mess);
		}
	}

}
