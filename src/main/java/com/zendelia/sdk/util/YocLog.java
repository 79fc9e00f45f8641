package com.zendelia.sdk.util;

import android.util.Log;

/**
 * The SDK's logging, written to android.util.Log under {@link Constants#DEBUG_TAG} where no tag is given.
 */
public final class YocLog {

	private YocLog() {}

	public static void d(final String msg) {
		Log.d(Constants.DEBUG_TAG, msg);
	}

	public static void d(final String tag, final String msg) {
		Log.d(tag, msg);
	}

	public static void i(final String msg) {
		Log.i(Constants.DEBUG_TAG, msg);
	}

	public static void w(final String tag, final String msg) {
		Log.w(tag, msg);
	}

	public static void e(final String msg) {
		Log.e(Constants.DEBUG_TAG, msg);
	}

	public static void e(final String tag, final String msg) {
		Log.e(tag, msg);
	}
}
