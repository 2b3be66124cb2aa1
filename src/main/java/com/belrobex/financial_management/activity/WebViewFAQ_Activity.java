package com.belrobex.financial_management.activity;

/**
 * 帮助：常见问题网页
 */
public class WebViewFAQ_Activity extends WebViewActivity {

	@Override
	protected String initTitle() {
		return "帮助";
	}

	@Override
	public String getPageName() {
		return "WebViewFAQ_Activity";
	}
}
