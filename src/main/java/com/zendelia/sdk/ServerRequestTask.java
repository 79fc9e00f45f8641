/*
 * Requests an ad from the manager when the network is reachable. When the request throws or no
 * network is found, it posts a new instance of itself on the manager's refresh handler after 1000
 * ms. It shares the manager's refreshHandler, refreshRunnable and refreshMode with other code, and
 * refreshMode works as a count of tries left. Each failure lowers refreshMode by one, and reaching
 * zero or below reports a failed load instead of retrying.
 */
package com.zendelia.sdk;

import com.zendelia.sdk.connection.NetworkReachability;
import com.zendelia.sdk.util.YocLog;

/** A task for requesting the server, retrying after a delay on failure.
 *
 */
final class ServerRequestTask implements Runnable {
	private final YocAdManager adManager;

	ServerRequestTask(YocAdManager adManager) {
		this.adManager = adManager;
	}

	@Override
	public final void run() {
		if (NetworkReachability.isReachable(adManager.context)) {
			try {
				adManager.requestAd();
			} catch (Exception e) {
				YocLog.e("YMNSDK",
						"Fatal error occurred on requesting server with message: "
								+ e.getMessage()
								+ ". Next try in 1 seconds.");
				adManager.refreshHandler
						.removeCallbacks(adManager.refreshRunnable);
				// Example: with refreshMode at 3, the third failure in a row brings it to 0 and
				// ends the retries.
				adManager.refreshMode--;
				if (adManager.refreshMode <= 0) {
					YocLog.e(
							"YMNSDK",
							"Maximum number of request tries exceeded, aborting.");
					adManager.actionTracker.onAdLoadingFailed(adManager,
							e.getMessage(), true);
				} else {
					adManager.refreshRunnable = new ServerRequestTask(adManager);
					adManager.refreshHandler.postDelayed(
							adManager.refreshRunnable, 1000);
				}
			}
		} else {
			YocLog.w(
					"YMNSDK",
					"No internet connection in ServerRequestTask.run(), next try in 1 seconds.");
			adManager.refreshHandler.removeCallbacks(adManager.refreshRunnable);
			adManager.refreshMode--;
			if (adManager.refreshMode <= 0) {
				YocLog.e("YMNSDK",
						"Maximum number of request tries exceeded, aborting.");
				adManager.actionTracker.onAdLoadingFailed(adManager,
						"No network connection found.", true);
			} else {
				adManager.refreshRunnable = new ServerRequestTask(adManager);
				adManager.refreshHandler.postDelayed(adManager.refreshRunnable,
						1000);
			}
		}
	}
}
