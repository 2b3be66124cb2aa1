package com.belrobex.financial_management.wxapi;

import com.umeng.socialize.weixin.view.WXCallbackActivity;

/**
 * 微信回调WXEntryActivity
 */
public class WXEntryActivity extends WXCallbackActivity {

}
