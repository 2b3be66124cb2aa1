/*
 * Lets the user rebind the account to a new mobile number: the number is checked, a verification
 * code is requested, and then the number and code are posted to the server. The time of the last
 * code request and the number it went to are saved in preferences, so initData can resume the
 * 60-second countdown when the screen is created again. Both timers drive the same get-code button
 * through MyCountDownTimer. On success the new number replaces the stored one and a re-login
 * starts before the screen closes. Every request uses the shared queue with an 8-second timeout
 * and no retries.
 */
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

public class ChangePhoneActivity extends BaseMobclickAgentActivity{
	
	private MyCountDownTimer myCountDownTimer;			//获取验证码倒计时
	/**
	 * Only set when initData resumes an unfinished countdown, which is why onDestroy checks it for
	 * null.
	 */
	private CountDownTimer restoredTimer;				//恢复的倒计时
	
	private EditText et_phone,et_captcha;
	private TextView tv_get_captcha;			//获取验证码
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.changephone);
		Utils.setTranslucentStatus(this, true);
		Utils.setStatusBarTintColor(this,getResources().getColor(R.color.color_main_title));
		initView();
		initData();
		// Built after initData, so a resumed countdown runs on restoredTimer while this full
		// 60,000 ms timer (ticking every 1,000 ms) waits for the next code request.
		myCountDownTimer = new MyCountDownTimer((60 * 1000) , 1 * 1000);
		// Adds the screen to the application's shared activity list; onDestroy removes it again.
		ShareApplication.share.addActivity(this);
	}

	private void initData() {
		// 刷新界面后，先恢复上次获取验证码的状态和电话号码
		String phoneTemp = RSAmethod.rsaDecrypt(this,PreferencesHelper.getString("phoneTemp"));// 恢复上次获取验证码时的手机号
		long last = PreferencesHelper.getLong("captcha_last_clicked");
		long currentTimeMillis = System.currentTimeMillis();
		long difference = currentTimeMillis - last;
		Y.y("difference:"+difference);
		Y.y("phoneTemp:"+phoneTemp);
		// Example: a code requested 45,000 ms ago gives difference 45000 and (60000 - 45000) /
		// 1000 = 15, so a 15-second countdown resumes with the saved number. After 59,500 ms the
		// integer division gives 0 and the else branch runs. A stored value of 0 makes difference
		// the whole current epoch time, which also takes the else branch.
		int secondsUntilFinished = (int) ((60 * 1000 - difference) / 1000);
		if (difference < (60 * 1000) && secondsUntilFinished >= 1) {
			// The saved number is put back only when it decrypts to a non-empty string; the
			// countdown resumes either way.
			if (phoneTemp != null && !"".equals(phoneTemp)) {
				et_phone.setText(phoneTemp);// 恢复上次获取验证码时的手机号
				et_phone.setSelection(phoneTemp.length());
			}
			// start() returns the timer itself, so restoredTimer holds the running instance for
			// onDestroy to cancel.
			restoredTimer = new MyCountDownTimer(secondsUntilFinished * 1000, 1 * 1000).start();// 倒计时没结束继续
		}else{
			// With no countdown pending, the field is prefilled with the currently bound number,
			// if one is stored.
			if(!"".equals(PreferencesHelper.getString("phone"))){
				String phone = RSAmethod.rsaDecrypt(this,PreferencesHelper.getString("phone"));
				et_phone.setText(phone);
				et_phone.setSelection(phone.length());
			}
		}
	}

	private void initView() {
		TextView tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title.setText("更改绑定手机号");
		et_phone = (EditText) findViewById(R.id.et_phone);
		et_captcha = (EditText) findViewById(R.id.et_captcha);
		tv_get_captcha = (TextView) findViewById(R.id.tv_get_captcha);
		// Touching the title bar or the page background hides the keyboard; ontouch returns false
		// so the touch still reaches the views.
		findViewById(R.id.relative_total_bar).setOnTouchListener(ontouch);
		findViewById(R.id.linear_root).setOnTouchListener(ontouch);
		OverScrollView overScrollView = (OverScrollView) findViewById(R.id.overScrollView);
		overScrollView.setOverScrollTinyListener(new OverScrollView.OverScrollTinyListener() {
			
			@Override
			public void scrollLoosen() {
				
			}
			
			// Any scroll of the page hides the keyboard as well.
			@Override
			public void scrollDistance(int tinyDistance, int totalDistance) {
				Utils.isCloseSoftInputMethod(ChangePhoneActivity.this, et_phone, true);
			}
		});
	}
	
	/**
	 * Dispatches by view id; every branch hides the keyboard before doing anything else.
	 */
	public void onClick(View view){
		switch (view.getId()) {
		case R.id.tv_sure:
			Utils.isCloseSoftInputMethod(this, et_phone, true);
			if(isLegal()){
				stringRequestChangePhone();
			}
			break;
		case R.id.tv_get_captcha:
			Utils.isCloseSoftInputMethod(this, et_phone, true);
			// 验证手机号，通过后再执行后面内容
			if(et_phone.getText()!=null&&et_phone.getText().toString()!=null&&!"".equals(et_phone.getText().toString()) && Utils.isMobileNO(et_phone.getText().toString())){
				// Asking for a code for the number that is already bound is refused with a toast;
				// nothing is saved and no timer starts.
				if(et_phone.getText().toString().equals(RSAmethod.rsaDecrypt(this,PreferencesHelper.getString("phone")))){
					PicToastUtil.showPicToast(this, "该手机号与你绑定的手机号相同!");
					return;
				}
				// The timestamp and number are saved before the request is queued and the
				// countdown starts after it; if the request fails, getCaptcha's listeners reset
				// the timestamp and the button.
				new Thread(new Runnable() {
					@Override
					public void run() {
						PreferencesHelper.putLong("captcha_last_clicked",System.currentTimeMillis());// 记录上次获取验证码的时间
						PreferencesHelper.putString("phoneTemp",RSAmethod.rsaEncrypt(ChangePhoneActivity.this,et_phone.getText().toString()));// 记录上次获取验证码的手机号
						getCaptcha(et_phone.getText().toString());
						myCountDownTimer.start();
					}
				}).start();
			}else{// 手机号输入有误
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
	
	// 修改绑定手机号请求
	private void stringRequestChangePhone(){
		// The progress dialog shown here is dismissed in both the response and the error listener.
		CustomProgressDialogUtils.showProcessDialog(this, "正在重新绑定手机号。。");
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("phone", et_phone.getText().toString());
			jsonObject.put("verifyCode", et_captcha.getText().toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		HashMap<String, String> params = VolleyUtils.returnParams(jsonObject,Configs.rebind_phone);
		// The key is captured when this request's params are built, so the listener parses with
		// that value rather than whatever the static field holds later.
		final String keyfin = VolleyUtils.keyFinal;
		StringRequestSession stringRequest = new StringRequestSession(VolleyUtils.keyFinal,
				Request.Method.POST, Configs.BASE_SERVER_URL, params,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response){
						CustomProgressDialogUtils.dismissProcessDialog();
						Y.i("yy", "stringRequestChangePhone:" + response);
						VolleyUtils.parseJson(response,keyfin);
						// VolleyUtils.flag and msg are filled by the parseJson call just above, so
						// they can only be read after it.
						if (Configs.SUCCESS.equals(VolleyUtils.flag)) {
							// A timestamp of 0 means the next visit will not resume a countdown.
							PreferencesHelper.putLong("captcha_last_clicked",0);// 清空上次获取验证码的时间
							Utils.showToast(("".equals(VolleyUtils.msg)?"绑定手机号成功！":VolleyUtils.msg));
							// The new number replaces the stored one before ReLoginUtils runs.
							PreferencesHelper.putString("phone", RSAmethod.rsaEncrypt(ChangePhoneActivity.this,et_phone.getText().toString()));
							// 自动登录
							ReLoginUtils.newInstance().reLogin(ChangePhoneActivity.this);
							// RESULT_OK tells the calling screen that the binding changed.
							setResult(RESULT_OK);
							finish();
						}else{
							Utils.showToastLong(("".equals(VolleyUtils.msg)?"绑定手机号失败！":VolleyUtils.msg));
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Utils.showToast("访问服务出错啦,呜呜!");
						CustomProgressDialogUtils.dismissProcessDialog();
					}
				});
		// 8,000 ms timeout with 0 retries, so a failure reaches the error listener after one
		// attempt.
		RetryPolicy retryPolicy = new DefaultRetryPolicy(8000,0,DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
		stringRequest.setRetryPolicy(retryPolicy);
		ShareApplication.getInstance().addToRequestQueue(stringRequest,Configs.rebind_phone);
	}
	
	// 重新登陆请求
	private void stringRequestLogin(){
		// Logs in again with the typed number and the password decrypted from the user_key
		// preference.
		CustomProgressDialogUtils.showProcessDialog(this, "正在自动登录。。");// 进度条
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("phone", et_phone.getText().toString());
			jsonObject.put("password",RSAmethod.rsaDecrypt(this, PreferencesHelper.getString("user_key")));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		HashMap<String, String> params = VolleyUtils.returnParams(jsonObject,Configs.login,true);
		final String keyfin = VolleyUtils.keyFinal;
		StringRequestSession stringRequest = new StringRequestSession(VolleyUtils.keyFinal,
				Request.Method.POST, Configs.BASE_SERVER_URL, params,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response){
						Y.i("yy", "stringRequestLogin:" + response);
						VolleyUtils.parseJson(response,keyfin);
						CustomProgressDialogUtils.dismissProcessDialog();
						if (Configs.SUCCESS.equals(VolleyUtils.flag)) {
							PicToastUtil.showPicToast(ChangePhoneActivity.this,"".equals(VolleyUtils.msg)?"登录成功！":VolleyUtils.msg);
							Y.y("自动登录1");
							String balance = VolleyUtils.optString(response, "balance");
							Y.y("自动登录2:"+balance);
							String token = VolleyUtils.optString(response, "token");
							Y.y("自动登录3:"+token);
							String userId = VolleyUtils.optString(response, "userId");
							Y.y("自动登录4:"+userId);
							String plate = VolleyUtils.optString(response, "plate");
							Y.y("自动登录5");
							// The login flag, number, user id and token are stored before either
							// broadcast is sent.
							PreferencesHelper.putBoolean("logined", true);
							PreferencesHelper.putString("phone", RSAmethod.rsaEncrypt(ChangePhoneActivity.this,et_phone.getText().toString()));
							PreferencesHelper.putString("userid", userId);
							PreferencesHelper.putString("token", token);
							Y.y("自动登录6");
							Intent intentBroadcast = new Intent();
							intentBroadcast.setAction("com.belrobex.financial_management.LoginActivity");
							sendBroadcast(intentBroadcast);
							Y.y("自动登录7");
						    // If a home page is in the shared list, it is removed from the list
						    // and a broadcast with the home page action goes out before a fresh
						    // HomePageActivity is started.
						    if(ShareApplication.share.hasActivity(HomePageActivity.class)){
						    	Y.y("自动登录_home");
						    	ShareApplication.share.removeActivity(HomePageActivity.class);
						    	Intent intentBroadcast2 = new Intent();
						    	intentBroadcast2.setAction("com.belrobex.financial_management.HomepageActivity");
						    	sendBroadcast(intentBroadcast2);
						    }
							Y.y("自动登录8");
							Intent intent_home = new Intent(ChangePhoneActivity.this, HomePageActivity.class);
					        startActivity(intent_home);
					        overridePendingTransition(R.anim.slide_right_in,R.anim.slide_left_out);
					        finish();
						} else {
							PicToastUtil.showPicToast(ChangePhoneActivity.this,"".equals(VolleyUtils.msg)?"登录失败！":VolleyUtils.msg);
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Utils.showToast("访问服务出错啦,呜呜!");
						CustomProgressDialogUtils.dismissProcessDialog();
					}
				});
		RetryPolicy retryPolicy = new DefaultRetryPolicy(8000,0,DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
		stringRequest.setRetryPolicy(retryPolicy);
		ShareApplication.getInstance().addToRequestQueue(stringRequest, Configs.login);
	}
	
	
	// 获取验证码
	private void getCaptcha(String phone) {
		// Asks the server for a code for the number in et_phone; the flag, msg and key handling
		// match the other requests.
		CustomProgressDialogUtils.showProcessDialog(ChangePhoneActivity.this,"正在获取验证码。。");
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("phone", et_phone.getText().toString());
			jsonObject.put("type", "62");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		HashMap<String, String> params = VolleyUtils.returnParams(jsonObject,Configs.captcha_rebind,false);
		Y.y("getCaptcha_params:"+params.toString());
		final String keyfin = VolleyUtils.keyFinal;
		StringRequestSession stringRequest = new StringRequestSession(VolleyUtils.keyFinal,
				Request.Method.POST, Configs.BASE_SERVER_URL, params,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						Y.i("yy", "getCaptcha_response:" + response);
						CustomProgressDialogUtils.dismissProcessDialog();
						VolleyUtils.parseJson(response,keyfin);
						if (Configs.SUCCESS.equals(VolleyUtils.flag)) {
							PicToastUtil.showPicToast(ChangePhoneActivity.this,"".equals(VolleyUtils.msg)?"获取验证码成功！":VolleyUtils.msg);
						} else {
							// On a refused request the saved timestamp is cleared, the countdown
							// is cancelled and the button is restored, so the user can ask again
							// at once.
							PicToastUtil.showPicToast(ChangePhoneActivity.this,"".equals(VolleyUtils.msg)?"未能获取验证码！":VolleyUtils.msg);
							PreferencesHelper.putLong("captcha_last_clicked",0);// 清空上次获取验证码的时间
							if (myCountDownTimer != null) {
								myCountDownTimer.cancel();
							}
							tv_get_captcha.setText("获取验证码");
							tv_get_captcha.setBackgroundDrawable(getResources().getDrawable(R.drawable.selector_bg_captcha_clickable));
							tv_get_captcha.setTextColor(getResources().getColor(R.color.white));
							tv_get_captcha.setClickable(true);
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// A network error gets the same reset as a refused response.
						Utils.showToast("访问服务出错啦,呜呜!");
						CustomProgressDialogUtils.dismissProcessDialog();
						PreferencesHelper.putLong("captcha_last_clicked",0);// 清空上次获取验证码的时间
						if (myCountDownTimer != null) {
							myCountDownTimer.cancel();
						}
						tv_get_captcha.setText("获取验证码");
						tv_get_captcha.setBackgroundDrawable(getResources().getDrawable(R.drawable.selector_bg_captcha_clickable));
						tv_get_captcha.setTextColor(getResources().getColor(R.color.white));
						tv_get_captcha.setClickable(true);
					}
				});
		RetryPolicy retryPolicy = new DefaultRetryPolicy(8000,0,DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
		stringRequest.setRetryPolicy(retryPolicy);
		ShareApplication.getInstance().addToRequestQueue(stringRequest, Configs.captcha_rebind);
	}

	// 判断合法性
		private boolean isLegal(){
			// Checks the number first, then the code. Each failure shows a toast, moves focus to
			// the field at fault and returns false at once, so only one message appears.
			boolean isLegal=false;
			if(et_phone.getText()!=null&&et_phone.getText().toString()!=null&&!"".equals(et_phone.getText().toString())){
				if(Utils.isMobileNO(et_phone.getText().toString())){
		        }else{
		        	PicToastUtil.showPicToast(this, "请输入正确的手机号码!");
		        	et_phone.requestFocus();
		        	Utils.isCloseSoftInputMethod(this, et_phone, false);
		        	return false;
		        }
			}else{
				PicToastUtil.showPicToast(this, "请输入你的手机号码!");
				et_phone.requestFocus();
				return false;
			}
			if(et_captcha.getText()!=null&&et_captcha.getText().toString()!=null&&!"".equals(et_captcha.getText().toString())){
				isLegal=true;
			}else{
				PicToastUtil.showPicToast(this, "请输入验证码!");
				et_captcha.requestFocus();
				Utils.isCloseSoftInputMethod(this, et_phone, false);
				return false;
			}
			return isLegal;
		}
	
		View.OnTouchListener ontouch=new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				Utils.isCloseSoftInputMethod(ChangePhoneActivity.this, et_phone, true);
				return false;
			}
		};
		
		@Override
		protected void onDestroy() {
		    super.onDestroy();
		    // Pairs with addActivity in onCreate, so the shared list never keeps a destroyed
		    // screen. The countdowns stop with it.
		    ShareApplication.share.removeActivity(this);
		    myCountDownTimer.cancel();
		    // Null when initData found no unfinished countdown to resume.
		    if (restoredTimer != null) {
		        restoredTimer.cancel();
		    }
		}
		
		// 自定义倒计时类
		private class MyCountDownTimer extends CountDownTimer {
			/**
			 * 
			 * @param millisInFuture
			 *            The number of millis in the future from the call to
			 *            {@link #start()} until the countdown is done and
			 *            {@link #onFinish()} is called.
			 * @param countDownInterval
			 *            The interval along the way to receive
			 *            {@link #onTick(long)} callbacks.
			 */
			public MyCountDownTimer(long millisInFuture, long countDownInterval) {
				super(millisInFuture, countDownInterval);
			}

			@Override
			public void onFinish() {
				// When a countdown ends, the button becomes clickable again and offers a new
				// request.
				tv_get_captcha.setText("重新获取");
				tv_get_captcha.setBackgroundDrawable(getResources().getDrawable(R.drawable.selector_bg_captcha_clickable));
				tv_get_captcha.setTextColor(getResources().getColor(R.color.white));
				tv_get_captcha.setClickable(true);
			}

			@Override
			public void onTick(long millisUntilFinished) {
				// Each tick keeps the button disabled and shows whole seconds left; the division
				// truncates, so 14,800 ms shows 14秒.
				tv_get_captcha.setClickable(false);
				tv_get_captcha.setBackgroundDrawable(getResources().getDrawable(R.drawable.selector_bg_captcha));
				tv_get_captcha.setTextColor(getResources().getColor(R.color.default_text_etc));
				tv_get_captcha.setText(millisUntilFinished / 1000 + "秒");
			}
		}
		
		@Override
		public String getPageName() {
			return "ChangePhoneActivity";
		}
}
