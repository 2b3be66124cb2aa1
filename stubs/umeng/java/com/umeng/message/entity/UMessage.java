/*
 * Stand-in for the umeng push SDK's message entity: the fields the app reads, from the
 * message JSON.
 */
package com.umeng.message.entity;

import org.json.JSONObject;

public class UMessage {

	public String custom;
	public String title;
	public String text;

	public UMessage(JSONObject json) {
		custom = json.optString("custom", "");
		title = json.optString("title", "");
		text = json.optString("text", "");
	}
}
