/*
 * Login screen: it checks the phone and password, then posts them with the stored device token to
 * the login endpoint. On success it stores the user's data in preferences, replaces any tracked
 * home page and opens a new HomePageActivity. A failure whose message mentions "device" refreshes
 * the token and resends, up to three times. The activity is registered with ShareApplication and a
 * broadcast receiver in onCreate, and both are removed in onDestroy.
 */
package com.belrobex.financial_management.activity;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.belrobex.financial_management.R;
import com.belrobex.financial_management.application.ShareApplication;
import com.belrobex.financial_management.broadcast.FinishBroadCastReceiver;
import com.belrobex.financial_management.config.Configs;
import com.belrobex.financial_management.customviews.OverScrollView;
import com.belrobex.financial_management.other.StringRequestSession;
import com.belrobex.financial_management.utils.CustomProgressDialogUtils;
import com.belrobex.financial_management.utils.PicToastUtil;
import com.belrobex.financial_management.utils.PreferencesHelper;
import com.belrobex.financial_management.utils.RSAmethod;
import com.belrobex.financial_management.utils.Utils;
import com.belrobex.financial_management.utils.VolleyUtils;
import com.belrobex.financial_management.utils.Y;
import com.umeng.message.UmengRegistrar;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 程序的登录界面
 */
public class LoginActivity extends BaseMobclickAgentActivity {
	private TextView tv_register;
	private EditText et_phone;
	private EditText et_password;
	private TextView tv_forget_password;
	private TextView tv_notice;
	/**
	 * Registered in onCreate for the LoginActivity action and unregistered in onDestroy.
	 */
	private FinishBroadCastReceiver receiver;
	/**
	 * Counts automatic resends after a device-related failure. It starts at 0 and each resend
	 * increments it, so values 0, 1 and 2 resend, and at 3 the error is shown instead: at most
	 * four requests per activity instance.
	 */
	private int tryCount = 0;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);

		Utils.setTranslucentStatus(this, true);

		Utils.setStatusBarTintColor(this,
				getResources().getColor(R.color.color_main_title));

		// initView must run first because initData reads et_phone, et_password and tv_notice.
		initView();
		initData();

		// Adds this activity to ShareApplication's list; onDestroy removes it.
		ShareApplication.share.addActivity(this);
		// 注册广播
		receiver = new FinishBroadCastReceiver();
		IntentFilter filter = new IntentFilter();
		// Any broadcast with this action reaches FinishBroadCastReceiver while the activity is
		// alive.
		filter.addAction("com.belrobex.financial_management.LoginActivity");
		registerReceiver(receiver, filter);
	}

	/**
	 * 初始化数据
	 */
	private void initData() {
		((OverScrollView) findViewById(R.id.overScrollView))
				.setOverScrollTinyListener(new OverScrollView.OverScrollTinyListener() {

					@Override
					public void scrollLoosen() {
					}

					@Override
					public void scrollDistance(int tinyDistance,
							int totalDistance) {
						// Any overscroll drag hides the soft keyboard.
						Utils.isCloseSoftInputMethod(LoginActivity.this,
								et_phone, true);
					}
				});

		// Reads back the phone that a successful login stored through rsaEncrypt, to prefill the
		// field.
		String phone = RSAmethod.rsaDecrypt(this,
				PreferencesHelper.getString("phone"));

		// Only with a saved phone: cursor goes to the end of the number, focus moves to the
		// password and the keyboard opens.
		if (!"".equals(phone)) {
			et_phone.setText(phone);
			et_phone.setSelection(phone.length());
			et_password.requestFocus();

			// 弹出键盘
			Utils.isCloseSoftInputMethod(this, et_phone, false);
		}

		String notice = tv_notice.getText().toString();
		SpannableString ss = new SpannableString(notice);
		// Styles characters 0 to 4 of the notice at 30 px in dark gray. The notice text must have
		// at least five characters, or setSpan throws.
		ss.setSpan(new AbsoluteSizeSpan(30), 0, 5,
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		ss.setSpan(new ForegroundColorSpan(getResources().getColor(
				R.color.default_text_gray_dark)), 0, 5,
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		tv_notice.setText(ss);
	}

	private void initView() {
		tv_notice = (TextView) findViewById(R.id.tv_notice);
		tv_forget_password = (TextView) findViewById(R.id.tv_forget_password);

		tv_forget_password.getPaint().setAntiAlias(true);// 抗锯齿
		tv_forget_password.getPaint().setUnderlineText(true);

		et_phone = (EditText) findViewById(R.id.et_phone);
		et_password = (EditText) findViewById(R.id.et_password);

		((TextView) findViewById(R.id.tv_title)).setText("登录");

		// The title bar's tv_edit view serves as the register button; onClick handles it under
		// R.id.tv_edit.
		tv_register = (TextView) findViewById(R.id.tv_edit);
		tv_register.setText("注册");
		tv_register.setVisibility(View.VISIBLE);
		// Touching the bar hides the keyboard; returning false leaves the touch unconsumed, so
		// other handlers still get it.
		findViewById(R.id.relative_total_bar).setOnTouchListener(
				new View.OnTouchListener() {

					@Override
					public boolean onTouch(View v, MotionEvent event) {
						// 必须隐藏键盘
						Utils.isCloseSoftInputMethod(LoginActivity.this,
								et_phone, true);
						return false;
					}
				});

	}

	/**
	 * Stores the current Umeng registration id as deviceToken. The next stringRequestLogin reads
	 * it back into the request body.
	 */
	private void initDeviceToken() {
		String device_token = UmengRegistrar
				.getRegistrationId(LoginActivity.this);

		Y.y("initDeviceToken_device_token:" + device_token);
		Y.y("initDeviceToken_开始存入device_token:");

		PreferencesHelper.putString("deviceToken", device_token);

		Y.y("initDeviceToken_结束存入device_token:");
	}

	/**
	 * Dispatches by view id. Every handled branch hides the keyboard first, and ids not listed do
	 * nothing.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_sure:
			Utils.isCloseSoftInputMethod(LoginActivity.this, et_phone, true);
			// isLegal shows its own toast on failure, so nothing else is needed here.
			if (isLegal()) {
				// 走网络请求
				stringRequestLogin();
			}

			break;
		case R.id.tv_forget_password:
			Utils.isCloseSoftInputMethod(LoginActivity.this, et_phone, true);

			Intent intentForget = new Intent(LoginActivity.this,
					ForgetPasswordActivity.class);
			startActivity(intentForget);
			LoginActivity.this.overridePendingTransition(
					R.anim.slide_right_in, R.anim.slide_left_out);
			break;
		case R.id.iv_back:
			Utils.isCloseSoftInputMethod(LoginActivity.this, et_phone, true);

			LoginActivity.this.overridePendingTransition(R.anim.slide_right_in,
					R.anim.slide_left_out);
			finish();
			break;
		case R.id.tv_edit:
			Utils.isCloseSoftInputMethod(LoginActivity.this, et_phone, true);

			// Passes the typed phone, or "" if there is none, so registration starts with the same
			// number.
			Intent intentRegister = new Intent(LoginActivity.this,
					RegisterActivity.class);

			// 带参数回去
			intentRegister
					.putExtra(
							"phone",
							et_phone.getText() != null
									&& et_phone.getText().toString() != null ? et_phone
									.getText().toString() : "");

			startActivity(intentRegister);
			LoginActivity.this.overridePendingTransition(
					R.anim.slide_right_in, R.anim.slide_left_out);
			break;
		default:
			break;
		}

	}

	/**
	 * 访问登录界面接口
	 */
	private void stringRequestLogin() {
		// The dialog is dismissed in both the response and the error listener.
		CustomProgressDialogUtils.showProcessDialog(LoginActivity.this,
				"正在登录。。");
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("phone", et_phone.getText().toString()); // 手机号
			jsonObject.put("password", et_password.getText().toString()); // 密码

			// This token is the value initDeviceToken refreshes before each automatic resend.
			jsonObject.put("deviceToken",
					PreferencesHelper.getString("deviceToken"));
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// 根据参数重新生成控制台参数
		HashMap<String, String> params = VolleyUtils.returnParams(jsonObject,
				Configs.login, true);

		// Copied into a final local so the listener parses with the key read when this request was
		// built.
		final String keyfin = VolleyUtils.keyFinal;

		StringRequestSession stringRequest = new StringRequestSession(
				VolleyUtils.keyFinal, Request.Method.POST, Configs.BASE_SERVER_URL,
				params, new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						Y.i("yy", "stringRequestLogin:" + response);

						CustomProgressDialogUtils.dismissProcessDialog();

						// The lines below read VolleyUtils.flag, msg and dataBodyString after this
						// call.
						VolleyUtils.parseJson(response, keyfin);
						if (Configs.SUCCESS.equals(VolleyUtils.flag)) {
							String token = VolleyUtils.optString(
									VolleyUtils.dataBodyString,
									"token");

							JSONObject userInfo = VolleyUtils
									.optJSONObject(
											VolleyUtils.dataBodyString, "userInfo");

							// Missing userInfo fields become "", and they are stored that way.
							String userId = userInfo.optString("id", "");
							String totalPurchase = userInfo.optString(
									"totalPurchase", "");
							String totalEarnings = userInfo.optString(
									"totalEarnings", "");
							String yesterdayEarnings = userInfo.optString(
									"yesterdayEarnings", "");

							// Uses the server's message, or the default text when msg is empty.
							PicToastUtil.showPicToast(LoginActivity.this,
									"".equals(VolleyUtils.msg) ? "登录成功！"
											: VolleyUtils.msg);

							// 成功登陆，令登陆标识位为true
							PreferencesHelper.putBoolean("logined", true);

							// Phone and password are stored through rsaEncrypt; initData decrypts
							// the phone on the next visit.
							PreferencesHelper.putString("phone", RSAmethod
									.rsaEncrypt(LoginActivity.this, et_phone
											.getText().toString()));
							PreferencesHelper.putString("user_key", RSAmethod
									.rsaEncrypt(LoginActivity.this,
											et_password.getText().toString()));

							// 存登录相关的各种东西
							PreferencesHelper.putString("userid", userId);
							// userid and token are stored as received, without rsaEncrypt, unlike
							// the amounts below.
							PreferencesHelper.putString("token", token);

							PreferencesHelper.putString("totalPurchase",
									RSAmethod.rsaEncrypt(LoginActivity.this,
											totalPurchase));
							PreferencesHelper.putString("totalEarnings",
									RSAmethod.rsaEncrypt(LoginActivity.this,
											totalEarnings));
							PreferencesHelper.putString("yesterdayEarnings",
									RSAmethod.rsaEncrypt(LoginActivity.this,
											yesterdayEarnings));

							// 首页已在栈中时，将其移除并发广播通知其关闭
							if (ShareApplication.share
									.hasActivity(HomePageActivity.class)) {
								// An already tracked home page is taken off the list and sent the
								// HomepageActivity broadcast before a new instance starts.
								ShareApplication.share
										.removeActivity(HomePageActivity.class);
								Intent intentBroadcast = new Intent();
								intentBroadcast
										.setAction("com.belrobex.financial_management.HomepageActivity");
								LoginActivity.this.sendBroadcast(intentBroadcast);
							}

							Intent intent;

							intent = new Intent(LoginActivity.this,
									HomePageActivity.class);

							startActivity(intent);
							LoginActivity.this.overridePendingTransition(
									R.anim.slide_right_in, R.anim.slide_left_out);
							// Closes the login screen so the new home page takes its place.
							finish();
						} else {

							// A message containing "device" is handled as a device-token problem,
							// and the request is retried instead of just reporting it.
							if (!"".equals(VolleyUtils.msg)
									&& VolleyUtils.msg.contains("device")) {

								// 做在自动登陆时候做的事情
								// 做得第一件事情是重新获取deviceToken

								if (tryCount > 2) {

									// Reached on the fourth device failure, when tryCount is
									// already 3.
									PicToastUtil.showPicToast(
											LoginActivity.this,
											"".equals(VolleyUtils.msg) ? "登录失败！"
													: VolleyUtils.msg);
								} else {

									// Increment before resending, so tryCount counts the resends.
									// The new call shows the progress dialog again after it was
									// dismissed above.
									tryCount++;
									initDeviceToken();
									// 走自动登陆

									stringRequestLogin();
								}

							} else {
								// Any other failure only shows the message and leaves the form for
								// the user to try again.
								PicToastUtil.showPicToast(
										LoginActivity.this,
										"".equals(VolleyUtils.msg) ? "登录失败！"
												: VolleyUtils.msg);
							}
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// Transport errors never touch tryCount and trigger no resend.
						Utils.showToast("访问服务出错啦,呜呜!");
						CustomProgressDialogUtils.dismissProcessDialog();
					}
				});

		// 8000 ms timeout with 0 Volley retries, so the device-token path is the only automatic
		// resend.
		RetryPolicy retryPolicy = new DefaultRetryPolicy(8000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
		stringRequest.setRetryPolicy(retryPolicy);
		// Queued under the Configs.login tag.
		ShareApplication.getInstance().addToRequestQueue(stringRequest,
				Configs.login);
	}

	/**
	 * 访问重置密码界面接口
	 */
	private void stringRequestForgetPassword() {
		// Sends one POST to Configs.forgetPassword and only logs the response. Errors show a
		// toast, and no progress dialog is involved.
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("funid", "52");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// 根据参数重新生成控制台参数
		HashMap<String, String> params = VolleyUtils.returnParams(jsonObject,
				Configs.captcha_register);

		StringRequestSession stringRequest = new StringRequestSession(
				VolleyUtils.keyFinal, Request.Method.POST, Configs.forgetPassword,
				params, new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						Y.i("yy", "stringRequestForgetPassword:" + response);
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Utils.showToast("访问服务出错啦,呜呜!");

					}
				});

		RetryPolicy retryPolicy = new DefaultRetryPolicy(8000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
		stringRequest.setRetryPolicy(retryPolicy);
		ShareApplication.getInstance().addToRequestQueue(stringRequest,
				Configs.forgetPassword);
	}

	/**
	 * 检查电话号码或者密码是否符合规定
	 * 
	 * @return
	 */
	private boolean isLegal() {
		// Checks run in order: phone non-empty, password non-empty, then phone format. An empty
		// phone with an empty password reports only the phone; "123" with a password fails the
		// format check.
		boolean legal = false;
		if (et_phone.getText() != null && et_phone.getText().toString() != null
				&& !"".equals(et_phone.getText().toString())) {
			if (et_password.getText() != null
					&& et_password.getText().toString() != null
					&& !"".equals(et_password.getText().toString())) {
				// Format test is delegated to Utils.isMobileNO; a false result refocuses the phone
				// field.
				if (!Utils.isMobileNO(et_phone.getText().toString())) {
					PicToastUtil.showPicToast(this, "请输入正确的手机号码!");

					et_phone.requestFocus();

					// 弹出键盘
					Utils.isCloseSoftInputMethod(this, et_phone, false);

					legal = false;
				} else {
					legal = true;
				}

			} else {
				PicToastUtil.showPicToast(this, "请输入密码!");

				et_password.requestFocus();

				// 弹出键盘
				Utils.isCloseSoftInputMethod(this, et_phone, false);

				legal = false;
			}
		} else {
			PicToastUtil.showPicToast(this, "请输入你的手机号码!");

			et_phone.requestFocus();

			// 弹出键盘
			Utils.isCloseSoftInputMethod(this, et_phone, false);

			legal = false;
		}

		return legal;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {
			// Exceptions here are caught and logged so onDestroy itself does not throw.
			unregisterReceiver(receiver);
			ShareApplication.share.removeActivity(this);
			Y.y("被广播杀死了");
		} catch (Exception e) {
			e.printStackTrace();
			Y.y("被广播杀死了:" + e.getMessage());
		}
	}

	@Override
	public String getPageName() {
		// Fixed page name returned to BaseMobclickAgentActivity.
		return "LoginActivity";
	}

}
