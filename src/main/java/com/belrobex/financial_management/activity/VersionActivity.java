/*
 * Shows an about screen: tv_notice first gets the app name and version, and a POST request then
 * asks the server for a company text. On a successful reply with a non-empty company, that text
 * replaces the version line, with its first characters restyled. A failed or empty reply leaves
 * the version line in place.
 */
package com.belrobex.financial_management.activity;

import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.belrobex.financial_management.R;
import com.belrobex.financial_management.application.ShareApplication;
import com.belrobex.financial_management.config.Configs;
import com.belrobex.financial_management.other.StringRequestSession;
import com.belrobex.financial_management.utils.Utils;
import com.belrobex.financial_management.utils.VolleyUtils;
import com.belrobex.financial_management.utils.Y;

import java.util.HashMap;

import org.json.JSONObject;

public class VersionActivity extends BaseMobclickAgentActivity {
	
	/**
	 * Holds the name and version text at first, and the company text once one arrives.
	 */
	private TextView tv_notice;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.version);
		
		Utils.setTranslucentStatus(VersionActivity.this, true);
		Utils.setStatusBarTintColor(VersionActivity.this, getResources().getColor(R.color.color_main_title));
		
		// initView must come first because initData and the response listener write to tv_notice.
		initView();
		initData();
		stringRequestCompany();
		
		ShareApplication.share.addActivity(VersionActivity.this);
	}
	
	@Override
	public String getPageName() {
		return "VersionActivity";
	}
	
	private void initData() {
		String appName = Utils.getAppName(VersionActivity.this);
		String version = Utils.getVersion(VersionActivity.this);
		// The name and version are joined with no separator and no spans.
		SpannableString ss=new SpannableString(appName+version);
		tv_notice.setText(ss);
	}
	
	private void initView() {
		((TextView) findViewById(R.id.tv_title)).setText("版本信息");
		tv_notice = (TextView) findViewById(R.id.tv_notice);
	}

	/**
	 * Plays the slide transition and then finishes the activity.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_back:
			overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
			finish();
			break;
		default:
			break;
		}
	}
	
	private void stringRequestCompany(){
		JSONObject jsonObject = new JSONObject();
		HashMap<String, String> params = VolleyUtils.returnParams(jsonObject, Configs.company,true);
		// The key is held for the listener, as in the other request builders, so the reply is
		// parsed with the key used for this request.
		final String keyfin=VolleyUtils.keyFinal;
		StringRequestSession stringRequest = new StringRequestSession(VolleyUtils.keyFinal,
				Request.Method.POST, Configs.BASE_SERVER_URL,
				params, new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						Y.i("yy", "stringRequestNotes:"+response);
						
						VolleyUtils.parseJson(response, keyfin);
						if(Configs.SUCCESS.equals(VolleyUtils.flag)){
							String company=VolleyUtils.optString(VolleyUtils.dataBodyString, "company");
							// A null or empty company keeps the app name and version text.
							if(company!=null && !"".equals(company)){
								SpannableString ss=new SpannableString(company);
								// Both spans cover characters 0 to 5, or the whole of a shorter
								// company string. The size 35 is in pixels.
								ss.setSpan(new AbsoluteSizeSpan(35), 0, Math.min(5, company.length()), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
								ss.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.default_text_gray_dark)), 0, Math.min(5, company.length()), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
								tv_notice.setText(ss);
							}
						}
					}
				}, new Response.ErrorListener() {
					// Errors are ignored, so the version text stays on screen.
					@Override
					public void onErrorResponse(VolleyError error) {
					}
				});
		// An 8-second timeout and no Volley retries, so a failure only ends with the version text
		// showing.
		RetryPolicy retryPolicy = new DefaultRetryPolicy(8*1000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
		stringRequest.setRetryPolicy(retryPolicy);
		ShareApplication.getInstance().addToRequestQueue(
				stringRequest, Configs.company);
	}

}
