// Stand-in for the Umeng feedback service (com.umeng.fb.FeedbackAgent): there is no feedback
// screen; startFeedbackActivity only shows a Toast.
package com.umeng.fb;

import android.content.Context;
import android.widget.Toast;

public class FeedbackAgent {
	private Context context;

	public FeedbackAgent(Context context) {
		this.context = context;
	}

	public void startFeedbackActivity() {
		Toast.makeText(context, "意见反馈", Toast.LENGTH_SHORT).show();
	}
}
