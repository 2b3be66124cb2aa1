/*
 * Numeric function codes kept as strings, mirroring some of the action names in Configs but as
 * numbers.
 */
package com.belrobex.financial_management.config;

public interface FunID {
	/** 用户注册,获取手机验证码(未登录) */
	public static final String	captcha_register	= "50";
	/** 用户注册 */
	public static final String	register			= "51";
	/** 登录 */
	public static final String	login				= "52";
	/** 站点列表 */
	public static final String	stationList			= "111";

}
