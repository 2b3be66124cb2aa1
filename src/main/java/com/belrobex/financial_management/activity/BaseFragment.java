/*
 * For every subclass, reports a page start to Umeng MobclickAgent on resume and a page end on
 * pause, always under one fixed page name.
 */
package com.belrobex.financial_management.activity;

import android.support.v4.app.Fragment;

import com.umeng.analytics.MobclickAgent;

public class BaseFragment extends Fragment {

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("Fragment_My_finance_pull2refresh");
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("Fragment_My_finance_pull2refresh");
	}
}
