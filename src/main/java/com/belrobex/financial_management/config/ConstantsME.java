/*
 * Defines fixed string keys. Each key is a final constant, so the compiler inlines it into the
 * code that uses it. The literal value, not the field name, is what gets stored and looked up, so
 * changing a value stops old entries from being found under that key.
 */
package com.belrobex.financial_management.config;

public final class ConstantsME {

	public static final String	OPENID				= "openid";
	public static final String	SECRET				= "secret";
	public static final String	token				= "token";
	public static final String	USERID				= "userid";
	public static final String	hasGuide			= "hasGuide";
	public static final String	LOGINED				= "logined";
	public static final String	AUTOLOGIN			= "autologin";
	public static final String	ADDRESS				= "address";
	public static final String	LATITUDE			= "latitude";
	/**
	 * The field names spell "LONGTITUDE", but the stored keys are "longitude" and
	 * "longitude_original"; rename the fields freely, but keep the values.
	 */
	public static final String	LONGTITUDE			= "longitude";
	public static final String	LATITUDE_ORIGINAL	= "latitude_original";
	public static final String	LONGTITUDE_ORIGINAL	= "longitude_original";
	public static final String	CITY_CODE			= "city_code";
	public static final String	PASSWORD			= "password";
	public static final String	NOTFIRSTIN			= "notfirstin";
	public static final String	OPENIDLAST			= "openidlast";
	public static final String	CITY				= "city";
	public static final String	USER_KEY			= "user_key";
	public static final String	PHONE				= "phone";
	public static final String	LOCATIONADDRESS		= "locationaddress";
	public static final String	appVersion			= "appVersion";
	/**
	 * Same literal as Configs.systemMsg, though the two constants live in separate classes and are
	 * used independently.
	 */
	public static final String	systemMsg			= "systemMsg";

	public static final String	hasChange			= "hasChange";
	public static final String	downloadUrl			= "downloadUrl";
	public static final String	plateTemp			= "plateTemp";
	/**
	 * Key for when the captcha was last requested, so a resend delay can be enforced.
	 */
	public static final String	captcha_last_clicked	= "captcha_last_clicked";
	public static final String	ITEM				= "item";
	public static final String	CONTACTS			= "contacts";

	/**
	 * Separate from PHONE so an unconfirmed number can be held without overwriting the current
	 * one.
	 */
	public static final String	PHONE_TEMP			= "phoneTemp";

	public static final String	recommendProducts	= "recommendProducts";

	public static final String  isAndroidHide = "isAndroidHide";
	public static final String imgUrl ="imgUrl";
}
