package com.belrobex.financial_management.activity;

import com.belrobex.financial_management.config.Configs;
import com.belrobex.financial_management.utils.PicToastUtil;
import com.belrobex.financial_management.utils.VolleyUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 忘记密码：与注册界面相同的手机号、验证码，输入新密码；成功后回到登录界面
 */
public class ForgetPasswordActivity extends RegisterActivity {

	@Override
	protected String initTitle() {
		return "忘记密码";
	}

	@Override
	protected String captchaInter() {
		return Configs.captcha_forget;
	}

	@Override
	protected JSONObject captchaBody(String phone) throws JSONException {
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("phone", phone);
		return jsonObject;
	}

	@Override
	protected String submitInter() {
		return Configs.forgetPassword;
	}

	@Override
	protected JSONObject submitBody() throws JSONException {
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("phone", et_phone.getText().toString());
		jsonObject.put("verifyCode", et_captcha.getText().toString());
		jsonObject.put("newPassword", et_password.getText().toString());
		return jsonObject;
	}

	@Override
	protected void onSubmitSuccess() {
		PicToastUtil.showPicToast(this, "".equals(VolleyUtils.msg) ? "密码已重置！" : VolleyUtils.msg);
		finish();
	}

	@Override
	public String getPageName() {
		return "ForgetPasswordActivity";
	}
}
