/*
 * Stand-in for the umeng push SDK's unregistration callback.
 */
package com.umeng.message;

public interface IUmengUnregisterCallback {
	void onUnregistered(String registrationId);
}
