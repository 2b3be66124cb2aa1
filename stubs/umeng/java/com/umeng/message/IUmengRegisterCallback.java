/*
 * Stand-in for the umeng push SDK's registration callback.
 */
package com.umeng.message;

public interface IUmengRegisterCallback {
	void onRegistered(String registrationId);
}
