/*
 * Runs the app's home screen: it sets up the status bar, the layout and analytics, then reads
 * saved preferences to decide whether the login button, the notice badges and the side-panel icon
 * are shown. The recommend fragment is placed in the centre container through changeFragment, and
 * it calls back into setInterceptTouch to change the drag layout's intercept flag. A logged-in
 * state (the "logined" flag plus a non-empty "userid") lets the icon open the side panel;
 * otherwise the icon opens the login screen. Each resume decrypts the stored earnings and phone
 * number into the text views. A settings result with code 138 resets the login state, and two back
 * presses within 2000 ms leave the app.
 */
package com.belrobex.financial_management.activity;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.my.pulltorefresh.fragment_part.Fragment_Recommend;
import com.belrobex.financial_management.R;
import com.belrobex.financial_management.application.ShareApplication;
import com.belrobex.financial_management.broadcast.FinishBroadCastReceiver;
import com.belrobex.financial_management.customviews.CustomDragLayout;
import com.belrobex.financial_management.utils.PreferencesHelper;
import com.belrobex.financial_management.utils.RSAmethod;
import com.belrobex.financial_management.utils.Utils;
import com.belrobex.financial_management.utils.Y;
import com.umeng.analytics.AnalyticsConfig;
import com.umeng.analytics.MobclickAgent;
import com.umeng.fb.FeedbackAgent;
import com.umeng.message.IUmengRegisterCallback;
import com.umeng.message.IUmengUnregisterCallback;
import com.umeng.message.PushAgent;

/**
 * 首页
 * 
 */
public class HomePageActivity extends FragmentActivity
		implements Fragment_Recommend.CallBackIntercept {
	/** 退出的判断 */
	long exitTime;
	/** 自定义容器布局 */
	private CustomDragLayout mDragLayout;
	/** 登录 */
	private TextView tv_login;
	/** 推广是否有变化 */
	private TextView tv_left;
	/** 收益 */
	private TextView tv_total_earnings;
	/** 昨日收益 */
	private TextView tv_yesterday_earnings;
	/** 总购入金额 */
	private TextView tv_total_purchase;
	/** 消息的通知 */
	private TextView tv_message;
	/** 手机号 */
	private TextView tv_phone;
	/**友盟推送*/
	private PushAgent mPushAgent;
	/** 友盟意见反馈对象*/
	FeedbackAgent fb;
	/**接受Activity的广播*/
	private FinishBroadCastReceiver receiver;
	/** 图标，已登录时打开侧栏，否则跳转登录*/
	private  ImageView iv_icon;
	 /** 主页中间显示的Fragment */
    Fragment Center_mContent;
    /** 推荐组件Fragment */
    Fragment_Recommend fragment_1;
    int currentPostion = 0;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Utils.setTranslucentStatus(this, true);
		Utils.setStatusBarTintColor(this, getResources().getColor(R.color.color_main_title));
		setContentView(R.layout.homepage);
		initMobclickAgent();// 友盟 模式设置
		// initView must run before initData, because initData sets visibility on iv_icon,
		// tv_login, tv_left and tv_message, which are only assigned in initView.
		initView();// 初始化view
		initData();
        // The fragment is given this activity as its callback and shown at position 0, so it is
        // stored under the tag "viewid0"; onResume hands it the callback again.
        fragment_1=new Fragment_Recommend();
        fragment_1.setCallBack(this);
        changeFragment(fragment_1, 0);

		//退出注册
        ShareApplication.share.addActivity(this);
		//设置广播
		receiver = new FinishBroadCastReceiver();
		// The receiver only hears broadcasts with this custom action; onDestroy unregisters it.
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.belrobex.financial_management.HomepageActivity");
		registerReceiver(receiver, filter);
		//友盟推送
		initUmengPush();
		//友盟意见反馈
		initUmengFeedBack();
	}
	

	/**
	 * 初始化友盟意见反馈
	 */
	private void initUmengFeedBack() {
		 fb = new FeedbackAgent(this);
		    fb.sync();
		    //开启反馈推送
		    fb.openFeedbackPush();
		    // Push is enabled here without a callback; initUmengPush enables it again with
		    // mRegisterCallback.
		    PushAgent.getInstance(this).enable();
	}
	/** 是否注册成功 */
	public IUmengRegisterCallback mRegisterCallback = new IUmengRegisterCallback() {

		// The callback body is empty, so the registration id is not kept anywhere.
		@Override
		public void onRegistered(String registrationId) {
		}
	};
	/**
	 * Gets the shared push agent, reports the app start to it and enables push with the
	 * registration callback.
	 */
	private void initUmengPush() {
		mPushAgent = PushAgent.getInstance(this);
	    mPushAgent.onAppStart();
		mPushAgent.enable(mRegisterCallback);
	}
	
	/** 是否注销成功 */
	public IUmengUnregisterCallback mUnregisterCallback = new IUmengUnregisterCallback() {
		@Override
		public void onUnregistered(String registrationId) {
		}
	};

	/**
	 * Turns on debug mode, switches off automatic activity duration tracking, requests online
	 * config and enables encryption of analytics data; session timing comes from the
	 * onResume/onPause calls below.
	 */
	private void initMobclickAgent() {
		 //测试
		 MobclickAgent.setDebugMode(true);
		 MobclickAgent.openActivityDurationTrack(false);
		 MobclickAgent.updateOnlineConfig(this);
		 AnalyticsConfig.enableEncrypt(true);
	}

	private void initData() {
		if ("true".equals(PreferencesHelper.getString("isAndroidHide"))) {
			iv_icon.setVisibility(View.GONE);
		}
		// Because && binds tighter than ||, the button is hidden when (logined is true and userid
		// is not "") or isAndroidHide is "true"; a null userid also passes the non-empty test,
		// since "".equals(null) is false.
		if (PreferencesHelper.getBoolean("logined") && !"".equals(PreferencesHelper.getString("userid")) || "true".equals(PreferencesHelper.getString("isAndroidHide"))) {// 已登录或隐藏时不显示登录按钮
			tv_login.setVisibility(View.GONE);
		}
		// The persistent hasChange flag drives both badges together; it is only cleared by the
		// system-message entry in onClick.
		if (PreferencesHelper.getBoolean("hasChange")) {// 判断是否有推广的新通知
			tv_left.setVisibility(View.VISIBLE);
			tv_message.setVisibility(View.VISIBLE);
		} else {
			tv_left.setVisibility(View.GONE);
			tv_message.setVisibility(View.GONE);
		}
	}

	private void initView() {
		tv_total_earnings = (TextView) findViewById(R.id.tv_total_earnings);
		tv_yesterday_earnings = (TextView) findViewById(R.id.tv_yesterday_earnings);
		tv_total_purchase = (TextView) findViewById(R.id.tv_total_purchase);
		tv_phone = (TextView) findViewById(R.id.tv_phone);
		((TextView)findViewById(R.id.tv_main_title)).setText(getResources().getString(R.string.app_name));
		tv_left = (TextView) findViewById(R.id.tv_left);
		tv_message = (TextView) findViewById(R.id.tv_message);
		tv_login = (TextView) findViewById(R.id.tv_choose_right);// 登录
		tv_login.setText("登录");
		mDragLayout = (CustomDragLayout) findViewById(R.id.dl);
		// The intercept flag starts from the login state; later the fragment callback changes it,
		// and a logout result from settings sets it to false.
		if (PreferencesHelper.getBoolean("logined") && !"".equals(PreferencesHelper.getString("userid")) ) {
			mDragLayout.setInterceptTouch(true);
		} else {
			mDragLayout.setInterceptTouch(false);
		}
		mDragLayout.setDragListener(new CustomDragLayout.DragListener() {

			@Override
			public void onOpen() {// 打开后回调
			}

			@Override
			public void onDrag(float percent) {
			}

			@Override
			public void onClose() {// 关闭后回调
			}
		});
		iv_icon = (ImageView) findViewById(R.id.iv_icon);
		iv_icon.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// This is the same login test as in initView; opening the panel hides only the
				// tv_left badge, and hasChange stays set.
				if (PreferencesHelper.getBoolean("logined") && !"".equals(PreferencesHelper.getString("userid")) ) {
					mDragLayout.open();
					tv_left.setVisibility(View.GONE);
				} else {
					Intent intentLogin=new Intent(HomePageActivity.this,LoginActivity.class);
					startActivity(intentLogin);
					overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
				}
			}
		});
	}

	/**
	 * Dispatches on the clicked view's id; ids not listed fall through and do nothing.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_choose_right:// 跳转到登录
			Intent intentLogin=new Intent(this,LoginActivity.class);
			startActivity(intentLogin);
			overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
			break;
		case R.id.linear_my_finance:
			Intent intentFinance=new Intent(this,MyFinanceActivity.class);
			startActivity(intentFinance);
			overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
			break;
		case R.id.linear_message:// 系统消息
			// The flag is cleared before the badges are hidden, so initData also keeps them hidden
			// when the activity is created again.
			PreferencesHelper.putBoolean("hasChange", false);// 设置未被修改
			tv_message.setVisibility(View.GONE);
			tv_left.setVisibility(View.GONE);
			Intent intentMes=new Intent(this,SystemMessageActivity.class);
			startActivity(intentMes);
			overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
			break;
		case R.id.linear_notice:// 申购须知
			Intent intentNotice=new Intent(this,PurchaseNotesActivity.class);
			startActivity(intentNotice);
			overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
			break;
		case R.id.linear_set:// 设置
			Intent intentSet=new Intent(this,SettingActivity.class);
			// Request code 138 is the one onActivityResult checks for a logout.
			startActivityForResult(intentSet, 138);
			overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
			break;
		case R.id.linear_about:// 关于我们
			Intent intentAbout=new Intent(this,AboutActivity.class);
			startActivity(intentAbout);
			overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
			break;
		case R.id.linear_help:// 意见反馈
			Intent intentFAQ=new Intent(this,WebViewFAQ_Activity.class);
			intentFAQ.putExtra("url", "http://fb.umeng.com/feedback_sdk_webview/questions.html?appkey=YOUR_UMENG_APPKEY");
			startActivity(intentFAQ);
			overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
			break;
		}
	}

	/**
	 * 一个Fragment的替换
	 * 
	 * @param f
	 *            需要替换的View
	 * @param position
	 *            该替换的位置
	 */
	int oldposition = -1;// 判断点击的选择项是否改变

	/**
	 * Swaps the centre fragment only when the position changes. Example: the first call with
	 * position 0 sees oldposition -1 and finds no "viewid0" tag, so f is added under that tag; a
	 * repeat call with 0 does nothing. A switch to 1 detaches the current fragment, then attaches
	 * a fragment already tagged "viewid1" or adds f, and the f argument is ignored if one exists.
	 * commitAllowingStateLoss does not throw if the state is already saved.
	 */
	private void changeFragment(Fragment f, int position) {
		if (oldposition != position) {
			FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			findFragment = fm.findFragmentByTag("viewid" + position);
			if (Center_mContent != null) {// 放开原来选项
				ft.detach(Center_mContent);
			}
			oldposition = position;
			if (findFragment != null) {// 该View存在时
				ft.attach(findFragment);
				Center_mContent = findFragment;
			} else {// 该View的第一次加载的时候
				Center_mContent = f;
				ft.add(R.id.relative_center, Center_mContent, "viewid"
						+ position);
			}
			ft.commitAllowingStateLoss();
		}
	}

	 /**
	  * This field only holds the lookup result inside changeFragment.
	  */
	 Fragment findFragment = null;
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only a back key ACTION_DOWN is handled here; any other key or action goes to super.
		// Example: exitTime starts at 0, so the first press is more than 2000 ms later and shows
		// the toast; a second press 1500 ms after that goes to the home screen and ends the
		// process, while one 2500 ms after shows the toast again.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
				if ((System.currentTimeMillis() - exitTime) > 2000) {
					Toast.makeText(
							getApplicationContext(),
							this.getResources().getString(R.string.exit_message) + this.getResources().getString(R.string.app_name), Toast.LENGTH_LONG).show();// 显示提示提示用户退出
					exitTime = System.currentTimeMillis();
				} else {
					//这是退出到手机主界面
					Intent intent_home = new Intent(Intent.ACTION_MAIN);
					intent_home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent_home.addCategory(Intent.CATEGORY_HOME);
					startActivity(intent_home);
					finish();
					MobclickAgent.onKillProcess(this);
					System.exit(0);
				}
		} else {
			return super.onKeyDown(keyCode, event);
		}
		return true;
	}
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		fragment_1.setCallBack(this);//获取接口
		// The stored values are decrypted on every resume so the screen reflects changes made in
		// other activities; a decrypted text of "null" is shown as 0.
		String yesterdayEarnings=RSAmethod.rsaDecrypt(this,PreferencesHelper.getString("yesterdayEarnings"));//昨日收益
		String totalPurchase=RSAmethod.rsaDecrypt(this, PreferencesHelper.getString("totalPurchase"));//总购入金额
		String totalEarnings=RSAmethod.rsaDecrypt(this, PreferencesHelper.getString("totalEarnings"));//总收益
		String phone=RSAmethod.rsaDecrypt(this, PreferencesHelper.getString("phone"));//手机号
		tv_total_earnings.setText("null".equals(totalEarnings)?"0元":totalEarnings+"元");
		tv_yesterday_earnings.setText("null".equals(yesterdayEarnings)?"0元":yesterdayEarnings+"元");
		tv_total_purchase.setText("null".equals(totalPurchase)?"总买入金额:0元":"总买入金额:"+totalPurchase+"元");
	
		try {
			// The phone is masked to its first 3 and last 4 characters, so an 11-character value
			// shows 3 + "****" + 4. A null value or one shorter than 4 characters throws here and
			// is caught, leaving the previous text.
			tv_phone.setText("null".equals(phone)?"未知":phone.substring(0,3)+"****"+phone.substring(phone.length()-4,phone.length()));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * 重写它的暂停方法 友盟统计用户在线时长
	 */
	@Override
	protected void onPause() {
		super.onPause();
		// This pairs with MobclickAgent.onResume so the analytics session covers only the time the
		// screen is in the foreground.
		MobclickAgent.onPause(this);
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {
			// If unregistering throws, the removal from the shared activity list and the first log
			// line are skipped, and the error message is logged instead.
			unregisterReceiver(receiver);
			ShareApplication.share.removeActivity(this);
			Y.y("被广播杀死了");
		} catch (Exception e) {
			e.printStackTrace();
			Y.y("被广播杀死了:"+e.getMessage());
		}
	}
	/**
	 * 是否拦截触摸动作
	 * 
	 * @param isSetInterceptTouch
	 */
	@Override
	public void setInterceptTouch(boolean isSetInterceptTouch) {
		// The fragment calls this through CallBackIntercept to turn drag-layout touch interception
		// on or off.
		mDragLayout.setInterceptTouch(isSetInterceptTouch);
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 可以根据多个请求代码来作相应的操作
		if (resultCode == RESULT_OK && null !=data) {
			switch (requestCode) {
			case 138:
				tv_login.setVisibility(View.VISIBLE);
				mDragLayout.close();
				mDragLayout.setInterceptTouch(false);
				PreferencesHelper.putBoolean("logined", false);
				break;
			}
		}
	}
}
