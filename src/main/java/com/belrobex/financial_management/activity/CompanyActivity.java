/*
 * Shows company information. The text already in the layout's notice view is styled at once, then
 * a request under Configs.company replaces it with the note returned by the server. In both cases
 * the first five characters get a 35-pixel size and the default_text_gray_dark color. A failed or
 * unsuccessful response leaves the layout text in place.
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

public class CompanyActivity extends BaseMobclickAgentActivity{
	
	private TextView tv_notice;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.company);
		Utils.setTranslucentStatus(this, true);
		Utils.setStatusBarTintColor(this,getResources().getColor(R.color.color_main_title));
		initView();
		// initData runs before the request is queued, so the layout text is already styled while
		// the server answers.
		initData();
		stringRequestCompany();
		ShareApplication.share.addActivity(this);
	}
	
	private void initData() {
		String notice = tv_notice.getText().toString();
		SpannableString msp = new SpannableString(notice);
		// The span ends at a fixed index of 5, so the layout text is expected to have at least
		// five characters.
		msp.setSpan(new AbsoluteSizeSpan(35), 0, 5, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		msp.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.default_text_gray_dark)), 0, 5, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);// 前五个字设置颜色
		tv_notice.setText(msp);
	}
	
	private void initView() {
		TextView tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title.setText("公司信息");
		tv_notice = (TextView) findViewById(R.id.tv_notice);
	}
	
	public void onClick(View view){
		switch (view.getId()) {
		case R.id.iv_back:
			// The transition is set before finish so that it applies to this screen's exit.
			overridePendingTransition(R.anim.slide_right_in,R.anim.slide_left_out);
			finish();
			break;
		default:
			break;
		}
	}
	
	// 公司信息请求
	private void stringRequestCompany(){
		JSONObject jsonObject = new JSONObject();
		// The JSON body is empty; the request carries only what returnParams adds for
		// Configs.company.
		HashMap<String, String> params = VolleyUtils.returnParams(jsonObject,Configs.company);
		final String keyfin = VolleyUtils.keyFinal;
		StringRequestSession stringRequest = new StringRequestSession(VolleyUtils.keyFinal,
				Request.Method.POST, Configs.BASE_SERVER_URL, params,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						Y.i("yy", "stringRequestNotes:" + response);
						VolleyUtils.parseJson(response,keyfin);
						if (Configs.SUCCESS.equals(VolleyUtils.flag)) {
							// dataBodyString comes from the parseJson call above, so the note is
							// read only after a successful parse.
							String note = VolleyUtils.optString(VolleyUtils.dataBodyString, "note");
							// Only empty or null notes are skipped. The spans cover the first five
							// characters, or the whole of a shorter note.
							if(note!=null&&!"".equals(note)){
								SpannableString msp = new SpannableString(note);
								msp.setSpan(new AbsoluteSizeSpan(35), 0, Math.min(5, note.length()), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
								msp.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.default_text_gray_dark)), 0, Math.min(5, note.length()), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);// 前五个字设置颜色
								tv_notice.setText(msp);
							}
						}
					}
				}, new Response.ErrorListener() {
					// Errors are ignored, so the notice keeps the styled text from initData.
					@Override
					public void onErrorResponse(VolleyError error) {
					}
				});
		RetryPolicy retryPolicy = new DefaultRetryPolicy(8000,0,DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
		stringRequest.setRetryPolicy(retryPolicy);
		ShareApplication.getInstance().addToRequestQueue(stringRequest,Configs.company);
	}
	
		
		@Override
		public String getPageName() {
			return "CompanyActivity";
		}
}
