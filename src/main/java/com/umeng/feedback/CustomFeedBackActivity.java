/*
 * Collects free-text feedback and hands it to the Umeng FeedbackAgent. onCreate builds the screen
 * and registers the activity with ShareApplication.share. onClick either sends the trimmed text or
 * just closes, and onDestroy unregisters the activity, so the add in onCreate and the remove in
 * onDestroy must stay paired.
 */
package com.umeng.feedback;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.belrobex.financial_management.R;
import com.belrobex.financial_management.activity.BaseMobclickAgentActivity;
import com.belrobex.financial_management.application.ShareApplication;
import com.belrobex.financial_management.utils.PicToastUtil;
import com.belrobex.financial_management.utils.Utils;
import com.umeng.fb.FeedbackAgent;

/**
 * 意见反馈：填写内容，交给友盟意见反馈
 */
public class CustomFeedBackActivity extends BaseMobclickAgentActivity {

	private EditText et_content;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.custom_feedback);
		Utils.setTranslucentStatus(this, true);
		Utils.setStatusBarTintColor(this, getResources().getColor(R.color.color_main_title));
		((TextView) findViewById(R.id.tv_title)).setText("意见反馈");
		et_content = (EditText) findViewById(R.id.et_content);
		ShareApplication.share.addActivity(this);
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_sure:
			Utils.isCloseSoftInputMethod(this, et_content, true);
			String content = et_content.getText().toString().trim();
			// Whitespace-only input trims to empty, so it is refused here with a toast and focus
			// returns to the field. Nothing is sent and the screen stays open.
			if ("".equals(content)) {
				PicToastUtil.showPicToast(this, "请输入反馈内容!");
				et_content.requestFocus();
				break;
			}
			// A new agent is made for each send: sendUserReply adds the text and sync is called
			// right after it. The thanks toast and finish follow without any check of the outcome.
			FeedbackAgent agent = new FeedbackAgent(this);
			agent.sendUserReply(content);
			agent.sync();
			PicToastUtil.showPicToast(this, "感谢您的反馈！");
			finish();
			break;
		case R.id.iv_back:
			Utils.isCloseSoftInputMethod(this, et_content, true);
			finish();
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
		return "CustomFeedBackActivity";
	}
}
