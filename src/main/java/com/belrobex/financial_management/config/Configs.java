/*
 * Holds static settings for the database and for server access: a base request URL, a base image
 * URL, server action names and result status codes. None of the fields is final, so any code can
 * reassign them at runtime.
 */
package com.belrobex.financial_management.config;

public class Configs {

    public static String DATABASE_NAME = "finance_app.db";

    public static int DATABASE_VERSION = 1;

    public static String INV = "1";
    /**
     * Requests go to this single entry point, and the action names below choose the operation.
     */
    public static String BASE_SERVER_URL = "https://www.app.example/finance/entrance.pk";
    public static String BASE_IMAGE_URL = "https://www.app.example/finance/";//获取图片

    /**
     * Several action names share a value: registering and forgotten-password both send the
     * not-logged-in captcha action, and rebinding, pre-order and purchase captchas all send the
     * logged-in one, so the server cannot tell these requests apart by action name.
     */
    public static String captcha_register = "verifyCodeNotLogin";//用户注册，获取手机验证码（未登录）
    public static String captcha_rebind = "verifyCodeLogin";//更换绑定手机，获取验证码（已登录）
    public static String captcha_forget = "verifyCodeNotLogin";//忘记密码，获取手机验证码（未登录）
    public static String captcha_payverify = "verifyCodeLogin";//下单前获取验证码
    public static String recommend = "recommendProduct";//获取推荐理财产品（未登录）
    public static String finance_mine = "myProduct";//我的理财
    public static String purchase_finance = "orderPayment";//购买理财产品
    public static String captcha_payment_verification = "verifyCodeLogin";//购买理财产品点击发送验证码（已登录）
    public static String register = "register";//注册
    public static String rebind_phone = "phoneUpdate";//更换绑定手机
    public static String login = "login";//登录
    public static String forgetPassword = "passwordUpdate";//忘记密码
    public static String resetPassword = "passwordChange";//重置密码
    public static String notes = "financeNotice";//理财备注
    public static String company = "aboutUs";//关于公司
    public static String splash = "startup";//启动图
    public static String bank = "bankCardInfo";//检查银行卡
    public static String version = "appUpdate";//app更新
    public static String systemMsg = "systemMsg";//系统消息接口


    /**
     * A global switch, off by default.
     */
    public static boolean allowLog = false;


    /**
     * Status codes are strings, so compare them with equals, not ==.
     */
    public static String SUCCESS = "1";
    public static String FAIL = "2";
    public static String BUSY = "3";
    private static String TIME_OUT = "0";
}
