package com.zendelia.sdk;

import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;

import com.zendelia.sdk.util.YocLog;

/**
 * The ad view's WebChromeClient: passes the creative's console messages to the SDK log.
 */
final class ChromeClient extends WebChromeClient {
	ChromeClient(final YocAdManager adManager) {
	}

	@Override
	public boolean onConsoleMessage(final ConsoleMessage consoleMessage) {
		YocLog.d(consoleMessage.message() + " (line " + consoleMessage.lineNumber() + ")");
		return true;
	}
}
