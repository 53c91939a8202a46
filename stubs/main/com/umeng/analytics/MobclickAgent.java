// Stand-in for the Umeng analytics SDK, whose servers can't be reached from here: it records
// nothing and opens no connection.
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {
	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}
}
