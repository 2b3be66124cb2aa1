/*
 * Collects an SMS verification code for a bank-card purchase and submits the purchase to the
 * server. Card, identity and order data arrive as intent extras in initIntent. onClick either
 * requests a code through getCaptcha or, once isLegal passes, sends the order through
 * stringRequestPurchase. Both requests go through VolleyUtils, whose static flag, msg and
 * dataBodyString are filled by parseJson and read right after it. The "captcha_last_clicked"
 * preference and MyCountDownTimer keep the code button disabled for up to 60 seconds, even when
 * the screen is reopened, and the failure paths reset both. A result popup then closes this screen
 * and the earlier purchase screens still registered in the shared activity list.
 */
package com.belrobex.financial_management.activity;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.my.pulltorefresh.fragment.ListItem;
import com.belrobex.financial_management.R;
import com.belrobex.financial_management.application.ShareApplication;
import com.belrobex.financial_management.config.Configs;
import com.belrobex.financial_management.customviews.OverScrollView;
import com.belrobex.financial_management.other.StringRequestSession;
import com.belrobex.financial_management.utils.CustomProgressDialogUtils;
import com.belrobex.financial_management.utils.PicToastUtil;
import com.belrobex.financial_management.utils.PreferencesHelper;
import com.belrobex.financial_management.utils.RSAmethod;
import com.belrobex.financial_management.utils.ReLoginUtils;
import com.belrobex.financial_management.utils.Utils;
import com.belrobex.financial_management.utils.VolleyUtils;
import com.belrobex.financial_management.utils.Y;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class PaymentVerificationActivity extends BaseMobclickAgentActivity {
	private ListItem item;
	/**
	 * These stay null when the extras are missing, because initIntent swallows the exception.
	 * validDate and cvv2 go into the purchase request as received.
	 */
	private String phone, identify, bank_owner, bank_id, bankBindId, bankCode, money, duration, cardType, validDate, cvv2;
	private TextView tv_get_captcha;
	private EditText et_captcha;
	/**
	 * Full 60-second countdown started each time a code is requested. A failed captcha response or
	 * a failed purchase response cancels it, so the button becomes clickable at once.
	 */
	private MyCountDownTimer myCountDownTimer;
	/**
	 * Holds whichever result popup was shown last; the popup buttons dismiss through this field.
	 */
	private PopupWindow popwindow;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.payment_verification);
		Utils.setTranslucentStatus(this, true);
		Utils.setStatusBarTintColor(this, getResources().getColor(R.color.color_main_title));
		// initView must run before initData, because a resumed countdown updates tv_get_captcha on
		// every tick and needs that view already found.
		initIntent();
		initView();
		initData();
		myCountDownTimer = new MyCountDownTimer(60 * 1000, 1000);
		// Registers in the shared activity list that the result popups query; onDestroy removes it
		// again.
		ShareApplication.share.addActivity(this);
	}

	private void initIntent() {
		// A missing extras bundle throws at the first get, and a wrong-typed extra throws at its
		// cast, so every field from that point on stays null. isLegal later checks only the phone
		// among these fields.
		try {
			Intent intent = getIntent();
			Bundle extras = intent.getExtras();
			item = (ListItem) extras.get("item");
			phone = (String) extras.get("phone");
			identify = (String) extras.get("identify");
			bank_owner = (String) extras.get("bank_owner");
			bank_id = (String) extras.get("bank_id");
			bankBindId = (String) extras.get("bankBindId");
			bankCode = (String) extras.get("bankCode");
			money = (String) extras.get("money");
			duration = (String) extras.get("duration");
			cardType = (String) extras.get("cardType");
			validDate = extras.getString("validDate");
			cvv2 = extras.getString("cvv2");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Resume the captcha countdown if the last request was less than a minute ago
	private void initData() {
		long last = PreferencesHelper.getLong("captcha_last_clicked");
		long currentTimeMillis = System.currentTimeMillis();
		// Example: a code requested 20 000 ms ago gives difference 20 000 and diff (60 000 - 20
		// 000) / 1 000 = 40, so a 40-second timer starts. A stored 0, written by the failure paths
		// and after a purchase response, makes difference huge and skips the resume. A request 59
		// 500 ms ago gives diff 0, which is also skipped. A stored time later than now gives a
		// negative difference and a countdown above 60 seconds.
		long difference = currentTimeMillis - last;
		int diff = (int) ((60 * 1000 - difference) / 1000);
		if (difference < (60 * 1000) && diff >= 1) {
			// This timer is separate from myCountDownTimer, and cancelling the field does not stop
			// it; both drive the same button through onTick and onFinish.
			MyCountDownTimer timer = new MyCountDownTimer(diff * 1000, 1000);
			timer.start();
		}
	}

	private void initView() {
		((TextView) findViewById(R.id.tv_title)).setText("支付验证");
		et_captcha = (EditText) findViewById(R.id.et_captcha);
		tv_get_captcha = (TextView) findViewById(R.id.tv_get_captcha);
		// Touches on the title bar or the root layout hide the keyboard. The listener returns
		// false, so those views still handle the touch themselves.
		findViewById(R.id.relative_total_bar).setOnTouchListener(ontouch);
		findViewById(R.id.linear_root).setOnTouchListener(ontouch);
		OverScrollView overScrollView = (OverScrollView) findViewById(R.id.overScrollView);
		overScrollView.setOverScrollTinyListener(new OverScrollView.OverScrollTinyListener() {
			@Override
			public void scrollLoosen() {

			}

			@Override
			public void scrollDistance(int tinyDistance, int totalDistance) {
				Utils.isCloseSoftInputMethod(PaymentVerificationActivity.this, et_captcha, true);
			}
		});
	}

	@Override
	public String getPageName() {
		return "PaymentVerificationActivity";
	}

	View.OnTouchListener ontouch = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			Utils.isCloseSoftInputMethod(PaymentVerificationActivity.this, et_captcha, true);
			return false;
		}
	};

	/**
	 * Dispatches on the clicked view id. The method is public and is not registered with
	 * setOnClickListener anywhere in this class.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_sure:
			Utils.isCloseSoftInputMethod(PaymentVerificationActivity.this, et_captcha, true);
			if (isLegal()) {
				stringRequestPurchase();
			}
			break;
		case R.id.tv_get_captcha:
			Utils.isCloseSoftInputMethod(PaymentVerificationActivity.this, et_captcha, true);
			// With no bank phone number the code button only shows a toast; no timestamp is stored
			// and no countdown starts.
			if (null == phone || "".equals(phone)) {
				PicToastUtil.showPicToast(this, "未获取到银行预留号码!");
				break;
			}
			new Thread(new Runnable() {
				@Override
				public void run() {
					// The timestamp is stored before the request is sent, so reopening the screen
					// resumes the countdown even while the request is still pending. The phone is
					// also stored RSA-encrypted under "phoneTemp".
					PreferencesHelper.putLong("captcha_last_clicked", System.currentTimeMillis());
					PreferencesHelper.putString("phoneTemp", RSAmethod.rsaEncrypt(PaymentVerificationActivity.this, phone));
					getCaptcha(phone);
					myCountDownTimer.start();
				}
			}).start();
			break;
		case R.id.iv_back:
			Utils.isCloseSoftInputMethod(PaymentVerificationActivity.this, et_captcha, true);
			finish();
			break;
		}
	}

	/**
	 * Sends the entered code and every card field from the intent, then branches on payStatus. A
	 * server-reported failure resets the stored timestamp, the countdown and the button, so a new
	 * code can be requested. A network error only shows a toast and closes the progress dialog.
	 */
	private void stringRequestPurchase() {
		CustomProgressDialogUtils.showProcessDialog(this, "正在购买。。");
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("phone", phone);
			jsonObject.put("name", bank_owner);
			// A cardType of "0" is sent as "11"; any other value, including null, is sent as "10".
			jsonObject.put("cardType", "0".equals(cardType) ? "11" : "10");
			jsonObject.put("certificateType", "50");
			jsonObject.put("certificateNo", identify);
			jsonObject.put("productId", item.id);
			jsonObject.put("verifyCode", et_captcha.getText().toString());
			jsonObject.put("purchaseAmount", money);
			jsonObject.put("bankCardId", bankBindId);
			jsonObject.put("bankAccount", bankCode);
			jsonObject.put("bankId", bank_id);
			jsonObject.put("validDate", validDate);
			jsonObject.put("cvv2", cvv2);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		HashMap<String, String> params = VolleyUtils.returnParams(jsonObject, Configs.purchase_finance);
		// keyFinal is static and is read right after returnParams builds this request's
		// parameters. Copying it into a final local lets the response be parsed with this
		// request's key even if another request changes the static field in the meantime.
		final String keyfin = VolleyUtils.keyFinal;
		StringRequestSession stringRequest = new StringRequestSession(VolleyUtils.keyFinal, Request.Method.POST, Configs.BASE_SERVER_URL, params, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				CustomProgressDialogUtils.dismissProcessDialog();
				Y.y("stringRequestPurchase:" + response);
				CustomProgressDialogUtils.dismissProcessDialog();
				// parseJson fills the static flag, msg and dataBodyString, so it must run before
				// any of them is read below.
				VolleyUtils.parseJson(response, keyfin);
				String payStatus = VolleyUtils.optString(VolleyUtils.dataBodyString, "payStatus");
				String payResult = VolleyUtils.optString(VolleyUtils.dataBodyString, "payResult");
				// A successful response always clears the stored timestamp, so the next visit
				// starts without a countdown. Only payStatus values "10" to "13" produce feedback;
				// any other value shows nothing and leaves the screen as it is. An empty payResult
				// falls back to a fixed message.
				if (Configs.SUCCESS.equals(VolleyUtils.flag)) {
					PreferencesHelper.putLong("captcha_last_clicked", 0);
					if ("10".equals(payStatus)) {
						PicToastUtil.showPicToast(PaymentVerificationActivity.this, "".equals(payResult) ? "购买失败！" : payResult, Gravity.BOTTOM, Utils.dip2px(PaymentVerificationActivity.this, 20));
						showPopFail("购买失败", payResult);
					} else if ("11".equals(payStatus)) {
						showPopSuccess("购买成功！");
					} else if ("12".equals(payStatus)) {
						showPopSuccess("提交成功，等待扣款！");
					} else if ("13".equals(payStatus)) {
						PicToastUtil.showPicToast(PaymentVerificationActivity.this, "".equals(payResult) ? "支付时发生错误！" : payResult);
					}
				} else {
					PicToastUtil.showPicToast(PaymentVerificationActivity.this, "".equals(VolleyUtils.msg) ? "购买失败！" : VolleyUtils.msg);
					PreferencesHelper.putLong("captcha_last_clicked", 0);
					if (null != myCountDownTimer) myCountDownTimer.cancel();
					tv_get_captcha.setText("获取验证码");
					tv_get_captcha.setBackgroundDrawable(getResources().getDrawable(R.drawable.selector_bg_captcha_clickable));
					tv_get_captcha.setTextColor(getResources().getColor(R.color.white));
					tv_get_captcha.setClickable(true);
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Utils.showToast("访问服务出错啦,呜呜!");
				CustomProgressDialogUtils.dismissProcessDialog();
			}
		});
		// 8 000 ms timeout and zero retries, so a timed-out purchase is not resent automatically.
		RetryPolicy retryPolicy = new DefaultRetryPolicy(8000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
		stringRequest.setRetryPolicy(retryPolicy);
		ShareApplication.getInstance().addToRequestQueue(stringRequest, Configs.purchase_finance);
	}

	/**
	 * Requests the SMS code for the given number with request type "63". On a server failure or a
	 * network error it clears the stored timestamp, cancels myCountDownTimer and restores the
	 * button's label, background, colour and clickability, so the user can ask again at once.
	 */
	private void getCaptcha(String phone) {
		CustomProgressDialogUtils.showProcessDialog(this, "正在获取验证码。。");
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("phone", phone);
			jsonObject.put("type", "63");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		HashMap<String, String> params = VolleyUtils.returnParams(jsonObject, Configs.captcha_payverify);
		Y.y("getCaptcha_params:" + params.toString());
		final String keyfin = VolleyUtils.keyFinal;
		StringRequestSession stringRequest = new StringRequestSession(VolleyUtils.keyFinal, Request.Method.POST, Configs.BASE_SERVER_URL, params, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				Y.y("getCaptcha_response:" + response);
				CustomProgressDialogUtils.dismissProcessDialog();
				VolleyUtils.parseJson(response, keyfin);
				if (Configs.SUCCESS.equals(VolleyUtils.flag)) {
					PicToastUtil.showPicToast(PaymentVerificationActivity.this, "".equals(VolleyUtils.msg) ? "获取验证码成功！" : VolleyUtils.msg);
				} else {
					PicToastUtil.showPicToast(PaymentVerificationActivity.this, "".equals(VolleyUtils.msg) ? "未能获取验证码！" : VolleyUtils.msg);
					PreferencesHelper.putLong("captcha_last_clicked", 0);
					if (null != myCountDownTimer) myCountDownTimer.cancel();
					tv_get_captcha.setText("获取验证码");
					tv_get_captcha.setBackgroundDrawable(getResources().getDrawable(R.drawable.selector_bg_captcha_clickable));
					tv_get_captcha.setTextColor(getResources().getColor(R.color.white));
					tv_get_captcha.setClickable(true);
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Utils.showToast("访问服务出错啦,呜呜!");
				CustomProgressDialogUtils.dismissProcessDialog();
				PreferencesHelper.putLong("captcha_last_clicked", 0);
				if (null != myCountDownTimer) myCountDownTimer.cancel();
				tv_get_captcha.setText("获取验证码");
				tv_get_captcha.setBackgroundDrawable(getResources().getDrawable(R.drawable.selector_bg_captcha_clickable));
				tv_get_captcha.setTextColor(getResources().getColor(R.color.white));
				tv_get_captcha.setClickable(true);
			}
		});
		RetryPolicy retryPolicy = new DefaultRetryPolicy(8000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
		stringRequest.setRetryPolicy(retryPolicy);
		ShareApplication.getInstance().addToRequestQueue(stringRequest, Configs.captcha_payverify);
	}

	/**
	 * Checks in order that the phone is present, that it is in mobile format, and that a code was
	 * entered; the first failing check shows a toast and stops. Both later failures move focus to
	 * the code field and call the input helper with false instead of true. Returns true only when
	 * all three checks pass.
	 */
	private boolean isLegal() {
		boolean isLegal = false;
		if (null != phone && !"".equals(phone)) {
			if (!Utils.isMobileNO(phone)) {
				PicToastUtil.showPicToast(this, "银行预留号格式不正确!");
				et_captcha.requestFocus();
				Utils.isCloseSoftInputMethod(PaymentVerificationActivity.this, et_captcha, false);
			} else if (null != et_captcha.getText() && null != et_captcha.getText().toString() && !"".equals(et_captcha.getText().toString())) {
				isLegal = true;
			} else {
				PicToastUtil.showPicToast(this, "请输入验证码!");
				et_captcha.requestFocus();
				Utils.isCloseSoftInputMethod(PaymentVerificationActivity.this, et_captcha, false);
			}
		} else {
			PicToastUtil.showPicToast(this, "为获取银行预留号!");
		}
		return isLegal;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		ShareApplication.share.removeActivity(this);
	}

	/**
	 * The popup fills the window and takes focus. Touching outside it or tapping the ensure button
	 * dismisses it, and all follow-up work runs in the dismiss listener.
	 */
	private void showPopSuccess(String tip) {
		View view = LayoutInflater.from(this).inflate(R.layout.inflater_pop_success, null);
		popwindow = new PopupWindow(view, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, true);
		popwindow.setAnimationStyle(R.style.popWindowAnim);
		popwindow.setBackgroundDrawable(new BitmapDrawable());
		popwindow.setOutsideTouchable(true);
		popwindow.setFocusable(true);

		Animation animation = AnimationUtils.loadAnimation(this, R.animator.second_mark_rotate_n);
		animation.setFillEnabled(true);
		animation.setFillAfter(true);
		// On dismiss it sets "isNeed", calls reLogin, brings MyFinanceActivity to the front and
		// finishes this screen. Then, for each of PatternOfPaymentActivity, BankVerifyActivity and
		// PurchaseActivity still in the shared list, it removes that activity and broadcasts an
		// action named after it.
		popwindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				PreferencesHelper.putBoolean("isNeed", true);
				ReLoginUtils.newInstance().reLogin(PaymentVerificationActivity.this);
				Intent intentFinance = new Intent(PaymentVerificationActivity.this, MyFinanceActivity.class);
				intentFinance.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivity(intentFinance);
				overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
				finish();
				if (ShareApplication.share.hasActivity(PatternOfPaymentActivity.class)) {
					ShareApplication.share.removeActivity(PatternOfPaymentActivity.class);
					Intent intentBroadcast = new Intent();
					intentBroadcast.setAction("com.belrobex.financial_management.PatternOfPaymentActivity");
					sendBroadcast(intentBroadcast);
				}
				if (ShareApplication.share.hasActivity(BankVerifyActivity.class)) {
					ShareApplication.share.removeActivity(BankVerifyActivity.class);
					Intent intentBroadcast = new Intent();
					intentBroadcast.setAction("com.belrobex.financial_management.BankVerifyActivity");
					sendBroadcast(intentBroadcast);
				}
				if (ShareApplication.share.hasActivity(PurchaseActivity.class)) {
					ShareApplication.share.removeActivity(PurchaseActivity.class);
					Intent intentBroadcast = new Intent();
					intentBroadcast.setAction("com.belrobex.financial_management.PurchaseActivity");
					sendBroadcast(intentBroadcast);
				}
			}
		});
		TextView tv_ensure = (TextView) view.findViewById(R.id.tv_ensure);
		TextView tv_title = (TextView) view.findViewById(R.id.tv_title);
		tv_title.setText(tip);

		tv_ensure.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				popwindow.dismiss();
			}
		});
		popwindow.showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, 0);
	}

	/**
	 * Shows the failure title and the server's payResult text. Dismissing by any route removes
	 * this screen from the shared list and finishes it; the cancel button dismisses and then also
	 * runs gotoHomePageActivity.
	 */
	private void showPopFail(String title, String content) {
		View view = LayoutInflater.from(this).inflate(R.layout.inflater_pop_fail, null);
		popwindow = new PopupWindow(view, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, true);
		popwindow.setAnimationStyle(R.style.popWindowAnim);
		popwindow.setBackgroundDrawable(new BitmapDrawable());
		popwindow.setOutsideTouchable(true);
		popwindow.setFocusable(true);

		Animation animation = AnimationUtils.loadAnimation(this, R.animator.second_mark_rotate_n);
		animation.setFillEnabled(true);
		animation.setFillAfter(true);
		popwindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				if (ShareApplication.share.hasActivity(PaymentVerificationActivity.class)) {
					ShareApplication.share.removeActivity(PaymentVerificationActivity.this);
				}
				finish();
				overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
			}
		});

		TextView tv_ensure = (TextView) view.findViewById(R.id.tv_ensure);
		TextView tv_title = (TextView) view.findViewById(R.id.tv_title);
		TextView tv_cancel = (TextView) view.findViewById(R.id.tv_cancel);
		TextView tv_content = (TextView) view.findViewById(R.id.tv_content);
		tv_title.setText(title);
		tv_content.setText(content);
		tv_ensure.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				popwindow.dismiss();
			}
		});
		tv_cancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				popwindow.dismiss();
				gotoHomePageActivity();
			}
		});
		popwindow.showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, 0);
	}

	/**
	 * Performs the same clean-up as the success popup's dismiss, but brings HomePageActivity to
	 * the front instead of MyFinanceActivity.
	 */
	private void gotoHomePageActivity() {
		PreferencesHelper.putBoolean("isNeed", true);
		ReLoginUtils.newInstance().reLogin(PaymentVerificationActivity.this);
		Intent intentHome = new Intent(PaymentVerificationActivity.this, HomePageActivity.class);
		intentHome.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(intentHome);
		overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
		finish();
		if (ShareApplication.share.hasActivity(PatternOfPaymentActivity.class)) {
			ShareApplication.share.removeActivity(PatternOfPaymentActivity.class);
			Intent intentBroadcast = new Intent();
			intentBroadcast.setAction("com.belrobex.financial_management.PatternOfPaymentActivity");
			sendBroadcast(intentBroadcast);
		}
		if (ShareApplication.share.hasActivity(BankVerifyActivity.class)) {
			ShareApplication.share.removeActivity(BankVerifyActivity.class);
			Intent intentBroadcast = new Intent();
			intentBroadcast.setAction("com.belrobex.financial_management.BankVerifyActivity");
			sendBroadcast(intentBroadcast);
		}
		if (ShareApplication.share.hasActivity(PurchaseActivity.class)) {
			ShareApplication.share.removeActivity(PurchaseActivity.class);
			Intent intentBroadcast = new Intent();
			intentBroadcast.setAction("com.belrobex.financial_management.PurchaseActivity");
			sendBroadcast(intentBroadcast);
		}
	}

	/**
	 * Disables the code button while counting and re-enables it when done. Used both by the field
	 * timer and by the resume timer from initData.
	 */
	private class MyCountDownTimer extends CountDownTimer {
		public MyCountDownTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			// The label here differs from the one the failure paths restore; background, colour
			// and clickability match theirs.
			tv_get_captcha.setText("重新获取");
			tv_get_captcha.setBackgroundDrawable(getResources().getDrawable(R.drawable.selector_bg_captcha_clickable));
			tv_get_captcha.setTextColor(getResources().getColor(R.color.white));
			tv_get_captcha.setClickable(true);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			tv_get_captcha.setClickable(false);
			tv_get_captcha.setBackgroundDrawable(getResources().getDrawable(R.drawable.selector_bg_captcha));
			tv_get_captcha.setTextColor(getResources().getColor(R.color.default_text_etc));
			// Integer division truncates the remaining time, so 59 400 ms left shows as 59
			// seconds.
			tv_get_captcha.setText(millisUntilFinished / 1000 + "秒");
		}
	}
}
