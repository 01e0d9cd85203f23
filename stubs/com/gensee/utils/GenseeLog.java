/* Stand-in for the video SDK's logger (the SDK is not served by any registry): writes to android.util.Log. */
package com.gensee.utils;

import android.util.Log;

public class GenseeLog {
	public static void i(String tag, String msg) {
		Log.i(tag, msg);
	}
}
