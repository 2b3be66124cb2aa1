package com.belrobex.financial_management.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.belrobex.financial_management.R;
import com.belrobex.financial_management.application.ShareApplication;
import com.belrobex.financial_management.utils.Utils;
import com.umeng.analytics.MobclickAgent;

/**
 * 标题栏 + 一个Fragment 的界面。子类给出Fragment和标题。
 */
public abstract class BaseFragmentActivity extends FragmentActivity {

	/** 放进界面的Fragment */
	public abstract Fragment initFragment();

	/** 标题 */
	public abstract String initTitle();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.base_fragment_activity);
		Utils.setTranslucentStatus(this, true);
		Utils.setStatusBarTintColor(this, getResources().getColor(R.color.color_main_title));

		((TextView) findViewById(R.id.tv_title)).setText(initTitle());
		// 重建时FragmentManager会自己恢复，只在第一次添加
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction().add(R.id.fl_container, initFragment()).commit();
		}
		ShareApplication.share.addActivity(this);
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_back:
			finish();
			overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		ShareApplication.share.removeActivity(this);
	}
}
