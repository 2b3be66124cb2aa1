package com.belrobex.financial_management.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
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
import com.belrobex.financial_management.config.Configs;
import com.belrobex.financial_management.config.FunID;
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
import com.umeng.message.UmengRegistrar;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 注册：手机号、验证码、密码。注册成功后自动登录并进入首页
 */
public class RegisterActivity extends BaseMobclickAgentActivity implements ReLoginUtils.CallBack_ReLogin {

	private MyCountDownTimer myCountDownTimer;			//获取验证码倒计时

	protected EditText et_phone, et_captcha, et_password;
	private TextView tv_get_captcha;			//获取验证码

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register);
		Utils.setTranslucentStatus(this, true);
		Utils.setStatusBarTintColor(this, getResources().getColor(R.color.color_main_title));
		initView();
		myCountDownTimer = new MyCountDownTimer(60 * 1000, 1000);
		ShareApplication.share.addActivity(this);
	}

	private void initView() {
		((TextView) findViewById(R.id.tv_title)).setText(initTitle());
		et_phone = (EditText) findViewById(R.id.et_phone);
		et_captcha = (EditText) findViewById(R.id.et_captcha);
		et_password = (EditText) findViewById(R.id.et_password);
		tv_get_captcha = (TextView) findViewById(R.id.tv_get_captcha);
		// 登录界面输入的手机号
		String phone = getIntent().getStringExtra("phone");
		if (phone != null) {
			et_phone.setText(phone);
			et_phone.setSelection(phone.length());
		}
		findViewById(R.id.relative_total_bar).setOnTouchListener(ontouch);
		findViewById(R.id.linear_root).setOnTouchListener(ontouch);
		((OverScrollView) findViewById(R.id.overScrollView)).setOverScrollTinyListener(new OverScrollView.OverScrollTinyListener() {

			@Override
			public void scrollLoosen() {
			}

			@Override
			public void scrollDistance(int tinyDistance, int totalDistance) {
				Utils.isCloseSoftInputMethod(RegisterActivity.this, et_phone, true);
			}
		});
	}

	protected String initTitle() {
		return "注册";
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_sure:
			Utils.isCloseSoftInputMethod(this, et_phone, true);
			if (isLegal()) {
				stringRequestSubmit();
			}
			break;
		case R.id.tv_get_captcha:
			Utils.isCloseSoftInputMethod(this, et_phone, true);
			if (Utils.isMobileNO(et_phone.getText().toString())) {
				getCaptcha(et_phone.getText().toString());
				myCountDownTimer.start();
			} else {
				PicToastUtil.showPicToast(this, "请输入正确的手机号码!");
			}
			break;
		case R.id.iv_back:
			Utils.isCloseSoftInputMethod(this, et_phone, true);
			finish();
			break;
		default:
			break;
		}
	}

	protected String captchaInter() {
		return Configs.captcha_register;
	}

	/**
	 * 获取验证码的请求内容
	 */
	protected JSONObject captchaBody(String phone) throws JSONException {
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("phone", phone);
		jsonObject.put("type", FunID.captcha_register);
		return jsonObject;
	}

	// 获取验证码
	private void getCaptcha(String phone) {
		CustomProgressDialogUtils.showProcessDialog(this, "正在获取验证码。。");
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject = captchaBody(phone);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		HashMap<String, String> params = VolleyUtils.returnParams(jsonObject, captchaInter(), true);
		final String keyfin = VolleyUtils.keyFinal;
		StringRequestSession stringRequest = new StringRequestSession(VolleyUtils.keyFinal,
				Request.Method.POST, Configs.BASE_SERVER_URL, params,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						Y.i("yy", "getCaptcha_response:" + response);
						CustomProgressDialogUtils.dismissProcessDialog();
						VolleyUtils.parseJson(response, keyfin);
						if (Configs.SUCCESS.equals(VolleyUtils.flag)) {
							PicToastUtil.showPicToast(RegisterActivity.this, "".equals(VolleyUtils.msg) ? "获取验证码成功！" : VolleyUtils.msg);
						} else {
							PicToastUtil.showPicToast(RegisterActivity.this, "".equals(VolleyUtils.msg) ? "未能获取验证码！" : VolleyUtils.msg);
							resetCaptcha();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Utils.showToast("访问服务出错啦,呜呜!");
						CustomProgressDialogUtils.dismissProcessDialog();
						resetCaptcha();
					}
				});
		RetryPolicy retryPolicy = new DefaultRetryPolicy(8000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
		stringRequest.setRetryPolicy(retryPolicy);
		ShareApplication.getInstance().addToRequestQueue(stringRequest, captchaInter());
	}

	/**
	 * 取消倒计时，按钮恢复可点
	 */
	private void resetCaptcha() {
		myCountDownTimer.cancel();
		tv_get_captcha.setText("获取验证码");
		tv_get_captcha.setBackgroundDrawable(getResources().getDrawable(R.drawable.selector_bg_captcha_clickable));
		tv_get_captcha.setTextColor(getResources().getColor(R.color.white));
		tv_get_captcha.setClickable(true);
	}

	protected String submitInter() {
		return Configs.register;
	}

	protected JSONObject submitBody() throws JSONException {
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("phone", et_phone.getText().toString());
		jsonObject.put("verifyCode", et_captcha.getText().toString());
		jsonObject.put("password", et_password.getText().toString());
		return jsonObject;
	}

	// 提交表单
	private void stringRequestSubmit() {
		CustomProgressDialogUtils.showProcessDialog(this, "正在提交。。");
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject = submitBody();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		HashMap<String, String> params = VolleyUtils.returnParams(jsonObject, submitInter(), true);
		final String keyfin = VolleyUtils.keyFinal;
		StringRequestSession stringRequest = new StringRequestSession(VolleyUtils.keyFinal,
				Request.Method.POST, Configs.BASE_SERVER_URL, params,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						Y.i("yy", "stringRequestSubmit:" + response);
						CustomProgressDialogUtils.dismissProcessDialog();
						VolleyUtils.parseJson(response, keyfin);
						if (Configs.SUCCESS.equals(VolleyUtils.flag)) {
							onSubmitSuccess();
						} else {
							PicToastUtil.showPicToast(RegisterActivity.this, "".equals(VolleyUtils.msg) ? "提交失败！" : VolleyUtils.msg);
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Utils.showToast("访问服务出错啦,呜呜!");
						CustomProgressDialogUtils.dismissProcessDialog();
					}
				});
		RetryPolicy retryPolicy = new DefaultRetryPolicy(8000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
		stringRequest.setRetryPolicy(retryPolicy);
		ShareApplication.getInstance().addToRequestQueue(stringRequest, submitInter());
	}

	/**
	 * 注册成功：如登录界面一样加密保存手机号和密码，然后自动登录
	 */
	protected void onSubmitSuccess() {
		PicToastUtil.showPicToast(this, "".equals(VolleyUtils.msg) ? "注册成功！" : VolleyUtils.msg);
		PreferencesHelper.putString("phone", RSAmethod.rsaEncrypt(this, et_phone.getText().toString()));
		PreferencesHelper.putString("user_key", RSAmethod.rsaEncrypt(this, et_password.getText().toString()));
		PreferencesHelper.putString("deviceToken", UmengRegistrar.getRegistrationId(this));
		ReLoginUtils.newInstance().reLogin(this);
	}

	@Override
	public void loginSuccess() {
		// 关闭登录界面
		Intent intentLogin = new Intent();
		intentLogin.setAction("com.belrobex.financial_management.LoginActivity");
		sendBroadcast(intentLogin);
		// 首页已在栈中时，将其移除并发广播通知其关闭
		if (ShareApplication.share.hasActivity(HomePageActivity.class)) {
			ShareApplication.share.removeActivity(HomePageActivity.class);
			Intent intentBroadcast = new Intent();
			intentBroadcast.setAction("com.belrobex.financial_management.HomepageActivity");
			sendBroadcast(intentBroadcast);
		}
		startActivity(new Intent(this, HomePageActivity.class));
		overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
		finish();
	}

	/**
	 * 按界面顺序检查，第一个不合格的输入框提示并获得焦点
	 */
	private boolean isLegal() {
		EditText failed = null;
		if ("".equals(et_phone.getText().toString())) {
			PicToastUtil.showPicToast(this, "请输入你的手机号码!");
			failed = et_phone;
		} else if (!Utils.isMobileNO(et_phone.getText().toString())) {
			PicToastUtil.showPicToast(this, "请输入正确的手机号码!");
			failed = et_phone;
		} else if ("".equals(et_captcha.getText().toString())) {
			PicToastUtil.showPicToast(this, "请输入验证码!");
			failed = et_captcha;
		} else if ("".equals(et_password.getText().toString())) {
			PicToastUtil.showPicToast(this, "请输入密码!");
			failed = et_password;
		}
		if (failed == null) {
			return true;
		}
		failed.requestFocus();
		// 弹出键盘
		Utils.isCloseSoftInputMethod(this, failed, false);
		return false;
	}

	View.OnTouchListener ontouch = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			Utils.isCloseSoftInputMethod(RegisterActivity.this, et_phone, true);
			return false;
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		myCountDownTimer.cancel();
		ShareApplication.share.removeActivity(this);
	}

	// 自定义倒计时类
	private class MyCountDownTimer extends CountDownTimer {

		public MyCountDownTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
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
			tv_get_captcha.setText(millisUntilFinished / 1000 + "秒");
		}
	}

	@Override
	public String getPageName() {
		return "RegisterActivity";
	}
}
