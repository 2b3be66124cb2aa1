/*
 * Stand-in for the umeng analytics SDK's AnalyticsConfig: there is nothing to configure, since
 * the stand-in MobclickAgent sends nothing.
 */
package com.umeng.analytics;

public class AnalyticsConfig {

	public static void enableEncrypt(boolean encrypt) {
	}
}
