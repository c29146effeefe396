// Stand-in for the QQ Connect SDK's logger (com.tencent.open.log): own code, written from the app's
// calls; not the vendor's code. Writes to the Android log.
package com.tencent.open.log;

import android.util.Log;

public final class SLog {
	private SLog() {
	}

	public static void e(String tag, String msg) {
		Log.e(tag, msg);
	}
}
