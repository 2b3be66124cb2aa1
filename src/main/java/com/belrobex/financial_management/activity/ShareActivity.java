package com.belrobex.financial_management.activity;

import android.content.Intent;
import android.os.Bundle;

import com.belrobex.financial_management.R;
import com.belrobex.financial_management.config.ConstantsME;
import com.belrobex.financial_management.utils.PreferencesHelper;

/**
 * 分享应用：用系统分享面板发送应用名和下载地址（尚未保存下载地址时先向服务器取版本信息）
 */
public class ShareActivity extends BaseMobclickAgentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if ("".equals(PreferencesHelper.getString(ConstantsME.downloadUrl))) {
			AboutActivity.requestVersion(new Runnable() {

				@Override
				public void run() {
					share();
				}
			});
		} else {
			share();
		}
	}

	private void share() {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
		intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.app_name) + " " + PreferencesHelper.getString(ConstantsME.downloadUrl));
		startActivity(Intent.createChooser(intent, "分享到"));
		finish();
	}

	@Override
	public String getPageName() {
		return "ShareActivity";
	}
}
