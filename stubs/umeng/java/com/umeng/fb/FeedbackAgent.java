/*
 * Stand-in for the umeng feedback SDK's FeedbackAgent. The feedback service can't be reached:
 * a user's reply is written to the Android log (tag "FeedbackAgent") instead of being sent.
 */
package com.umeng.fb;

import android.content.Context;
import android.util.Log;

public class FeedbackAgent {

	public FeedbackAgent(Context context) {
	}

	public void sync() {
	}

	public void openFeedbackPush() {
	}

	/**
	 * 提交用户的反馈内容
	 */
	public void sendUserReply(String text) {
		Log.i("FeedbackAgent", "reply: " + text);
	}
}
