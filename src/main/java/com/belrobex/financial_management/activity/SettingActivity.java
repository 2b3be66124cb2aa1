/*
 * Settings screen that shows the stored phone number and opens sub-screens for changing the phone,
 * resetting the password, sharing and feedback. The phone is kept RSA-encrypted in preferences
 * under "phone". It is decrypted into tv_phone on start and again when the change-phone screen
 * returns RESULT_OK for request code 138. The exit item clears the login flag and user id, then
 * returns RESULT_OK to the caller. A login request and a forget-password request are also defined
 * here; login stores the token and user id and reopens the home page.
 */
package com.belrobex.financial_management.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.nineoldandroids.view.ViewHelper;
import com.belrobex.financial_management.R;
import com.belrobex.financial_management.application.ShareApplication;
import com.belrobex.financial_management.config.Configs;
import com.belrobex.financial_management.other.StringRequestSession;
import com.belrobex.financial_management.utils.CustomProgressDialogUtils;
import com.belrobex.financial_management.utils.PicToastUtil;
import com.belrobex.financial_management.utils.PreferencesHelper;
import com.belrobex.financial_management.utils.RSAmethod;
import com.belrobex.financial_management.utils.Utils;
import com.belrobex.financial_management.utils.VolleyUtils;
import com.belrobex.financial_management.utils.Y;
import com.umeng.feedback.CustomFeedBackActivity;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingActivity extends BaseMobclickAgentActivity{

	/**
	 * Bound in initView, which onCreate runs before initData so the decrypted phone has a view to
	 * fill.
	 */
	private TextView tv_phone;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting);
		Utils.setTranslucentStatus(this, true);
		Utils.setStatusBarTintColor(this,
				getResources().getColor(R.color.color_main_title));
		initView();
		initData();
		/*页面收集*/
		ShareApplication.share.addActivity(this);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		Y.y("onTouchEvent_setting:");
		// Every touch event that reaches the activity sets the root view's X rotation to a fixed 5
		// degrees, so repeated touches do not add up.
		ViewHelper.setRotationX(Utils.getRootView(this), 5f);
		return super.onTouchEvent(event);
	}
	
	private void initData() {
		//显示手机号
		if (!"".equals(PreferencesHelper.getString("phone"))) {
			String phone = RSAmethod.rsaDecrypt(SettingActivity.this, PreferencesHelper.getString("phone"));
			tv_phone.setText(phone);
		}
	}

	private void initView() {
		((TextView) findViewById(R.id.tv_title)).setText("设置");
		tv_phone = (TextView) findViewById(R.id.tv_phone);
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.linear_phone:
			Intent intentChangePhone = new Intent(SettingActivity.this,ChangePhoneActivity.class);
			// Request code 138 is matched in onActivityResult to refresh the shown phone after a
			// change.
			startActivityForResult(intentChangePhone, 138);
			overridePendingTransition(R.anim.slide_right_in,R.anim.slide_left_out);
			break;
		case R.id.linear_pwd:
			Intent intentPWD = new Intent(SettingActivity.this,ResetPasswordActivity.class);
			startActivity(intentPWD);
			overridePendingTransition(R.anim.slide_right_in,R.anim.slide_left_out);
			break;
		case R.id.linear_share:
			Intent intentShare = new Intent(SettingActivity.this,ShareActivity.class);
			startActivity(intentShare);
			overridePendingTransition(R.anim.slide_right_in,R.anim.slide_left_out);
			break;
		case R.id.linear_feedback:
			Intent intentFeedBack =new Intent(this,CustomFeedBackActivity.class);
			// FLAG_ACTIVITY_NEW_TASK starts the feedback screen in a new task, as Android's intent
			// flags define.
			intentFeedBack.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intentFeedBack);
			overridePendingTransition(R.anim.slide_right_in,R.anim.slide_left_out);
			break;
		// Logs out locally only, with no server call: logined becomes false and userid blank.
		// RESULT_OK with this activity's own starting intent tells the caller that the user left.
		case R.id.linear_exist://退出
			PreferencesHelper.putBoolean("logined", false);
			PreferencesHelper.putString("userid", "");
			Intent intent = getIntent();
			setResult(RESULT_OK, intent);
			finish();
			break;
		case R.id.iv_back://返回
			finish();
			// The back transition uses the opposite slide pair from the forward navigations above.
			overridePendingTransition(R.anim.slide_left_in,R.anim.slide_right_out);
			break;
		}
	}
	

	/**
	 * 字符串网络请求-登录
	 */
	private void stringRequestLogin() {
		CustomProgressDialogUtils.showProcessDialog(SettingActivity.this, "正在登录。。");
		JSONObject jsonObject = new JSONObject();
		// returnParams gets an empty JSON body and a third argument of true; the key read just
		// after it is kept in keyfin so the response is parsed with this request's key.
		HashMap<String, String> params = VolleyUtils.returnParams(jsonObject, Configs.login,true);
		final String keyfin = VolleyUtils.keyFinal;
		StringRequestSession stringRequest = new StringRequestSession(VolleyUtils.keyFinal, Method.POST, Configs.BASE_SERVER_URL,
				params, new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						Y.i("yy", "stringRequestLogin:" + response);
						CustomProgressDialogUtils.dismissProcessDialog();
						VolleyUtils.parseJson(response, keyfin);
						// On success, token and userId from dataBodyString are saved together with
						// logined=true.
						if (Configs.SUCCESS.equals(VolleyUtils.flag)) {
							VolleyUtils.optString(VolleyUtils.dataBodyString, "balance");
							String token = VolleyUtils.optString(VolleyUtils.dataBodyString, "token");
							String userId = VolleyUtils.optString(VolleyUtils.dataBodyString, "userId");
							String plate = VolleyUtils.optString(VolleyUtils.dataBodyString, "plate");
							PicToastUtil.showPicToast(SettingActivity.this,
									"".equals(VolleyUtils.msg) ? "登录成功！" : VolleyUtils.msg);
							PreferencesHelper.putBoolean("logined", true);
							PreferencesHelper.putString("token", token);
							PreferencesHelper.putString("userid", userId);
							//关闭已打开的首页
							if (ShareApplication.share.hasActivity(HomePageActivity.class)) {
								ShareApplication.share.removeActivity(HomePageActivity.class);
								Intent intentBroadcast = new Intent();
								intentBroadcast.setAction("com.belrobex.financial_management.HomepageActivity");
								sendBroadcast(intentBroadcast);
							}
							//登陆成功进入首页
							Intent home = new Intent(SettingActivity.this, HomePageActivity.class);
							startActivity(home);
							overridePendingTransition(R.anim.slide_right_in,R.anim.slide_left_out);
							finish();
						}else {
							PicToastUtil.showPicToast(SettingActivity.this, "".equals(VolleyUtils.msg) ? "登录失败！" : VolleyUtils.msg);
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Utils.showToast("访问服务出错啦,呜呜!");
						CustomProgressDialogUtils.dismissProcessDialog();
					}
				});
		// Same policy as the other requests: 8000 ms timeout and no retries, so an error is
		// reported once.
		RetryPolicy retryPolicy = new DefaultRetryPolicy(8000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
		stringRequest.setRetryPolicy(retryPolicy);
		ShareApplication.getInstance().addToRequestQueue(stringRequest,
				Configs.login);
	}
	
	
	/**
	 * 字符串网络请求-忘记密码
	 */
	private void stringRequestForgetPassword() {
		// Same as the forget-password request in ResetPasswordActivity: a fixed funid of 52, and
		// the response is only logged.
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("funid", "52");
		} catch (JSONException e) {
			e.printStackTrace();
		}	
		HashMap<String, String> params = VolleyUtils.returnParams(jsonObject, Configs.captcha_register);
		StringRequestSession stringRequest = new StringRequestSession(VolleyUtils.keyFinal, Method.POST, Configs.forgetPassword,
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

	@Override
	public String getPageName() {
		return "SettingActivity";
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Both checks are needed: a cancelled change-phone screen or another request code leaves
		// the shown number unchanged.
		if (resultCode == RESULT_OK && requestCode == 138) {
			if (!"".equals(PreferencesHelper.getString("phone"))) {
				String phone = RSAmethod.rsaDecrypt(SettingActivity.this, PreferencesHelper.getString("phone"));
				tv_phone.setText(phone);
			}
		}
	}
}
