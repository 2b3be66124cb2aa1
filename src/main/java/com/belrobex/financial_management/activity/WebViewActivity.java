package com.belrobex.financial_management.activity;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.belrobex.financial_management.R;
import com.belrobex.financial_management.application.ShareApplication;
import com.belrobex.financial_management.utils.Utils;

/**
 * 显示extra "url"的网页（用户协议），链接在本页内打开
 */
public class WebViewActivity extends BaseMobclickAgentActivity {

	private WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.webview);
		Utils.setTranslucentStatus(this, true);
		Utils.setStatusBarTintColor(this, getResources().getColor(R.color.color_main_title));
		((TextView) findViewById(R.id.tv_title)).setText(initTitle());
		webView = (WebView) findViewById(R.id.webView);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}
		});
		webView.loadUrl(getIntent().getStringExtra("url"));
		ShareApplication.share.addActivity(this);
	}

	protected String initTitle() {
		return "用户协议";
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_back:
			// 网页能后退时先后退
			if (webView.canGoBack()) {
				webView.goBack();
			} else {
				finish();
				overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
			}
			break;
		default:
			break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		ShareApplication.share.removeActivity(this);
	}

	@Override
	public String getPageName() {
		return "WebViewActivity";
	}
}
