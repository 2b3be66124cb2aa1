/*
 * Lets the user change their password by checking three fields (old, new, confirm) locally, then
 * posting the old and new values as JSON. When the server sends a success flag, the new password
 * is stored RSA-encrypted in preferences and the screen closes. onClick drives the flow: it calls
 * isLegal, and only when that returns true does it call stringRequestReset, whose listeners handle
 * the reply and hide the progress dialog it opened. Touching the title bar or scrolling the page
 * hides the soft keyboard.
 */
package com.belrobex.financial_management.activity;

import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.belrobex.financial_management.R;
import com.belrobex.financial_management.application.ShareApplication;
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

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ResetPasswordActivity extends BaseMobclickAgentActivity {
	/**
	 * Old, new and confirm password inputs, bound in initView; isLegal and stringRequestReset read
	 * them, so initView must run before any click is handled.
	 */
	private EditText et_password_old, et_password_new, et_password_new2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.reset_password);
		Utils.setTranslucentStatus(this, true);
		Utils.setStatusBarTintColor(this,
				getResources().getColor(R.color.color_main_title));
		// initView runs before initData so the EditText fields are bound before the scroll
		// listener that refers to et_password_old can fire.
		initView();
		initData();
		/* 页面收集 */
		ShareApplication.share.addActivity(this);
	}

	private void initData() {
		/* 滑动时关闭软键盘 */
		OverScrollView overScrollView = (OverScrollView) findViewById(R.id.overScrollView);
		// Only scrollDistance acts: every scroll step hides the keyboard, while releasing the
		// scroll does nothing.
		overScrollView.setOverScrollTinyListener(new OverScrollView.OverScrollTinyListener() {
			@Override
			public void scrollLoosen() {
			};

			@Override
			public void scrollDistance(int tinyDistance, int totalDistance) {
				Utils.isCloseSoftInputMethod(ResetPasswordActivity.this,
						et_password_old, true);
			}
		});
	}

	private void initView() {
		((TextView) findViewById(R.id.tv_title)).setText("修改密码");
		et_password_old = (EditText) findViewById(R.id.et_password_old);
		et_password_new = (EditText) findViewById(R.id.et_password_new);
		et_password_new2 = (EditText) findViewById(R.id.et_password_new2);
		// Returning false from onTouch lets the bar's own touch handling go on; the listener only
		// hides the keyboard as a side effect.
		findViewById(R.id.relative_total_bar).setOnTouchListener(
				new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						Utils.isCloseSoftInputMethod(ResetPasswordActivity.this,
								et_password_old, true);
						return false;
					}
				});
	}

	/**
	 * Dispatches by view id; both handled buttons hide the keyboard first, and submit reaches the
	 * network only when isLegal passes.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_sure:
			Utils.isCloseSoftInputMethod(ResetPasswordActivity.this, et_password_old, true);
			if(isLegal()){
				stringRequestReset();
			}
			break;
		case R.id.iv_back:
			Utils.isCloseSoftInputMethod(ResetPasswordActivity.this, et_password_old, true);
			finish();
			break;
		}
	}

	/**
	 * 字符串网络请求-修改密码
	 */
	private void stringRequestReset() {
		// The dialog opened here is dismissed in both the response and error listeners, so every
		// completed request closes it.
		CustomProgressDialogUtils.showProcessDialog(ResetPasswordActivity.this, "正在修改密码。。");
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("oldPassword",et_password_old.getText().toString());
			jsonObject.put("newPassword",et_password_new.getText().toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}	
		// returnParams wraps the JSON body with the reset-password function code;
		// VolleyUtils.keyFinal is read right after it and handed to the request.
		HashMap<String, String> params = VolleyUtils.returnParams(jsonObject, Configs.resetPassword);
		// Kept in a final local so the response listener parses with the key from this request
		// even if the static field is changed by a later call.
		final String keyfin = VolleyUtils.keyFinal;
		StringRequestSession stringRequest = new StringRequestSession(VolleyUtils.keyFinal, Method.POST, Configs.BASE_SERVER_URL,
				params, new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						Y.i("yy", "stringRequestReset:" + response);
						CustomProgressDialogUtils.dismissProcessDialog();
						// parseJson fills VolleyUtils.flag and msg, which the branch below reads;
						// the default text is shown only when msg equals the empty string.
						VolleyUtils.parseJson(response, keyfin);
						if (Configs.SUCCESS.equals(VolleyUtils.flag)) {
							// Only on success is the new password saved, RSA-encrypted, under
							// user_key; the field text is read when the response arrives, not when
							// the request was sent.
							PreferencesHelper.putString("user_key", RSAmethod.rsaEncrypt(ResetPasswordActivity.this, et_password_new.getText().toString()));
							PicToastUtil.showPicToast(ResetPasswordActivity.this,
									"".equals(VolleyUtils.msg) ? "修改密码成功！" : VolleyUtils.msg);
							// The transition is set after finish() so that it applies to this
							// close.
							finish();
							ResetPasswordActivity.this.overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out); 
						}else {
							PicToastUtil.showPicToast(ResetPasswordActivity.this, "".equals(VolleyUtils.msg) ? "修改密码失败！" : VolleyUtils.msg);
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Utils.showToast("访问服务出错啦,呜呜!");
						CustomProgressDialogUtils.dismissProcessDialog();
					}
				});
		// 8000 ms timeout and zero retries, so a slow or failed call reaches the error listener
		// once, after about 8 seconds at most; the backoff multiplier has no effect when there are
		// no retries.
		RetryPolicy retryPolicy = new DefaultRetryPolicy(8000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
		stringRequest.setRetryPolicy(retryPolicy);
		ShareApplication.getInstance().addToRequestQueue(stringRequest,
				Configs.resetPassword);
	}
	
	
	/**
	 * 字符串网络请求-忘记密码
	 */
	private void stringRequestForgetPassword() {
		// Posts a fixed funid of 52 to the forgetPassword URL with the captcha_register function
		// code; the response is only logged, errors show a toast, and no progress dialog is used.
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

	/**
	 * Checks the old, new and confirm fields in that order and stops at the first empty one,
	 * showing a toast and moving focus to it; for example, an empty old field with the others
	 * filled gives the old-password toast and false. With all three filled it returns true only if
	 * new equals confirm exactly: new "abc" with confirm "abd" clears the confirm field, focuses
	 * it and returns false.
	 */
	private boolean isLegal() {
		boolean isLegal = false;
		if (et_password_old.getText() == null
				|| et_password_old.getText().toString() == null
				|| "".equals(et_password_old.getText().toString())) {
			PicToastUtil.showPicToast(ResetPasswordActivity.this, "请输入旧密码!");
			et_password_old.requestFocus();
			Utils.isCloseSoftInputMethod(ResetPasswordActivity.this,
					et_password_old, false);
		} else if (et_password_new.getText() == null
				|| et_password_new.getText().toString() == null
				|| "".equals(et_password_new.getText().toString())) {
			PicToastUtil.showPicToast(ResetPasswordActivity.this, "请输入新密码!");
			et_password_new.requestFocus();
			Utils.isCloseSoftInputMethod(ResetPasswordActivity.this,
					et_password_old, false);
		} else if (et_password_new2.getText() == null
				|| et_password_new2.getText().toString() == null
				|| "".equals(et_password_new2.getText().toString())) {
			PicToastUtil.showPicToast(ResetPasswordActivity.this, "请再次输入新密码!");
			et_password_new2.requestFocus();
			Utils.isCloseSoftInputMethod(ResetPasswordActivity.this,
					et_password_old, false);
		} else {
			if (et_password_new.getText().toString()
					.equals(et_password_new2.getText().toString())) {
				isLegal = true;
			} else {
				PicToastUtil.showPicToast(ResetPasswordActivity.this, "两次新密码不一致!");
				et_password_new2.setText("");
				et_password_new2.requestFocus();
				Utils.isCloseSoftInputMethod(ResetPasswordActivity.this,
						et_password_old, false);
			}
		}
		return isLegal;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public String getPageName() {
		return "ResetPasswordActivity";
	}

}
