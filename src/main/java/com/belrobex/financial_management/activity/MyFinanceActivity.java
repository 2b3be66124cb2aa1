/*
 * Screen listing the user's purchases: it supplies a pull-to-refresh fragment for
 * Configs.finance_mine and its title.
 */
package com.belrobex.financial_management.activity;

import android.support.v4.app.Fragment;

import com.my.pulltorefresh.fragment_part.Fragment_My_finance_pull2refresh;
import com.belrobex.financial_management.config.Configs;
import com.belrobex.financial_management.utils.PreferencesHelper;

/**
 * 我的购买界面
 * 
 */
public class MyFinanceActivity extends BaseFragmentActivity {

	@Override
	public Fragment initFragment() {
		// The user id comes from the "userid" preference that login stores; the last two arguments
		// are passed empty.
		return Fragment_My_finance_pull2refresh.newInstance(
				Configs.finance_mine, PreferencesHelper.getString("userid"),
				"", "");
	}

	@Override
	public String initTitle() {
		return "我的购买";

	}

}
