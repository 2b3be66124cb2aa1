/*
 * Silently logs the user in again from credentials kept in preferences and tells the caller when
 * it worked. reLogin decrypts the stored phone and password with RSAmethod, builds a login body
 * and hands it to basePost. basePost signs and encrypts the body through VolleyUtils.returnParams
 * and queues a single-attempt POST. On a success code it stores the new token, user id and
 * RSA-encrypted totals, then calls loginSuccess. The reply is decrypted with the key captured at
 * request time, because VolleyUtils keeps that key and the parsed result in static fields shared
 * by every request.
 */
package com.belrobex.financial_management.utils;

import android.content.Context;
import android.support.v4.app.Fragment;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.belrobex.financial_management.application.ShareApplication;
import com.belrobex.financial_management.config.Configs;
import com.belrobex.financial_management.other.StringRequestSession;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class ReLoginUtils {
    JSONObject reqData;
    String params;
    Boolean isencrpt;
	String url;
	String state;
	List<Map<?, ?>> rstList;
    static Map<String, String> hashMap;
    boolean bool = false;
    static ReLoginUtils instance;
    String sessionId;
    String vcode;

    /**
     * Lazily creates one shared instance; the second null check inside the lock stops two threads
     * that both passed the first check from each creating one.
     */
    public static ReLoginUtils newInstance() {
		if (instance == null) {
			synchronized (ReLoginUtils.class) {
				if (instance == null) {
					instance = new ReLoginUtils();
				}
			}
		}
		return instance;
	}

	public ReLoginUtils() {
    }
	
	/**
	 * Any failure while reading, decrypting or building the body is printed and swallowed, so no
	 * request is sent, no callback fires and the caller gets no signal.
	 */
	public void reLogin(Context context, final Fragment fragment){
		JSONObject js = new JSONObject();
		try {
			js.put("phone", RSAmethod.rsaDecrypt(context,PreferencesHelper.getString("phone")));
			js.put("password", RSAmethod.rsaDecrypt(context,PreferencesHelper.getString("user_key")));
			// deviceToken is sent as stored, without the RSA decryption applied to phone and
			// password.
			js.put("deviceToken",PreferencesHelper.getString("deviceToken"));
			basePost(context, fragment, js);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public void reLogin(Context context){
		reLogin(context, null);
	}

	private void basePost(final Context context, final Fragment fragment, JSONObject jsonObject) {
		Y.y("重登开始");

		// Passing true blanks userId and token in both the signature and the params, since the
		// request carries no session yet.
		HashMap<String, String> params = VolleyUtils.returnParams(jsonObject, Configs.login, true);
		// Copied into a final local now because keyFinal is a static field that the next
		// returnParams call overwrites; the reply must be decrypted with the key this request was
		// encrypted with.
		final String keyfin = VolleyUtils.keyFinal;
		StringRequestSession stringRequest = new StringRequestSession(VolleyUtils.keyFinal, Method.POST, Configs.BASE_SERVER_URL, params,
												new Response.Listener<String>() {

													@Override
													public void onResponse(String response) {
														Y.i("yy", "登录结果时间:" + System.currentTimeMillis());
														Y.i("yy", "登录结果:" + response);
														VolleyUtils.parseJson(response,keyfin);
														// parseJson writes flag and dataBodyString into
														// static fields, so they are read straight after it
														// within this same callback.
														if (Configs.SUCCESS.equals(VolleyUtils.flag)) {
															String token = VolleyUtils.optString(VolleyUtils.dataBodyString, "token");
															JSONObject optJSONObject = VolleyUtils.optJSONObject(VolleyUtils.dataBodyString, "userInfo");
															String userId = optJSONObject.optString("id", "");
															String totalPurchase = optJSONObject.optString("totalPurchase", "");
															String totalEarnings = optJSONObject.optString("totalEarnings", "");
															String yesterdayEarnings = optJSONObject.optString("yesterdayEarnings", "");
															// Only the three totals are RSA-encrypted before
															// saving; token and user id are stored as plain
															// strings.
															PreferencesHelper.putBoolean("logined", true);
															PreferencesHelper.putString("userid", userId);
															PreferencesHelper.putString("token", token);
															PreferencesHelper.putString("totalPurchase",RSAmethod.rsaEncrypt(context, totalPurchase));
															PreferencesHelper.putString("totalEarnings",RSAmethod.rsaEncrypt(context, totalEarnings));
															PreferencesHelper.putString("yesterdayEarnings",RSAmethod.rsaEncrypt(context, yesterdayEarnings));
															Y.y("relogin回调：loginSuccess");
															// A non-null fragment takes priority: if it does not
															// implement CallBack_ReLogin, no callback is made
															// even when the context does.
															if (fragment != null){
																if (fragment instanceof CallBack_ReLogin) {
																	Y.y("relogin回调：loginSuccess1111");
																	((CallBack_ReLogin)fragment).loginSuccess();
																	Y.y("relogin回调：loginSuccess2222");
																}
															} else if(context instanceof CallBack_ReLogin){
																Y.y("relogin回调：loginSuccess1111");
																((CallBack_ReLogin)context).loginSuccess();
																Y.y("relogin回调：loginSuccess2222");
															}
														}
													}
												},
												new Response.ErrorListener() {

													@Override
													public void onErrorResponse(VolleyError error) {
													}
												});
		// 8000 ms timeout with 0 retries, so a slow or failed login is attempted once; the backoff
		// multiplier has no effect without retries.
		RetryPolicy retryPolicy = new DefaultRetryPolicy(8000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
		stringRequest.setRetryPolicy(retryPolicy);
		// Tagged with Configs.login, the same value passed as the interface name in the signed
		// params.
		ShareApplication.getInstance().addToRequestQueue(stringRequest,
				Configs.login);
		Y.y("重登end");
	}
	private void basePost(final Context context,  JSONObject jsonObject) {
		basePost(context, null, jsonObject);
	}

    /**
     * 回调接口
     */
    public interface CallBack_ReLogin {
        /**
         * Runs after the new token and user data have been written to preferences.
         */
        void loginSuccess();
    } 
}
