// Stand-in for the Umeng update SDK, whose servers can't be reached from here: the update check
// has no update server to ask, so it finds no update and shows nothing. It opens no connection.
package com.umeng.update;

import android.content.Context;

public class UmengUpdateAgent {
	public static void update(Context context) {
	}
}
