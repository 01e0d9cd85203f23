/* Plain stand-in for the video SDK's chat resources (the SDK is not served by any registry); nothing in this app uses chat. */
package com.gensee.rtlib;

import android.content.Context;

public class ChatResource {
	public static void initChatResource(Context context) {
	}
}
